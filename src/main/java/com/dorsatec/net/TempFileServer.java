package com.dorsatec.net;

import com.dorsatec.utils.FileObject;

import java.io.InputStream;
import java.net.URL;

/**
 * Keeps content for a while under a numeric id, and hands out a URL it can be downloaded from.
 */
public interface TempFileServer {
	URL getURL(FileObject file);

	/** the content kept under the id */
	InputStream get(long id);
}
