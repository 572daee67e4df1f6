/*
 * Index field for date-and-time values. It checks the date-time format and the same past and
 * future limits as DateIndexField. The two-argument constructor also makes the field visible with
 * display width 100.
 */
package com.dorsatec.node;

import com.dorsatec.data.node.IndexType;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Utils;

public class DateTimeIndexField extends DateIndexField {
	public DateTimeIndexField() {
		super(IndexType.DATE_TIME);
	}

	public DateTimeIndexField(String name, String label) {
		super(IndexType.DATE_TIME, name, label);
		setDisplayWidth(100);
		setVisible(true);
	}

	/**
	 * Builds its messages from scratch instead of calling the parent's validate. A required field
	 * with an empty value returns only the "must be specified" message.
	 */
	@Override
	public String validate() {
		String validation = "";
		if (Utils.isEmpty(value) && required != null && required) {
			validation += label + " must be specified \n";
			return validation;
		}
		if (Utils.isEmpty(value)) {
			return validation;
		}
		String str = getStringValue() == null ? "" : getStringValue();
		if (!DateUtils.validateDateTime(str)) {
			validation += label + " must be in the format " + Utils.prop("yyyy-mm-dd", "date.format") + " hh:mm\n";
		}
		if (allowPast != null && allowPast && DateUtils.getDate(str).after(DateUtils.now())) {
			validation += label + " must be in the past\n";
		}
		if (allowFuture != null && allowFuture && DateUtils.getDate(str).before(DateUtils.now())) {
			validation += label + " must be in the future\n";
		}
		return validation;
	}
}
