package com.dorsatec.storage.fs.store;

import java.io.File;
import java.io.InputStream;

/**
 * A place that keeps named files.
 */
public interface Store {

	/** The content of the named file, or null when there is none. */
	InputStream read(String name);

	/** Moves the file in under the name, replacing what was there. */
	void write(String name, File file);

	boolean exists(String name);

	void delete(String name);
}
