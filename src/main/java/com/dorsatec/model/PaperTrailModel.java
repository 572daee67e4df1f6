/*
 * Gives each model class record-style persistence on top of a document session. Finders build a
 * query from the class's table and its id or mapped field name, then turn the first hit, or all
 * hits, back into models, while insert and save push the fields from Mapping.save into a
 * document's indexes. An instance keeps the DocumentModel it was loaded from or created as. save
 * inserts when no document is held, and delete, completeTask and reload need one to be set.
 */
package com.dorsatec.model;

import com.dorsatec.DocumentDTO;
import com.dorsatec.DocumentModel;
import com.dorsatec.Session;
import com.dorsatec.kernel.Kernel;
import com.dorsatec.remote.RemoteCompatible;
import com.dorsatec.utils.WaitUtils;
import com.dorsatec.utils.pdf.PdfUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Transient;

@RemoteCompatible
public class PaperTrailModel implements Model {

  protected String id;
  /**
   * Transient keeps the document handle out of the mapped fields.
   */
  @Transient
  protected DocumentModel model;

  public PaperTrailModel() { }
  public PaperTrailModel(DocumentModel model) { if(model!=null) loadFrom(model); }

  public static <T> T findById(Class<T> clz, String id) {
    Session session = Kernel.get(Session.class);
    // Single quotes in the value are doubled so that it stays inside the quoted literal.
    String query = "SELECT * FROM '"+Mapping.getTable(clz)+"' WHERE "+Mapping.getId(clz)+" = '"+String.valueOf(id).replace("'", "''")+"'";

    List<DocumentModel> doc = session.query(query);

    if(doc==null || doc.isEmpty()) return null;
    // Only the first match is used; no match gives null.
    return (T) doc.get(0).toModel((Class<? extends Model>) clz);
  }

  public static <T> T findBy(Class<T> clz, String field, String value) {
    Session session = Kernel.get(Session.class);
    // The Java field name is first translated to its stored key through the mapper's mapping.
    String query = "SELECT * FROM '"+Mapping.getTable(clz)+"' WHERE "+Mapping.mapper(clz).getMapping().get(field)+" = '"+String.valueOf(value).replace("'", "''")+"'";
    List<DocumentModel> doc = session.query(query);

    if(doc==null || doc.isEmpty()) return null;
    return (T) doc.get(0).toModel((Class<? extends Model>) clz);
  }

  public static <T> List<T> queryBy(Class<? extends Model> clz, String field, String value) {
    Session session = Kernel.get(Session.class);
    String query = "SELECT * FROM '"+Mapping.getTable(clz)+"' WHERE "+Mapping.mapper(clz).getMapping().get(field)+" = '"+String.valueOf(value).replace("'", "''")+"'";
    List<DocumentModel> doc = session.query(query);
    List<T> models = new ArrayList<>();
    // Returns an empty list, never null, when nothing matches.
    if(doc==null || doc.isEmpty()) return models;
    doc.forEach(it->models.add(it.toModel(clz)));
    return models;
  }

  public String getNodePath() {
    return Mapping.getTable(getClass());
  }

  @Override
  public void loadFrom(DocumentModel model) {
    // Fields load first and id is set afterwards, so the document id replaces any id value read
    // from the metadata.
    Mapping.load(this, model.metadata().getAll());
    this.model = model;
    this.id = model.getDocId()+"";
  }

  @Override
  public PaperTrailModel insert() {
    Map fields = getFields();

    Session session = Kernel.get(Session.class);

    // The new document is a PDF rendered from getContentString, named after the class, with the
    // mapped fields as its indexes; id then takes the new document id.
    model = session.createDocument(getNodePath(), new DocumentDTO().filename(createFilename()).content(createPDF()).indexes(fields));
    model.save();
    this.id = model.getDocId()+"";
    return this;

  }

  public String getDocId() { return id; }

  @Override
  public PaperTrailModel update() {
    return save();
  }
  @Override
  public void delete() {
    model.delete();
  }

  public InputStream createPDF() {
    return PdfUtils.createPdf(getContentString());
  }

  public String createFilename() { return getClass().getSimpleName()+".pdf"; }

  /**
   * A held document gets its metadata overwritten with the current fields; otherwise the object is
   * inserted, so calling save twice on a new object inserts only once.
   */
  public PaperTrailModel save() {
    if(model!=null) {
      model.metadata().set(getFields());
      model.save();
    } else insert();
    return this;
  }

  public PaperTrailModel reload() {
    Session session = Kernel.get(Session.class);
    // Returns a fresh instance built from the stored document and leaves this one unchanged.
    return (PaperTrailModel) session.getDocument(model.getDocId()).toModel(getClass());
  }

  public PaperTrailModel waitFor() {
    // Polls findById with this object's @Id value until it returns a record or WaitUtils stops
    // waiting.
    WaitUtils.untilTrue(()->{
      Class clz = getClass();
      return findById(clz, getId())!=null;
    }, 30000);
    return this;
  }

  public String getId() {
    // Reads the @Id field, which can differ from getDocId, the document's own id.
    Object id = Mapping.mapper(getClass()).idField.get(this);
    return id==null ? null : id.toString();
  }

  public String getContentString() {
    return this.toString();
  }

  public Map<String, String> getFields() {
    return Mapping.save(this);
  }

  public Object resolveVariable(String key) {
    if(model==null) return null;
    return model.resolveVariable(key);
  }

  /**
   * In Groovy, getAt and propertyMissing route obj[key] and unknown property reads to the
   * document's variables, which are null when no document is held.
   */
  public Object getAt(String key) { return resolveVariable(key); }
  public Object propertyMissing(String name) {
    return resolveVariable(name);
  }

  public void completeTask(String name, Map data) {
    model.workflow().completeTaskByLabel(name, data);
  }
  public void completeTask(String name) {
    completeTask(name, new HashMap());
  }
}
