package com.dorsatec.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Temporary files and directories in java.io.tmpdir.
 */
public class Temp {
	/** A new, empty temporary directory. */
	public static File dir() {
		try {
			return Files.createTempDirectory("tmp").toFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A new, empty temporary file with the given extension. */
	public static File file(String ext) {
		try {
			return File.createTempFile("tmp", ext.startsWith(".") ? ext : "." + ext);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A new temporary file holding the stream's content; the stream is closed. */
	public static File file(InputStream in, String ext) {
		File file = file(ext);
		FileUtils.copy(in, file);
		return file;
	}
}
