/*
 * A facet for a document's named attachments: adding them from a stream, DTO or entity, reading
 * one by filename, listing them as entities, DTOs or file objects, testing existence, reading
 * metadata and removing. The two stream overloads of add return the DTO for the added file.
 */
package com.dorsatec.document.facets;

import com.dorsatec.AttachmentDTO;
import com.dorsatec.Facet;
import com.dorsatec.data.document.DocumentAttachment;
import com.dorsatec.utils.FileObject;

import java.io.InputStream;
import java.util.List;

/**
 * Named file attachments of a document, stored under &lt;docId&gt;/attachment/&lt;name&gt;.
 */
@Facet
public interface Attachments {

	public AttachmentDTO add(String filename, InputStream in, String description);

	public AttachmentDTO add(String filename, InputStream in);

	public void add(AttachmentDTO attachment);

	public void add(DocumentAttachment attachment);

	public void addAll(List<AttachmentDTO> attachments);

	public void remove(String filename);

	public InputStream get(String filename);

	public List<DocumentAttachment> list();

	public List<AttachmentDTO> getAll();

	public List<FileObject> getAllContent();

	public boolean exists(String filename);

	public AttachmentDTO getMetadata(String filename);
}
