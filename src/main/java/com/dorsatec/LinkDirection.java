package com.dorsatec;

/**
 * FROM: the document links to the other one; TO: the other document links to it.
 */
public enum LinkDirection {
	FROM, TO
}
