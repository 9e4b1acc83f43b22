/*
 * Checks HtmlTokenizer.getTextContent on UTF-8 input built from strings. One test pins the exact
 * text for head, script, style, comments, entities, block tags and pre. The other checks that each
 * page's text is found again in the text of all pages joined by CRLF.
 */
package com.belnelia.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnelia.browser.utils.html.HtmlTokenizer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HtmlTokenizerTest {

	private static String text(String html) throws Exception {
		return new HtmlTokenizer(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), "UTF-8").getTextContent();
	}

	@Test
	public void visibleTextOnlyWithEntitiesDecodedAndBlocksEndingLines() throws Exception {
		// The title, style, script and comment must vanish, and the > inside a quoted attribute
		// must not end the tag. CR, LF, tab and runs of spaces collapse to one space. div, p, br
		// and table rows end lines, cells are separated by a space, pre keeps its spaces, and
		// &#65; becomes A.
		assertEquals("第一章 正文\n甲 & <乙> \"丙\" © A\n一行\n二行\n格一 格二\n  保留  空白 \n尾",
				text("<HEAD><Title>书名</Title><style>p{color:red}</style><script type=\"text/javascript\">var s='<p>不显示</p>';</SCRIPT></head>"
						+ "<body><!-- 注释 <p>x</p> --><div class=\"a>b\">第一章\r\n\t  正文</div>"
						+ "<p>甲 &amp; &lt;乙&gt; &quot;丙&quot; &copy; &#65;</p>一行<br/>二行"
						+ "<table><tr><td>格一</td><td>格二</td></tr></table><pre>  保留  空白 </pre>尾</body>"));
		// A bare <, an unknown named entity and a malformed numeric reference must pass through
		// unchanged.
		assertEquals("a < b &unknown; &#xZZ; c", text("a < b &unknown; &#xZZ; c"));
	}

	@Test
	public void eachPageTextIsFoundAgainInTheTextOfAllPagesJoined() throws Exception {
		String[] pages = { "<p>第一页 甲</p><a href=\"2.html\">下一页</a>", "乙&nbsp;段<span>落</span>",
				"<head><script>document.write('<div>')</script></head>\r\n  <div>第三页<br>丙</div>  ",
				"&ldquo;丁&rdquo;<table><tr><td>戊</td></tr></table>" };
		StringBuilder all = new StringBuilder();
		for (String page : pages)
			all.append(page.trim()).append("\r\n");
		String whole = text(all.toString()).trim();
		// Each page is trimmed on both sides so its text can be compared with its place inside the
		// joined document.
		for (String page : pages)
			assertTrue(page, whole.indexOf(text(page.trim()).trim()) != -1);
	}
}
