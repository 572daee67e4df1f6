/*
 * Declares a facet with one method returning a string for a given path.
 */
package com.dorsatec.document.facets;

import com.dorsatec.Facet;

@Facet
public interface JSON {

	public String get(String path);

}
