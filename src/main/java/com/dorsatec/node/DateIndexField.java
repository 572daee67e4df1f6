/*
 * Index field for plain dates. It adds a format check and optional past-only or future-only limits
 * to the parent's validation.
 */
package com.dorsatec.node;

import com.dorsatec.data.node.IndexType;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Utils;

public class DateIndexField extends IndexField {
	/**
	 * When TRUE, the date must not be before now. Null or FALSE turns the check off.
	 */
	protected Boolean allowFuture;
	/**
	 * When TRUE, the date must not be after now. Null or FALSE turns the check off.
	 */
	protected Boolean allowPast;

	public DateIndexField() {
		super(IndexType.DATE);
	}

	protected DateIndexField(IndexType indexType) {
		super(indexType);
	}

	public DateIndexField(IndexType dateTime, String name, String label) {
		super(dateTime, name, label);
	}

	public Boolean getAllowFuture() {
		return allowFuture;
	}

	public void setAllowFuture(Boolean allowFuture) {
		this.allowFuture = allowFuture;
	}

	public Boolean getAllowPast() {
		return allowPast;
	}

	public void setAllowPast(Boolean allowPast) {
		this.allowPast = allowPast;
	}

	/**
	 * Appends newline-ended messages to the parent's result. An empty value returns only the
	 * parent's messages.
	 */
	@Override
	public String validate() {
		String validation = super.validate();
		if(Utils.isEmpty(value)){
			return validation;
		}
		String str = getStringValue() == null ? "" : getStringValue();
		if (!DateUtils.validateDate(str)) {
			validation += label + " must be in the format " + Utils.prop("yyyy-mm-dd", "date.format") + "\n";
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
