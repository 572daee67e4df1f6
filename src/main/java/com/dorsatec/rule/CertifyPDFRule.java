/*
 * Certifies a PDF document with a configured certificate and password, optionally timestamping it
 * through a TSA, and writes the certified file back as the document's content.
 */
package com.dorsatec.rule;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.pdf.PdfSignature;
import com.lowagie.text.exceptions.BadPasswordException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Digitally certifies a PDF using a supplied certificate
 */
@RuleDefinition(name = "certify")
public class CertifyPDFRule implements Rule {
	private static final Logger log = LoggerFactory.getLogger(CertifyPDFRule.class);
	@NotNull
	private File certificate;
	@NotEmpty
	private String password;
	private String tsaUrl;
	private String tsaUsername;
	private String tsaPassword;

	public CertifyPDFRule(Map<String, String> properties) {
		// The certificate path is required; new File throws a NullPointerException when it is
		// missing.
		certificate = new File(properties.get("certificate"));
		password = properties.get("password");
		tsaUrl = properties.get("tsaUrl");
		tsaUsername = properties.get("tsaUsername");
		tsaPassword = properties.get("tsaPassword");
	}

	@Override
	public void execute(String event, DocumentModel doc, Map props) {
		// Only the filename ending is checked: names ending in pdf go on, and anything else is
		// skipped with a warning.
		if (!doc.getFilename().toLowerCase().endsWith("pdf")) {
			log.warn("Only PDF files can be certified: {} ", doc);
			return;
		}

		try {
			// The builder signs the document's PDF rendition as a certification signature and
			// passes the TSA URL and credentials to timestamp.
			File certified = new PdfSignature().cert(certificate).password(password).certify().timestamp(tsaUrl, tsaUsername, tsaPassword)
					.sign(doc.content().readPdf());
			doc.content().write(new FileInputStream(certified));
		} catch (Exception e) {
			// A BadPasswordException anywhere in the cause chain means the PDF has an owner
			// password; that case is only logged, and every other failure is rethrown unchecked.
			if (Utils.getCause(e, BadPasswordException.class) != null)
				log.warn("Could not certify: {} as it has an owner password", doc);
			else
				throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "CertifyPdf[]";
	}
}
