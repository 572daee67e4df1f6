/*
 * Maps store names to files below one local directory: reads open only regular files, writes move
 * a spooled file in after creating its parent folders, and deletes ignore failures.
 */
package com.dorsatec.storage.fs.store;

import com.dorsatec.utils.FileUtils;

import java.io.File;
import java.io.InputStream;

/**
 * A store in a directory of the local file system; names are paths relative to it.
 */
public class LocalFileStore implements Store {
	private final File dir;

	public LocalFileStore(File dir) {
		this.dir = dir;
	}

	public File getLocalDirectory() {
		return dir;
	}

	private File file(String name) {
		return new File(dir, name);
	}

	@Override
	public InputStream read(String name) {
		File file = file(name);
		// A missing name or a directory gives null rather than an exception.
		return file.isFile() ? FileUtils.open(file) : null;
	}

	@Override
	public void write(String name, File file) {
		File target = file(name);
		FileUtils.mkdirs(target.getParentFile());
		FileUtils.moveFile(file, target);
	}

	@Override
	public boolean exists(String name) {
		return file(name).isFile();
	}

	@Override
	public void delete(String name) {
		FileUtils.deleteQuietly(file(name));
	}
}
