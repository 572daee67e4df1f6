package com.dorsatec.storage;

import com.dorsatec.StorageStream;
import com.dorsatec.storage.fs.store.RootStore;
import com.dorsatec.utils.FileObject;

import java.io.InputStream;
import java.util.List;

/**
 * The files of all documents, by key "&lt;docId&gt;/&lt;path&gt;". A pattern or prefix ending in "*"
 * names every key starting with what comes before it, one ending in "/" every key in that folder.
 */
public interface Storage {

	/** The file under the key, or null when there is none. */
	StorageStream read(String key);

	List<FileObject> readAll(String pattern);

	/** Stores the stream under the key, closes it and returns its size. */
	long write(String key, InputStream in);

	/** Stores a file that belongs to no document, such as a database backup, under its own name. */
	void writeFixedPath(InputStream in, String filename);

	/**
	 * Copies one key, or a folder ("5/attachment/" into "6/" gives "6/attachment/...") or the keys
	 * matching a pattern ("5/*" into "6/" gives "6/..."); returns the bytes copied.
	 */
	long copy(String from, String to);

	/** Copies the key when it exists. */
	void safeCopy(String from, String to);

	boolean exists(String key);

	long length(String key);

	/** The SHA-1 of the content, in hex. */
	String getChecksum(String key);

	void delete(String key);

	/** Deletes the key and every key below it, or every key matching a pattern ending in "*". */
	void deleteAll(String prefix);

	RootStore getRootStore();
}
