/*
 * Turns one submission of signature form fields into the final signed PDF. The parse methods check
 * each submitted field against its trusted copy and sort it into form-field values, overlay
 * content, digital signatures or image attachments, recording it in saved and output. getPdf then
 * uses those collections: it reads the document PDF, fills form fields, draws the overlays and
 * applies each digital signature in turn. parse must therefore run before getPdf. The dto passed
 * in receives the request context, authentication result and signing flag.
 */
package com.dorsatec.signature;

import com.dorsatec.AttachmentDTO;
import com.dorsatec.DocumentModel;
import com.dorsatec.data.party.User;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.di.ShortLived;
import com.dorsatec.security.AccessDeniedException;
import com.dorsatec.security.SecurityService;
import com.dorsatec.utils.BeanUtils;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.utils.image.ImageUtils;
import com.dorsatec.utils.pdf.FormField;
import com.dorsatec.utils.pdf.PdfImage;
import com.dorsatec.utils.pdf.PdfSignature;
import com.dorsatec.utils.report.PDF;
import com.dorsatec.utils.report.parts.ContentPart;
import com.dorsatec.utils.report.parts.Image;
import com.dorsatec.utils.report.parts.Table;
import com.dorsatec.utils.report.parts.Text;
import com.dorsatec.utils.serialize.ParameterizedTypeImpl;
import com.dorsatec.utils.serialize.SerializeUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ShortLived
public class SignatureParser {
	private static final Logger log = LoggerFactory.getLogger(SignatureParser.class);
	List<ContentPart> contents = new ArrayList<>();
	Map<String, String> indexes = new HashMap<>();
	Map<String, String> acrofields = new HashMap<>();
	List<AttachmentDTO> attachments = new ArrayList<>();
	/**
	 * Caller-supplied map of fields already stored; parse adds accepted and hidden fields to it
	 * and skips fields already in it, except hidden ones.
	 */
	Map<String, SignatureField> saved;
	/**
	 * Only the fields accepted during this parse run, keyed by id.
	 */
	Map<String, SignatureField> output = new HashMap<>();
	List<PdfSignature> signatures = new ArrayList<>();
	/**
	 * When true, signature fields are neither signed nor drawn, yet they are still stamped and
	 * recorded in saved and output.
	 */
	boolean excludeSignatures;
	User user;
	Collection<SignatureField> input;
	DocumentModel doc;
	@Property("signature.certificate.path")
	private String certificatePath;
	@Property("signature.certificate.password")
	private String certPassword;
	@Property("signature.certificate.format")
	private String certificateFormat = "${reason?Digitally Signed} by ${user}<br> ${datetime}";
	@Property("signature.tsa.url")
	private String tsaUrl;
	@Property("signature.tsa.username")
	private String tsaUsername;
	@Property("signature.tsa.password")
	private String tsaPassword;
	@Property("signature.authentication.disable")
	private boolean authenticationDisabled;
	@In
	private SecurityService security;
	private SignatureDTO dto;

	/**
	 * The user comes from the document's session, so doc must have one; Kernel.extend runs after
	 * the plain fields are assigned.
	 */
	public SignatureParser(DocumentModel doc, Map<String, SignatureField> saved, SignatureDTO dto) {
		this.user = doc.getSession().getUser();
		this.dto = dto;
		this.saved = saved;
		this.doc = doc;
		Kernel.extend(this);
	}

	/**
	 * Builds the overlay part for one field: an image if img is set, a table for "grid", a tick or
	 * empty text for checkbox and radio, otherwise styled text. Position, size and page are
	 * required.
	 */
	public static ContentPart getContent(SignatureField field) {
		ValidationUtils.notNull(field.pointX, "X cannot be null");
		ValidationUtils.notNull(field.pointY, "Y cannot be null");
		ValidationUtils.notNull(field.pointWidth, "Width cannot be null");
		ValidationUtils.notNull(field.pointHeight, "Height cannot be null");
		ValidationUtils.notNull(field.page, "Page cannot be null");
		ContentPart content = null;
		if (field.img != null) {
			content = new Image(ImageUtils.fromBase64(field.img));
		} else {
			if (field.type.equalsIgnoreCase("grid")) {
				Table table = new Table();
				// Column definitions are read from the field's JSON "columns" entry as a list of
				// Text parts.
				table.columns = (List) SerializeUtils.deserialize(new ParameterizedTypeImpl(List.class, new Type[]{Text.class}), field.json.getString("columns"));
				if (!Is.empty(field.headerFont))
					table.headerFont(Text.parse(null, field.headerFont));
				if (!Is.empty(field.font))
					table.cellFont(Text.style(field.font));
				defaults(table, field);
				// The table is pushed down by its own height and returned directly, skipping the
				// final defaults call that would reset it; y 100 with height 50 ends at 150.
				table.y += table.height;
				table.addRows(field.json.getString("value"));
				return table;
			}
            if (field.type.equalsIgnoreCase("checkbox")) {
				if (field.isChecked(field.value)) {
					BufferedImage tick = null;
					try {
						// The tick image is loaded from SignatureResource's classpath; a read
						// failure becomes an unchecked exception.
						tick = ImageIO.read(SignatureResource.class.getResourceAsStream("check.png"));
						content = new Image(tick);
					} catch (Exception e) {
						throw new RuntimeException(e);
					} 
				} else {
					content = Text.create("");
				}
			} else if (field.type.equalsIgnoreCase("radio")) {
				if (field.isSelected(field.value, field.label)) {
					BufferedImage tick = null;
					try {
						tick = ImageIO.read(SignatureResource.class.getResourceAsStream("check.png"));
						content = new Image(tick);
					} catch (Exception e) {
						throw new RuntimeException(e);
					} 
				} else {
					content = Text.create("");
				}
			} else {
				Text text = Text.create(field.value);
				if (!Utils.isEmpty((Object) field.json.get("font")))
					Text.parseStyle(field.json.getString("font"), text);
				content = text;
			}
		}
		return defaults(content, field);
	}

	private static ContentPart defaults(ContentPart content, SignatureField field) {
		return content.size(field.pointWidth, field.pointHeight)
				.position(field.pointX, field.pointY)
				.page(field.page);
	}

	/**
	 * Builds a fixed, non-required field from a PDF form field; a field that already has a value
	 * becomes a "label" showing it.
	 */
	public static SignatureField parse(FormField field) {
		SignatureField fld = new SignatureField();
		BeanUtils.getObjectMap(field.getValue());
		if (!Is.empty(field.getValue())) {
			fld.type = "label";
			fld.value = field.getValue();
		} else
			fld.type = field.getType();
		fld.pointX = field.getX();
		fld.pointY = field.getY();
		fld.pointWidth = field.getWidth();
		fld.pointHeight = field.getHeight();
		fld.page = field.getPage();
		fld.fieldName = field.getName();
		// Tab order groups by page first: page 2, tab 5 gives 2005. This holds while tab stays
		// below 1000.
		fld.tab = fld.page * 1000 + field.getTab();
		fld.resizable = false;
		fld.draggable = false;
		fld.required = false;
		fld.source = "acrofield";
		return fld;
	}

	/**
	 * Copies submitted values by field name onto the trusted copies and parses only those matched.
	 * The objects inside defensiveCopy are changed in place.
	 */
	public void parse(Map<String, String> fields, Map<String, SignatureField> defensiveCopy) {
		List<SignatureField> filled = new ArrayList<>();
		defensiveCopy.values().forEach(f -> {
			if (fields.containsKey(f.fieldName)) {
				f.value = fields.get(f.fieldName);
				filled.add(f);
			}
		});
		parse(filled, defensiveCopy);
	}

	/**
	 * Runs every field through checks and routing. The trusted copy, looked up by id, decides
	 * read-only and hidden status, so client-side flags cannot override them.
	 */
	public void parse(Collection<SignatureField> fields, Map<String, SignatureField> defensiveCopy) {
		this.input = fields;
		for (SignatureField field : fields) {
			SignatureField defensive = defensiveCopy.get(field.id);
			log.debug(field.toString());
			ValidationUtils.notNull(defensive, "Invalid field: " + field.id);
			// parseSpecialField runs first, so its side effects (attachments, password check, dto
			// updates) happen even if a later condition skips the field. A field already saved is
			// skipped unless its trusted type is "hidden".
			if (parseSpecialField(field) || defensive.isReadOnly() ||
					!(!saved.containsKey(field.id) || "hidden".equals(defensive.type)) || field.isEmpty())
				continue;
			// indexes holds values by field name; signature fields are left out.
			if (!field.isSignatureField())
				indexes.put(field.fieldName, field.value);
			// Hidden fields are stored but never drawn or put in output.
			if (defensive.isHidden()) {
				saved.put(field.id, field);
				continue;
			}
			if (field.isAcroField()) {
				acrofields.put(field.id, field.value);
				continue;
			}
			// A digital signature is made only when a certificate path is configured; otherwise
			// signature fields fall through and are drawn as images.
			if (!Utils.isEmpty(certificatePath) && field.isSignatureField() && !excludeSignatures) {
				String layer2 = ExpressionUtils.interpolate(certificateFormat.replaceAll("<br>", "\n"),
						Utils.toMap("reason", field.reason,
								"user", user.getName(),
								"email", user.getEmail(),
								"ip", dto.ip,
								"date", DateUtils.getDate(DateUtils.now()),
								"datetime", DateUtils.getDateTime(DateUtils.now()))
				);
				PdfSignature signature = null;
				try {
					signature = new PdfSignature()
							.position(field.pointX.intValue(), field.pointY.intValue())
							.dimension(field.pointWidth.intValue(), field.pointHeight.intValue())
							.page(field.page)
							.image(ImageIO.read(new ByteArrayInputStream(Base64.decodeBase64(field.img))))
							.layer2(layer2)
							.cert(new File(certificatePath))
							.password(certPassword)
							.fieldName(field.id)
							.reason(field.reason)
							.gps(dto.gps)
							.location(dto.ip)
							.contact(user.getName())
							.timestamp(tsaUrl, tsaUsername, tsaPassword);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				signatures.add(signature);
			} else if (!excludeSignatures || !field.isSignatureField()) {
				if (field.isVisible())
					contents.add(getContent(field));
			}
			// Request IP, current time and user name are stamped on every field that reaches this
			// point.
			field.ip = dto.ip;
			field.timestamp = DateUtils.getISO(DateUtils.now());
			field.user = user.getName();
			saved.put(field.id, field);
			output.put(field.id, field);
		}
		// Reflects only whether a certificate is configured, not whether any signature was
		// created.
		dto.digitallySigned = isDigitallySigned();
	}

	public boolean isDigitallySigned() {
		return !Utils.isEmpty(certificatePath);
	}

	/**
	 * Returns true when the caller should skip the field. Image values become attachments and are
	 * cleared so the raw data is not stored. A JSON "password" is checked against the user's
	 * credentials unless authentication is disabled, and a failure aborts the whole parse.
	 */
	private boolean parseSpecialField(SignatureField field) {
		if (field.isImage()) {
			if (!Is.empty(field.value)) {
				byte[] data = Base64.decodeBase64(field.value.getBytes());
				AttachmentDTO dto = new AttachmentDTO();
				dto.setFilename("attachment.jpeg");
				dto.setContent(new FileObject(new ByteArrayInputStream(data), "attachment.jpeg"));
				attachments.add(dto);
				field.value = null;
			}
			return true;
		} else if (!authenticationDisabled && !Utils.isEmpty(field.json.getString("password"))) {
			String password = field.json.getString("password");
			dto.auth = security.checkCredentials(this.user, password);
			if (!dto.auth.result)
				throw new AccessDeniedException("Invalid password");
		}
		if (field.isPassword())
			return true;
		if (field.isDynamic() && field.serverSide)
			return true;
		// gps, reason and extra overwrite the dto values, so the last field carrying one wins. gps
		// is read before this field's own signature is built.
		if (!Is.empty(field.json.getString("gps")))
			dto.gps = field.json.getString("gps");

		if (!Is.empty(field.json.getString("reason")))
			dto.reason = field.json.getString("reason");

		if (!Is.empty(field.json.getString("extra")))
			dto.extra = field.json.getString("extra");

		return false;
	}

	/**
	 * Steps run in a fixed order: form values, then overlays, then signatures. Each signature
	 * writes a file that is reopened as the input for the next, so several signatures add up on
	 * one document.
	 */
	public InputStream getPdf() {
		InputStream is = doc.content().readPdf();
		if (!acrofields.isEmpty()) {
			PdfImage pdf = new PdfImage(is);
			pdf.setFields(acrofields);
			is = pdf.getInputStream();
		}
		try {
			is = PDF.overlay(is, contents);
		} catch (RuntimeException e) {
			// Overlay errors mentioning "password" are reported as a validation error; all other
			// errors are rethrown unchanged.
			if (e.getMessage() != null && e.getMessage().contains("password")) {
				throw new ValidationException("Cannot sign a password protected PDF");
			}
			throw e;
		}
		for (PdfSignature signature : signatures) {
			File file = signature.sign(is);
			is = FileUtils.open(file);
		}
		return is;
	}
}
