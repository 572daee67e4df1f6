package com.dorsatec.utils;

/**
 * A permanent link to a file: the host's base url and the path on it.
 */
public class PermLink {
	private final String filename;
	private final String base;
	private final String path;

	public PermLink(String filename, String base, String path) {
		this.filename = filename;
		this.base = base;
		this.path = path;
	}

	public String getUrl() {
		return (base == null ? "" : Utils.trimEnd(base, "/")) + path;
	}

	@Override
	public String toString() {
		return filename + " -> " + getUrl();
	}
}
