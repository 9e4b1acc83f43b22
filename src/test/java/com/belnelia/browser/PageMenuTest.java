/*
 * Drives the page long-press menu end to end under Robolectric, with PageWebView installed as the
 * WebView shadow. Each test runs the same path: open starts the app, optionally logs in, loads
 * PAGE and clears the hit result. A test may then set a link or image hit with hit. longPress
 * fires onLongClick and reads the item titles from the latest popup window, and click presses one
 * item by its title. Results are read from the WebView shadow, the clipboard, toasts, alert
 * dialogs, started intents and the PORTAL maps in AppTestSupport.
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
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.TextView;

import com.belnelia.browser.tools.XiaosuoActivity;
import com.belnelia.browser.ui.activities.BELNELIA;
import com.belnelia.browser.ui.activities.MainActivity;
import com.belnelia.browser.ui.components.CustomWebView;
import com.belnelia.browser.utils.DESTool;
import com.lanrito.androidwebviewselection.TextSelectionJavascriptInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The long-press menu of a page (CustomWebView.showBeforeContextMenu) and its items. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class PageMenuTest {

	/**
	 * No test here sets PageWebView.title, and the share tests expect both the title and the URL
	 * to read as this value.
	 */
	static final String PAGE = "http://www.example.org/page.html";
	static final String LINK = "http://www.example.org/link.html";

	/** The app showing PAGE (after logging in to the portal when asked), nothing under the finger. */
	static MainActivity open(boolean login) {
		MainActivity activity = startApp();
		if (login)
			logIn(activity);
		activity.navigateToUrl(PAGE);
		idle();
		// Resets the hit result so the next long press shows the menu for the page itself; a test
		// must call hit again after this for a link or image menu.
		hit(activity.mCurrentWebView, HitTestResult.UNKNOWN_TYPE, null);
		return activity;
	}

	/** Logs in to the portal, which ends on about:blank. */
	static void logIn(MainActivity activity) {
		activity.navigateToUrl(PAGE);
		activity.navigateToUrl("belnelia:login?u=alice&p=secret");
		// Both conditions must hold, because the login flow ends by loading about:blank in the
		// current tab; callers have to navigate back to PAGE afterwards.
		waitFor("login", () -> BELNELIA.isYmailLogined()
				&& "about:blank".equals(shadowOf(activity.mCurrentWebView).getLastLoadedUrl()));
	}

	static void hit(WebView web, int type, String extra) {
		// The menu code decides which items to show from this WebView's getHitTestResult, which
		// now returns this type and extra until the next call.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
	}

	static ViewGroup shownMenu() {
		// Takes the menu as the latest popup window of the application, whose content view's first
		// child holds one TextView per item; any other layout fails the casts.
		return (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView()).getChildAt(0);
	}

	/** A long press on the tab; the titles of the menu it opens. */
	static List<String> longPress(CustomWebView web) {
		// The long press must report the event as consumed before the menu is read.
		assertTrue(web.onLongClick(web));
		idle();
		return menuTitles();
	}

	static List<String> menuTitles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < shownMenu().getChildCount(); i++)
			titles.add(((TextView) shownMenu().getChildAt(i)).getText().toString());
		return titles;
	}

	/** Clicks the item with that title in the menu shown last. */
	static void click(String title) {
		// indexOf returns the first matching title, or -1, which the assertion turns into a
		// readable failure.
		int i = menuTitles().indexOf(title);
		assertTrue("no menu item " + title, i >= 0);
		// Relies on menuTitles listing titles in child order, so index i is also the clicked view.
		shownMenu().getChildAt(i).performClick();
		idle();
	}

	static void longPressAndClick(CustomWebView web, String title) {
		longPress(web);
		click(title);
	}

	static String clipboard(Context context) {
		// Reads the first item of the primary clip; this throws if nothing has been copied yet.
		return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0)
				.getText().toString();
	}

	static String lastAlert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no alert has been shown, and otherwise the title as a string, so it
		// can be compared with equals.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	@Test
	public void homePageMenuOffersOnlySelection() {
		MainActivity activity = startApp();
		// A freshly started app is on its home page, where the menu has a single item.
		assertEquals(Arrays.asList("选择复制"), longPress(activity.mCurrentWebView));

		activity.navigateToUrl(PAGE);
		idle();
		// A CustomWebView that has never loaded anything gets the same single-item menu as the
		// home page.
		assertEquals("a tab with no URL yet", Arrays.asList("选择复制"), longPress(new CustomWebView(activity)));
	}

	@Test
	public void linkMenuOpensTheLinkHereOrInANewTabAndCopiesIt() {
		MainActivity activity = open(false);
		CustomWebView page = activity.mCurrentWebView;
		hit(page, HitTestResult.SRC_ANCHOR_TYPE, LINK);
		List<String> items = longPress(page);
		// An anchor hit adds the link items and leaves out the image item.
		assertTrue(items.containsAll(Arrays.asList("打开链接", "新页打开", "复制链接", "添加书签", "获取全本")));
		assertFalse(items.contains("打开图片"));
		click("打开链接");
		assertEquals(LINK, page.getUrl());

		// The hit result set above is still in place, so this long press shows the link menu
		// again.
		longPressAndClick(page, "复制链接");
		assertEquals(LINK, clipboard(activity));
		assertEquals(activity.getString(R.string.Commons_UrlCopyToastMessage), ShadowToast.getTextOfLatestToast());

		longPressAndClick(page, "新页打开");
		// Opening in a new page adds a second child to the flipper and makes it the current tab.
		assertEquals(2, activity.mViewFlipper.getChildCount());
		assertTrue(activity.mCurrentWebView != page);
		assertEquals(LINK, activity.mCurrentWebView.getUrl());
	}

	@Test
	public void imageMenuOpensTheImageAndCopyLinkOffTheLinksCopiesThePage() {
		MainActivity activity = open(false);
		CustomWebView page = activity.mCurrentWebView;
		// With an unknown hit, the copy item falls back to the page's own URL.
		longPressAndClick(page, "复制链接");
		assertEquals(PAGE, clipboard(activity));

		hit(page, HitTestResult.IMAGE_TYPE, "http://www.example.org/pic.png");
		assertTrue(longPress(page).containsAll(Arrays.asList("打开图片", "下载图片", "分享图片")));
		click("打开图片");
		assertEquals("http://www.example.org/pic.png", page.getUrl());
	}

	@Test
	public void addBookmarkSavesThePageOnThePortal() {
		// The entry is cleared first, so get(0) below is the bookmark added by this test.
		AppTestSupport.PORTAL.bookmarks.remove("alice");
		MainActivity activity = open(true);
		longPressAndClick(activity.mCurrentWebView, "添加书签");
		waitFor("bookmark", () -> "添加网址收藏成功".equals(lastAlert()));
		// The portal keeps each bookmark as a three-string row: the title and the URL, both PAGE
		// here, then an empty string.
		assertEquals(Arrays.asList(PAGE, PAGE, ""), Arrays.asList(AppTestSupport.PORTAL.bookmarks.get("alice").get(0)));
		// The same bookmark is also written to the local bookmark provider, as its last row.
		Cursor local = activity.getContentResolver().query(Browser.BOOKMARKS_URI, null, null, null, null);
		assertTrue(local.moveToLast());
		assertEquals(PAGE, local.getString(local.getColumnIndex(Browser.BookmarkColumns.URL)));
	}

	@Test
	public void shareToAppsOffersTheChooserWithTheTitleAndUrl() {
		MainActivity activity = open(false);
		longPressAndClick(activity.mCurrentWebView, "分享到应用");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the title and then the URL, joined by CRLF.
		assertEquals(PAGE + "\r\n" + PAGE, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareByMailOpensThePortalWriteMailPageOnlyWhenLoggedIn() {
		MainActivity activity = open(false);
		longPressAndClick(activity.mCurrentWebView, "分享邮件");
		assertEquals("还没登录无法进入邮箱", lastAlert());
		// When not logged in, the item only shows the alert and leaves the tab on about:blank.
		assertEquals("about:blank", shadowOf(activity.mCurrentWebView).getLastLoadedUrl());

		logIn(activity);
		// logIn leaves the tab on about:blank, so the page is loaded again before the second long
		// press.
		activity.navigateToUrl(PAGE);
		idle();
		longPressAndClick(activity.mCurrentWebView, "分享邮件");
		Uri login = Uri.parse(shadowOf(activity.mCurrentWebView).getLastLoadedUrl());
		assertEquals("wapmail.portal.example", login.getHost());
		// The p parameter decrypts to the full mail address, the password and a time, so only the
		// prefix is compared.
		assertTrue(DESTool.DESunwrapFromHexStr(login.getQueryParameter("p"))
				.startsWith("username=alice@portal.example&password=secret&time="));
		// redirectStr is a path with its own query, so it gets a dummy scheme and host before it
		// can be parsed.
		Uri write = Uri.parse("http://x" + login.getQueryParameter("redirectStr"));
		assertEquals("/wapmail/writemail.jsp", write.getPath());
		assertEquals(PAGE + " -- 来自示例浏览器", write.getQueryParameter("haveSubject"));
		assertEquals("\r\n" + PAGE + "\r\n\r\n" + PAGE, write.getQueryParameter("haveText"));
	}

	@Test
	public void reportAdOpensThePortalHelpPageAboutThePage() {
		MainActivity activity = open(true);
		longPressAndClick(activity.mCurrentWebView, "投诉广告");
		Uri help = Uri.parse(shadowOf(activity.mCurrentWebView).getLastLoadedUrl());
		assertEquals("m.portal.example", help.getHost());
		assertEquals("/cmm/?text=帮助去掉这个页面的广告显示:\r\n主题:" + PAGE + "\r\nURL:" + PAGE + "\r\n反馈人:alice",
				help.getQueryParameter("redirectStr"));
	}

	@Test
	public void viewSourceAsksThePageAndShowsItsSourceInANewTab() {
		MainActivity activity = open(false);
		CustomWebView page = activity.mCurrentWebView;
		longPressAndClick(page, "查看源码");
		// The menu item only injects the source-reading script into the page; lastScript reads it
		// back from the scripts that PageWebView kept.
		assertEquals(TextSelectionJavascriptInterface.getSourceJS, SelectionShareTest.lastScript(page));

		// Plays the page calling back with its source; the new tab must show it HTML-escaped, with
		// each newline followed by a br tag.
		page.mTextSelectionJSInterface.tsjiGetSource("<p>a&b</p>\n<i>");
		idle();
		assertEquals(2, activity.mViewFlipper.getChildCount());
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(activity.mCurrentWebView).getLastLoadDataWithBaseURL();
		assertEquals("view-source:" + PAGE, shown.baseUrl);
		assertTrue(shown.data.contains(">&lt;p&gt;a&amp;b&lt;/p&gt;\n<br/>&lt;i&gt;</div>"));
		assertTrue(activity.mCurrentWebView.viewsource);
	}

	@Test
	public void wholeNovelStartsTheCollectorWithThePage() {
		// The static instance is cleared first, so a collector left by an earlier test does not
		// affect this one.
		XiaosuoActivity.INSTANCE = null;
		MainActivity activity = open(false);
		longPressAndClick(activity.mCurrentWebView, "获取全本");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(XiaosuoActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(PAGE, started.getStringExtra("Url"));
	}
}
