package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;

/**
 * A filter written either in PQL or in Groovy; an empty filter matches every document.
 */
public interface FilterExpression {

  boolean evaluate(DocumentModel model);

  String getValidationErrors();

  String getEvaluationErrors();

  boolean isValid();

  FilterExpressionType getType();
}
