package com.dorsatec.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Mapper of each model class, built once per class.
 */
public final class Mapping {

  private static final Map<Class, Mapper> mappers = new ConcurrentHashMap<>();

  private Mapping() { }

  public static <T> Mapper<T> mapper(Class<T> clz) {
    return mappers.computeIfAbsent(clz, Mapper::new);
  }

  /** The path of the folder the model's documents are kept in. */
  public static String getTable(Class clz) {
    return mapper(clz).node;
  }

  /** The index holding the model's @Id field. */
  public static String getId(Class clz) {
    return mapper(clz).idIndex;
  }

  public static void load(Object model, Map<String, String> indexes) {
    mapper((Class<Object>) model.getClass()).load(model, indexes);
  }

  public static Map<String, String> save(Object model) {
    return mapper(model.getClass()).save(model);
  }
}
