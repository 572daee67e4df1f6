/*
 * Called with a changed property's new text value, and returns an Object.
 */
package com.dorsatec.kernel.di;

public interface PropertyChangeListener {

	Object propertyChanged(String value);
}
