/*
 * Index filter that runs one fixed expression over a single field value, treating a null value as
 * an empty string and ignoring the document model.
 */
package com.dorsatec.factets;

import com.dorsatec.DocumentModel;
import com.dorsatec.document.IndexFilter;
import com.dorsatec.utils.Expression;
import com.dorsatec.utils.ExpressionUtils;
import com.dorsatec.utils.Utils;

public class ExpressionFilter implements IndexFilter {
    private Expression expression;
    public ExpressionFilter(Expression expression) {
        this.expression = expression;
    }

    @Override
    public String filter(String value, DocumentModel model) {
        return (String) expression.run(ExpressionUtils.singleValue(Utils.def(value, "")));
    }
}
