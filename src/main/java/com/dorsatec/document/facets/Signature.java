/*
 * Declares the signature facet of a document. It covers managing signers and pending signers,
 * assigning roles, and reading form fields from the stored document or a given input stream. It
 * also covers saved and default values, prefilling and filling PDF input, signing, sending, and
 * processing the document into a DocumentModel. Because setDefaultValues and both assignRole
 * overloads return the facet itself, those calls can be chained.
 */
package com.dorsatec.document.facets;

import com.dorsatec.DocumentModel;
import com.dorsatec.Facet;
import com.dorsatec.data.party.User;
import com.dorsatec.signature.SignatureDTO;
import com.dorsatec.signature.SignatureField;
import com.dorsatec.signature.SignatureInfo;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Facet for signature workflow
 * @E.uri /documents/:docId/facets/signature
 */
@Facet
public interface Signature {

	public abstract void addSigners(Collection<User> signers);

	public abstract List<User> getPendingSigners();

	public abstract List<User> getSigners();

	public abstract boolean isEnabled();

	/** Accepts a PDF as input with a signature field on the last page and signs it in place
	 * */
	@SuppressWarnings("rawtypes")
	public Map sign(InputStream document);

	public String getTxId();

	public DocumentModel process() ;

	public DocumentModel process(boolean override) ;

	public String getStatus();

	public void setStatus(String status);

	public Map<String, SignatureField> getFields();
	
	public Map<String, SignatureField> getFields(InputStream document);

	public Map<String, SignatureField> getSavedFields();

	public Map<String, String> getSavedValues(InputStream document);

	public Map<String, String> getSavedValues();

	public Map<String, String> getDefaultValues();

	public Signature setDefaultValues(Map<String, String> values);

	public Signature assignRole(String role, User user);

	/**
	 * Overload that takes a user id string in place of a User object.
	 */
	public Signature assignRole(String role, String userId);

	public SignatureInfo getInfo();

	public Collection<User> send();

	public void enable();
	
	public InputStream prefill(InputStream input);

	public void fill(Map<String, String> values);
	
	/**
	 * The SuppressWarnings annotation silences the raw-type warning that the untyped Map return
	 * would raise.
	 */
	@SuppressWarnings("rawtypes")
	public Map fill(InputStream input);

	@SuppressWarnings("rawtypes")
	public Map sign(SignatureDTO signInfo);

}
