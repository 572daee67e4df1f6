/*
 * A facet that reads a document as an email message: the parsed message, its attachments by
 * filename and their lengths, headers, body, recipients, sender, subject and a map of its data.
 * The overloads with a version read an older version of the message.
 */
package com.dorsatec.document.facets;

import com.dorsatec.AttachmentDTO;
import com.dorsatec.Facet;
import com.dorsatec.utils.FileObject;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * A document whose content is an email message (.eml or .msg); a version of null means the latest.
 */
@Facet
public interface Email {

	public boolean isEmail();

	/**
	 * Returns the utility class com.dorsatec.utils.Email, named in full because this interface has
	 * the same simple name.
	 */
	public com.dorsatec.utils.Email getEmail();

	public com.dorsatec.utils.Email getEmail(String version);

	public List<AttachmentDTO> getAttachments();

	public boolean containsAttachment(String filename);

	public InputStream getAttachment(String filename);

	public InputStream getAttachment(String filename, String version);

	public long getAttachmentLength(String filename);

	public long getAttachmentLength(String filename, String version);

	public String getAttachmentList();

	public Map<String, FileObject> getContentParts();

	public Map<String, Object> getData();

	public Map<String, Object> getData(String version);

	public List<Map<String, Object>> getHeaders();

	public String getBody();

	public Map<String, String> getTo();

	public Map<String, String> getCC();

	public Map<String, String> getFrom();

	public String getSubject();
}
