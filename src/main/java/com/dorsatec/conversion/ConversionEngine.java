package com.dorsatec.conversion;

import java.io.File;
import java.io.InputStream;

/**
 * Converts content, whose type is taken from the file name, into a target format: "pdf", "pdf-flat" (every page
 * printed to an image), "png" (one page), "tiff" (every page), matched ignoring case.
 */
public interface ConversionEngine {
	/** whether the file's type can be converted into the target format here */
	boolean canConvert(String filename, String targetFormat);

	/** the converted content in a new temporary file */
	File convert(File source, String filename, String targetFormat) throws ConversionException;

	/** the converted content; the source stream is closed */
	InputStream convert(InputStream source, String filename, String targetFormat, ConversionOptions options) throws ConversionException;
}
