package com.dorsatec.utils;

/**
 * Called on a facet when its document is saved.
 */
public interface SaveCallback {
	void onSave();
}
