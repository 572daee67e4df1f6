package com.dorsatec.utils.report.parts;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;

import java.io.IOException;

/**
 * Content placed on a page of an existing PDF (see com.dorsatec.utils.report.PDF). The box is in PDF points, its origin
 * the bottom left of the page; pages count from 1.
 */
public abstract class ContentPart {
	public float x, y, width, height;
	public int page = 1;

	public ContentPart size(float width, float height) {
		this.width = width;
		this.height = height;
		return this;
	}

	public ContentPart position(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public ContentPart page(int page) {
		this.page = page;
		return this;
	}

	/** draws this part on the page's canvas */
	public abstract void draw(PdfContentByte canvas) throws DocumentException, IOException;
}
