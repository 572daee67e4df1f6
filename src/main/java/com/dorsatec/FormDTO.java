package com.dorsatec;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The input for spawning a document from a form, with the values of its fields.
 */
public class FormDTO extends DocumentDTO {

	private Integer formId;
	private Map<String, String> fieldMap = new LinkedHashMap<>();

	public Integer getFormId() {
		return formId;
	}

	public void setFormId(Integer formId) {
		this.formId = formId;
	}

	public Map<String, String> getFieldMap() {
		return fieldMap;
	}
}
