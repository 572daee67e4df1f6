package com.dorsatec.utils.text;

/**
 * Removes the characters that are not allowed in file names (path separators, wildcards, control characters).
 */
public class FilenameFilter implements TextFilter {
	@Override
	public String filter(String text) {
		return text == null ? null : text.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
	}
}
