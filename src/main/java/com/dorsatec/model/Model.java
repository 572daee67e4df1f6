package com.dorsatec.model;

import com.dorsatec.DocumentModel;

/**
 * A typed view of a document whose fields are kept in its index metadata.
 */
public interface Model {

  void loadFrom(DocumentModel model);

  Model insert();

  Model update();

  void delete();
}
