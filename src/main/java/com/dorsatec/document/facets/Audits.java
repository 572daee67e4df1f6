package com.dorsatec.document.facets;

import com.dorsatec.Facet;
import com.dorsatec.data.document.DocumentAudit;

import java.util.List;

/**
 * Typed history rows of a document.
 */
@Facet
public interface Audits {

	public DocumentAudit add(String auditType);

	public DocumentAudit add(String auditType, String description);

	public DocumentAudit add(DocumentAudit audit);

	public List<DocumentAudit> getAll();

	/**
	 * Suppresses audits of the given type until enableAudit is called.
	 */
	public void disableAudit(String auditType);

	public void enableAudit(String auditType);
}
