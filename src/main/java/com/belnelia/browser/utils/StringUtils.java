package com.belnelia.browser.utils;

public class StringUtils {

	/** Replaces every occurrence of oldString in line, taken literally. */
	public static String replace(String line, String oldString, String newString) {
		if (line == null || oldString == null || oldString.length() == 0 || newString == null)
			return line;
		return line.replace(oldString, newString);
	}

	/** Escapes the characters &, <, > and " for HTML. */
	public static String escapeHTMLTags(String input) {
		if (input == null || input.length() == 0)
			return input;
		StringBuilder buf = new StringBuilder(input.length());
		for (int i = 0; i < input.length(); i++) {
			char ch = input.charAt(i);
			if (ch == '&')
				buf.append("&amp;");
			else if (ch == '<')
				buf.append("&lt;");
			else if (ch == '>')
				buf.append("&gt;");
			else if (ch == '"')
				buf.append("&quot;");
			else
				buf.append(ch);
		}
		return buf.toString();
	}
}
