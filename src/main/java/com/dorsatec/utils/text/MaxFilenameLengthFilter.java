package com.dorsatec.utils.text;

import org.apache.commons.io.FilenameUtils;

/**
 * Truncates a file name longer than the given number of characters, cutting the base name so the extension is kept.
 */
public class MaxFilenameLengthFilter extends MaxLengthFilter {
	public MaxFilenameLengthFilter(int max) {
		super(max);
	}

	@Override
	public String filter(String text) {
		if (text == null || text.length() <= max)
			return text;
		String ext = FilenameUtils.getExtension(text);
		// an extension as long as the limit leaves no room for a name: plain truncation then
		if (ext.isEmpty() || ext.length() + 1 >= max)
			return super.filter(text);
		return text.substring(0, max - ext.length() - 1) + "." + ext;
	}
}
