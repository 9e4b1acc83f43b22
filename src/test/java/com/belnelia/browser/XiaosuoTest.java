/*
 * Drives XiaosuoActivity, which collects a multi-page book: it loads each page in webView1, asks
 * the page for its HTML, keeps the pages it has not seen before, and follows the next-page link.
 * The web view is a PageWebView shadow, so the tests stand in for the page themselves. They tell
 * the web view's clients that a load started and finished, then call the activity's JavaScript
 * bridge with the page's HTML and its next link. Results are read from the activity's fields
 * (pagesize, sbf, lastGoodUrl, saveFileName), its text views, the shadow's recorded scripts and
 * the downloads, notifications and dialogs it creates. Because the activity works on a background
 * thread, the tests poll with waitFor and always mark it stopped afterwards.
 */
package com.belnelia.browser;

import static com.belnelia.browser.AppTestSupport.idle;
import static com.belnelia.browser.AppTestSupport.startApp;
import static com.belnelia.browser.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.belnelia.browser.controllers.Controller;
import com.belnelia.browser.model.items.DownloadItem;
import com.belnelia.browser.tools.XiaosuoActivity;
import com.belnelia.browser.ui.activities.MainActivity;
import com.belnelia.browser.utils.IOUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class XiaosuoTest {

	static final String URL1 = "http://book.example/1.html";
	static final String URL2 = "http://book.example/2.html";
	/**
	 * The paragraph inside the script string never reaches the text file that the save test
	 * checks, so only real body paragraphs count as book text.
	 */
	static final String PAGE1 = "<head><title>第一章</title><script>var a='<p>x</p>';</script></head><body><p>第一章 正文一</p><a href=\"2.html\">下一页</a></body>";
	/**
	 * &amp; turns into a plain & in the saved text, and the link text is left out.
	 */
	static final String PAGE2 = "<head><title>第二章</title></head><body><p>第二章 正文二&amp;完</p><a href=\"3.html\">下一页</a></body>";

	private MainActivity main;
	private ActivityController<XiaosuoActivity> controller;
	private XiaosuoActivity xs;

	@After
	public void stopLoops() {
		// Setting isStopped ends the collector's background work; otherwise it could keep running
		// into the next test.
		if (xs != null)
			xs.isStopped = true;
	}

	private XiaosuoActivity start(String url) {
		main = startApp();
		controller = Robolectric.buildActivity(XiaosuoActivity.class,
				new Intent(main, XiaosuoActivity.class).putExtra("Url", url)).setup();
		xs = controller.get();
		xs.xiaosuoreftime.setText("20");
		return xs;
	}

	private PageWebView web() {
		return Shadow.extract(xs.webView1);
	}

	private XiaosuoActivity.XiaosuoJSInterface bridge() {
		// The bridge is looked up in the shadow under the activity's jsName; it is null if nothing
		// was registered there.
		return (XiaosuoActivity.XiaosuoJSInterface) web().getJavascriptInterface(xs.jsName);
	}

	/** The WebView starts showing url, and tells its client. */
	private void pageStarted(String url) {
		xs.webView1.loadUrl(url);
		// The shadow does not load pages, so the client is told by hand that the load started.
		web().getWebViewClient().onPageStarted(xs.webView1, url, null);
	}

	/** The page has loaded with the given title, and the WebView tells its clients. */
	private void pageFinished(String title) {
		web().title = title;
		// Clearing the scripts first means later checks see only the scripts the activity ran for
		// this page.
		web().scripts.clear();
		web().getWebChromeClient().onProgressChanged(xs.webView1, 100);
		web().getWebViewClient().onPageFinished(xs.webView1, xs.webView1.getUrl());
	}

	/** A page loads; the collector then asks for its source. */
	private void pageLoaded(String url, String title) {
		pageStarted(url);
		pageFinished(title);
		// The source request comes from the collector's own work, not from this call, so it is
		// polled for.
		waitFor("the page's source asked for", () -> web().scripts.contains(xs.xjs.getSourceJS));
	}

	/** The page's script reports its html; the next-page script it is then given reports the link it follows. */
	private void report(String html, String link) {
		// The scripts are cleared so that doNextJs must be run in answer to this very report.
		web().scripts.clear();
		bridge().getSource(html);
		idle();
		assertTrue("the next-page script runs after the source", web().scripts.contains(xs.doNextJs));
		// An empty link means the page has no next page; the button test shows the toast this
		// gives.
		bridge().doNext(link);
	}

	private String text(int id) {
		return ((TextView) xs.findViewById(id)).getText().toString();
	}

	@Test
	public void startedWithUrlShowsThePageAndKeepsEachNewPageOnce() {
		start(URL1);
		assertEquals(URL1, web().getLastLoadedUrl());
		pageLoaded(URL1, "第一章");
		assertEquals("第一章", text(R.id.xiaosuotitle));
		assertEquals(URL1, text(R.id.xiaosuourl));

		report(PAGE1, "下一页");
		assertEquals(1, xs.pagesize);
		assertEquals("第1页", text(R.id.xiaosuopageno));
		// Each kept page is added to sbf as its HTML followed by CRLF.
		assertEquals(PAGE1 + "\r\n", xs.sbf.toString());
		assertEquals(URL1, xs.lastGoodUrl);

		report(PAGE1, "下一页");
		// The same text in other markup also counts as already kept, so duplicates are judged by
		// text rather than by HTML.
		report("<div class=\"other\">第一章 正文一</div>", "");
		assertEquals("a page whose text is already kept is not new", 1, xs.pagesize);
		assertEquals(PAGE1 + "\r\n", xs.sbf.toString());

		pageLoaded(URL2, "第二章");
		report(PAGE2, "下一页");
		assertEquals(2, xs.pagesize);
		assertEquals("第2页", text(R.id.xiaosuopageno));
		assertEquals(URL2, text(R.id.xiaosuourl));
		assertEquals(PAGE1 + "\r\n" + PAGE2 + "\r\n", xs.sbf.toString());
	}

	@Test
	public void nextButtonRunsTheScriptBuiltFromTheKeywords() {
		start(URL1);
		pageLoaded(URL1, "第一章");
		report(PAGE1, "下一页");
		// Keywords are split on the full-width semicolon and on the comma, with spaces trimmed;
		// they replace the default 下一页.
		xs.xiaosuoympd.setText("后页；第二页, 续");
		web().scripts.clear();
		xs.findViewById(R.id.xiaosuonextbn).performClick();
		idle();
		String js = xs.doNextJs;
		assertTrue(web().scripts.contains(js));
		// The script compares each link's inner HTML with every keyword in one if chain.
		assertTrue(js.contains("if(ihtml=='后页'") && js.contains("|| ihtml=='第二页'") && js.contains("|| ihtml=='续'"));
		assertFalse(js.contains("下一页"));
		assertTrue(js.contains("window." + xs.jsName + ".doNext("));

		bridge().doNext("");
		idle();
		assertEquals("没检测到下一页", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void errorPageIsReloadedFromTheLastGoodPageAndNotCounted() {
		start(URL1);
		pageLoaded(URL1, "第一章");
		report(PAGE1, "下一页");
		pageLoaded(URL2, "错误");
		// Neither the error page nor any next link is kept; the last good URL, URL1, is loaded
		// again instead.
		report("<body><h1>404 页面不存在</h1></body>", "");
		assertEquals(1, xs.pagesize);
		assertEquals("the error page is not kept in the book", PAGE1 + "\r\n", xs.sbf.toString());
		assertEquals(URL1, web().getLastLoadedUrl());
		assertEquals("返回错误重新刷新...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveWritesTheBookAsHtmlAndTextFinishedDownloads() throws Exception {
		start(URL1);
		pageLoaded(URL1, "第一章");
		report(PAGE1, "下一页");
		pageLoaded(URL2, "第二章");
		report(PAGE2, "下一页");
		List<DownloadItem> downloads = Controller.getInstance().getDownloadList();
		int before = downloads.size();
		xs.findViewById(R.id.xiaosuostopbn).performClick();
		// Saving adds two finished downloads, the HTML file first and then the text file.
		assertEquals(before + 2, downloads.size());
		DownloadItem html = downloads.get(before), txt = downloads.get(before + 1);
		assertTrue(html.isFinished() && txt.isFinished());
		File htmlFile = new File(html.getUrl()), txtFile = new File(txt.getUrl());
		assertEquals(IOUtils.getDownloadFolder(), htmlFile.getParentFile());
		// Both file names start with the title of the last page kept.
		assertTrue(htmlFile.getName(), htmlFile.getName().startsWith("第二章") && htmlFile.getName().endsWith(".html"));
		assertTrue(txtFile.getName(), txtFile.getName().startsWith("第二章") && txtFile.getName().endsWith(".txt"));
		// The HTML file is a base tag for the last URL followed by sbf exactly, so relative links
		// still resolve.
		assertEquals("<base href=\"" + URL2 + "\">\r\n" + PAGE1 + "\r\n" + PAGE2 + "\r\n",
				new String(Files.readAllBytes(htmlFile.toPath()), StandardCharsets.UTF_8));
		String book = new String(Files.readAllBytes(txtFile.toPath()), StandardCharsets.UTF_8);
		assertEquals("第一章 正文一\n第二章 正文二&完\n", book);
		assertEquals("file://" + htmlFile.getAbsolutePath(), xs.saveFileName);
	}

	@Test
	public void pauseStopsAskingForPagesUntilResumedAndRefreshReloadsTheLastGoodPage() throws Exception {
		start(URL1);
		pageLoaded(URL1, "第一章");
		report(PAGE1, "下一页");
		// URL2 only starts loading, so it is never reported and lastGoodUrl stays URL1.
		pageStarted(URL2);
		xs.findViewById(R.id.xiaosuopbn).performClick();
		assertEquals("继续", text(R.id.xiaosuopbn));
		// The sleeps give the background thread time to act; an empty script list after them is
		// what shows the pause held.
		Thread.sleep(100);
		idle();
		pageFinished("第二章");
		Thread.sleep(300);
		idle();
		assertTrue("paused: " + web().scripts, web().scripts.isEmpty());
		xs.findViewById(R.id.xiaosuopbn).performClick();
		assertEquals("暂停", text(R.id.xiaosuopbn));
		// Resuming asks again for the source of the page that finished while paused.
		waitFor("the page's source asked for again", () -> web().scripts.contains(xs.xjs.getSourceJS));

		xs.findViewById(R.id.xiaosuorefbn).performClick();
		idle();
		// Refresh loads lastGoodUrl, which is URL1, not the unreported URL2.
		assertEquals(URL1, web().getLastLoadedUrl());
	}

	@Test
	public void backgroundShowsTheNotificationAndCloseOpensTheSavedBookInANewTab() {
		start(URL1);
		pageLoaded(URL1, "第一章");
		report(PAGE1, "下一页");
		// The home button brings MainActivity forward with ACTION_MAIN while collecting goes on.
		xs.findViewById(R.id.xiaosuohtbn).performClick();
		Intent home = shadowOf(xs).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		controller.pause().stop();
		NotificationManager nm = (NotificationManager) xs.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the activity's hashCode() once the activity stops; it
		// shows the current title and carries the URL back in "Url".
		Notification note = shadowOf(nm).getNotification(xs.hashCode());
		assertEquals("第一章", String.valueOf(shadowOf(note).getContentText()));
		Intent back = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(URL1, back.getStringExtra("Url"));

		controller.start().resume();
		xs.findViewById(R.id.xiaosuostopbn).performClick();
		int tabs = main.mViewFlipper.getChildCount();
		xs.findViewById(R.id.xiaosuoclosebn).performClick();
		idle();
		// Closing stops and finishes the activity, opens saveFileName in a new tab of the main
		// activity, and removes the notification.
		assertTrue(xs.isStopped && xs.isFinishing());
		assertEquals(tabs + 1, main.mViewFlipper.getChildCount());
		assertEquals(xs.saveFileName, shadowOf(main.mCurrentWebView).getLastLoadedUrl());
		assertTrue(xs.saveFileName.startsWith("file://") && xs.saveFileName.endsWith(".html"));
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void aNewStartAfterTheCollectorStoppedBeginsWithTheNewUrl() {
		start(URL1);
		pageLoaded(URL1, "第一章");
		report(PAGE1, "下一页");
		xs.isStopped = true;
		// A new intent reaching an already stopped collector starts over from the new URL,
		// clearing pagesize and sbf.
		controller.newIntent(new Intent(main, XiaosuoActivity.class).putExtra("Url", URL2));
		assertEquals(URL2, web().getLastLoadedUrl());
		assertEquals(0, xs.pagesize);
		assertEquals("", xs.sbf.toString());
		assertFalse(xs.isStopped);
	}

	@Test
	public void theNotificationOfAStoppedCollectorEndsItWithoutARestart() {
		start(URL1);
		pageLoaded(URL1, "第一章");
		xs.isStopped = true;
		// With the "formNotif" extra, a stopped collector just finishes and stays stopped.
		controller.newIntent(new Intent(main, XiaosuoActivity.class).putExtra("Url", URL1).putExtra("formNotif", "true"));
		assertTrue(xs.isStopped && xs.isFinishing());
	}

	@Test
	public void haveNextTakesTheNextPageLinkAPageReports() {
		// This is the separate components class, written out in full because XiaosuoActivity has a
		// nested class of the same name; null is enough for haveNext.
		com.belnelia.browser.ui.components.XiaosuoJSInterface js = new com.belnelia.browser.ui.components.XiaosuoJSInterface(null);
		js.haveNext("http://www.example.org/2.html");
		assertTrue(js.ishaveNext);
		// The fixed string belneliaBrowserNoNext marks that there is no next page, and ishaveNext
		// is cleared.
		js.haveNext("belneliaBrowserNoNext");
		assertFalse(js.ishaveNext);
	}

	@Test
	public void pageScriptDialogsAnswerThePage() {
		start(URL1);
		// One-element arrays let the result callbacks, which are lambdas, write back values.
		boolean[] answer = new boolean[1];
		String[] typed = new String[1];
		JsResult alert = new JsResult(r -> answer[0] = r.getResult());
		// Returning true means the activity shows its own dialog; pressing its positive button
		// confirms the JsResult.
		assertTrue(web().getWebChromeClient().onJsAlert(xs.webView1, URL1, "提示一下", alert));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示一下", String.valueOf(shadowOf(dialog).getMessage()));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(answer[0]);

		JsResult confirm = new JsResult(r -> { });
		web().getWebChromeClient().onJsConfirm(xs.webView1, URL1, "确定吗?", confirm);
		assertEquals("确定吗?", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// The negative button cancels the confirm rather than answering it.
		assertTrue(shadowOf(confirm).wasCancelled());

		JsPromptResult prompt = new JsPromptResult(r -> typed[0] = ((JsPromptResult) r).getStringResult());
		web().getWebChromeClient().onJsPrompt(xs.webView1, URL1, "你的名字?", "无名", prompt);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		View v = shadowOf(dialog).getView();
		assertEquals("你的名字?", ((TextView) v.findViewById(R.id.JavaScriptPromptMessage)).getText().toString());
		EditText input = v.findViewById(R.id.JavaScriptPromptInput);
		// The prompt dialog is built from a custom view, with the page's default text already in
		// the input.
		assertEquals("无名", input.getText().toString());
		input.setText("小明");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("小明", typed[0]);
	}
}
