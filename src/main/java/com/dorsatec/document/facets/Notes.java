package com.dorsatec.document.facets;

import com.dorsatec.Facet;
import com.dorsatec.data.document.DocumentNote;

import java.util.List;

/**
 * Free-text notes on a document; add returns the id of the note.
 */
@Facet
public interface Notes {

	public long add(String note);

	public long add(DocumentNote note);

	public List<DocumentNote> getAll();
}
