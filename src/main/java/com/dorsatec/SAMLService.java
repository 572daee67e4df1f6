/*
 * Wires SAML single sign-on into the web layer as a service exposed at the "saml" path. start
 * loads the verification certificate, an optional decryption key and the login-mapping expression,
 * and it leaves the authenticator null when SAML is not set up. A GET builds an authentication
 * request and redirects the browser to the identity provider. The provider's POST back is
 * validated, and the mapping expression turns the returned attributes into a login. That login is
 * looked up as a User, logged in, and the browser is sent on with a 303.
 */
package com.dorsatec;

import com.dorsatec.dao.UserDao;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.SecurityLevel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.party.PartyResource;
import com.dorsatec.utils.Expression;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.UserException;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.saml.AuthRequest;
import com.dorsatec.utils.saml.OpenSAMLAuthenticator;
import com.dorsatec.web.TrustService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Integration with SAML identity services
 */
@Path("saml")
@Service
public class SAMLService {

    private static final Logger log = LoggerFactory.getLogger(SAMLService.class);

    @In private WebServer web;
    @In private PartyResource party;
    @In private DbManager db;

    @Property("saml.idp.url") private String idpPath;
    @Property("saml.private.key") private String privateKeyPath;
    @Property("saml.public.key") private String publicKeyPath;
    @Property("saml.mapping.expression") private String mapping;

    /**
     * Compiled once in start from the mapping property and evaluated against each validated
     * response's attributes.
     */
    private Expression mappingExpression;

    @In private TrustService trust;

    /**
     * Stays null when start skipped configuration; authenticate checks this to refuse requests.
     */
    private OpenSAMLAuthenticator authenticator;

    @Start
    public void start() {
        try {
            // With no public key, setup is skipped only above LOW security; at LOW or below the
            // else branch is entered and throws IllegalStateException at startup.
            if (Utils.isEmpty(publicKeyPath) && trust.getSecurityLevel() > SecurityLevel.LOW) {
                log.warn("Not configuring SAML as identity provider has not been configured");
            } else {
                authenticator = new OpenSAMLAuthenticator();
                if (Utils.isEmpty(publicKeyPath)) {
                    throw new IllegalStateException("No public key configured");
                }
                authenticator.verificationCertificate(new FileInputStream(publicKeyPath));
                if (!Utils.isEmpty(privateKeyPath)) {
                    authenticator.decryptionKey(new FileInputStream(privateKeyPath));
                }
                // Compiled only when an authenticator is built, so mappingExpression is non-null
                // whenever authenticator is.
                mappingExpression = ExpressionUtils.compile(mapping);
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @GET
    public Response requestAuthentication() {
        if (Utils.isEmpty(idpPath)) {
            throw new UserException("Identity Provider not configured");
        } else {
            try {
                // The host URL and the "/saml" endpoint URL here are the same pair that
                // authenticate passes to validate.
                String request = AuthRequest.getRequest(web.getHostUrl(), web.getHostUrl() + "/saml");
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                // nowrap produces raw DEFLATE with no zlib header or checksum, the form the SAML
                // HTTP-Redirect binding expects.
                Deflater deflater = new Deflater(Deflater.DEFLATED, true); // nowrap = true
                DeflaterOutputStream deflaterStream = new DeflaterOutputStream(bytesOut, deflater);
                deflaterStream.write(request.getBytes());
                // finish flushes the compressor's buffered output; without it bytesOut could hold
                // truncated data.
                deflaterStream.finish();
                String args = new String(Base64.encodeBase64(bytesOut.toByteArray()));
                // Base64 output can contain '+', '/' and '=', so it is URL-encoded before being
                // appended as the query value.
                return Response.temporaryRedirect(new URI(idpPath + "?SAMLRequest=" + Utils.encode(args))).build();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Authenticate the user
     */
    @POST
    public Response authenticate(Map<String, String> fields) {
        if (authenticator == null) {
            throw new UserException("Identity Provider not configured");
        }
        try {
            // The POST binding carries the response as plain Base64 XML, not deflated, so it is
            // only decoded here.
            String ticket = Utils.fromBase64(fields.get("SAMLResponse"));
            if (log.isTraceEnabled()) {
                log.trace("Ticket = {}", FileUtils.toFile(ticket.getBytes()));
            }
            Map attributes = authenticator.validate(new ByteArrayInputStream(ticket.getBytes()), web.getHostUrl(), web.getHostUrl() + "/saml");
            String login = null;
            try {
                // Any failure here, including a null result whose toString throws, becomes the
                // same "Error while extracting login token" message.
                login = mappingExpression.run(attributes).toString();
            } catch (Exception e) {
                log.error("Error extracting login via expression: " + mapping, e);
                throw new UserException("Error while extracting login token");
            }

            // The login is trimmed, so an expression yielding " jsmith " matches the user
            // "jsmith".
            User user = db.getDao(User.class, UserDao.class).findByLogin(login.trim());
            if (user == null) {
                log.warn("SAML ticket validated, but user not found: {}", login, attributes);
                throw new UserException("User not found");
            }
            log.debug("Authenticated user {} via SAML ticket: {}", user, attributes);
            PartyResource.doLogin(user);
            // A 303 makes the browser follow the redirect with a GET rather than re-POSTing; the
            // target comes from Utils.prop with "/" and the saml.redirect.page key.
            return Response.status(303).header("Location", Utils.prop("/", "saml.redirect.page")).build();
        } catch (UserException e) {
            // UserExceptions are rethrown as-is so messages such as "User not found" are not
            // replaced by the generic one below.
            throw e;
        } catch (Exception e) {
            log.warn("Error authenticating SAML ticket", e);
            throw new UserException("Error authenticating SAML ticket");
        }
    }
}
