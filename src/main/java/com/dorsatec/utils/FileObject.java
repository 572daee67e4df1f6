package com.dorsatec.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.activation.DataSource;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * A named piece of content: a file, a stream or a URL. A stream or URL is spooled to a temporary file when it has to
 * be read more than once (ensureResetable), when its file is asked for, or when the object is serialized.
 * FileObject.open(path) names a target file that copyTo writes into.
 */
public class FileObject implements DataSource, Serializable {
	private String filename;
	File file;
	private URL url;
	private String checksum;
	private long size = -1;
	String contentType;
	private transient InputStream in;
	private transient OutputStream out;

	public FileObject(InputStream in, String filename) {
		this.in = in;
		this.filename = filename;
	}

	public FileObject(File file, String filename) {
		this.file = file;
		this.filename = filename;
	}

	public FileObject(File file) {
		this(file, file.getName());
	}

	public static FileObject open(String path) {
		return open(new File(path));
	}

	public static FileObject open(File file) {
		return new FileObject(file);
	}

	public static FileObject fromInputStream(InputStream in, String filename) {
		return new FileObject(in, filename);
	}

	public static FileObject fromText(String text, String name) {
		return new FileObject(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), name);
	}

	public static FileObject fromUrl(URL url) {
		FileObject fo = new FileObject((InputStream) null, FilenameUtils.getName(url.getPath()));
		fo.url = url;
		return fo;
	}

	/** A file known only by its checksum and name; its content is not here. */
	public static FileObject stub(String checksum, String name) {
		FileObject fo = new FileObject((InputStream) null, name);
		fo.checksum = checksum;
		return fo;
	}

	public FileObject filename(String filename) {
		this.filename = filename;
		return this;
	}

	/** A download response with the content, its type and the file name. */
	public Response.ResponseBuilder toResponse() {
		Response.ResponseBuilder builder = Response.ok(getInputStream(), getContentType())
				.header("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		return file == null ? builder : builder.header("Content-Length", file.length());
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public String getName() {
		return filename;
	}

	@Override
	public String getContentType() {
		return contentType != null ? contentType : MimeUtils.getMimeType(filename);
	}

	/** The content; a stream that was not made resettable can be read once only. */
	@Override
	public InputStream getInputStream() {
		try {
			if (file != null) return new FileInputStream(file);
			if (url != null) return url.openStream();
			if (in == null) throw new IllegalStateException("No content: " + this);
			return in;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public InputStream getStream() {
		return getInputStream();
	}

	/** Writes into the file (creating its folder); closed by copyTo or closeQuietly. */
	@Override
	public OutputStream getOutputStream() throws IOException {
		if (file == null) throw new IOException("Not a file: " + this);
		FileUtils.mkdirs(file.getAbsoluteFile().getParentFile());
		IOUtils.closeQuietly(out);
		return out = new FileOutputStream(file);
	}

	public File getFile() {
		ensureResetable();
		return file;
	}

	/** The content as UTF-8 text; it can still be read afterwards. */
	public String getString() {
		ensureResetable();
		try (InputStream is = getInputStream()) {
			return IOUtils.toString(is, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Spools a stream or URL to a temporary file, so the content can be read again. */
	public void ensureResetable() {
		if (file != null || (in == null && url == null)) return;
		String ext = FilenameUtils.getExtension(filename);
		file = Temp.file(getInputStream(), Utils.isEmpty(ext) ? "tmp" : ext);
		in = null;
		url = null;
	}

	/** Writes the content into the target and closes both. */
	public void copyTo(FileObject to) {
		try (InputStream is = getInputStream(); OutputStream os = to.getOutputStream()) {
			IOUtils.copy(is, os);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void closeQuietly() {
		IOUtils.closeQuietly(in);
		IOUtils.closeQuietly(out);
		out = null;
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		ensureResetable();
		stream.defaultWriteObject();
	}

	@Override
	public String toString() {
		return "FileObject[" + filename + (file != null ? ", " + file : url != null ? ", " + url : "")
				+ (checksum != null ? ", checksum " + checksum + ", " + size + " bytes" : "") + "]";
	}
}
