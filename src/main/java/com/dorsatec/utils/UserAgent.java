package com.dorsatec.utils;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells clients apart by their User-Agent header.
 */
public class UserAgent {
	private static final Pattern SCANNER = Pattern.compile(
			"(?i).*(nikto|sqlmap|nessus|openvas|acunetix|netsparker|nmap|w3af|zgrab|masscan|dirbuster|gobuster|wpscan|qualys|appscan|webinspect|burp|zap/).*");

	public static boolean isBrowser(HttpServletRequest req) {
		return req != null && isBrowser(req.getHeader("User-Agent"));
	}

	/** Every browser sends "Mozilla/"; API clients and desktop clients do not. */
	public static boolean isBrowser(String userAgent) {
		return userAgent != null && userAgent.startsWith("Mozilla/");
	}

	/** True for the agents of known vulnerability scanners. */
	public static boolean isScanner(HttpServletRequest req) {
		String agent = req == null ? null : req.getHeader("User-Agent");
		return agent != null && SCANNER.matcher(agent).matches();
	}

	/** The home directory on the client's operating system. */
	public static String getUserDirectory(String userAgent) {
		return isWindows(userAgent) ? "%USERPROFILE%" : "~";
	}

	/** The documents directory on the client's operating system. */
	public static String getDocumentDirectory(String userAgent) {
		return isWindows(userAgent) ? "%USERPROFILE%\\Documents" : "~/Documents";
	}

	private static boolean isWindows(String userAgent) {
		return userAgent != null && userAgent.contains("Windows");
	}
}
