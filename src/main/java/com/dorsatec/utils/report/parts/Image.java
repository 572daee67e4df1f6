package com.dorsatec.utils.report.parts;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * An image scaled to fit its box (keeping its proportions) and centred in it.
 */
public class Image extends ContentPart {
	private final BufferedImage image;

	public Image(BufferedImage image) {
		this.image = image;
	}

	@Override
	public void draw(PdfContentByte canvas) throws DocumentException, IOException {
		com.lowagie.text.Image img = com.lowagie.text.Image.getInstance(image, null);
		img.scaleToFit(width, height);
		img.setAbsolutePosition(x + (width - img.getScaledWidth()) / 2, y + (height - img.getScaledHeight()) / 2);
		canvas.addImage(img);
	}
}
