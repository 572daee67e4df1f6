/*
 * Implements the signature facet of a remote document over HTTP. getInfo, sign and fill check the
 * server's status and turn the answer text into a SignatureInfo or a Map through
 * session.get(Class, String). prefill takes two requests, and setStatus only writes the document's
 * signature_status metadata. Every other method throws IllegalStateException.
 */
package com.dorsatec.remote;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.party.User;
import com.dorsatec.document.facets.Signature;
import com.dorsatec.signature.SignatureDTO;
import com.dorsatec.signature.SignatureInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Signature facet of a remote document: info, signing, filling and prefilling go to the server's
 * signature resource; the field files are read through the remote content. The rest throws
 * IllegalStateException.
 */
public class RemoteSignatureImpl extends AbstractSignature {

    /**
     * Cast from the model's session in the constructor, so a model whose session is not a
     * RemoteSessionImpl fails there with ClassCastException.
     */
    private RemoteSessionImpl session;

    public RemoteSignatureImpl(RemoteDocumentModel model) {
        // doc is the inherited field that metadata() and every URL read.
        this.doc = model;
        this.session = (RemoteSessionImpl) model.getSession();
    }

    @Override
    public SignatureInfo getInfo() {
        // The error status is checked first, then the body text is handed to
        // session.get(SignatureInfo.class, ...) for conversion.
        return session.get(SignatureInfo.class, session.get("/signature/info/" + doc.getDocId()).execute().maybeThrowError().getString());
    }

    @Override
    public Map sign(InputStream document) {
        return post("/signature/sign/" + doc.getDocId(), document);
    }

    @Override
    public Map fill(InputStream input) {
        // Same endpoint as sign; only the fill=true query differs, and the answer is converted the
        // same way.
        return post("/signature/sign/" + doc.getDocId() + "?fill=true", input);
    }

    /**
     * The server answers with the URL of the prefilled PDF, a temp file read with the session's credentials.
     */
    @Override
    public InputStream prefill(InputStream input) {
        // The answer is a URL. Only its raw path is requested again on this session, so its host
        // and query string are dropped and the file comes from the session's own server with its
        // credentials, held whole in memory.
        String url = session.post("/signature/prefill/" + doc.getDocId(), input).execute().maybeThrowError().getString().trim();
        return new ByteArrayInputStream(session.get(URI.create(url).getRawPath()).execute().maybeThrowError().getBytes());
    }

    @Override
    public void setStatus(String status) {
        doc.metadata().set("signature_status", status);
    }

    private Map post(String url, InputStream body) {
        // Shared by sign and fill: checks the status and converts the body into a Map.
        return session.get(Map.class, session.post(url, body).execute().maybeThrowError().getString());
    }

    @Override
    public void addSigners(Collection<User> signers) {
        notSupported();
    }

    @Override
    public List<User> getPendingSigners() {
        return notSupported();
    }

    @Override
    public List<User> getSigners() {
        return notSupported();
    }

    @Override
    public DocumentModel process() {
        return notSupported();
    }

    @Override
    public DocumentModel process(boolean override) {
        return notSupported();
    }

    @Override
    public Signature setDefaultValues(Map<String, String> values) {
        return notSupported();
    }

    @Override
    public Signature assignRole(String role, User user) {
        return notSupported();
    }

    @Override
    public Signature assignRole(String role, String userId) {
        return notSupported();
    }

    @Override
    public Collection<User> send() {
        return notSupported();
    }

    @Override
    public void enable() {
        notSupported();
    }

    @Override
    public void fill(Map<String, String> values) {
        notSupported();
    }

    @Override
    public Map sign(SignatureDTO signInfo) {
        return notSupported();
    }

    <T> T notSupported() {
        throw new IllegalStateException("Not Supported");
    }
}
