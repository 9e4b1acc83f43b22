/*
 * The constructor reads the whole stream into one string in the given charset and leaves the
 * stream open for the caller to close. getTextContent then scans that string once, passing '<' to
 * markup, '&' to entity and every other character to the white-space rule or to text. All output
 * goes through text and lineBreak, which share out, pendingSpace and preDepth. These are reset at
 * the start of each getTextContent call, so repeated calls give the same result.
 */
package com.belnelia.browser.utils.html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Turns an HTML fragment into its visible text: tags and comments are dropped, script, style and
 * title content is skipped, entities are decoded, a block-level element starts and ends a line, br
 * is a line break, and a run of white space is one space (kept as it is inside pre). The text of a
 * fragment depends only on the fragment, apart from white space at its two ends, so it reappears as
 * it is inside the text of a larger document holding the fragment.
 */
public class HtmlTokenizer {

	private static final Set<String> BLOCKS = new HashSet<>(Arrays.asList("address", "article",
			"aside", "blockquote", "center", "dd", "div", "dl", "dt", "fieldset", "figcaption",
			"figure", "footer", "form", "h1", "h2", "h3", "h4", "h5", "h6", "header", "li", "main",
			"nav", "ol", "p", "pre", "section", "table", "tr", "ul"));
	private static final Set<String> SKIPPED = new HashSet<>(Arrays.asList("script", "style",
			"title"));
	/**
	 * Names are matched case-sensitively, so &AMP; stays literal; nbsp, ensp and emsp all become
	 * an ordinary space, not U+00A0.
	 */
	private static final Map<String, Integer> ENTITIES = new HashMap<>();
	static {
		String[] names = { "nbsp", "amp", "lt", "gt", "quot", "apos", "copy", "reg", "middot",
				"hellip", "mdash", "ndash", "lsquo", "rsquo", "ldquo", "rdquo", "laquo", "raquo",
				"times", "ensp", "emsp" };
		int[] codes = { ' ', '&', '<', '>', '"', '\'', 0xa9, 0xae, 0xb7, 0x2026, 0x2014, 0x2013,
				0x2018, 0x2019, 0x201c, 0x201d, 0xab, 0xbb, 0xd7, ' ', ' ' };
		for (int i = 0; i < names.length; i++)
			ENTITIES.put(names[i], codes[i]);
	}

	private final String html;
	private StringBuilder out;
	private boolean pendingSpace;
	private int preDepth;

	public HtmlTokenizer(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1)
			bo.write(buffer, 0, read);
		html = new String(bo.toByteArray(), charset);
	}

	public String getTextContent() {
		out = new StringBuilder(html.length() / 2);
		pendingSpace = false;
		preDepth = 0;
		int len = html.length();
		int i = 0;
		while (i < len) {
			char ch = html.charAt(i);
			if (ch == '<') {
				i = markup(i);
			} else if (ch == '&') {
				i = entity(i);
			} else if (preDepth == 0 && Character.isWhitespace(ch)) {
				pendingSpace = true;
				i++;
			} else {
				text(ch);
				i++;
			}
		}
		return out.toString();
	}

	/** Appends visible text, with the space a white space run before it stands for. */
	private void text(String s) {
		for (int i = 0; i < s.length(); i++)
			text(s.charAt(i));
	}

	private void text(char ch) {
		// A pending space is written only between text on the same line, so it is dropped at the
		// very start of the output and right after a line break. Example: "  a \n  b" gives "a b".
		if (pendingSpace && out.length() > 0 && out.charAt(out.length() - 1) != '\n')
			out.append(' ');
		pendingSpace = false;
		out.append(ch);
	}

	private void lineBreak() {
		// Clears any pending space, so a space before a break never reaches the output.
		pendingSpace = false;
		out.append('\n');
	}

	/** Handles the markup at i (a tag, comment or declaration) and returns the index after it. */
	private int markup(int i) {
		int len = html.length();
		if (html.startsWith("<!--", i)) {
			int end = html.indexOf("-->", i + 4);
			// An unterminated comment swallows the rest of the input.
			return end == -1 ? len : end + 3;
		}
		char next = i + 1 < len ? html.charAt(i + 1) : 0;
		boolean closing = next == '/';
		int nameStart = closing ? i + 2 : i + 1;
		// Declarations and processing instructions end at the first '>', with no regard for
		// quotes.
		if (next == '!' || next == '?') {
			int end = html.indexOf('>', i);
			return end == -1 ? len : end + 1;
		}
		// A '<' not followed by a letter is kept as text, so "a < b" and "<3" keep their '<'.
		if (nameStart >= len || !Character.isLetter(html.charAt(nameStart))) {
			text('<');
			return i + 1;
		}
		int nameEnd = nameStart;
		while (nameEnd < len && (Character.isLetterOrDigit(html.charAt(nameEnd))
				|| html.charAt(nameEnd) == '-' || html.charAt(nameEnd) == ':'))
			nameEnd++;
		String name = html.substring(nameStart, nameEnd).toLowerCase();
		int end = tagEnd(nameEnd);
		// br and hr break the line whether opening or closing, even at the start of a line, so two
		// br in a row give an empty line.
		if (name.equals("br") || name.equals("hr")) {
			lineBreak();
		} else if (name.equals("td") || name.equals("th")) {
			// A closing cell leaves a pending space, so adjacent cells read "a b" and not "ab";
			// inline tags such as span add nothing at all.
			if (closing)
				pendingSpace = true;
		} else if (BLOCKS.contains(name)) {
			// Clamped at 0, so a stray </pre> does not throw off the count for a later pre.
			if (name.equals("pre"))
				preDepth = Math.max(0, preDepth + (closing ? -1 : 1));
			// A break is added only when the output is not already at the start of a line, so
			// nested blocks add just one: <div><p>x</p></div> gives x followed by a single
			// newline.
			if (out.length() > 0 && out.charAt(out.length() - 1) != '\n')
				lineBreak();
		} else if (!closing && SKIPPED.contains(name) && html.charAt(end - 2) != '/') {
			int close = indexOfIgnoreCase("</" + name, end);
			return close == -1 ? len : tagEnd(close + 2 + name.length());
		}
		return end;
	}

	/** The index after the '>' closing the tag whose attributes start at i, quotes respected. */
	private int tagEnd(int i) {
		int len = html.length();
		char quote = 0;
		for (; i < len; i++) {
			char ch = html.charAt(i);
			// A '>' inside a quoted attribute, as in title="a>b", does not end the tag; a tag with
			// no '>' ends at the end of the input.
			if (quote != 0) {
				if (ch == quote)
					quote = 0;
			} else if (ch == '"' || ch == '\'') {
				quote = ch;
			} else if (ch == '>') {
				return i + 1;
			}
		}
		return len;
	}

	private int indexOfIgnoreCase(String s, int from) {
		// A linear scan starting at from; it returns -1 when s no longer fits in what remains.
		int last = html.length() - s.length();
		for (int i = from; i <= last; i++) {
			if (html.regionMatches(true, i, s, 0, s.length()))
				return i;
		}
		return -1;
	}

	/** Decodes the entity at i, or takes the '&' as text; returns the index after what it used. */
	private int entity(int i) {
		int semi = html.indexOf(';', i + 1);
		// The ';' must lie within 10 characters of the '&', which allows names of up to nine
		// characters: &hellip; fits, and a bare & far from any ';' stays literal.
		if (semi != -1 && semi - i <= 10) {
			String ref = html.substring(i + 1, semi);
			int code = -1;
			try {
				// Example: &#x2014; and &#8212; both give an em dash; a number that overflows
				// throws and is caught, which leaves code at -1.
				if (ref.startsWith("#x") || ref.startsWith("#X"))
					code = Integer.parseInt(ref.substring(2), 16);
				else if (ref.startsWith("#"))
					code = Integer.parseInt(ref.substring(1));
				else if (ENTITIES.containsKey(ref))
					code = ENTITIES.get(ref);
			} catch (NumberFormatException e) {
			}
			// Zero, negative and out-of-range codes fall through to a literal '&', and the rest of
			// the reference is then scanned as text. toChars gives a surrogate pair above U+FFFF,
			// which is why the String form of text is used.
			if (code > 0 && Character.isValidCodePoint(code)) {
				text(new String(Character.toChars(code)));
				return semi + 1;
			}
		}
		text('&');
		return i + 1;
	}
}
