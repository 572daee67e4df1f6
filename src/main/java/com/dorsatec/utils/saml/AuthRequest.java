/*
 * Builds the XML text of a SAML 2.0 AuthnRequest with dom4j. Each call gets a new random ID and
 * the current instant. The request asks the identity provider to answer by HTTP-POST to acsUrl,
 * names issuer as the Issuer, and asks for a NameID of unspecified format that the provider may
 * create. The two namespace constants are also used by OpenSAMLAuthenticator to recognise
 * responses.
 */
package com.dorsatec.utils.saml;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * A SAML 2.0 AuthnRequest, for the HTTP-Redirect binding (the caller deflates and encodes it).
 */
public class AuthRequest {
	static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
	static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";

	/** the request of the service provider issuer, whose responses are posted back to acsUrl */
	public static String getRequest(String issuer, String acsUrl) {
		Namespace samlp = Namespace.get("samlp", PROTOCOL), saml = Namespace.get("saml", ASSERTION);
		Element request = DocumentHelper.createElement(DocumentHelper.createQName("AuthnRequest", samlp));
		request.add(saml);
		// XML ID values may not start with a digit, which a UUID can, hence the underscore.
		request.addAttribute("ID", "_" + UUID.randomUUID());
		request.addAttribute("Version", "2.0");
		// Truncating drops fractional seconds, so the ISO text ends in whole seconds followed by
		// Z.
		request.addAttribute("IssueInstant", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
		request.addAttribute("ProtocolBinding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
		request.addAttribute("AssertionConsumerServiceURL", acsUrl);
		request.addElement(DocumentHelper.createQName("Issuer", saml)).setText(issuer);
		request.addElement(DocumentHelper.createQName("NameIDPolicy", samlp))
				.addAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified")
				.addAttribute("AllowCreate", "true");
		// Only the element is serialised, with both namespaces declared on it.
		return request.asXML();
	}
}
