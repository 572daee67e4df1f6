package com.dorsatec.utils.saml;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * A SAML 2.0 AuthnRequest, for the HTTP-Redirect binding (the caller deflates and encodes it). The ids of the requests
 * are kept until answered, or for ANSWER_SECONDS.
 */
public class AuthRequest {
	static final String PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
	static final String ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
	/** how long a request waits for its answer */
	private static final long ANSWER_SECONDS = 600;
	/** the ids of the requests issued and not yet answered, with when they were issued */
	private static final Map<String, Instant> ISSUED = new ConcurrentHashMap<>();

	/** the request of the service provider issuer, whose responses are posted back to acsUrl */
	public static String getRequest(String issuer, String acsUrl) {
		Namespace samlp = Namespace.get("samlp", PROTOCOL), saml = Namespace.get("saml", ASSERTION);
		Element request = DocumentHelper.createElement(DocumentHelper.createQName("AuthnRequest", samlp));
		request.add(saml);
		String id = "_" + UUID.randomUUID();
		Instant now = Instant.now();
		ISSUED.values().removeIf(issued -> issued.isBefore(now.minusSeconds(ANSWER_SECONDS)));
		ISSUED.put(id, now);
		request.addAttribute("ID", id);
		request.addAttribute("Version", "2.0");
		request.addAttribute("IssueInstant", now.truncatedTo(ChronoUnit.SECONDS).toString());
		request.addAttribute("ProtocolBinding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
		request.addAttribute("AssertionConsumerServiceURL", acsUrl);
		request.addElement(DocumentHelper.createQName("Issuer", saml)).setText(issuer);
		request.addElement(DocumentHelper.createQName("NameIDPolicy", samlp))
				.addAttribute("Format", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified")
				.addAttribute("AllowCreate", "true");
		return request.asXML();
	}

	/** whether id names a request issued here in the last minutes and not answered yet; it counts as answered from now on */
	static boolean answer(String id) {
		Instant issued = ISSUED.remove(id);
		return issued != null && issued.isAfter(Instant.now().minusSeconds(ANSWER_SECONDS));
	}
}
