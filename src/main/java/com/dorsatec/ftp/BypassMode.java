package com.dorsatec.ftp;

/**
 * Marker registered in the kernel. When present, ftp files delete and move documents directly
 * instead of handing these operations to the upload service.
 */
public class BypassMode {
	/**
	 * A single shared instance is enough because only its presence in the kernel is checked.
	 */
	public static BypassMode INSTANCE = new BypassMode();
}
