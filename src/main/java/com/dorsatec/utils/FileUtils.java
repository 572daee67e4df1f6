package com.dorsatec.utils;

import com.dorsatec.utils.file.FolderListener;
import com.dorsatec.utils.file.FolderPoller;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers. IO failures are thrown as UncheckedIOException, except by readFileToString and write.
 */
public class FileUtils {
	private static final Logger log = LoggerFactory.getLogger(FileUtils.class);
	private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB"};

	/** The file name with its extension replaced, e.g. ("a.tif", "pdf") gives "a.pdf". */
	public static String changeExt(String filename, String ext) {
		return filename == null ? null : FilenameUtils.removeExtension(filename) + "." + ext;
	}

	/** The n-th duplicate's name, e.g. ("a.pdf", 2) gives "a (2).pdf". */
	public static String duplicateFilename(String filename, int n) {
		String ext = FilenameUtils.getExtension(filename);
		return FilenameUtils.removeExtension(filename) + " (" + n + ")" + (ext.isEmpty() ? "" : "." + ext);
	}

	/** A size for people, e.g. "512 bytes", "1.5 MB". */
	public static String formatBytes(long bytes) {
		double size = bytes;
		int unit = 0;
		while (Math.abs(size) >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return (unit == 0 ? String.valueOf(bytes) : String.format("%.1f", size)) + " " + UNITS[unit];
	}

	/** The file named by a parent path and the names below it. */
	public static File getFile(String... names) {
		return org.apache.commons.io.FileUtils.getFile(names);
	}

	/** The files (not folders) in dir whose names match the wildcard, sorted by name; empty if dir is missing. */
	public static List<File> listFiles(File dir, String wildcard) {
		File[] files = dir.listFiles((java.io.FileFilter) new WildcardFileFilter(wildcard));
		List<File> list = new ArrayList<>();
		for (File file : files == null ? new File[0] : files) {
			if (file.isFile()) list.add(file);
		}
		Collections.sort(list);
		return list;
	}

	/** The files and folders in dir, sorted by name; empty if dir is missing. */
	public static List<File> listFiles(File dir) {
		File[] files = dir.listFiles();
		List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
		Collections.sort(list);
		return list;
	}

	/** The files below dir (recursively) last modified before the given epoch time. */
	public static List<File> find(File dir, long olderThan) {
		List<File> list = new ArrayList<>();
		if (!dir.isDirectory()) return list;
		for (File file : org.apache.commons.io.FileUtils.listFiles(dir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE)) {
			if (file.lastModified() < olderThan) list.add(file);
		}
		return list;
	}

	public static void deleteAll(Collection<File> files) {
		for (File file : files) {
			if (!deleteQuietly(file)) log.debug("Could not delete {}", file);
		}
	}

	/** Deletes a file or a folder with its content; fails if it exists and cannot be deleted. */
	public static void delete(File file) {
		try {
			if (file.exists()) org.apache.commons.io.FileUtils.forceDelete(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static boolean deleteQuietly(File file) {
		return org.apache.commons.io.FileUtils.deleteQuietly(file);
	}

	public static void cleanDirectory(File dir) {
		try {
			org.apache.commons.io.FileUtils.cleanDirectory(dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void mkdirs(File dir) {
		try {
			org.apache.commons.io.FileUtils.forceMkdir(dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the stream to the file (creating its folder) and closes the stream. */
	public static void copy(InputStream in, File file) {
		try {
			org.apache.commons.io.FileUtils.copyInputStreamToFile(in, file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void copyFile(File from, File to) {
		try {
			org.apache.commons.io.FileUtils.copyFile(from, to);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Moves a file, replacing the target. */
	public static void moveFile(File from, File to) {
		try {
			if (to.exists()) org.apache.commons.io.FileUtils.forceDelete(to);
			org.apache.commons.io.FileUtils.moveFile(from, to);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static InputStream open(File file) {
		try {
			return new BufferedInputStream(new FileInputStream(file));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String readFileToString(File file) throws IOException {
		return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	public static List<String> readLines(File file) {
		try {
			return org.apache.commons.io.FileUtils.readLines(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void write(File file, String text) throws IOException {
		org.apache.commons.io.FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
	}

	public static void writeStringToFile(File file, String text) {
		try {
			write(file, text);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Spools the stream to a temporary file and closes it. */
	public static File toFile(InputStream in) {
		return Temp.file(in, "tmp");
	}

	public static File toFile(byte[] data) {
		File file = Temp.file("tmp");
		try {
			org.apache.commons.io.FileUtils.writeByteArrayToFile(file, data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return file;
	}

	/** The file's absolute path. */
	public static String toString(File file) {
		return file.getAbsolutePath();
	}

	/** The files of a zip stream, each spooled to a temporary file and named by its entry path; closes the stream. */
	public static List<FileObject> unzip(InputStream in) {
		List<FileObject> files = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				if (entry.isDirectory()) continue;
				File file = Temp.file("tmp");
				try (FileOutputStream out = new FileOutputStream(file)) {
					IOUtils.copy(zip, out);
				}
				files.add(new FileObject(file, entry.getName()));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return files;
	}

	/** A zip of the files, each stored under its key. */
	public static FileObject zip(Map<String, FileObject> files) {
		return new FileObject(zipFile(files), "archive.zip");
	}

	/** A temporary zip file of the files, each stored under its file name (duplicates numbered). */
	public static File zip(List<FileObject> files) {
		Map<String, FileObject> entries = new LinkedHashMap<>();
		for (FileObject fo : files) {
			String name = fo.getFilename();
			for (int n = 1; entries.containsKey(name); n++) {
				name = duplicateFilename(fo.getFilename(), n);
			}
			entries.put(name, fo);
		}
		return zipFile(entries);
	}

	private static File zipFile(Map<String, FileObject> files) {
		File file = Temp.file("zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (Map.Entry<String, FileObject> e : files.entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				try (InputStream is = e.getValue().getInputStream()) {
					IOUtils.copy(is, zip);
				}
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return file;
	}

	/**
	 * Watches a folder on a background thread: every intervalMs the listener is given each file in it that is new or
	 * modified since the previous look (on the first look, every file there).
	 */
	public static void watch(File dir, FolderListener listener, int intervalMs) {
		FolderPoller poller = new FolderPoller(dir, FileFileFilter.FILE, FalseFileFilter.INSTANCE);
		poller.addListener(listener);
		new Timer("watch " + dir.getName(), true).schedule(new TimerTask() {
			@Override
			public void run() {
				poller.run();
			}
		}, 0, intervalMs);
	}
}
