package com.dorsatec;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stored file's content with its length and SHA1 checksum, where known (length -1 and checksum
 * null when not).
 */
public class StorageStream extends FilterInputStream {

	public long length;
	public String checksum;

	public StorageStream(InputStream in) {
		this(in, -1, null);
	}

	public StorageStream(InputStream in, long length, String checksum) {
		super(in);
		this.length = length;
		this.checksum = checksum;
	}
}
