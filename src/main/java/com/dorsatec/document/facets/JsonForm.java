/*
 * A Form facet adding a template stream and index updates from a Gson JsonObject.
 */
package com.dorsatec.document.facets;

import com.dorsatec.Facet;
import com.google.gson.JsonObject;

import java.io.InputStream;

@Facet
public interface JsonForm extends Form {

	public InputStream getTemplate();

	public void updateIndexes(JsonObject json);
}
