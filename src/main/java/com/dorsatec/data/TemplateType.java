package com.dorsatec.data;

/**
 * What a template is used for.
 */
public enum TemplateType {
    DOCUMENT, EMAIL, FORM
}
