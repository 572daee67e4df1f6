/*
 * A facet for a document's links to other documents, optionally typed by a link type id; targets
 * are passed as Object, and links can be read as models or link data.
 */
package com.dorsatec.document.facets;

import com.dorsatec.DocumentModel;
import com.dorsatec.Facet;
import com.dorsatec.LinkDocument;

import java.util.List;

/**
 * Typed links between documents.
 */
@Facet
public interface Links {

	public void add(Object to);

	public void add(Object to, String linkTypeId);

	public void remove(Object to);

	public void remove(Object to, String linkTypeId);

	public void removeAll();

	public boolean contains(Object to);

	public boolean hasAny();

	public List<DocumentModel> getAll();

	public List<LinkDocument> getAllData();

	public List<LinkDocument> getDocumentLinks();
}
