/*
 * Reads a model class once by reflection and then converts between its instances and flat string
 * maps of document index values. The constructor fixes the table, node and id names and, for each
 * serializable non-transient field, a stored key plus a getter and a setter. load runs each
 * field's getter against a case-insensitive copy of the input map and feeds the result to that
 * field's setter, while save walks the same field list the other way. System properties named
 * "<table>.<field>" or "<table>.node" rename stored keys and the node without code changes.
 */
package com.dorsatec.model;

import com.dorsatec.DocumentModel;
import com.dorsatec.kernel.serialize.SerializeUtils;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Is;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.reflection.ClassWrapper;
import com.dorsatec.utils.reflection.FieldWrapper;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mapper<T> {

  private final Class<T> clz;
  public String table;
  public String node;
  public String idIndex;
  public FieldWrapper idField;

  private ClassWrapper clazz;
  private List<String> fields;
  /**
   * Keyed by Java field name; each function pulls that field's value out of an index map,
   * resolving a linked model when the field type is a PaperTrailModel.
   */
  private Map<String, Function<Map, Object>> getter = new ConcurrentHashMap<>();
  private Map<String, BiConsumer<Object, Object>> setter = new ConcurrentHashMap<>();
  /**
   * Maps a Java field name to its stored key, which is the same unless a "<table>.<field>"
   * property overrides it, e.g. Invoice.amount=amt maps amount to amt.
   */
  private Map<String,String> mapping = new ConcurrentHashMap<>();

  private static final Logger log = LoggerFactory.getLogger(Mapper.class);

  public Mapper(Class clz) {
    this.clz = clz;
    this.idField = getIdField(clz);
    if(idField == null) log.warn("No field found with @Id for: "+clz);
    this.idIndex = getIdName(clz);
    table = getTableName(clz);
    node = getTable(clz);
    fields = getFieldNames(clz);
    clazz = new ClassWrapper(clz);
    fields.forEach(key -> {
      String finalKey = key;
      String field = key;
      // The override is read once here, so changing the property later has no effect on an
      // existing Mapper.
      if(!Is.empty(System.getProperty(table + "." + key))) finalKey = System.getProperty(table + "." + key);
      mapping.put(field, finalKey);
      final String f = finalKey;
      FieldWrapper fld = clazz.getField(key);
      setter.put(key,(k, v) -> fld.safeSet(k, v));
      // A field holding another model stores only that model's id string; its getter looks the
      // record up with findById, so each link field costs one query per load, and an absent or
      // empty value yields null.
      if(PaperTrailModel.class.isAssignableFrom(fld.getType())) {
        //link
        getter.put(key, map->{
          String value = map.get(f)==null ? "" : map.get(f).toString();
          if(Is.empty(value)) return null;
          Object s = PaperTrailModel.findById(fld.getType(), value);
          log.trace("{} looking up {} using {} = {}", field, fld.getType(), value, s);
          return s;
        });
      } else getter.put(key, doc->doc.get(f));
    });
    if(log.isDebugEnabled()) log.debug(this.toString());
  }

  /**
   * load and save both follow this list in this order, so a field marked Transient is neither read
   * nor written.
   */
  public static List<String> getFieldNames(Class clazz) {
    return Reflection.getFields(clazz).stream().filter(SerializeUtils::isSerializable).filter(f -> !f.isAnnotationPresent(Transient.class)).map(Field::getName).collect(Collectors.toList());
  }

  private static String getTableName(Class clazz) {
    Table t = com.dorsatec.utils.reflection.Reflection.getAnnotation(Table.class, clazz);
    if(t!=null) return t.name();
    return clazz.getSimpleName();
  }
  private static String getTable(Class clazz) {
    String name = getTableName(clazz);
    if(!Is.empty(System.getProperty(name + ".node"))) return System.getProperty(name + ".node");
    return name;
  }
  private static FieldWrapper getIdField(Class clz) {
    List<FieldWrapper> fields = com.dorsatec.utils.reflection.Reflection.getFields(clz, Id.class);
    return fields.isEmpty() ? null : fields.get(0);
  }
  private static String getIdName(Class clazz) {
    String table = getTableName(clazz);
    FieldWrapper fld = getIdField(clazz);
    String id = "id";
    if(fld!=null) id = fld.getName();
    if(!Is.empty(System.getProperty(table + "." + id))) return System.getProperty(table + "." + id);
    return id;
  }


  public T load(T instance, DocumentModel doc) {
    return load(instance, doc.metadata().getAll());
  }

  public T load(T instance, Map<String, String> fields) {
    // The wrapper makes lookups ignore case, so a metadata key "AMT" still fills a field mapped to
    // "amt"; every listed field's setter runs, receiving null when its key is missing.
    Map map = new CaseInsensitiveMap(fields);
    this.fields.forEach(field -> {
      Object value = getter.get(field).apply(map);
      setter.get(field).accept(instance, value);
    });
    if(log.isTraceEnabled()) log.trace("{} <- {}", instance, map);
    return instance;
  }
  public Map<String, String> save(Object o) {
    Map map = new HashMap<>();
    clazz.toMap(o, f->true).forEach((key, value) -> {
      // A null value is left out, so a cleared field is not written, and keys outside the field
      // list are dropped; Date values are first turned into strings by DateUtils.getDate.
      if(value!=null && fields.contains(key)) {
        if(value instanceof Date) map.put(mapping.get(key), DateUtils.getDate((Date) value)); else map.put(mapping.get(key), value);
      }
    });
    if(log.isTraceEnabled()) log.trace("{} -> {}", o, map);
    return map;
  }

  /**
   * Builds a properties-style template with one empty entry per override key the class supports:
   * the node key, an id line carrying the class itself, then each field.
   */
  public String generate() {
    StringWriter out = new StringWriter();
    String name = table;
    out.append(name+".node="+"\n");
    out.append(name+".id="+clz+"\n");
    for(String fld : getFieldNames(clz)) out.append(name+"."+fld+"=\n");
    return out.toString();
  }

  public Map<String,String> getMapping() {
    return mapping;
  }

  @Override
  public String toString() {
    return clz.getSimpleName()+"[id="+idIndex+",node="+node+", fields="+mapping+"]";
  }
}
