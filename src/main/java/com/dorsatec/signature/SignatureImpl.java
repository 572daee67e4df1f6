/*
 * Runs the electronic signature workflow for one document model: it enables signing, sends
 * requests to signers, checks and stores submitted field values, and writes the signed or filled
 * PDF. All state lives on the document, in the metadata keys "txId", "sender",
 * "pending_signature", "signers" and "signature_status" and in the content files "fields.json"
 * (field definitions) and "saved.json" (saved values). The usual order is process to prepare the
 * PDF, then send to allocate signers and email links, then sign(InputStream) once for each signer.
 * sign(InputStream) parses and validates the input and then passes it to sign(SignatureDTO), which
 * audits the signing, replaces the PDF and moves the user from pending to signers.
 */
package com.dorsatec.signature;

import com.dorsatec.DocumentModel;
import com.dorsatec.Facet;
import com.dorsatec.autonumber.AutoNumberEngine;
import com.dorsatec.data.party.Party;
import com.dorsatec.data.party.User;
import com.dorsatec.data.party.UserToken;
import com.dorsatec.data.party.UserType;
import com.dorsatec.data.security.Permission;
import com.dorsatec.data.security.Role;
import com.dorsatec.document.facets.Signature;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.marshall.MarshallFactory;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.net.NetworkTempServer;
import com.dorsatec.notification.EmailNotifier;
import com.dorsatec.notification.EmailTemplateManager;
import com.dorsatec.remote.AbstractSignature;
import com.dorsatec.security.AuthenticationResult;
import com.dorsatec.security.SecurityService;
import com.dorsatec.security.TokenService;
import com.dorsatec.utils.CollectionUtils;
import com.dorsatec.utils.EmailDTO;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.utils.http.HttpUtils;
import com.dorsatec.utils.pdf.Page;
import com.dorsatec.utils.pdf.PdfUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.collections.set.ListOrderedSet;
import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Facet public class SignatureImpl extends AbstractSignature {

    private static final Logger log = LoggerFactory.getLogger (SignatureImpl.class);
    @In private AutoNumberEngine engine;
    @In private DbManager db;
    @In private NetworkTempServer temp;
    @In private SecurityService security;
    @In private TokenService tokens;
    @In private EmailNotifier emailNotifier;
    @In private WebServer web;
    @In private EmailTemplateManager templates;

    /**
     * When true, a completed signing does not get the generated audit page appended to the PDF.
     */
    @Property ("signature.audit.page.disable")
    private boolean disableAuditPage;

    /**
     * When true, sign(dto) accepts a request with no authentication result and getInfo reports
     * that no password is required.
     */
    @Property ("signature.authentication.disable")
    private boolean authenticationDisabled;

    public SignatureImpl (DocumentModel model) {
        this.doc = model;
    }

    /**
     * Overwrites "pending_signature" rather than appending to it, so users Ann and Bob store "Ann,
     * Bob" and an empty collection stores "". It first calls enable, so an encrypted PDF is
     * rejected before any metadata changes.
     */
    public void addSigners (Collection<User> parties) {
        enable();
        String signers = "";
        for (User party : parties) {
            // The separator goes before every name except the first.
            if (!Is.empty(signers)) {
                signers += ", ";
            }
            signers += party.getName();
        }
        doc.metadata().set("sender", doc.getSession().getUser().getName());
        doc.metadata().set("pending_signature", signers);
    }

    /**
     * Splits on commas and trims, so "Ann, Bob" gives Ann then Bob, and a missing key gives an
     * empty list; each name must resolve to a User or a ValidationException is raised.
     */
    public List<User> getPendingSigners () {
        List<User> list = new ArrayList <> ();
        for (String name : Utils.def(doc.metadata().get("pending_signature"), "").split(",")) {
            name = name.trim();
            if (!Is.empty(name)) {
                User user = db.resolve(User.class, name);
                ValidationUtils.notNull(user, "Invalid user: " + name);
                list.add(user);
            }
        }
        return list;
    }

    public List<User> getSigners () {
        List<User> list = new ArrayList <> ();
        // Same parsing as getPendingSigners, but resolved values are added without a null check.
        for (String name : Utils.def(doc.metadata().get("signers"), "").split(",")) {
            name = name.trim();
            if (!Is.empty(name)) {
                list.add(db.resolve (User.class, name));
            }
        }
        return list;
    }

    /**
     * The txId is generated only on the first call, but the PDF is read and checked on every call.
     */
    public void enable () {
        if (!isEnabled ()) {
            doc.metadata().set("txId", Utils.uuidBase36().toUpperCase());
        }
        try {
            if (PdfUtils.isEncrypted(doc.content().readPdf())) {
                throw new ValidationException("Cannot sign a password protected PDF");
            }
        }
        catch (ValidationException e) {
            throw e;
        }
        catch (RuntimeException e) {
            if (e.getMessage().contains("password")) {
                throw new ValidationException("Cannot sign a password protected PDF");
            }
            log.warn ("Invalid PDF", e);
            throw new ValidationException ("Invalid PDF");
        }
    }

    /**
     * Prepares the document for design without sending and returns this facet's doc, not any model
     * that process(false) may have reloaded.
     */
    public DocumentModel process () {
        process (false);
        return doc;
    }

    public Map<String, String> getSavedValues () {
        return super.getSavedValues ();
    }

    /**
     * Requires SIGN permission and returns the model it worked on, which may be a freshly loaded
     * instance rather than doc.
     */
    @Override public DocumentModel process (boolean send) {
        DocumentModel _doc = doc;
        _doc.security().check(Permission.SIGN);
        // Documents without a PDF are rendered first. The model is then saved, the cached entity
        // evicted and the document reloaded, so the rules below see the generated content.
        if (!doc.hasPdf()) {
            _doc.applyRule("generatePdf", Collections.emptyMap());
            _doc.save();
            Kernel.get(DbManager.class).evict(doc.getDoc());
            _doc = doc.getSession().getDocument(doc.getDocId());
        }
        // The "send" and "enable" parameters both carry the same string.
        _doc.applyRule("applySignature", CollectionUtils.toMap(
                "send", send ? "true" : "false", 
                "enable", send ? "true" : "false"
        )); 
        // Kernel.safeGet is used because this may run outside an HTTP request.
        _doc.audits().add("IMPORTED", "From " + HttpUtils.getRemoteAddress(Kernel.safeGet (HttpServletRequest.class)));
        if (!send) {
            _doc.signature().setStatus("design");
        }
        _doc.save();
        return _doc;
    }

    /**
     * The values set in this code are "design", "pending", "signed" and "complete".
     */
    public void setStatus (String status) {
        doc.metadata().set("signature_status", status);
    }

    /**
     * Renames the role on the fields, then makes `to` the only pending signer, since addSigners
     * replaces the list.
     */
    @Override public Signature assignRole (String name, User to) {
        assignRole (name, to.getName());
        addSigners (Arrays.asList(to));
        setStatus ("pending");
        return this;
    }

    @Override public Map<String, SignatureField> getFields (String path) {
        return super.getFields(path);
    }

    /**
     * Renames every field whose name matches the role ignoring case; fields.json is rewritten even
     * when nothing matches.
     */
    @Override public Signature assignRole (String name, String to) {
        return forEach ((k, fld) -> {
            if (fld.name != null && fld.name.equalsIgnoreCase (name)) {      
                fld.name = to;
            }
        });
    }

    /**
     * The case-insensitive copy lets {"email": "x"} fill a field whose fieldName is "Email";
     * fields with no matching key keep their value.
     */
    @Override public Signature setDefaultValues(Map<String, String> values) {
        Map<String, String> _values = new CaseInsensitiveMap(values);
        return forEach ((id, fld) -> {
            if (_values.containsKey(fld.fieldName)) {
                fld.value = _values.get(fld.fieldName);
            }
        });
    }

    /**
     * Applies the consumer to each loaded field and then writes the whole map back to fields.json
     * in one write, so edits made by the consumer persist.
     */
    public Signature forEach (BiConsumer<String, SignatureField> consumer) {
        Map<String, SignatureField> saved = getFields ();
        saved.forEach (consumer::accept);
        doc.content().write("fields.json", serialize(saved));
        return this;
    }

    /**
     * Page dimensions come from the first page only. requirePassword is false only when
     * authentication is disabled or the request user is a SHARE user, and it is true when there is
     * no user; IOException is wrapped unchecked.
     */
    public SignatureInfo getInfo () {
        User user = Kernel.safeGet(User.class);
        SignatureInfo info = new SignatureInfo ();
        try {
            PDDocument document = PDDocument.load(doc.content().readPdf());
            info.doc = doc.getDocumentDetail();
            info.docId = doc.getDocId();
            info.filename = doc.getFilename();
            info.lastModified = info.doc.getLastModified();
            info.pages = document.getNumberOfPages();
            PDPage page = document.getPage(0);
            Page pageSize = PdfUtils.getPageSize (page);
            info.height = pageSize.height;
            info.width = pageSize.width;
            info.userLogin = user == null ? "" : user.getLogin ();
            info.requirePassword = !authenticationDisabled && (user == null || user.getUserType () != UserType.SHARE);
            info.user = user == null ? "" : user.getName ();
            document.close ();
            return info;
        }
        catch (IOException e) {
            throw new RuntimeException (e);
        }
    }

    /**
     * `saved` holds earlier values and `defensiveCopy` holds freshly loaded field definitions, and
     * validation runs against these rather than against the submitted definitions. A token on the
     * request counts as email authentication. After parsing, the method validates, adds dynamic
     * values, writes saved.json, adds attachments and copies indexes into metadata, and the
     * updated PDF goes into the DTO.
     */
    public Map sign (InputStream jsonStream) {
        SignatureDTO dto = new SignatureDTO ();
        UserToken token = tokens.decode(Kernel.get (HttpServletRequest.class));
        if (token != null) {
            dto.auth = AuthenticationResult.pass(token.getUser (), "authenticated via email");
        }
        Map<String, SignatureField> saved = getSavedFields();
        Map<String, SignatureField> defensiveCopy = getFields();
        SignatureParser parser = new SignatureParser (doc, saved, dto);
        Map<String, SignatureField> input = getFields(jsonStream);
        parser.parse (input.values (), defensiveCopy);
        validate(defensiveCopy, parser, input);
        saveDynamicValues (saved, defensiveCopy, parser);
        doc.content().write("saved.json", serialize (parser.saved));
        doc.attachments().addAll (parser.attachments);
        setNodeIndexes (parser.indexes);
        dto.pdf = parser.getPdf();

        // When the parser produced an index keyed by a field's role name, for example "Manager" to
        // "Ann", every field with that role is renamed to Ann.
        defensiveCopy.values().forEach(it -> {
            if (parser.indexes.containsKey(it.name)) {
                log.info("Assigning {} to {}", it.name, parser.indexes.get(it.name));
                assignRole(it.name, parser.indexes.get(it.name));
            }
        });
        // Complete means every signature field has a saved entry; other fields are ignored, and a
        // document with no signature fields counts as complete.
        dto.complete = defensiveCopy.values().stream().allMatch(fld -> !fld.isSignatureField() || parser.saved.containsKey(fld.id));
        return sign (dto);
    }

    /**
     * For dynamic server-side fields owned by the current user, the interpolated value is stored
     * unless a different non-empty value is already saved. For example, a saved "" or a saved "X"
     * matching the definition's "X" gets re-interpolated, while a saved "Y" is kept.
     */
    private void saveDynamicValues(Map<String, SignatureField> saved, Map<String, SignatureField> defensiveCopy, SignatureParser parser) {
        defensiveCopy.forEach((id, field) -> {
            if (field.isDynamic() && field.serverSide && field.isCurrentUsersField(doc)) {
                SignatureField current = saved.get(field.id);
                if (current == null || Is.empty(current.value) || current.value.equals(field.value)) {
                    field.value = doc.interpolate(field.value);
                    parser.saved.put(field.id, field);
                    parser.contents.add(SignatureParser.getContent (field));
                }
            }
        });
    }

    /**
     * Checks each parsed input field against its definition; fields with a null id or with no
     * definition are skipped.
     */
    private void validate(Map<String, SignatureField> defensiveCopy, SignatureParser parser, Map<String, SignatureField> input) {
        for (SignatureField field : parser.input) {
            if (field.id == null) {
                continue;
            }
            SignatureField defensive = defensiveCopy.get(field.id);
            if (defensive == null) {
                continue;
            }
            // A required field of the current user fails when it is submitted empty and nothing is
            // saved under its id. A radio field passes if any saved field shares its fieldName,
            // because one radio group spans several ids.
            if (defensive.isCurrentUsersField (doc) && defensive.isRequired() && field.isEmpty() && !parser.saved.containsKey(field.id)) {
                if (!"radio".equals(defensive.type)) {
                    throw new ValidationException(defensive.getLabel () + " is required");
                }
                if (!parser.saved.values().stream().filter(f -> defensive.fieldName.equals(f.fieldName)).findFirst().isPresent()) {
                    throw new ValidationException(defensive.getLabel () + " is required");
                }
            }
            // A signature or user field that is read-only and already has a value in its
            // definition may not appear in the submitted input.
            if (defensive.isReadOnly() && !defensive.isEmpty() && (defensive.isSignatureField() || defensive.isUserField()) && input.containsKey(field.id)) {
                throw new ValidationException(defensive.getLabel () + " is readonly");
            }
        }
    }

    /**
     * String.getBytes uses the platform default charset.
     */
    public InputStream serialize(Map<String, SignatureField> fields) {
        String s = MarshallFactory.marshall(fields, new MarshallContext());
        return new ByteArrayInputStream(s.getBytes());
    }

    /**
     * Authentication is checked before the SIGN permission, and txId is created if enable was
     * never called.
     */
    @Override public Map sign (SignatureDTO dto) {
        if (dto.auth == null && !authenticationDisabled) {
            throw new ValidationException("Password not provided");
        }
        doc.security().check(Permission.SIGN);
        if (Is.empty(doc.metadata().get("txId"))) {
            doc.metadata().set("txId", Utils.uuidBase36().toUpperCase());
        }
        String audit = dto.ip;
        if (dto.auth != null) {
            audit += " " + dto.auth.description;
        }
        if (!Is.empty(dto.reason)) {
            audit += ", " + dto.reason;
        }
        if (!Is.empty(dto.gps)) {
            audit += "\nGPS: " + dto.gps;
        }
        if (!Is.empty(dto.extra)) {
            audit += " " + dto.extra;
        }
        doc.audits().add ("SIGNED", audit);
        // The audit page is collated after the signed PDF only for complete, non-digitally-signed
        // documents, and the collated file replaces dto.pdf.
        if (!disableAuditPage && dto.complete && !dto.digitallySigned) {
            File file = PdfUtils.collate(Utils.toList(new FileObject(dto.pdf, "signed.pdf"), new FileObject (SignatureAuditPage.generate(doc))));
            dto.pdf = FileUtils.open(file);
        }
        updatePdf(dto.pdf, "Signed");
        this.setStatus (dto.complete ? "complete" : "signed");
        // The current user is removed from pending by exact name and appended to signers; signing
        // twice lists the name twice.
        String name = doc.getSession().getUser().getName();
        if (!Is.empty(doc.metadata().get("pending_signature"))) {
            List<String> pending = CollectionUtils.parseList(doc.metadata().get("pending_signature"));
            pending.remove(name);
            doc.metadata().set("pending_signature", StringUtils.join(pending, ", "));
        }
        List<String> signers = CollectionUtils.parseList(doc.metadata().get("signers"));
        signers.add(name);
        if (!signers.isEmpty()) {
            doc.metadata().set("signers", StringUtils.join(signers, ", "));
        }
        // The signCallback event fires only when signing is complete and "callback" metadata is
        // set.
        doc.dispatch("sign", CollectionUtils.toMap("complete", dto.complete + "", "reason", dto.reason));
        if (dto.complete && !Is.empty(doc.metadata().get("callback"))) {
            doc.dispatch("signCallback", new HashMap <> ());
        }
        // The signer is removed from the document's parties once signing is done.
        doc.parties ().remove(doc.getSession().getUser());
        return CollectionUtils.toMap("redirect", "/web/document?" + doc.getDocId ());
    }

    private void updatePdf (InputStream pdf, String comment) {
        doc.content().updatePdf(pdf, comment);
    }

    /**
     * Previews the filled PDF without signatures and persists nothing.
     */
    public InputStream prefill (InputStream json) {
        SignatureParser parser = new SignatureParser (doc, getSavedFields(), new SignatureDTO());
        parser.excludeSignatures = true;
        parser.parse (getFields(json).values (), getFields());
        return parser.getPdf();
    }

    /**
     * Persists filled values from a map: the PDF is replaced, then saved.json; it adds no audit
     * and dispatches no event.
     */
    public void fill (Map<String, String> fields) {
        SignatureParser parser = new SignatureParser (doc, getSavedFields(), new SignatureDTO());
        parser.parse (fields, getFields());
        InputStream is = parser.getPdf();
        setNodeIndexes(parser.indexes);
        updatePdf (is, "Filled");
        doc.content ().write ("saved.json", serialize (parser.saved));
    }

    /**
     * The JSON form of fill, which also records a FILLED audit, dispatches "filled" and returns a
     * redirect.
     */
    public Map fill (InputStream json) {
        SignatureParser parser = new SignatureParser (doc, getSavedFields(), new SignatureDTO());
        parser.parse (getFields(json).values (), getFields());
        InputStream is = parser.getPdf();
        setNodeIndexes (parser.indexes);
        doc.audits().add ("FILLED");
        updatePdf (is, "Filled");
        doc.content ().write ("saved.json", serialize (parser.saved));
        doc.dispatch("filled", new HashMap<>());
        return CollectionUtils.toMap("redirect", "/web/document?" + doc.getDocId ());
    }

    /**
     * Copies only the indexes whose key names a node field ignoring case: {"Amount":"5","x":"1"}
     * against node field "amount" sets only Amount. A null map does nothing and null keys are
     * skipped.
     */
    public void setNodeIndexes (Map<String, String> indexes) {
        if (indexes == null) {
            return;
        }
        // The case-insensitive order makes contains match whatever the case of the lookup key.
        Set <String> node = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        node.addAll(doc.getNode ().getFieldNames ());
        Map <String, String> intersection = new HashMap<> ();
        for (String index : indexes.keySet ()) {
            if (index == null) {
                continue;
            }
            if (node.contains(index.toLowerCase())) {
                intersection.put(index, indexes.get(index));
            }
        }
        doc.metadata().set(intersection);
    }

    /**
     * Each signature field not marked as anybody is resolved to a User by name, or else to a share
     * user created from its email; inactive users are rejected. Users are collected once each, in
     * first-seen order, and finally become the pending signers with status "pending".
     */
    public Collection<User> send () {
        Set<User> set = ListOrderedSet.decorate(new HashSet<> ());
        int anybodyFields = 0;
        boolean updated = false;
        Map <String, SignatureField> fields = doc.signature().getFields();
        for (SignatureField field : fields.values()) {
            // Non-signature fields are counted along with anybody fields, so both feed the EDITED
            // audit.
            if (!field.isSignatureField() || field.isAnybody()) {
                anybodyFields++ ;
                continue;
            }

            Party party = db.resolve(Party.class, field.name);
            User to;
            if (party != null && party instanceof User) {
                to = (User) party;
            }
            else {
                ValidationUtils.notNull (field.email, "An email address is required");
                to = tokens.getOrCreateShareUser(field.email, field.name);
            }
            if (!to.isActive()) {
                throw new ValidationException("Cannot send to " + to.getName() + " as they have been de-activated");
            }
            // The field is renamed to the resolved user's name so later lookups by name match;
            // fields.json is saved once after the loop.
            if (!to.getName().equals(field.name)) {
                log.warn ("Renaming {} to {}", field.name, to.getName());
                field.name = to.getName();
                updated = true;
            }
            Map map = CollectionUtils.toMap("url", "/web/eSign");
            // The SIGN role must exist; this is checked for every field, even for users that are
            // then skipped as duplicates.
            Role role = db.resolve(Role.class, "SIGN");
            ValidationUtils.notNull(role, "Must create a SIGN role");
            if (set.contains(to)) {
                continue;
            }
            // Non-share users must already have READ access. They are added as parties and emailed
            // only when "signature.direct.link.always" is set, while share users get the SIGN role
            // and always get a link.
            if (to.getUserType() != UserType.SHARE) {
                if (!security.has(to, doc.getDoc(), Permission.READ)) {
                    throw new ValidationException("Access denied for " + to.getName() + " need to add permissions manually for non share users");
                }
                doc.parties().add(to);
                doc.audits().add("ALLOCATED", "To: " + to.getName() + " for signature");
                if (Utils.prop(false, "signature.direct.link.always")) {
                    sendLink(to, map);
                }
            }
            else {
                doc.security().addRole(to, role);
                sendLink (to, map);
            }
            set.add(to);
        }
        if (anybodyFields > 0) {
            doc.audits().add("EDITED", "Added generic signature" + (anybodyFields > 1 ? "s" : ""));
        }
        if (updated) {
            doc.content().write("fields.json", serialize (fields));
        }
        addSigners (set);
        setStatus ("pending");
        return set;
    }

    private void sendLink (User to, Map map) {
        // The link is the public URL plus "/token/", the encoded token for the user and url map,
        // and "?docId". A sender named "System" is shown under a fixed name, and the queued email
        // is audited.
        String token = Utils.encode(tokens.encodeToken(to, map)) + "?" + doc.getDocId ();
        String link = web.getPublicUrl () + "/token/" + token;
        User sender = doc.getSession().getUser();
        EmailDTO dto = templates.process("signature-request", CollectionUtils.toMap(
                "link", link,
                "to", to.getName (),
                "filename", doc.getFilename (),
                "sender", sender.getName ().equals("System") ? "PaperTrail" : sender.getName ()
        ));
        dto.setTo(to.getEmail());
        emailNotifier.queue(dto);
        doc.audits().add ("EMAILED", "To: " + to.getEmail ());
    }

}
