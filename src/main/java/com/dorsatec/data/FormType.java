/*
 * Kinds of form; Form stores the constant's name.
 */
package com.dorsatec.data;

public enum FormType {
    PDF, FDF, JS, JS2
}
