/*
 * Kinds of filter text: empty, PQL, or Groovy.
 */
package com.dorsatec.workflow;

public enum FilterExpressionType {
  EMPTY, PQL, GROOVY
}
