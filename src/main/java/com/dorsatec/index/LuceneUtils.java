package com.dorsatec.index;

/**
 * Conventions of the full-text index.
 */
public class LuceneUtils {

    /** Numbers are zero-padded to this width in the index, so that they sort and range as text. */
    public static final int NUMBERS_CHARS = 19;
}
