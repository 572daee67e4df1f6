package com.dorsatec.utils.report;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

/**
 * A run of text in a Report, with its font, size, weight and alignment.
 */
public class Text {
	String text = "";
	String align;
	String font;
	int fontSize;
	boolean bold;

	public Text() {
	}

	public Text(String text) {
		text(text);
	}

	public Text text(String text) {
		this.text = text == null ? "" : text;
		return this;
	}

	/** left, center, right or justify */
	public Text align(String align) {
		this.align = align;
		return this;
	}

	public Text fontSize(int fontSize) {
		this.fontSize = fontSize;
		return this;
	}

	public Text bold(boolean bold) {
		this.bold = bold;
		return this;
	}

	public Text font(String font) {
		this.font = font;
		return this;
	}

	Chunk toChunk(Report report) {
		return new Chunk(text, font(font == null ? report.font : font, fontSize > 0 ? fontSize : report.fontSize, bold ? Font.BOLD : Font.NORMAL));
	}

	int alignment() {
		switch (align == null ? "" : align.toLowerCase()) {
		case "center": return Element.ALIGN_CENTER;
		case "right": return Element.ALIGN_RIGHT;
		case "justify": return Element.ALIGN_JUSTIFIED;
		default: return Element.ALIGN_LEFT;
		}
	}

	/**
	 * A font by name (a base-14 font or one registered with FontFactory), embedded as Unicode where the font allows it.
	 */
	static Font font(String name, float size, int style) {
		try {
			Font f = FontFactory.getFont(name, BaseFont.IDENTITY_H, BaseFont.EMBEDDED, size, style);
			if (f.getBaseFont() != null)
				return f;
		} catch (RuntimeException e) {
			// the base-14 fonts have no Unicode encoding
		}
		return FontFactory.getFont(name, size, style);
	}
}
