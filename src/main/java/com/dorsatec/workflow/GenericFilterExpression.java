/*
 * Wraps a filter string and classifies it once, at construction. An empty string counts as a valid
 * EMPTY filter; otherwise the string is tried as PQL first, then as a Groovy expression, and the
 * compiled form is kept. `evaluate` dispatches on that type: invalid filters give false and empty
 * ones true. Compile and evaluation error messages build up in two buffers.
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;
import com.dorsatec.pql.PQL;
import com.dorsatec.pql.Query;
import com.dorsatec.utils.Expression;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Utils;

/**
 * Holds expressions for filters of different types.
 */
public class GenericFilterExpression implements FilterExpression {

  private String expression;
  private boolean isValid = false;
  private FilterExpressionType expressionType = FilterExpressionType.EMPTY;
  private Query pqlQuery;
  private Expression groovyExpression;
  /**
   * Collects messages from each failed compile attempt, prefixed "PQL: " or "Groovy:". A filter
   * that compiles as Groovy still carries its PQL error text.
   */
  private StringBuffer validationErrors;
  /**
   * Appended to on each failed evaluation and never cleared.
   */
  private StringBuffer evaluationError;

  public static FilterExpression getFilterExpression(String expression) {
    return new GenericFilterExpression(expression);
  }

  private GenericFilterExpression(String expression) {
    this.expression = expression;
    validationErrors = new StringBuffer();
    evaluationError = new StringBuffer();
    if (Utils.isEmpty(expression)) {
      isValid = true;
    } else {
      // PQL is tried first, so a string valid in both languages is treated as PQL; the string is
      // compiled once to check it and once more to keep it.
      if (isValidPQLExpression(expression)) {
        isValid = true;
        pqlQuery = PQL.compileQuery(expression);
        expressionType = FilterExpressionType.PQL;
      } else if (isValidGroovyExpression(expression)) {
        isValid = true;
        groovyExpression = ExpressionUtils.compile(expression);
        expressionType = FilterExpressionType.GROOVY;
      } else {
        // The type stays EMPTY, but because isValid is false, `evaluate` returns false rather than
        // true.
        isValid = false;
      }
    }
  }

  @Override
  public String getValidationErrors() {
    return validationErrors.toString();
  }

  @Override
  public String getEvaluationErrors() {
    return evaluationError.toString();

  }

  public boolean isValid() {
    return isValid;
  }

  public FilterExpressionType getType() {
    return expressionType;
  }

  @Override
  public boolean evaluate(DocumentModel model) {
    try {
      if (!isValid)
        return false;
      else if (expressionType == FilterExpressionType.PQL) {
        // Evaluation uses the compiled query's string against the document's value resolver.
        return PQL.evaluate(pqlQuery.getQueryString(), model.getValueResolver());
      } else if (expressionType == FilterExpressionType.GROOVY) {
        // Only a Boolean TRUE result passes; null or any other value gives false.
        return Boolean.TRUE.equals(groovyExpression.run(model.getValueResolver()));
      } else if (expressionType == FilterExpressionType.EMPTY) {
        return true;
      } else {
        return false;
      }
    } catch (RuntimeException re) {
      // The message is recorded and the stack trace printed, then the same exception is rethrown
      // to the caller.
      evaluationError.append(re.getMessage());
      re.printStackTrace();
      throw re;
    }
  }

  private boolean isValidGroovyExpression(String exp) {
    boolean isValidExpression = false;
    try {
      ExpressionUtils.compile(exp);
      isValidExpression = true;
    } catch (RuntimeException re) {
      isValidExpression = false;
      validationErrors.append("Groovy:" + re.getMessage());
    }
    return isValidExpression;
  }

  private boolean isValidPQLExpression(String pqlExpression) {    
    boolean isValidExpression = false;
    try {
      PQL.compileQuery(pqlExpression);
      isValidExpression = true;
    } catch (RuntimeException re) {
      validationErrors.append("PQL: " + re.getMessage());
    }
    return isValidExpression;
  }
}
