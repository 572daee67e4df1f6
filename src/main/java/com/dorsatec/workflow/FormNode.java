/*
 * A workflow node for a form tied to a MetaModel whose name equals the node id. Starting does
 * nothing, so the document moves on only when `end` is called with submitted data. `end` copies
 * submitted values into document metadata for fields marked saveAsIndex, then hands over to the
 * superclass.
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;
import com.dorsatec.data.node.MetaModel;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.utils.Utils;

import java.util.Map;

public class FormNode extends WorkflowNode {
  @Exclude
  private DbManager db = Kernel.get(DbManager.class);
  private String name;
  /**
   * Set only by `setId` when a MetaModel with that name exists; otherwise it keeps its previous
   * value.
   */
  private Integer metaModelId;
  private String menu;
  private boolean currentUsersOnly;
  private boolean documentBased;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    // Trimmed on set; null stays null.
    this.name = name == null ? null : name.trim();
  }

  public String getMenu() {
    return menu;
  }

  public void setMenu(String menu) {
    this.menu = menu == null ? null : menu.trim();
  }

  public boolean isCurrentUsersOnly() {
    return currentUsersOnly;
  }

  public void setCurrentUsersOnly(boolean currentUsersOnly) {
    this.currentUsersOnly = currentUsersOnly;
  }

  public boolean isDocumentBased() {
    return documentBased;
  }

  public void setDocumentBased(boolean documentBased) {
    this.documentBased = documentBased;
  }

  public String toString() {
    return "FormNode[" + this.name + "]";
  }

  @Override
  public void setId(String id) {
    super.setId(id);

    // The node id is used as the MetaModel name.
    MetaModel model = db.firstResult(MetaModel.class, "FROM MetaModel WHERE name = :name", "name", id);

    if (model != null)
      this.metaModelId = model.getMetaModelId();
  }

  @Override
  public void start(DocumentModel doc) {
    // No automatic execution
  }

  /**
   * Auditing happens when the form ends, not when it starts.
   */
  public String getAuditOn() {
    return "end";
  }

  @Override
  public void end(DocumentModel doc, Map<String, String> data) {
    MetaModel model = db.find(MetaModel.class, metaModelId);

    if (model != null) {
      for (String index : data.keySet()) {
        MetaModelField field = model.getField(index);

        // A value is written only for saveAsIndex fields, and only if the new value or the
        // existing metadata is non-empty. So existing "A" with submitted "" is cleared to "", but
        // an empty submission never creates a new entry.
        if (field != null && "true".equals(field.getProperties().get("saveAsIndex"))
            && (!Utils.isEmpty(data.get(index)) || !Utils.isEmpty(doc.metadata().get(index))))
          doc.metadata().set(index, data.get(index));
      }
    }

    // Metadata is updated before the superclass end runs.
    super.end(doc, data);
  }

  public boolean requiresOutgoingConnections() {
    MetaModel model = db.find(MetaModel.class, metaModelId);

    int fieldCount = 0;

    if (model != null)
      fieldCount = model.getFields().size();

    // True only when there are no outgoing connections, no form fields and no audit, status or
    // node setting.
    return getOutgoingConnectionCount() == 0 && fieldCount == 0 && !isAuditable();
  }

  private boolean isAuditable() {
    return !Utils.isEmpty(getAudit()) || !Utils.isEmpty(getStatus()) || !Utils.isEmpty(getNode());
  }
}
