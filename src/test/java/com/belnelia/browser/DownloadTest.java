package com.belnelia.browser;

import static com.belnelia.browser.AppTestSupport.PORTAL;
import static com.belnelia.browser.AppTestSupport.startApp;
import static com.belnelia.browser.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.belnelia.browser.controllers.Controller;
import com.belnelia.browser.http.HttpUtils;
import com.belnelia.browser.model.items.DownloadItem;
import com.belnelia.browser.ui.activities.BELNELIA;
import com.belnelia.browser.ui.activities.MainActivity;
import com.belnelia.browser.ui.components.CustomWebView;
import com.belnelia.browser.utils.IOUtils;
import com.belnelia.browser.utils.Utils;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.StandInWXAPI;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubs.PortalServer;

/** Downloads and saved pages, fetched from a small HTTP server on loopback, and their upload to the net disk. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * The script gives the text-save test something that must be dropped, and &amp; checks that
	 * entities are decoded.
	 */
	static final String PAGE_HTML = "<html><head><meta charset=\"utf-8\"><title>T</title><script>var hidden=1;</script></head>"
			+ "<body><h1>Hello</h1><p>World &amp; more</p></body></html>";

	HttpServer server;
	/**
	 * This holds the scheme, host and port of the server. It is set in startServer because the
	 * port is only known after binding.
	 */
	String base;
	/** Request path → the Referer it came with. */
	final Map<String, String> referers = new ConcurrentHashMap<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, so tests never collide with each other.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String referer = ex.getRequestHeaders().getFirst("Referer");
			// A missing Referer is stored as an empty string because ConcurrentHashMap rejects
			// null values. A request without a Referer still shows up in containsKey.
			referers.put(path, referer == null ? "" : referer);
			// Only paths ending in page.html get the HTML page. Every other request gets "data of
			// " plus the path without its query, so /get?id=7 answers "data of /get".
			boolean page = path.endsWith("page.html");
			byte[] body = (page ? PAGE_HTML : "data of " + path).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "application/octet-stream");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// PORTAL outlives every test, so uploads left by an earlier test are cleared here.
		PORTAL.uploads.clear();
	}

	@After
	public void stopServer() throws IOException {
		AppTestSupport.closeDialogs();
		server.stop(0);
		// Closing the listener makes accept throw, which ends the stalling server's thread.
		// Closing the accepted sockets drops their open connections.
		for (Closeable c : held) {
			c.close();
		}
	}

	/** Sockets of the server below, closed after each test. */
	final List<Closeable> held = new CopyOnWriteArrayList<>();

	/** A server on loopback that reads a request, sends answer and then keeps the connection open; its port. */
	int stallingServer(String answer) throws IOException {
		// This listens on loopback with a backlog of 5, on a port the system picks.
		ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		held.add(listener);
		new Thread(() -> {
			try {
				while (true) {
					Socket s = listener.accept();
					held.add(s);
					// A single read of up to 8192 bytes is taken as the whole request. The answer
					// is written, but the socket stays open, so a client that waits for more bytes
					// blocks until its read timeout.
					s.getInputStream().read(new byte[8192]);
					s.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
				}
			} catch (IOException closed) {
			}
		}).start();
		return listener.getLocalPort();
	}

	@Test
	public void aStalledOrFailedAnswerReachesTheCallerAsAnError() throws Exception {
		startApp();
		int readTimeout = BELNELIA.readTimeout;
		// A 1 s read timeout keeps each stall short. The old value comes back in finally because
		// the static field outlives this test.
		BELNELIA.readTimeout = 1000;
		try {
			// The header declares 100 body bytes but only 6 are sent, so reading the rest times
			// out and getHttpText is expected to return null.
			int port = stallingServer("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 100\r\n\r\nver:4.");
			assertNull("a partial body", Utils.getHttpText(null, "http://127.0.0.1:" + port + "/version", null, "GET"));

			File file = Files.createTempFile("up", ".txt").toFile();
			port = stallingServer("HTTP/1.1 500 Server Error\r\nContent-Length: 12\r\n\r\nError page\r\n");
			String upload = "http://127.0.0.1:" + port + "/up";
			// The call runs on another thread so that get can cap the wait at 20 s. The 500 answer
			// is complete but the connection stays open, and the test expects the read timeout as
			// the cause.
			Future<String[]> answer = Executors.newSingleThreadExecutor().submit(() -> HttpUtils.uploadRequest(upload, "s", file));
			ExecutionException e = assertThrows(ExecutionException.class, () -> answer.get(20, TimeUnit.SECONDS));
			assertTrue(e.getCause() instanceof SocketTimeoutException);

			port = stallingServer("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n");
			String missing = "http://127.0.0.1:" + port + "/missing";
			// A 404 with an empty body must throw rather than produce a saved file.
			assertThrows(Exception.class, () -> Utils.saveHttpFile(null, missing, null, "GET", file));
		} finally {
			BELNELIA.readTimeout = readTimeout;
		}
	}

	/**
	 * Joins the title and message of every AlertDialog shown since the last reset. A null part
	 * joins as "null", so the contains check never throws.
	 */
	static boolean alerted(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog) {
				String shown = shadowOf((AlertDialog) d).getTitle() + " " + shadowOf((AlertDialog) d).getMessage();
				if (shown.contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	static List<PortalServer.Upload> uploads() {
		// Returns an empty list when the user has no uploads, so size checks work before the first
		// upload arrives.
		return PORTAL.uploads.getOrDefault(AppTestSupport.USER, List.of());
	}

	/**
	 * Returns the first upload with that name, or null. Callers read fields at once, so a missing
	 * upload fails with a NullPointerException.
	 */
	static PortalServer.Upload upload(String name) {
		for (PortalServer.Upload u : uploads()) {
			if (u.name.equals(name)) {
				return u;
			}
		}
		return null;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Takes the newest entry of the controller's download list. An empty list throws
	 * IndexOutOfBoundsException.
	 */
	static DownloadItem lastListed() {
		List<DownloadItem> list = Controller.getInstance().getDownloadList();
		return list.get(list.size() - 1);
	}

	/**
	 * Logs in with the account that startApp put in PORTAL. Login counts as done once the flag is
	 * set and the tab has last loaded about:blank.
	 */
	static MainActivity startLoggedIn() {
		MainActivity activity = startApp();
		activity.navigateToUrl("belnelia:login?u=alice&p=secret");
		waitFor("login", () -> BELNELIA.isYmailLogined()
				&& "about:blank".equals(shadowOf(activity.mCurrentWebView).getLastLoadedUrl()));
		return activity;
	}

	/**
	 * Loads page.html after login, so the tests can expect it as the Referer and as the page that
	 * gets saved.
	 */
	MainActivity openPage() {
		MainActivity activity = startLoggedIn();
		activity.navigateToUrl(base + "/page.html");
		AppTestSupport.idle();
		return activity;
	}

	/** A long press on the tab, then a click on the QuickAction item with that title. */
	static void clickMenu(CustomWebView webView, String title) {
		// Passing the view itself to onLongClick opens the QuickAction popup. The first child of
		// the popup's content view holds one TextView per item.
		webView.onLongClick(webView);
		AppTestSupport.idle();
		ViewGroup items = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView()).getChildAt(0);
		for (int i = 0; i < items.getChildCount(); i++) {
			View item = items.getChildAt(i);
			if (((TextView) item).getText().toString().equals(title)) {
				item.performClick();
				AppTestSupport.idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void webViewDownloadIsConfirmedThenSavedListedAndAnnounced() throws Exception {
		MainActivity activity = startApp();
		activity.navigateToUrl(base + "/page.html");
		AppTestSupport.idle();
		String link = base + "/get?id=7";
		shadowOf(activity.mCurrentWebView).getDownloadListener()
				.onDownloadStart(link, "UA", "attachment; filename=\"report.txt\"", "text/plain", 1536);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("文件名: report.txt\r\n链接: " + link + "\r\n大小: 1.5K\r\n类型: text/plain",
				shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor("announcement", () -> alerted("report.txt 下载完成"));
		assertEquals("data of /get", read(new File(IOUtils.getDownloadFolder(), "report.txt")));
		// The download request must carry the page that was open as its Referer.
		assertEquals(base + "/page.html", referers.get("/get"));
		assertEquals("report.txt", lastListed().getFileName());
	}

	@Test
	public void pageMenuSavesHtmlTextAndScreenshotAndUploadsThePages() throws Exception {
		MainActivity activity = openPage();
		File folder = IOUtils.getDownloadFolder();
		// Each saved name is the page's last path segment plus the kind's extension, for example
		// page.html plus .html.
		clickMenu(activity.mCurrentWebView, "保存网页");
		waitFor("html upload", () -> alerted("page.html.html上传网盘成功"));
		assertEquals(PAGE_HTML, read(new File(folder, "page.html.html")));
		assertArrayEquals(PAGE_HTML.getBytes(StandardCharsets.UTF_8), upload("page.html.html").data);
		assertEquals(base + "/page.html", upload("page.html.html").url);

		clickMenu(activity.mCurrentWebView, "另存文本");
		waitFor("text upload", () -> alerted("page.html.txt上传网盘成功"));
		String text = read(new File(folder, "page.html.txt"));
		assertTrue(text, text.contains("Hello") && text.contains("World & more"));
		assertFalse(text, text.contains("<") || text.contains("hidden"));

		// Robolectric's WebView takes no size from layout; give it a device's, so its drawing cache holds a picture.
		ReflectionHelpers.setField(activity.mCurrentWebView, "mRight", 320);
		ReflectionHelpers.setField(activity.mCurrentWebView, "mBottom", 400);
		clickMenu(activity.mCurrentWebView, "截取屏幕");
		assertTrue(alerted("page.html.png 保存截图成功"));
		byte[] png = Files.readAllBytes(new File(folder, "page.html.png").toPath());
		// A PNG file starts with one byte and then the letters PNG, so bytes 1 to 3 are compared.
		assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
		// The screenshot is listed with its absolute local path as its URL.
		assertEquals(new File(folder, "page.html.png").getAbsolutePath(), lastListed().getUrl());
	}

	@Test
	public void pageMenuDownloadsTheImageAndTheLinkPressed() throws Exception {
		MainActivity activity = openPage();
		ShadowWebView web = shadowOf(activity.mCurrentWebView);
		web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, base + "/img/pic.png"));
		clickMenu(activity.mCurrentWebView, "下载图片");
		// The query ?x=1 must not reach the saved name, which is doc.zip.
		web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, base + "/f/doc.zip?x=1"));
		clickMenu(activity.mCurrentWebView, "下载链接");

		waitFor("downloads", () -> alerted("pic.png 下载完成") && alerted("doc.zip 下载完成"));
		File folder = IOUtils.getDownloadFolder();
		assertEquals("data of /img/pic.png", read(new File(folder, "pic.png")));
		assertEquals("data of /f/doc.zip", read(new File(folder, "doc.zip")));
		assertEquals(base + "/page.html", referers.get("/img/pic.png"));
		assertEquals(base + "/page.html", referers.get("/f/doc.zip"));
	}

	@Test
	public void netDiskUploadOfASavedFileCanRemoveTheLocalCopy() throws Exception {
		MainActivity activity = startLoggedIn();
		File file = new File(IOUtils.getDownloadFolder(), "note.txt");
		Files.write(file.toPath(), "my note".getBytes(StandardCharsets.UTF_8));
		activity.navigateToUrl("belnelia:nfupload?f=note.txt&url=http%3A%2F%2Fexample.org%2F&deleteLocal=true");
		waitFor("upload", () -> alerted("note.txt上传网盘成功"));
		assertEquals("my note", new String(upload("note.txt").data, StandardCharsets.UTF_8));
		assertEquals("http://example.org/", upload("note.txt").url);
		assertFalse(file.exists());
	}

	@Test
	public void plShareButtonsPostThePageToTheBlogThenShareIt() throws Exception {
		MainActivity activity = openPage();
		String page = base + "/page.html";
		// Each row pairs a button with a number. The numbers 0 and 1 are the WeChat scenes that
		// req.scene must match, and 9 and 10 lead to share intents. The number 0 also leaves the
		// title empty.
		int[][] buttons = { { R.id.plpyqbn, 1 }, { R.id.plhybn, 0 }, { R.id.plwbbn, 9 }, { R.id.plyybn, 10 } };
		for (int[] button : buttons) {
			PLShareActivity share = Robolectric.buildActivity(PLShareActivity.class, new Intent().putExtra("Url", page)).setup().get();
			((EditText) share.findViewById(R.id.plshareTitle)).setText(button[1] == 0 ? "" : "title " + button[1]);
			((EditText) share.findViewById(R.id.plsharePL)).setText("comment " + button[1]);
			share.findViewById(button[0]).performClick();
			assertTrue(share.isFinishing());
			waitFor("upload " + button[1], () -> uploads().size() == 1 && alerted("转发博客成功"));
			// remove reads this round's upload and empties the list, so the next round's size
			// check starts from zero again.
			PortalServer.Upload up = PORTAL.uploads.remove(AppTestSupport.USER).get(0);
			assertEquals(button[1] == 0 ? "" : "title " + button[1], up.title);
			assertEquals("comment " + button[1], up.text);
			assertEquals(page, up.url);
			assertArrayEquals(PAGE_HTML.getBytes(StandardCharsets.UTF_8), up.data);
			// The shared link is built from the bid that the portal assigned to this upload.
			String shown = "http://m.portal.example/diary/show_article.php?tid=" + up.bid;
			if (button[1] < 2) {
				waitFor("WeChat", () -> StandInWXAPI.lastReq instanceof SendMessageToWX.Req
						&& shown.equals(((WXWebpageObject) ((SendMessageToWX.Req) StandInWXAPI.lastReq).message.mediaObject).webpageUrl));
				SendMessageToWX.Req req = (SendMessageToWX.Req) StandInWXAPI.lastReq;
				assertEquals(button[1], req.scene);
				// With an empty title, the WeChat message falls back to the saved file name.
				assertEquals(button[1] == 0 ? "page.html.html" : "title 1", req.message.title);
			} else {
				waitFor("share intent", () -> shadowOf(activity).peekNextStartedActivity() != null);
				Intent sent = shadowOf(activity).getNextStartedActivity();
				// For 10, the share intent is carried inside the started intent's EXTRA_INTENT.
				if (button[1] == 10) {
					sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
				}
				assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(shown));
			}
			// The temporary page.html.html written for the share must be deleted afterwards.
			waitFor("local copy removed", () -> !new File(IOUtils.getDownloadFolder(), "page.html.html").exists());
			// Clearing the dialogs means the next round's success check needs a new alert.
			AppTestSupport.closeDialogs();
		}
	}

	@Test
	public void plShareNeedsATitleOrCommentAndAPageOtherThanTheStartPage() throws Exception {
		MainActivity activity = startApp();
		activity.navigateToUrl(base + "/page.html");
		AppTestSupport.idle();
		Intent intent = new Intent().putExtra("Url", base + "/page.html");
		PLShareActivity share = Robolectric.buildActivity(PLShareActivity.class, intent).setup().get();
		((EditText) share.findViewById(R.id.plshareTitle)).setText(" ");
		share.findViewById(R.id.plpyqbn).performClick();
		assertTrue(alerted("没有输入内容,分享操作取消"));

		activity.navigateToUrl("about:start");
		AppTestSupport.idle();
		share = Robolectric.buildActivity(PLShareActivity.class, intent).setup().get();
		((EditText) share.findViewById(R.id.plsharePL)).setText("comment");
		share.findViewById(R.id.plhybn).performClick();
		assertTrue(alerted("首页不能分享哦"));
		assertTrue(share.isFinishing());
		// Neither refused share may send any request to the test server.
		assertTrue(referers.isEmpty());
	}

	@Test
	public void shareNDiskUploadsSentAndViewedFilesButNotTheAppsOwn() throws Exception {
		MainActivity activity = startLoggedIn();
		File dir = Files.createTempDirectory("shared").toFile();
		// This file sits in the app's own data directory. It is sent in the multiple-send intent
		// and must not be uploaded.
		File own = new File(activity.getApplicationInfo().dataDir, "own.txt");
		for (File f : new File[] { new File(dir, "a.txt"), new File(dir, "b.jpg"), new File(dir, "c.html"), own }) {
			Files.write(f.toPath(), ("content of " + f.getName()).getBytes(StandardCharsets.UTF_8));
		}
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(dir, "a.txt")));
		Intent sendMultiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(
				Intent.EXTRA_STREAM, new ArrayList<>(List.of(Uri.fromFile(own), Uri.fromFile(new File(dir, "b.jpg")))));
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(dir, "c.html")));
		Intent viewWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/d.txt"));
		for (Intent intent : new Intent[] { send, sendMultiple, view, viewWeb }) {
			Robolectric.buildActivity(ShareNDiskActivity.class, intent).create();
		}
		// Waiting stops at four uploads, and the exact count below catches a fifth one, such as
		// own.txt.
		waitFor("uploads", () -> uploads().size() >= 4 && alerted("c.html上传网盘成功") && alerted("d.txt上传网盘成功"));
		for (String name : new String[] { "a.txt", "b.jpg", "c.html" }) {
			assertEquals("content of " + name, new String(upload(name).data, StandardCharsets.UTF_8));
		}
		assertEquals("data of /d.txt", new String(upload("d.txt").data, StandardCharsets.UTF_8));
		assertEquals(4, uploads().size());
		assertFalse(new File(IOUtils.getDownloadFolder(), "own.txt").exists());
	}

	@Test
	public void downloadFailsWithoutAWritableFolderOrWithANameOutsideIt() throws Exception {
		MainActivity activity = startApp();
		// A file name of .. in Content-Disposition must be refused before any request is made.
		activity.doDownloadStart(base + "/x", null, "attachment; filename=\"..\"", null, 0, false, base + "/page.html");
		waitFor("bad name", () -> alerted("下载失败") && alerted("文件名无效"));

		// Pointing external storage at a missing path leaves no folder to write into.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/nonexistent-storage"));
		activity.doDownloadStart(base + "/y.bin", null, null, null, 0, false, base + "/page.html");
		waitFor("no folder", () -> alerted("y.bin : SD Card 存储无法读取"));
		// Neither failed download may request its URL from the server.
		assertFalse(referers.containsKey("/x") || referers.containsKey("/y.bin"));
	}

	@Test
	public void uploadAnsweredNotLoginLogsInAgain() throws Exception {
		MainActivity activity = startLoggedIn();
		String oldSession = BELNELIA.getYmailSessionid();
		// With no sessions on the portal, the current session is unknown, so the upload is
		// answered as not logged in.
		PORTAL.sessions.clear();
		Files.write(new File(IOUtils.getDownloadFolder(), "late.txt").toPath(), new byte[] { 1 });
		activity.navigateToUrl("belnelia:nfupload?f=late.txt&deleteLocal=true");
		waitFor("new login", () -> alerted("上传失败 : 没登陆") && BELNELIA.isYmailLogined()
				&& PORTAL.sessions.containsKey(BELNELIA.getYmailSessionid()));
		assertTrue("a file that did not reach the net disk is kept", new File(IOUtils.getDownloadFolder(), "late.txt").exists());
		// The logged-in state must come from a new login with a new session id.
		assertFalse(oldSession.equals(BELNELIA.getYmailSessionid()));
		assertTrue(uploads().isEmpty());
	}
}
