/*
 * Index field built from a name only, adding no behaviour.
 */
package com.dorsatec.node;

public class GenericIndexField extends IndexField {
	public GenericIndexField(String name) {
		super(name);
	}
}
