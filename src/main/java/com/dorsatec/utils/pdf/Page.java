package com.dorsatec.utils.pdf;

/**
 * The size of a page, in PDF points.
 */
public class Page {
	public float width, height;

	Page(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
