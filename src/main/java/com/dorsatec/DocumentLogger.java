package com.dorsatec;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The debug trail of what happens to documents: one line per change, the document, the action and
 * its details joined as given.
 */
public final class DocumentLogger {

	private static final Logger log = LoggerFactory.getLogger(DocumentLogger.class);

	private DocumentLogger() {
	}

	public static void update(DocumentModel doc, String action, Object... details) {
		if (log.isDebugEnabled()) {
			log.debug("{}: {} {}", doc, action, StringUtils.join(details));
		}
	}
}
