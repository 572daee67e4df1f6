package com.dorsatec.conversion;

import com.dorsatec.utils.pdf.PdfWatermark;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;

/**
 * How a conversion runs: through the conversion queue or at once, its properties ("dpi"; "first" and "last", the pages
 * from 1) and the watermark written on a PDF.
 */
public class ConversionOptions implements Cloneable {
	boolean queue = true;
	Map<String, String> properties = new HashMap<>();
	private PdfWatermark watermark;

	/** false converts at once in the calling thread instead of waiting for a place in the conversion queue */
	public ConversionOptions queue(boolean queue) {
		this.queue = queue;
		return this;
	}

	public ConversionOptions property(String name, String value) {
		properties.put(name, value);
		return this;
	}

	public PdfWatermark getWatermark() {
		return watermark;
	}

	public void setWatermark(PdfWatermark watermark) {
		this.watermark = watermark;
	}

	/** a copy of the same class, with its own properties and watermark */
	public ConversionOptions copy() {
		try {
			ConversionOptions copy = (ConversionOptions) clone();
			copy.properties = new HashMap<>(properties);
			copy.watermark = watermark == null ? null : (PdfWatermark) SerializationUtils.clone(watermark);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
