package com.dorsatec.capture;

/**
 * The configuration that desktop capture clients read from the server.
 */
public interface CaptureConfig {

	/** The XML configuration for a client that reached this server as host:port. */
	String getXml(String host, int port);
}
