package com.dorsatec.utils.pdf;

/**
 * A field of a PDF form: its name, kind, value, and where its (first) widget sits: page from 1, tab = position among the
 * page's annotations, and the box in points from the bottom left of the visible page.
 */
public class FormField {
	private final String name, type, value;
	private final int page, tab;
	private final Float x, y, width, height;

	FormField(String name, String type, String value, int page, int tab, float x, float y, float width, float height) {
		this.name = name;
		this.type = type;
		this.value = value;
		this.page = page;
		this.tab = tab;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public String getName() {
		return name;
	}

	/** text, checkbox, radio, list, button or signature */
	public String getType() {
		return type;
	}

	/** the text of a text or list field, else empty */
	public String getValue() {
		return value;
	}

	public int getPage() {
		return page;
	}

	public int getTab() {
		return tab;
	}

	public Float getX() {
		return x;
	}

	public Float getY() {
		return y;
	}

	public Float getWidth() {
		return width;
	}

	public Float getHeight() {
		return height;
	}
}
