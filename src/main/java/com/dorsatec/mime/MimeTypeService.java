package com.dorsatec.mime;

import com.dorsatec.data.document.Profile;

/**
 * The content profile and MIME type configured for a file name's extension.
 */
public interface MimeTypeService {
	/** the profile of the extension, the UNKNOWN profile when none is configured */
	Profile getContentProfileFromFileName(String filename);

	/** the MIME type of the extension, application/octet-stream when none is configured */
	String getMimeType(String filename);
}
