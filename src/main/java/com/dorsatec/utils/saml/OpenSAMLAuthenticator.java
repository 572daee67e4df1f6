/*
 * Checks a SAML response posted by an identity provider and turns its first assertion into a map
 * of attributes. validate parses the response with a parser that rejects DOCTYPEs and checks its
 * status. It then verifies the response's signature, or else the first assertion's, with the
 * certificate given to verificationCertificate, and replaces encrypted assertions by ones
 * decrypted with the key given to decryptionKey. After checking validity times, destination,
 * recipient and audience, it marks the referenced request ids answered through AuthRequest and
 * records the assertion id in accepted, which this instance shares across calls. Without a
 * certificate no signature counts, so validate fails.
 */
package com.dorsatec.utils.saml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Validates the SAML 2.0 responses an identity provider posts back: the response or its assertion must carry a valid
 * XML signature by the IdP's certificate, be meant for this service provider and answer, if any, a request it issued
 * and not yet answered; an assertion is taken once. Encrypted assertions are decrypted with the service provider's key.
 */
public class OpenSAMLAuthenticator {
	/**
	 * The XML Encryption namespace, used to find EncryptedData, EncryptedKey, EncryptionMethod and
	 * CipherValue.
	 */
	private static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
	/** allowed clock difference with the identity provider */
	private static final long SKEW_SECONDS = 180;
	/**
	 * Null until verificationCertificate runs, and while null, verify returns false.
	 */
	private X509Certificate certificate;
	/**
	 * Null until decryptionKey runs, and while null, decrypt throws for any encrypted assertion.
	 */
	private PrivateKey key;
	/** the ids of the assertions taken, with when they expire (kept SKEW_SECONDS longer, as they are valid that long) */
	private final Map<String, Instant> accepted = new ConcurrentHashMap<>();

	/** the identity provider's signing certificate (PEM or DER) */
	public void verificationCertificate(InputStream in) {
		// try-with-resources closes the caller's stream once it has been read.
		try (InputStream is = in) {
			certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
		} catch (Exception e) {
			throw new RuntimeException("Invalid SAML verification certificate", e);
		}
	}

	/** the private key (PEM, PKCS#1 or PKCS#8, or PKCS#8 DER) that decrypts encrypted assertions */
	public void decryptionKey(InputStream in) {
		try (InputStream is = in) {
			byte[] data = IOUtils.toByteArray(is);
			Object pem;
			// The bytes are read as text. When no PEM key block is found, pem is not one of the
			// key types below and the raw bytes are tried as PKCS#8 DER.
			try (PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.US_ASCII))) {
				pem = parser.readObject();
			}
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			// A PKCS#1 "RSA PRIVATE KEY" comes back as a PEMKeyPair and a PKCS#8 "PRIVATE KEY" as
			// a PrivateKeyInfo. Anything else, null included, falls to the DER branch, which
			// assumes an RSA key.
			if (pem instanceof PEMKeyPair)
				key = converter.getKeyPair((PEMKeyPair) pem).getPrivate();
			else if (pem instanceof PrivateKeyInfo)
				key = converter.getPrivateKey((PrivateKeyInfo) pem);
			else
				key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(data));
		} catch (Exception e) {
			// Any failure, from reading the stream to parsing the key, is wrapped in one
			// RuntimeException with its cause.
			throw new RuntimeException("Invalid SAML decryption key", e);
		}
	}

	/**
	 * Checks the response (status, signature, validity period, that it was sent to acsUrl for the service provider
	 * entityId, in answer to no request or to one issued by AuthRequest and not answered before, and that its assertion
	 * was not taken before) and returns the attributes of its assertion by name (and by friendly name): a String, or a
	 * List of Strings when there are several values; the subject under "NameID".
	 */
	public Map validate(InputStream samlResponse, String entityId, String acsUrl) throws Exception {
		// The builder is namespace aware, which the getLocalName and getNamespaceURI checks below
		// depend on.
		Document doc = builder().parse(samlResponse);
		Element response = doc.getDocumentElement();
		if (!"Response".equals(response.getLocalName()) || !AuthRequest.PROTOCOL.equals(response.getNamespaceURI()))
			throw new SecurityException("Not a SAML response");
		// first picks the first StatusCode in document order, so the outer one of a nested pair is
		// checked; a value ending in ":Success" passes.
		Element status = first(response, AuthRequest.PROTOCOL, "StatusCode");
		if (status == null || !status.getAttribute("Value").endsWith(":Success"))
			throw new SecurityException("SAML authentication failed: " + (status == null ? "no status" : status.getAttribute("Value")));
		// The response signature is verified before decryption because it covers the encrypted
		// form, and replacing children first would change the signed content.
		boolean signed = verify(response);
		// Only direct children of the Response are looked at.
		for (Element encrypted : children(response, AuthRequest.ASSERTION, "EncryptedAssertion"))
			response.replaceChild(decrypt(encrypted), encrypted);
		List<Element> assertions = children(response, AuthRequest.ASSERTION, "Assertion");
		if (assertions.isEmpty())
			throw new SecurityException("No assertion in the SAML response");
		// Only the first assertion is checked and read.
		Element assertion = assertions.get(0);
		// If the response is unsigned, the assertion must carry its own signature; a decrypted
		// assertion is verified here in its decrypted form.
		if (!signed && !verify(assertion))
			throw new SecurityException("The SAML response is not signed");

		// until starts at Instant.MAX and drops to the earliest NotOnOrAfter found; it becomes the
		// expiry stored in accepted.
		Instant now = Instant.now(), until = Instant.MAX;
		// The "*" wildcard covers Conditions, SubjectConfirmationData and every other element of
		// the assertion namespace that carries the time attributes.
		NodeList all = assertion.getElementsByTagNameNS(AuthRequest.ASSERTION, "*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			// NotBefore may lie up to SKEW_SECONDS ahead: with NotBefore 12:00:00, a check at
			// 11:57:30 passes and one at 11:56:59 fails.
			if (!e.getAttribute("NotBefore").isEmpty() && now.plusSeconds(SKEW_SECONDS).isBefore(Instant.parse(e.getAttribute("NotBefore"))))
				throw new SecurityException("SAML assertion not yet valid");
			Instant notOnOrAfter = e.getAttribute("NotOnOrAfter").isEmpty() ? null : Instant.parse(e.getAttribute("NotOnOrAfter"));
			// Expiry gets the same grace: with NotOnOrAfter 12:00:00, the assertion is still
			// accepted at 12:02:59 and rejected from 12:03:00.
			if (notOnOrAfter != null && !now.minusSeconds(SKEW_SECONDS).isBefore(notOnOrAfter))
				throw new SecurityException("SAML assertion expired");
			if (notOnOrAfter != null && notOnOrAfter.isBefore(until))
				until = notOnOrAfter;
		}

		// sent to this service provider, in answer to a request of its own if to any
		if (!response.getAttribute("Destination").isEmpty() && !response.getAttribute("Destination").equals(acsUrl))
			throw new SecurityException("SAML response sent to " + response.getAttribute("Destination"));
		// A set collects every InResponseTo from the response and its confirmations, so an id
		// given in both places is answered once.
		Set<String> requests = new HashSet<>();
		if (!response.getAttribute("InResponseTo").isEmpty())
			requests.add(response.getAttribute("InResponseTo"));
		NodeList confirmations = assertion.getElementsByTagNameNS(AuthRequest.ASSERTION, "SubjectConfirmationData");
		for (int i = 0; i < confirmations.getLength(); i++) {
			Element confirmation = (Element) confirmations.item(i);
			// An empty Recipient is not compared.
			if (!confirmation.getAttribute("Recipient").isEmpty() && !confirmation.getAttribute("Recipient").equals(acsUrl))
				throw new SecurityException("SAML assertion sent to " + confirmation.getAttribute("Recipient"));
			if (!confirmation.getAttribute("InResponseTo").isEmpty())
				requests.add(confirmation.getAttribute("InResponseTo"));
		}
		NodeList restrictions = assertion.getElementsByTagNameNS(AuthRequest.ASSERTION, "AudienceRestriction");
		// Each AudienceRestriction must list entityId, compared after trimming; an assertion with
		// none passes this step.
		for (int i = 0; i < restrictions.getLength(); i++) {
			boolean listed = false;
			NodeList audiences = ((Element) restrictions.item(i)).getElementsByTagNameNS(AuthRequest.ASSERTION, "Audience");
			for (int j = 0; j < audiences.getLength(); j++)
				listed |= audiences.item(j).getTextContent().trim().equals(entityId);
			if (!listed)
				throw new SecurityException("SAML assertion meant for another service provider");
		}
		// This runs after the earlier checks, so a response that fails them leaves its request
		// pending. answer removes the id even when it returns false. A response with no
		// InResponseTo needs no request.
		for (String request : requests)
			if (!AuthRequest.answer(request))
				throw new SecurityException("SAML response to an unknown or answered request: " + request);
		// Expired entries are pruned on each call; each is kept SKEW_SECONDS past its expiry,
		// matching the grace allowed above.
		accepted.values().removeIf(expiry -> expiry.isBefore(now.minusSeconds(SKEW_SECONDS)));
		// putIfAbsent is atomic on the ConcurrentHashMap, so two concurrent validations of the
		// same assertion id cannot both pass.
		if (accepted.putIfAbsent(assertion.getAttribute("ID"), until) != null)
			throw new SecurityException("SAML assertion already taken: " + assertion.getAttribute("ID"));

		// The LinkedHashMap keeps NameID first and the attributes in document order.
		Map<String, Object> attributes = new LinkedHashMap<>();
		// This takes the first NameID anywhere in the assertion, in document order.
		Element nameId = first(assertion, AuthRequest.ASSERTION, "NameID");
		if (nameId != null)
			attributes.put("NameID", nameId.getTextContent().trim());
		NodeList list = assertion.getElementsByTagNameNS(AuthRequest.ASSERTION, "Attribute");
		for (int i = 0; i < list.getLength(); i++) {
			Element attribute = (Element) list.item(i);
			List<String> values = new ArrayList<>();
			NodeList nodes = attribute.getElementsByTagNameNS(AuthRequest.ASSERTION, "AttributeValue");
			for (int j = 0; j < nodes.getLength(); j++)
				values.add(nodes.item(j).getTextContent().trim());
			// One value gives a String, while several or none give a List; an Attribute with no
			// AttributeValue yields an empty List.
			Object value = values.size() == 1 ? values.get(0) : values;
			// Putting by Name replaces any earlier entry with that key, while a friendly name is
			// added only if no entry has that key yet.
			attributes.put(attribute.getAttribute("Name"), value);
			if (!attribute.getAttribute("FriendlyName").isEmpty())
				attributes.putIfAbsent(attribute.getAttribute("FriendlyName"), value);
		}
		return attributes;
	}

	/** whether the element carries its own signature, made by the IdP over the element itself; a bad signature fails */
	private boolean verify(Element element) throws Exception {
		// Only a Signature that is a direct child counts, so one nested in a child element is not
		// taken as this element's own.
		List<Element> signatures = children(element, XMLSignature.XMLNS, "Signature");
		if (signatures.isEmpty() || certificate == null)
			return false;
		DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signatures.get(0));
		// ID is registered as this element's id attribute so the reference "#id" resolves to it.
		context.setIdAttributeNS(element, null, "ID");
		XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
		List<?> references = signature.getSignedInfo().getReferences();
		// Exactly one reference, pointing at this element's own ID, is required; otherwise the
		// signature is treated as absent rather than failing.
		if (references.size() != 1 || !("#" + element.getAttribute("ID")).equals(((Reference) references.get(0)).getURI()))
			return false;
		// validate checks the SignedInfo signature and the reference digest with the certificate's
		// public key.
		if (!signature.validate(context))
			throw new SecurityException("Invalid signature on the SAML " + element.getLocalName());
		return true;
	}

	/** the Assertion inside an EncryptedAssertion (XML Encryption: RSA key transport, AES or 3DES content) */
	private Element decrypt(Element encrypted) throws Exception {
		if (key == null)
			throw new SecurityException("Encrypted SAML assertion, but no decryption key is configured");
		// first searches descendants, so EncryptedKey is found inside EncryptedData's KeyInfo as
		// well as beside it.
		Element data = first(encrypted, XENC, "EncryptedData"), encryptedKey = first(encrypted, XENC, "EncryptedKey");
		if (data == null || encryptedKey == null)
			throw new SecurityException("Unsupported encrypted SAML assertion");
		Element method = first(encryptedKey, XENC, "EncryptionMethod");
		Cipher rsa;
		// An Algorithm ending in rsa-1_5 selects PKCS#1 v1.5; every other key transport method is
		// handled as RSA-OAEP.
		if (method.getAttribute("Algorithm").endsWith("rsa-1_5")) {
			rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, key);
		} else {
			// The OAEP and MGF digests default to SHA-1 when their elements are missing. The MGF
			// URI is cut after "mgf1", so a URI ending in "mgf1sha256" gives "sha256" and then
			// "SHA-256".
			Element digest = first(method, XMLSignature.XMLNS, "DigestMethod"), mgf = first(method, "http://www.w3.org/2009/xmlenc11#", "MGF");
			rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
			rsa.init(Cipher.DECRYPT_MODE, key, new OAEPParameterSpec(digest(digest == null ? "sha1" : digest.getAttribute("Algorithm")), "MGF1",
					new MGF1ParameterSpec(digest(mgf == null ? "sha1" : mgf.getAttribute("Algorithm").replaceAll(".*mgf1", ""))), PSource.PSpecified.DEFAULT));
		}
		// secret is the symmetric key that decrypts the EncryptedData content.
		byte[] secret = rsa.doFinal(Base64.decodeBase64(first(encryptedKey, XENC, "CipherValue").getTextContent().trim()));
		String algorithm = first(data, XENC, "EncryptionMethod").getAttribute("Algorithm");
		// The ciphertext comes from the CipherValue under the first CipherData child of
		// EncryptedData.
		byte[] cipherText = Base64.decodeBase64(first(children(data, XENC, "CipherData").get(0), XENC, "CipherValue").getTextContent().trim());
		byte[] plain;
		// For GCM, the ciphertext starts with a 12-byte IV and the 128-bit tag at its end is
		// checked by doFinal.
		if (algorithm.contains("gcm")) {
			Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, cipherText, 0, 12));
			plain = aes.doFinal(cipherText, 12, cipherText.length - 12);
		} else {
			boolean des = algorithm.contains("tripledes");
			// The CBC IV is one block taken from the start of the ciphertext: 8 bytes for 3DES, 16
			// for AES.
			int iv = des ? 8 : 16;
			Cipher cbc = Cipher.getInstance(des ? "DESede/CBC/NoPadding" : "AES/CBC/NoPadding");
			cbc.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, des ? "DESede" : "AES"), new IvParameterSpec(cipherText, 0, iv));
			// NoPadding is used because XML Encryption padding can fill with any bytes; with a
			// last byte of 0x05, the step below drops the last 5 bytes.
			plain = cbc.doFinal(cipherText, iv, cipherText.length - iv);
			// XML Encryption padding: the last byte gives the length of the padding
			plain = Arrays.copyOf(plain, plain.length - (plain[plain.length - 1] & 0xff));
		}
		// parsed inside the namespace declarations in scope where it was, which it may rely on
		StringBuilder wrapper = new StringBuilder("<w");
		// declared records the prefixes already written; walking outward from the element means
		// the nearest declaration of a prefix wins.
		Set<String> declared = new HashSet<>();
		// The walk ends at the Document node, which is not an Element.
		for (Node n = encrypted; n instanceof Element; n = n.getParentNode()) {
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++)
				if (attrs.item(i).getNodeName().startsWith("xmlns:") && declared.add(attrs.item(i).getNodeName()))
					wrapper.append(' ').append(attrs.item(i).getNodeName()).append("=\"").append(attrs.item(i).getNodeValue().replace("&", "&amp;").replace("\"", "&quot;")).append('"');
		}
		// An XML declaration cannot appear inside the wrapper, so it is stripped.
		String xml = new String(plain, StandardCharsets.UTF_8).replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
		// The wrapper w carries the copied prefixes, so an assertion using a prefix declared only
		// on the Response still parses.
		Document decrypted = builder().parse(new InputSource(new StringReader(wrapper + ">" + xml + "</w>")));
		Element assertion = first(decrypted.getDocumentElement(), AuthRequest.ASSERTION, "Assertion");
		if (assertion == null)
			throw new SecurityException("No assertion in the encrypted SAML assertion");
		// importNode copies the assertion into the response's document, which replaceChild
		// requires.
		return (Element) encrypted.getOwnerDocument().importNode(assertion, true);
	}

	/**
	 * Maps a digest URI's fragment to a JCA name: "#sha256" gives "SHA-256" and "#sha1" gives
	 * "SHA-1". A bare "sha1" has no '#', so indexOf gives -1 and the whole string is used.
	 */
	private static String digest(String uri) {
		String name = uri.substring(uri.indexOf('#') + 1).toUpperCase();
		return name.equals("SHA1") ? "SHA-1" : name.replace("SHA", "SHA-");
	}

	/**
	 * A new factory is made per call; DOCTYPE declarations are rejected, so documents that define
	 * entities fail to parse.
	 */
	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	/**
	 * Searches all descendants in document order, not only direct children.
	 */
	private static Element first(Element parent, String ns, String name) {
		NodeList list = parent.getElementsByTagNameNS(ns, name);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	/**
	 * Matches direct children only, by local name and namespace.
	 */
	private static List<Element> children(Element parent, String ns, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getLocalName()) && ns.equals(n.getNamespaceURI()))
				list.add((Element) n);
		return list;
	}
}
