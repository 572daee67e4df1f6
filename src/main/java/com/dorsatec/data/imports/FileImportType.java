package com.dorsatec.data.imports;

/**
 * How the files of a file import are filed: as plain documents, as structured data mapped into forms,
 * or attached to forms.
 */
public enum FileImportType {
    UNSTRUCTURED, STRUCTURED, ATTACH_TO_FORM
}
