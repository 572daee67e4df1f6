/*
 * A Form facet marker; it adds no methods to Form.
 */
package com.dorsatec.document.facets;

import com.dorsatec.Facet;

@Facet
public interface StaticPdfForm extends Form {
}
