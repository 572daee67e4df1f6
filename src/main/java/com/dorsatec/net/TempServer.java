/*
 * Keeps uploaded or generated content as temporary files under random non-negative ids and serves
 * them back over HTTP. Each getURL variant copies its input into a file through Temp.file,
 * registers it with store and builds a download URL with url; upload does the same for a POSTed
 * body and answers the bare id. get and download look the id up again. The concurrent map is
 * shared by all requests, and entries expire only when a later store sweeps files last modified
 * more than an hour earlier.
 */
package com.dorsatec.net;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationException;
import com.dorsatec.web.Authenticate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tika.Tika;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;

/**
 * Temporary files, kept for an hour in the temporary directory under random ids: given a URL of this server
 * (/temp/file/{id}/{filename}), or uploaded with POST /temp/file, which answers the id.
 */
@Singleton
@Path("temp")
@Authenticate
public class TempServer implements NetworkTempServer, TempFileServer {
	/**
	 * 3,600,000 ms, compared in store with each file's last-modified time.
	 */
	private static final long KEEP = TimeUnit.HOURS.toMillis(1);

	private final SecureRandom random = new SecureRandom();
	/**
	 * Id to stored file; entries are added and removed only in store.
	 */
	private final Map<Long, FileObject> files = new ConcurrentHashMap<>();

	@Override
	public URL getURL(InputStream in) {
		File file = Temp.file(in, "tmp");
		try {
			// The name comes from the detected content, so content Tika reads as image/png is
			// named "file.png".
			return url(store(file, "file" + MimeTypes.getDefaultMimeTypes().forName(new Tika().detect(file)).getExtension()));
		} catch (IOException | MimeTypeException e) {
			// Detection failures become unchecked, since the interface method declares none.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public URL getURL(InputStream in, String filename) {
		// The temp file keeps the given name's extension ("report.pdf" gives ".pdf"), with "tmp"
		// passed to Utils.def as the fallback.
		return url(store(Temp.file(in, "." + Utils.def(FilenameUtils.getExtension(filename), "tmp")), filename));
	}

	@Override
	public URL getURL(byte[] data, String filename) {
		return getURL(new ByteArrayInputStream(data), filename);
	}

	@Override
	public URL getURL(File file, String filename) {
		return getURL(FileUtils.open(file), filename);
	}

	@Override
	public URL getURL(FileObject file) {
		return getURL(file.getInputStream(), file.getFilename());
	}

	@Override
	public InputStream get(long id) {
		FileObject file = files.get(id);
		// Rejects ids never stored and entries whose file is gone from disk, such as one deleted
		// by a sweep in store.
		if (file == null || !file.getFile().exists())
			throw new ValidationException("Unknown or expired temporary file: " + id);
		return file.getInputStream();
	}

	@POST
	@Path("file")
	@Produces(MediaType.TEXT_PLAIN)
	public String upload(InputStream in) {
		// Stored under the plain name "file"; the id is answered as decimal text.
		return store(Temp.file(in, "tmp"), "file") + "";
	}

	@GET
	@Path("file/{id}/{filename}")
	public Response download(@PathParam("id") long id) {
		// Called only for its checks; the stream it opens is closed at once. The filename path
		// segment is not read, only the id.
		IOUtils.closeQuietly(get(id));
		return files.get(id).toResponse().build();
	}

	/** keeps the file under a new id, and drops the files older than an hour */
	private long store(File file, String filename) {
		long now = System.currentTimeMillis();
		// Sweeps on every store: an entry is dropped, and its file deleted, once its file is older
		// than KEEP.
		files.entrySet().removeIf(e -> {
			boolean old = e.getValue().getFile().lastModified() < now - KEEP;
			if (old)
				FileUtils.deleteQuietly(e.getValue().getFile());
			return old;
		});
		long id;
		while (files.putIfAbsent(id = random.nextLong() & Long.MAX_VALUE, new FileObject(file, filename)) != null);
		return id;
	}

	/** the download URL, on the host the current request came to, else on this host's http.port */
	private URL url(long id) {
		HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);
		// Inside a request the scheme, host and port of that request are used; otherwise plain
		// http on this host, with ":port" only when http.port is set.
		String base = req != null ? req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort()
				: "http://" + Utils.hostname() + (Utils.isEmpty(Utils.prop("http.port")) ? "" : ":" + Utils.prop("http.port"));
		// URLEncoder writes spaces as "+", which a path segment does not decode, so they become
		// %20: "my file.pdf" gives "my%20file.pdf".
		return Utils.toURL(base + "/temp/file/" + id + "/" + URLEncoder.encode(files.get(id).getFilename(), StandardCharsets.UTF_8).replace("+", "%20"));
	}
}
