/*
 * Seven document states; ordinal() and compareTo follow this order, with New first.
 */
package com.dorsatec.data.document;

public enum DocumentStatus {
    New, Filed, Current, Out, Diarized, Record, Archive
}
