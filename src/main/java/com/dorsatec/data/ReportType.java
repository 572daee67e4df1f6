/*
 * Kinds of report; Report stores the constant's name.
 */
package com.dorsatec.data;

public enum ReportType {
    BIRT, ADVANCED_SEARCH, SCRIPTED, HTML
}
