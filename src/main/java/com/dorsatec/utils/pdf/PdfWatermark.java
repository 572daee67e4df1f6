package com.dorsatec.utils.pdf;

import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * A watermark for PdfUtils.applyWatermark: a text written across each page and/or an image centred on it. A bean, filled
 * from "pdf_watermark_" settings; the image is set per use and not kept.
 */
public class PdfWatermark implements Serializable {
	private String string;
	transient BufferedImage image;

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}
}
