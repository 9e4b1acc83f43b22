/*
 * Small string helpers: a literal replace that tolerates null, and an HTML escape that delegates
 * to Utils.
 */
package com.belnelia.browser.utils;

public class StringUtils {

	/** Replaces every occurrence of oldString in line, taken literally. */
	public static String replace(String line, String oldString, String newString) {
		// Returns line unchanged when any argument is null or oldString is empty; String.replace
		// with an empty target would insert newString between every character, turning abc into
		// -a-b-c-.
		if (line == null || oldString == null || oldString.length() == 0 || newString == null)
			return line;
		return line.replace(oldString, newString);
	}

	/** Escapes the characters &, <, > and " for HTML. */
	public static String escapeHTMLTags(String input) {
		return Utils.escapeHTMLTags(input);
	}
}
