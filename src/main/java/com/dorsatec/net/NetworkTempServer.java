package com.dorsatec.net;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Keeps content for a while and hands out a URL it can be downloaded from under the file name.
 */
public interface NetworkTempServer {
	/** the file name's extension is that of the content's type */
	URL getURL(InputStream in);

	URL getURL(InputStream in, String filename);

	URL getURL(byte[] data, String filename);

	URL getURL(File file, String filename);
}
