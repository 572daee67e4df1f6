/*
 * Index field for decimal numbers. It adds a number check, min and max bounds, and an optional
 * regex to the parent's validation.
 */
package com.dorsatec.node;

import com.dorsatec.data.node.IndexType;
import com.dorsatec.utils.Utils;

import java.util.regex.Pattern;

public class DoubleIndexField extends NumberIndexField {
	public DoubleIndexField() {
		super(IndexType.DOUBLE);
	}

	@Override
	public String validate() {
		String validation = super.validate();
		if(Utils.isEmpty(value)){
			return validation;
		}
		if (!Utils.isDouble(getStringValue())) {
			validation += label + " must be a number\n";
		} else {
			double val = Double.valueOf(getStringValue());
			// The bounds are compared after longValue(), so fractional limits are truncated.
			// Example: with max 9.5, the value 9.2 is rejected.
			if (maxValue != null && val > maxValue.longValue()) {
				validation += label + " must be smaller than " + maxValue + "\n";
			} else if (minValue != null && val < minValue.longValue()) {
				validation += label + " must be bigger than " + minValue + "\n";
			}
		}

		// The regex must match the whole string. It is checked even when the number test failed.
		if (!Utils.isEmpty(regex)) {
			Pattern p = Pattern.compile(regex);
			if (!p.matcher(getStringValue()).matches()) {
				validation += label + " is not valid\n";
			}
		}
		return validation;
	}

}
