/*
 * Exports a document after creation by first choosing what to send from the include setting and
 * then delivering it through one mechanism. The constructor reads every setting once and rejects a
 * configuration with no email, folder, HTTP host or hook URL. execute builds a FileObject from the
 * PDF rendition, the source, a document archive, XML or a script result, and names it from the
 * interpolated filename template. It then emails the file, copies it to a folder, PUTs it over
 * HTTP or posts a JSON event to a web hook. When an index field is configured, that field is set
 * to "true" and the document saved afterwards.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.conversion.ConversionEngine;
import com.dorsatec.data.party.User;
import com.dorsatec.export.DocumentEventExporter;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.notification.EmailNotifier;
import com.dorsatec.notification.SMTPServer;
import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.Expression;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.http.HttpRequest;
import com.dorsatec.utils.http.HttpUtils;
import com.dorsatec.utils.pdf.PdfUtils;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.tika.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Exports a document via email, folder, HTTP or web hook
 */
@RuleDefinition(name = "autoExport", events = { "Document.create" })
public class AutoExportRule implements Rule {
	private static final Logger log = LoggerFactory.getLogger(AutoExportRule.class);
	private String email;
	private String bcc;
	private String subject;
	private String folder;
	// Template for the exported file's base name; it defaults to ${_name}, and any extension it
	// yields is replaced by one matching the include type.
	private String filenameExpr;
	private String include;
	private String index;
	private String host;
	private String hookUrl;
	private String user;
	private String pass;
	private Expression script;
	private SMTPServer smtpServer;

	@In
	private EmailNotifier emailNotifier;
	@In
	private ConversionEngine conversion;

	@Property("autoExport.imagify.resolution")
	private int resolution = 200;

	public AutoExportRule(Map<String, String> properties) {
		email = properties.get("email");
		bcc = properties.get("bcc");
		folder = properties.get("folder");
		filenameExpr = properties.get("filename");
		if (Utils.isEmpty(filenameExpr))
			filenameExpr = "${_name}";
		// include is required: it is lower-cased here, so a missing value fails with a
		// NullPointerException, and later checks compare lower-case forms such as "pdf printout".
		include = properties.get("include").toLowerCase();
		index = properties.get("index");
		host = properties.get("httpPath");
		user = properties.get("username");
		pass = properties.get("password");
		subject = properties.get("subject");
		hookUrl = properties.get("hookUrl");
		if (!Is.empty(properties.get("script")))
			script = ExpressionUtils.compile(properties.get("script"));
		if (Is.empty(subject))
			subject = "${_name}";
		// At least one delivery target must be set; when several are, execute uses the first
		// non-empty one in the order email, folder, HTTP host, hook URL.
		if (Is.empty(host) && Is.empty(email) && Is.empty(folder) && Is.empty(hookUrl))
			throw new ValidationException("Must specify a mechanism");
		// The SMTP server is looked up by name; when unset it stays null and is passed that way to
		// the notifier.
		if (!Is.empty(properties.get("smtp")))
			smtpServer = SMTPServer.valueOf(properties.get("smtp"));
	}

	@Override
	public void execute(String event, DocumentModel doc, Map props) {
		String filename = ExpressionUtils.interpolate(filenameExpr, doc.getValueResolver());
		// The extension always comes from the stored filename, not the template. If the template
		// resolves to Invoice-7.txt and the stored name is report.DOCX, base is Invoice-7 and ext
		// is docx.
		String base = FilenameUtils.removeExtension(filename);
		String ext = FilenameUtils.getExtension(doc.getFilename()).toLowerCase();
		FileObject file;

		// Any include starting with "pdf" exports the PDF rendition; when there is none, it falls
		// back to the source content under its original extension.
		if (include.startsWith("pdf")) {
			file = doc.content().getPdf();
			if (include.equalsIgnoreCase("pdf printout") && ext.equalsIgnoreCase("pdf")) {
				// we have a PDF, check if password protected
				file.ensureResetable();
				if (PdfUtils.isEncrypted(file.getInputStream()))
					try {
						// An encrypted source PDF is flattened through the conversion engine; if
						// that fails, the error is logged and the original PDF is exported
						// instead.
						file = new FileObject(conversion.convert(file.getFile(), doc.getFilename(), "pdf-flat"));
						log.debug("exporting imaged {} as {}", doc, file);

					} catch (Exception e) {
						log.error(doc.toString(), e);
						log.warn("Failed to print encrypted PDF ({}) to image ", doc);
					}
			}
			if (file != null)
				file.setFilename(base + ".pdf");
			else {
				file = doc.content().getContent();
				file.setFilename(base + "." + ext);
			}
		} else if (include.equalsIgnoreCase("source")) {
			file = doc.content().getContent();
			file.setFilename(base + "." + ext);
		} else if (include.equalsIgnoreCase("document archive")) {
			file = doc.exportDocumentArchive();
			file.setFilename(base + ".zip");
		} else if (include.equalsIgnoreCase("xml")) {
			file = new FileObject(IOUtils.toInputStream(doc.exportXML()), "export.xml");
			file.setFilename(base + ".xml");
		} else if (include.equalsIgnoreCase("scripted")) {
			// The script receives the document under the name doc and must return a FileObject;
			// the name the script set on that file is kept.
			Object o = script.run(Utils.toMap("doc", doc));
			if (!(o instanceof FileObject))
				throw new ValidationException("AutoExport scripts must return a FileObject");
			file = (FileObject) o;
		} else
			throw new IllegalArgumentException("Unknown include type: " + include);

		// Recipients, bcc and subject are interpolated for each document, and the file is
		// attached; any send failure becomes a RuntimeException, so the rule fails.
		if (!Is.empty(email)) {
			EmailDTO dto = new EmailDTO();
			dto.addTo(ExpressionUtils.interpolate(email, doc.getValueResolver()));
			dto.addBcc(ExpressionUtils.interpolate(bcc, doc.getValueResolver()));
			log.debug("Export via email: {} -> {}", doc, dto.getTo() + (Utils.isEmpty(dto.getBcc()) ? "" : "; bcc=" + dto.getBcc()));
			dto.setSubject(ExpressionUtils.interpolate(subject, doc.getValueResolver()));
			dto.attach(file);
			try {
				emailNotifier.send(dto, smtpServer);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else if (!Is.empty(folder)) {
			// The folder template is interpolated and the chosen file name appended, so folder
			// /exports/${client} with client 42 and name Invoice-7.pdf writes
			// /exports/42/Invoice-7.pdf.
			String path = doc.interpolate(folder) + File.separator + file.getFilename();
			log.debug("Export via folder: {} -> {}", doc, path);
			FileObject to = FileObject.open(path);
			file.copyTo(to);
			to.closeQuietly();
		} else if (!Is.empty(host)) { // export via HTTP
			String path;
			// A document archive goes to the fixed documentArchive endpoint, and a host already
			// naming public/file is used unchanged. Otherwise the encoded node path and file name
			// are appended.
			if (include.equals("document archive"))
				path = host + "/public/documentArchive";
			else if (host.contains("public/file"))
				path = host;
			else
				path = host + "/public/file/" + HttpUtils.encode(doc.getNodePath()) + "/" + HttpUtils.encode(file.getFilename());
			path = Utils.interpolate(path, doc.getValueResolver());
			if (!path.toLowerCase().startsWith("http"))
				path = "http://" + path;
			log.debug("Export via http: {} -> {}", doc, path);
			// User name and password are interpolated for each document and sent as basic auth;
			// the response goes through maybeThrowError and is then closed.
			HttpRequest.put(path, file.getInputStream()).basic(doc.interpolate(user), doc.interpolate(pass)).execute().maybeThrowError().close();
		} else if (!Is.empty(hookUrl)) {
			log.debug("Export by triggering web hook: {}", hookUrl);
			// The acting user comes from the dispatchedBy property when the event carries one,
			// otherwise from the current kernel User; the JSON combines that user, the event and
			// the document.
			String user = props.containsKey("dispatchedBy") ? (String) props.get("dispatchedBy") : Kernel.get(User.class).getName();
			String json = DocumentEventExporter.export(user, event, doc);
			HttpRequest.post(hookUrl, IOUtils.toInputStream(json)).execute().maybeThrowError().close();
		} else
			throw new IllegalStateException("No mechanism specified");
		// The index flag is only reached after delivery has returned without throwing, so it marks
		// successful exports.
		if (!Is.empty(index)) {
			doc.metadata().set(index, "true");
			doc.save();
		}
	}

	@Override
	public String toString() {
		return "AutoExport[" + Utils.def(folder, email) + "]";
	}
}
