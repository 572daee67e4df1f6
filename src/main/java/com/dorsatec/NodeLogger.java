package com.dorsatec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The debug trail of what happens to nodes, one line per change.
 */
public final class NodeLogger {

	private static final Logger log = LoggerFactory.getLogger(NodeLogger.class);

	private NodeLogger() {
	}

	public static void update(NodeModel node, String action) {
		if (log.isDebugEnabled()) {
			log(node.getFullPath(), action);
		}
	}

	public static void log(String nodePath, String message) {
		log.debug("{}: {}", nodePath, message);
	}
}
