package com.dorsatec.storage;

import com.dorsatec.StorageStream;
import com.dorsatec.data.fs.FilePath;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.storage.fs.store.LocalFileStore;
import com.dorsatec.storage.fs.store.RootStore;
import com.dorsatec.storage.fs.store.Store;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the files of the documents in the directory of the system property data.dir. Each key
 * "&lt;docId&gt;/&lt;path&gt;" is a row of file_path holding the size and SHA-1 of its content; the
 * content itself is stored once per checksum, as "ab/c/abc..." (the first two characters, the third,
 * then the whole name). So copies share their content, and moving a row to another docId or path
 * moves the file. Content no row refers to any more is removed when the transaction commits, unless a
 * transaction still open has written or copied it (its row is not seen until it commits).
 */
@Service
public class StorageImpl implements Storage {
	private static final Logger log = LoggerFactory.getLogger(StorageImpl.class);

	@In
	private DbManager db;

	/** Content an open transaction refers to, with the number of such references. */
	private final Map<String, Integer> pending = new HashMap<>();

	/** Content being released: a pin meanwhile takes it out, and it is then kept. */
	private final Set<String> releasing = new HashSet<>();

	private final RootStore root = new RootStore(new LocalFileStore(new File(Utils.prop("data-dir", "data.dir"))));

	private Store store() {
		return root.getDelegate();
	}

	private static String location(String name) {
		return name.substring(0, 2) + "/" + name.substring(2, 3) + "/" + name;
	}

	private static long docId(String key) {
		int slash = key.indexOf('/');
		if (slash <= 0) {
			throw new IllegalArgumentException("Not a storage key: " + key);
		}
		return Long.parseLong(key.substring(0, slash));
	}

	private static String path(String key) {
		docId(key);
		return key.substring(key.indexOf('/') + 1);
	}

	private FilePath find(String key) {
		return db.firstResult(FilePath.class, "FROM FilePath WHERE docId = :docId AND path = :path", "docId", docId(key), "path", path(key));
	}

	/**
	 * The rows a pattern names: "5/versions/*" and "5/versions/" every path starting with
	 * "versions/", "5/versions/0.2" that path and the paths below it.
	 */
	private List<FilePath> matching(String pattern) {
		boolean star = pattern.endsWith("*");
		String path = path(star ? pattern.substring(0, pattern.length() - 1) : pattern);
		boolean prefix = star || path.isEmpty() || path.endsWith("/");
		List<FilePath> list = new ArrayList<>();
		for (FilePath fp : db.query(FilePath.class, "FROM FilePath WHERE docId = :docId", "docId", docId(pattern))) {
			if (prefix ? fp.getPath().startsWith(path) : fp.getPath().equals(path) || fp.getPath().startsWith(path + "/")) {
				list.add(fp);
			}
		}
		return list;
	}

	/** Spools the stream to a temporary file and returns its SHA-1; closes the stream. */
	private static String spool(InputStream in, File tmp) {
		try (DigestInputStream din = new DigestInputStream(in, DigestUtils.getSha1Digest())) {
			Files.copy(din, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return Hex.encodeHexString(din.getMessageDigest().digest());
		} catch (IOException e) {
			FileUtils.deleteQuietly(tmp);
			throw new UncheckedIOException(e);
		}
	}

	private void record(long docId, String path, long size, String checksum) {
		FilePath fp = db.firstResult(FilePath.class, "FROM FilePath WHERE docId = :docId AND path = :path", "docId", docId, "path", path);
		if (fp == null) {
			fp = new FilePath();
			fp.setDocId(docId);
			fp.setPath(path);
			fp.setSize(size);
			fp.setChecksum(checksum);
			db.insert(fp);
			return;
		}
		String old = fp.getChecksum();
		fp.setSize(size);
		fp.setChecksum(checksum);
		db.update(fp);
		if (old != null && !old.equals(checksum)) {
			release(old);
		}
	}

	/** Keeps the content from release until the current transaction has ended. */
	private void pin(String checksum) {
		synchronized (pending) {
			pending.merge(checksum, 1, Integer::sum);
			releasing.remove(checksum);
		}
		Runnable unpin = () -> {
			synchronized (pending) {
				pending.computeIfPresent(checksum, (key, n) -> n == 1 ? null : n - 1);
			}
		};
		db.onCommit(unpin);
		db.onError(unpin);
	}

	/** Removes the content once the transaction has committed if no row refers to it any more. */
	private void release(String checksum) {
		db.onCommit(() -> {
			synchronized (pending) {
				if (pending.containsKey(checksum)) {
					return;
				}
				releasing.add(checksum);
			}
			Long refs = db.firstResult(Long.class, "SELECT COUNT(*) FROM FilePath WHERE checksum = :checksum", "checksum", checksum);
			synchronized (pending) {
				if (releasing.remove(checksum) && (refs == null || refs == 0)) {
					log.debug("Removing unreferenced content {}", checksum);
					store().delete(location(checksum));
				}
			}
		});
	}

	@Override
	public StorageStream read(String key) {
		FilePath fp = find(key);
		if (fp == null) {
			return null;
		}
		InputStream in = store().read(location(fp.getChecksum()));
		if (in == null) {
			throw new UncheckedIOException(new FileNotFoundException("Content of " + key + " is missing: " + fp.getChecksum()));
		}
		return new StorageStream(in, fp.getSize(), fp.getChecksum());
	}

	@Override
	public List<FileObject> readAll(String pattern) {
		List<FileObject> list = new ArrayList<>();
		for (FilePath fp : matching(pattern)) {
			FileObject file = new FileObject(store().read(location(fp.getChecksum())), fp.getPath());
			file.setSize(fp.getSize());
			list.add(file);
		}
		return list;
	}

	@Override
	public long write(String key, InputStream in) {
		long docId = docId(key);
		File tmp = Temp.file("tmp");
		String checksum = spool(in, tmp);
		long size = tmp.length();
		String location = location(checksum);
		pin(checksum);
		if (store().exists(location)) {
			FileUtils.deleteQuietly(tmp);
		} else {
			store().write(location, tmp);
		}
		record(docId, path(key), size, checksum);
		return size;
	}

	@Override
	public void writeFixedPath(InputStream in, String filename) {
		File tmp = Temp.file("tmp");
		spool(in, tmp);
		store().write(location(filename), tmp);
	}

	@Override
	public long copy(String from, String to) {
		long docId = docId(to);
		if (!from.endsWith("*") && !from.endsWith("/")) {
			FilePath fp = find(from);
			if (fp == null) {
				throw new UncheckedIOException(new FileNotFoundException("No such file: " + from));
			}
			pin(fp.getChecksum());
			record(docId, path(to), fp.getSize(), fp.getChecksum());
			return fp.getSize();
		}
		// A folder keeps its own name below the target; a pattern copies only what follows it.
		String src = path(from.endsWith("*") ? from.substring(0, from.length() - 1) : from);
		int cut = from.endsWith("*") ? src.length() : src.lastIndexOf('/', src.length() - 2) + 1;
		String dest = path(to);
		if (!dest.isEmpty() && !dest.endsWith("/")) {
			dest += "/";
		}
		long size = 0;
		for (FilePath fp : matching(from)) {
			pin(fp.getChecksum());
			record(docId, dest + fp.getPath().substring(cut), fp.getSize(), fp.getChecksum());
			size += fp.getSize();
		}
		return size;
	}

	@Override
	public void safeCopy(String from, String to) {
		if (exists(from)) {
			copy(from, to);
		}
	}

	@Override
	public boolean exists(String key) {
		return find(key) != null;
	}

	@Override
	public long length(String key) {
		FilePath fp = find(key);
		return fp == null ? 0 : fp.getSize();
	}

	@Override
	public String getChecksum(String key) {
		FilePath fp = find(key);
		return fp == null ? null : fp.getChecksum();
	}

	@Override
	public void delete(String key) {
		FilePath fp = find(key);
		if (fp != null) {
			db.delete(fp);
			release(fp.getChecksum());
		}
	}

	@Override
	public void deleteAll(String prefix) {
		for (FilePath fp : matching(prefix)) {
			db.delete(fp);
			release(fp.getChecksum());
		}
	}

	@Override
	public RootStore getRootStore() {
		return root;
	}
}
