/*
 * Maps file extensions to content profiles loaded from the database in start, and answers profile
 * and MIME lookups by the lowercased extension of a filename; an unknown extension, or any lookup
 * before start, falls back to the "UNKNOWN" profile or application/octet-stream.
 */
package com.dorsatec.mime;

import com.dorsatec.data.document.ContentProfile;
import com.dorsatec.data.document.Profile;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;

@Singleton
@AutoStart(role = "papertrail")
public class MimeTypeServiceImpl implements MimeTypeService {
	/**
	 * Keys are extensions as stored on the profiles; lookups use lowercase, so only lowercase keys
	 * can match.
	 */
	private Map<String, ContentProfile> contentProfiles = new ConcurrentHashMap<>();
	@In
	private DbManager db;

	@Override
	public Profile getContentProfileFromFileName(String filename) {
		// A null filename yields null, turned into ""; "Scan.PDF" becomes "pdf".
		String ext = FilenameUtils.getExtension(filename);
		ext = ext == null ? "" : ext.toLowerCase();
		if (ext != null && contentProfiles.get(ext) != null)
			return (Profile) contentProfiles.get(ext);
		return db.load(Profile.class, "UNKNOWN");
	}

	@Override
	public String getMimeType(String filename) {
		String ext = FilenameUtils.getExtension(filename);
		ext = ext == null ? "" : ext.toLowerCase();
		if (contentProfiles.get(ext) == null)
			return "application/octet-stream";
		return contentProfiles.get(ext).getMimeType();
	}

	@Start
	public void start() {
		// A later profile listing the same extension replaces an earlier one.
		for (ContentProfile profile : db.list(ContentProfile.class))
			for (String ext : profile.getExtensions())
				contentProfiles.put(ext, profile);
	}
}
