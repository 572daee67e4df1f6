/*
 * Text metadata field that adds length and pattern checks to the messages from
 * IndexField.validate, with at most one length message per validation.
 */
package com.dorsatec.node;

import com.dorsatec.data.node.IndexType;
import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.utils.Utils;

import java.util.regex.Pattern;

public class TextIndexField extends IndexField {

    private Integer maxLength;
    private Integer minLength;
    @Exclude
    private String regex;

    public TextIndexField(String name, String label) {
        super(IndexType.TEXT, name, label);
        // Named fields get a display width of 255 and are visible.
        setDisplayWidth(255);
        setVisible(true);
    }

    public TextIndexField(IndexType type) {
        super(type);
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    public Integer getMinLength() {
        return minLength;
    }

    public void setMinLength(Integer minLength) {
        this.minLength = minLength;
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
        if (Utils.isEmpty(value)) {
            return validation;
        }
        // A null string value is treated as "" so the length checks can run.
        String val = getStringValue() == null ? "" : getStringValue();
        // When both limits are equal, an exact-length message replaces the other two, so limits 5
        // and 5 with "abcd" give "must be exactly 5 characters". Otherwise a length equal to
        // maxLength passes.
        if (maxLength != null && minLength != null && maxLength.equals(minLength) && val.length() != maxLength) {
            validation += label + " must be exactly " + maxLength + " characters\n";
        } else if (maxLength != null && val.length() > maxLength) {
            validation += label + " must be less than " + maxLength + " characters\n";
        } else if (minLength != null && val.length() < minLength) {
            validation += label + " must be more than " + minLength + " characters\n";
        }

        if (!Utils.isEmpty(regex)) {
            // The pattern is compiled on each call and must match the whole string.
            Pattern p = Pattern.compile(regex);
            if (!p.matcher(val).matches()) {
                validation += label + " is not valid\n";
            }
        }
        return validation;
    }
}
