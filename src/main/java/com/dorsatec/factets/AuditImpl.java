/*
 * Records audit entries against one document for the session's user. Every entry goes through
 * _add, which drops it if its type is disabled by configuration or for the time being, then stamps
 * it and puts it at the front of the document's audit list. The add taking a type id also finds or
 * creates the audit type and, on success, logs the entry and dispatches an "audit" event.
 */
package com.dorsatec.factets;

import com.dorsatec.DocumentLogger;
import com.dorsatec.DocumentModel;
import com.dorsatec.data.EntityUtils;
import com.dorsatec.data.document.Document;
import com.dorsatec.data.document.DocumentAudit;
import com.dorsatec.data.document.DocumentAuditType;
import com.dorsatec.data.party.User;
import com.dorsatec.data.security.Permission;
import com.dorsatec.document.facets.Audits;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditImpl implements Audits {
  private Logger log = LoggerFactory.getLogger(AuditImpl.class);
  private User user;
  private Document doc;
  private DocumentModel model;
  @In
  private DbManager db;
  private Set<String> disabledPerm = new HashSet<>();
  private Set<String> disabledTemp = new HashSet<>();

  public AuditImpl(DocumentModel model) {
    this.model = model;
    this.doc = model.getDoc();
    this.user = (model.getSession().getUser());

    // Each comma-separated entry of the disabled.audits property is a type id that is never
    // recorded; entries are not trimmed, so "a, b" disables "a" and " b".
    for (String disabled : Utils.prop("", "disabled.audits").split(",")) {
      disabledPerm.add(disabled);
    }
  }

  @Override
  public DocumentAudit add(String audit) {
    return add(audit, null);
  }

  @Override
  public DocumentAudit add(String auditType, String audit) {
    // Checked before the type lookup so a disabled id is never created as a new audit type.
    if (disabledPerm.contains(auditType)) {
      return null;
    }
    DocumentAudit a = new DocumentAudit();
    a.setAudit(audit);

    DocumentAuditType type = db.find(DocumentAuditType.class, auditType);
    // An unknown type id is created on the spot, named by a readable form of the id, and flushed
    // so the type row is written before the audit that refers to it.
    if (type == null) {
      log.info("Document audit type: " + auditType + " not found, creating");
      type = new DocumentAuditType(auditType, EntityUtils.toReadableString(auditType));
      db.insert(type);
      db.flush();
    }
    a.setAuditType(type);
    // False here means the type is only temporarily disabled; then nothing is logged or dispatched
    // and null is returned.
    if (_add(a)) {
      DocumentLogger.update(model, "audit", type.getAuditTypeId() + " " + a.getAudit());
      model.dispatch("audit", Utils.toMap("auditTypeId", type.getAuditTypeId(), "auditId", a.getAuditId()));
      return a;
    }
    return null;
  }

  @Override
  public DocumentAudit add(DocumentAudit audit) {
    _add(audit);
    return audit;
  }

  public boolean _add(DocumentAudit audit) {
    if (disabledPerm.contains(audit.getAuditType().getAuditTypeId()) || disabledTemp.contains(audit.getAuditType().getAuditTypeId())) {
      return false;
    }
    audit.setCreatedBy(user);
    audit.setCreatedDate(DateUtils.now());
    audit.setDocument(doc);
    // Inserted at index 0 so the newest audit comes first in the document's list; added before the row is written, as
    // adding loads the list from the database, which would hold it twice.
    doc.getAudits().add(0, audit);
    db.insert(audit);
    model.markDirty();

    return true;
  }

  @Override
  public List<DocumentAudit> getAll() {
    if (!model.security().has(Permission.READ_HISTORY)) {
      return Collections.emptyList();
    }
    List<DocumentAudit> list = doc.getAudits();
    // Sorts the list from doc.getAudits() in place by DocumentAudit's own ordering, replacing the
    // newest-first order _add builds, and returns that same list.
    Collections.sort(list);
    return list;
  }

  @Override
  public void disableAudit(String audit) {
    // enableAudit removes only from this set, so it cannot lift a type disabled by the property.
    disabledTemp.add(audit);
  }

  @Override
  public void enableAudit(String audit) {
    disabledTemp.remove(audit);
  }

}
