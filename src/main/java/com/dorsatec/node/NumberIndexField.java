/*
 * Numeric metadata field that adds number, bound and pattern checks to the messages already
 * produced by IndexField.validate, with one newline-terminated line per failure.
 */
package com.dorsatec.node;

import com.dorsatec.data.node.IndexType;
import com.dorsatec.utils.Utils;

import java.util.regex.Pattern;

public class NumberIndexField extends IndexField {

    protected Long maxValue;
    protected Long minValue;
    protected String regex;


    public NumberIndexField() {
        super(IndexType.NUMBER);
    }

    public NumberIndexField(String name, String label) {
        super(IndexType.NUMBER, name, label);
        // Named fields get a display width of 75 and are visible; the no-argument constructor sets
        // neither.
        setDisplayWidth(75);
        setVisible(true);
    }

    protected NumberIndexField(IndexType indexType) {
      super(indexType);
    }

    public Long getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Long maxValue) {
        this.maxValue = maxValue;
    }

    public Long getMinValue() {
        return minValue;
    }

    public void setMinValue(Long minValue) {
        this.minValue = minValue;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    @Override
    public String validate() {
        String validation = super.validate();
        // An empty value skips every check here, so only the base messages are returned.
        if (Utils.isEmpty(value)) {
            return validation;
        }
        if (!Utils.isFloat(getStringValue())) {
            validation += label + " must be a number\n";
        } else {
            float val = Float.valueOf(getStringValue());
            // The value is parsed as a float and compared with the Long bounds. The minimum is
            // checked only when the maximum passes, so with maxValue 10 the value "12.5" yields
            // only "must be smaller than 10".
            if (maxValue != null && val > maxValue) {
                validation += label + " must be smaller than " + maxValue + "\n";
            } else if (minValue != null && val < minValue) {
                validation += label + " must be bigger than " + minValue + "\n";
            }
        }
        // The pattern applies to the raw string even when it is not a number, and it must match
        // the whole value.
        if (!Utils.isEmpty(regex)) {
            Pattern p = Pattern.compile(regex);
            if (!p.matcher(getStringValue()).matches()) {
                validation += label + " is not valid\n";
            }
        }
        return validation;
    }

}
