/*
 * Draws random passwords from a fixed alphabet using one shared SecureRandom, and parses X.509
 * certificates from a stream, rethrowing parse errors unchecked.
 */
package com.dorsatec.utils;

import java.io.InputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;

public class EncryptionUtils {
	/**
	 * Has no I, O, l, 0 or 1; each password character is drawn uniformly from these 57.
	 */
	private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A random password of len letters and digits. */
	public static char[] generatePassword(int len) {
		char[] password = new char[len];
		for (int i = 0; i < len; i++) {
			password[i] = CHARS.charAt(RANDOM.nextInt(CHARS.length()));
		}
		return password;
	}

	/** Reads an X.509 certificate (DER or PEM); the stream is closed. */
	public static X509Certificate getCertificate(InputStream in) {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} catch (CertificateException e) {
			throw new RuntimeException(e);
		} finally {
			// Runs on success and failure alike, so the caller's stream is always closed.
			IOUtils.closeQuietly(in);
		}
	}
}
