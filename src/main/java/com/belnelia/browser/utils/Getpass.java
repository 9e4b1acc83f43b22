/*
 * Generates random strings of letters and digits from a SecureRandom source.
 */
package com.belnelia.browser.utils;

import java.security.SecureRandom;

public class Getpass {

	/**
	 * 62 symbols give about 5.95 bits each, so a length of 8 gives about 47.6 bits.
	 */
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A random string of len ASCII letters and digits (one byte each, as DES keys need). */
	public static String getPassword(int len) {
		// A negative len throws from the StringBuilder constructor; zero gives an empty string.
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
