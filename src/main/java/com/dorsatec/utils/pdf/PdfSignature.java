/*
 * Setters store the settings and return this, and sign does all the work. sign loads the keystore,
 * prepares an iText signature appearance with a reserved placeholder for the signature bytes, and
 * signs the byte ranges around it with a CMS structure built by cms. It then writes that structure
 * into the placeholder. When a TSA url is set, cms calls timestamp for a token over the signature
 * value and adds it to the signer. sign changes no field, so one instance can sign several PDFs
 * with the same settings.
 */
package com.dorsatec.utils.pdf;

import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;
import com.lowagie.text.Rectangle;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Digitally signs a PDF (PKCS#7 detached, SHA-256) with the key of a PKCS#12 or JKS keystore, optionally visible in a
 * box on a page, certifying the document and with a timestamp from a TSA. The signature is added as an incremental
 * update, so earlier signatures stay valid. A PDF with an owner password fails with a BadPasswordException in the cause.
 */
public class PdfSignature {
	/** bytes reserved for the signature (with its certificates and timestamp) */
	private static final int SIZE = 24 * 1024;
	/**
	 * Box values are in points from the page's lower left corner. While width or height is 0, the
	 * default, no new visible box is drawn.
	 */
	private int x, y, width, height, page = 1;
	private BufferedImage image;
	private String layer2, password, fieldName, reason, gps, location, contact, tsaUrl, tsaUser, tsaPassword;
	private File cert;
	private boolean certify;

	public PdfSignature position(int x, int y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public PdfSignature dimension(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}

	public PdfSignature page(int page) {
		this.page = page;
		return this;
	}

	/** the handwritten signature shown beside the description */
	public PdfSignature image(BufferedImage image) {
		this.image = image;
		return this;
	}

	/** the description shown in the visible signature */
	public PdfSignature layer2(String layer2) {
		this.layer2 = layer2;
		return this;
	}

	/** the keystore holding the signing key and its certificate chain */
	public PdfSignature cert(File cert) {
		this.cert = cert;
		return this;
	}

	/** the password of the keystore and its key */
	public PdfSignature password(String password) {
		this.password = password;
		return this;
	}

	public PdfSignature fieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}

	public PdfSignature reason(String reason) {
		this.reason = reason;
		return this;
	}

	/** the signer's position, added to the location */
	public PdfSignature gps(String gps) {
		this.gps = gps;
		return this;
	}

	public PdfSignature location(String location) {
		this.location = location;
		return this;
	}

	public PdfSignature contact(String contact) {
		this.contact = contact;
		return this;
	}

	/** makes it a certification signature: no later changes allowed */
	public PdfSignature certify() {
		this.certify = true;
		return this;
	}

	/** a timestamp from the TSA at the url (none without one), with basic authentication if a user is given */
	public PdfSignature timestamp(String tsaUrl, String user, String pass) {
		this.tsaUrl = tsaUrl;
		this.tsaUser = user;
		this.tsaPassword = pass;
		return this;
	}

	/** the signed PDF, in a temporary file */
	public File sign(InputStream pdf) {
		try {
			// A null password opens the keystore and its key with an empty one.
			char[] pass = password == null ? new char[0] : password.toCharArray();
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(cert)) {
				ks.load(in, pass);
			}
			// Takes the first alias holding a key; isKey turns a keystore error into false, so
			// such an alias is passed over.
			String alias = Collections.list(ks.aliases()).stream().filter(a -> isKey(ks, a)).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("No private key in " + cert));
			PrivateKey key = (PrivateKey) ks.getKey(alias, pass);
			Certificate[] chain = ks.getCertificateChain(alias);
			// Example: the subject "CN=Signer,O=Org" gives "Signer"; without a CN the whole
			// subject name is used.
			Matcher cn = Pattern.compile("CN=([^,]+)").matcher(((X509Certificate) chain[0]).getSubjectX500Principal().getName());
			String signer = cn.find() ? cn.group(1) : ((X509Certificate) chain[0]).getSubjectX500Principal().getName();
			// Location "Office" and gps "1.5,2.5" give "Office (1.5,2.5)"; with one of them empty,
			// the other is used alone.
			String place = Utils.isEmpty(gps) ? location : Utils.isEmpty(location) ? gps : location + " (" + gps + ")";
			Calendar now = Calendar.getInstance();

			// The bytes are read once because they are parsed twice, for the encryption check and
			// by the reader.
			byte[] data = IOUtils.toByteArray(pdf);
			// iText 2 opens no encrypted PDF next to the BouncyCastle in use; unprotected it could not sign it either
			if (PdfUtils.isEncrypted(new ByteArrayInputStream(data)))
				throw new BadPasswordException("PdfReader not opened with owner password");
			PdfReader reader = new PdfReader(data);
			File file = Temp.file("pdf");
			try (OutputStream out = new FileOutputStream(file)) {
				// The final true appends the signature as an incremental update after the original
				// bytes; '\0' keeps the PDF version.
				PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0', null, true);
				PdfSignatureAppearance sap = stamper.getSignatureAppearance();
				// No private key is given to iText: the signature bytes come from cms after
				// preClose.
				sap.setCrypto(null, chain, null, PdfSignatureAppearance.SELF_SIGNED);
				sap.setSignDate(now);
				sap.setReason(reason);
				sap.setLocation(place);
				sap.setContact(contact);
				sap.setAcro6Layers(true);
				if (certify)
					sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
				AcroFields fields = reader.getAcroFields();
				// An existing blank signature field with the given name is signed in place.
				// Otherwise, a positive width and height add a new box on the page, e.g.
				// position(100, 50) with dimension(200, 60) gives the rectangle from (100, 50) to
				// (300, 110). Otherwise the signature is invisible.
				if (fieldName != null && fields.getBlankSignatureNames().contains(fieldName))
					sap.setVisibleSignature(fieldName);
				else if (width > 0 && height > 0)
					sap.setVisibleSignature(new Rectangle(x, y, x + width, y + height), page,
							fieldName == null || fieldName.contains(".") || fields.getFieldItem(fieldName) != null ? null : fieldName);
				sap.setLayer2Text(layer2 != null ? layer2 : "Digitally signed by " + signer);
				if (image != null) {
					sap.setSignatureGraphic(com.lowagie.text.Image.getInstance(image, null));
					sap.setRender(PdfSignatureAppearance.SignatureRenderGraphicAndDescription);
				}
				com.lowagie.text.pdf.PdfSignature dic = new com.lowagie.text.pdf.PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
				dic.setName(signer);
				dic.setDate(new PdfDate(now));
				if (reason != null)
					dic.setReason(reason);
				if (place != null)
					dic.setLocation(place);
				if (contact != null)
					dic.setContact(contact);
				sap.setCryptoDictionary(dic);
				// Each byte is written as two hex digits between angle brackets, so 24576 bytes
				// need 49154 characters.
				HashMap<PdfName, Integer> reserved = new HashMap<>();
				reserved.put(PdfName.CONTENTS, SIZE * 2 + 2);
				// preClose writes the document with the placeholder, after which getRangeStream
				// yields every byte outside it, which is exactly what gets signed.
				sap.preClose(reserved);

				byte[] cms = cms(IOUtils.toByteArray(sap.getRangeStream()), key, chain);
				// Arrays.copyOf pads a shorter signature with zero bytes, so the hex string always
				// fills the reserved space.
				if (cms.length > SIZE)
					throw new IllegalStateException("Signature too large: " + cms.length + " bytes");
				PdfDictionary contents = new PdfDictionary();
				contents.put(PdfName.CONTENTS, new PdfString(Arrays.copyOf(cms, SIZE)).setHexWriting(true));
				sap.close(contents);
			}
			reader.close();
			return file;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean isKey(KeyStore ks, String alias) {
		try {
			return ks.isKeyEntry(alias);
		} catch (Exception e) {
			return false;
		}
	}

	/** the detached CMS signature of the data, with the TSA's timestamp token as an unsigned attribute */
	private byte[] cms(byte[] data, PrivateKey key, Certificate[] chain) throws Exception {
		// EC keys map to "SHA256withECDSA"; other keys use their own name, e.g. RSA gives
		// "SHA256withRSA".
		String algorithm = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder(algorithm).build(key), (X509Certificate) chain[0]));
		gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
		// false leaves the signed data out of the CMS structure, which the detached subfilter
		// requires.
		CMSSignedData signed = gen.generate(new CMSProcessableByteArray(data), false);
		if (!Utils.isEmpty(tsaUrl)) {
			// The generator was given one signer, so the first is the only one.
			SignerInformation si = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
			// The token covers the signature value itself and goes in as an unsigned attribute, so
			// the signature stays unchanged.
			Attribute token = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(timestamp(si.getSignature()))));
			si = SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(token));
			// Signer information is immutable, so the updated signer replaces the old one in a new
			// CMSSignedData.
			signed = CMSSignedData.replaceSigners(signed, new SignerInformationStore(java.util.Collections.singletonList(si)));
		}
		return signed.getEncoded();
	}

	/** an RFC 3161 timestamp token for the signature value */
	private byte[] timestamp(byte[] signature) throws Exception {
		TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
		// Asks the TSA to include its certificate in the token.
		gen.setCertReq(true);
		// A random nonce ties the response to this request.
		TimeStampRequest request = gen.generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(signature),
				BigInteger.valueOf(new SecureRandom().nextLong()));
		HttpURLConnection con = (HttpURLConnection) new URL(tsaUrl).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/timestamp-query");
		if (!Utils.isEmpty(tsaUser))
			con.setRequestProperty("Authorization", "Basic " + Base64.encodeBase64String((tsaUser + ":" + (tsaPassword == null ? "" : tsaPassword)).getBytes(StandardCharsets.UTF_8)));
		try (OutputStream out = con.getOutputStream()) {
			out.write(request.getEncoded());
		}
		TimeStampResponse response;
		try (InputStream in = con.getInputStream()) {
			response = new TimeStampResponse(in);
		}
		// validate throws if the response does not match the request's imprint or nonce; a refused
		// request passes it with no token, hence the check below.
		response.validate(request);
		if (response.getTimeStampToken() == null)
			throw new IOException("Timestamp refused by " + tsaUrl + ": " + response.getStatusString());
		return response.getTimeStampToken().getEncoded();
	}
}
