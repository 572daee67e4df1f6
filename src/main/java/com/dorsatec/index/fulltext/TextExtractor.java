package com.dorsatec.index.fulltext;

import java.io.InputStream;

/**
 * Extracts the plain text of a file; the kind of file is told by the extension of its name.
 */
public interface TextExtractor {

    String extractText(String filename, InputStream in);
}
