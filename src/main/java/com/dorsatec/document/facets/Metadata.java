package com.dorsatec.document.facets;

import com.dorsatec.Facet;

import java.util.Map;

/**
 * Index values of a document by field name.
 */
@Facet
public interface Metadata {

	public String get(String index);

	public void set(String index, String value);

	public void set(Map<String, String> indexes);

	public Map<String, String> getAll();
}
