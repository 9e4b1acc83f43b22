/*
 * Runs the portal account jobs, mostly by passing belnelia: URLs to HandlerFilterLoader or
 * MainActivity.navigateToUrl, and by starting YMService, whose check loop polls PORTAL on a
 * background thread. Async results are awaited with waitFor, and the portal login carried in a p
 * parameter is checked by decrypting it with DESTool. Static state in BELNELIA, YMService,
 * CheckMsgRunnable, MainActivity and PORTAL outlives a test, so resetPortalAndLoops must restore
 * it after every test, or a running loop or leftover entry would leak into the next one.
 */
package com.belnelia.browser;

import static com.belnelia.browser.AppTestSupport.PASSWORD;
import static com.belnelia.browser.AppTestSupport.PORTAL;
import static com.belnelia.browser.AppTestSupport.USER;
import static com.belnelia.browser.AppTestSupport.idle;
import static com.belnelia.browser.AppTestSupport.startApp;
import static com.belnelia.browser.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.webkit.WebView;
import android.widget.ListView;

import com.belnelia.browser.handlerfilter.HandlerFilterLoader;
import com.belnelia.browser.handlerfilter.impl.AUTOLOGIN;
import com.belnelia.browser.service.YMService;
import com.belnelia.browser.ui.activities.BELNELIA;
import com.belnelia.browser.ui.activities.BookmarksListActivity;
import com.belnelia.browser.ui.activities.CheckMsg;
import com.belnelia.browser.ui.activities.CheckMsgNF;
import com.belnelia.browser.ui.activities.CheckMsgRunnable;
import com.belnelia.browser.ui.activities.MainActivity;
import com.belnelia.browser.ui.components.CustomWebView;
import com.belnelia.browser.utils.DESTool;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The portal account jobs, run against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PortalAccountTest {

	/**
	 * Start of every mail-portal login URL; the encrypted login follows directly in p.
	 */
	private static final String MAIL_LOGIN = "http://wapmail.portal.example/wapmail/login_fromphone.jsp?p=";
	/**
	 * Decrypted p values start with this text; a changing time follows, so tests compare only the
	 * prefix.
	 */
	private static final String ENCODED_LOGIN = "username=alice@portal.example&password=secret&time=";

	@After
	public void resetPortalAndLoops() throws InterruptedException {
		AppTestSupport.closeDialogs();
		// Setting isStopped ends any running check loop, and the service reference is dropped so
		// the next test starts without one.
		YMService.isStopped = true;
		BELNELIA.mYMService = null;
		PORTAL.mailCounts.clear();
		PORTAL.socialCounts.clear();
		PORTAL.socialIds.clear();
		PORTAL.platformNewCounts.clear();
		PORTAL.pushedPages.clear();
		PORTAL.bookmarks.clear();
		PORTAL.notes.clear();
		PORTAL.versionText = null;
		PORTAL.adSweep = null;
		PORTAL.adSweepTime = "";
		PORTAL.autosignUrl = null;
		PORTAL.maxWin = null;
		// Puts back the slow default poll interval; tests that need fast polling set it to "100".
		PORTAL.refreshTime = "60000";
		MainActivity.maxWin = 10;
		// Only a test that sped the loop up leaves sleepTime changed. Waiting 300 ms gives a 100
		// ms loop about three polls to see isStopped before the interval is restored.
		if (CheckMsgRunnable.sleepTime != 60000) {
			Thread.sleep(300); // a check loop polling every 100 ms sees isStopped and ends
			CheckMsgRunnable.sleepTime = 60000;
		}
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String loaded(MainActivity activity) {
		return shadowOf(activity.mCurrentWebView).getLastLoadedUrl();
	}

	private static AlertDialog lastDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** The login a portal URL carries in its p parameter, decoded with the portal's protocol. */
	private static String loginOf(String url) {
		// Uri.getQueryParameter undoes the URL encoding first, and DESTool then decrypts the hex
		// string.
		return DESTool.DESunwrapFromHexStr(Uri.parse(url).getQueryParameter("p"));
	}

	private static void login() {
		// Runs the handler directly, without a tab; the assertion right after relies on the login
		// being done when the call returns.
		HandlerFilterLoader.doHandlerFilter("belnelia:login?u=" + USER + "&p=" + PASSWORD, false);
		assertTrue(BELNELIA.isYmailLogined());
	}

	@Test
	public void loginWithTheRightPasswordSavesItAndOpensRurl() {
		MainActivity activity = startApp();
		// rurl is URL-encoded so its own characters cannot split the outer query; after login the
		// app loads it.
		activity.navigateToUrl("belnelia:login?u=alice&p=secret&rurl=" + enc("http://www.example.org/after"));
		waitFor("rurl", () -> "http://www.example.org/after".equals(loaded(activity)));
		assertTrue(BELNELIA.isYmailLogined());
		assertEquals(USER, PORTAL.sessions.get(BELNELIA.getYmailSessionid()));
		assertEquals(USER, prefs().getString("BELNELIA_USERNAME", null));
		// The saved password is stored encrypted, with a "&t=" suffix after the plain password.
		assertTrue(DESTool.DESunwrapFromHexStr(prefs().getString("BELNELIA_PASSWORD", null)).startsWith("secret&t="));
	}

	@Test
	public void wrongPasswordShowsTheFailureAndDropsTheSavedPassword() {
		startApp();
		// Seeds an earlier saved password, so the test can show that a failed login removes it.
		prefs().edit().putString("BELNELIA_PASSWORD", DESTool.DESwrapToHexStr("old&t=1")).commit();
		HandlerFilterLoader.doHandlerFilter("belnelia:login?u=alice&p=wrong", false);
		idle();
		assertFalse(BELNELIA.isYmailLogined());
		assertEquals("登录失败", String.valueOf(shadowOf(lastDialog()).getTitle()));
		assertEquals("用户名或密码错误", String.valueOf(shadowOf(lastDialog()).getMessage()));
		// A failed login clears the in-memory and saved passwords but keeps the saved username.
		assertNull(BELNELIA.password);
		assertFalse(prefs().contains("BELNELIA_PASSWORD"));
		assertEquals(USER, prefs().getString("BELNELIA_USERNAME", null));
	}

	@Test
	public void savedCredentialsLogInAtStart() throws ReflectiveOperationException {
		// Resets the static timestamp through reflection, because an earlier test in the same JVM
		// may have run the auto-login within the skip window.
		Field lastRun = AUTOLOGIN.class.getDeclaredField("lastHomeTime"); // it skips a run within 5 s of the last
		lastRun.setAccessible(true);
		lastRun.setLong(null, 0);
		prefs().edit().putString("BELNELIA_USERNAME", USER)
				.putString("BELNELIA_PASSWORD", DESTool.DESwrapToHexStr("secret&t=1")).commit();
		startApp();
		waitFor("autologin", BELNELIA::isYmailLogined);
		assertEquals(USER, PORTAL.sessions.get(BELNELIA.getYmailSessionid()));
		assertEquals(PASSWORD, BELNELIA.password);
		// Auto-login also fills the check snapshot with the username.
		assertEquals(USER, BELNELIA.mCheckMsg.iUsername);
	}

	@Test
	public void logoutEndsTheSessionAndForgetsThePassword() {
		MainActivity activity = startApp();
		login();
		String session = BELNELIA.getYmailSessionid();
		activity.navigateToUrl("belnelia:logout");
		waitFor("logout", () -> "about:blank".equals(loaded(activity)));
		assertFalse(BELNELIA.isYmailLogined());
		// Logout also ends the session on the portal side, not just in the app.
		assertFalse(PORTAL.sessions.containsKey(session));
		assertNull(BELNELIA.password);
		assertFalse(prefs().contains("BELNELIA_PASSWORD"));
	}

	@Test
	public void newMailIsNotifiedAndTheNotificationOpensTheMailList() {
		MainActivity activity = startApp();
		// The server-sent refresh time becomes the check loop's interval, which is why
		// resetPortalAndLoops tests sleepTime.
		PORTAL.refreshTime = "100";
		login();
		// The first number is what the alert counts: with 2 here, the first alert reads 2 mails.
		PORTAL.mailCounts.put(USER, new int[] { 2, 9 });
		Notification notification = notificationFromTheCheckLoop(activity);
		assertEquals("示例浏览器 - 新邮件提醒", String.valueOf(notification.tickerText));
		assertTrue(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("新进邮件 2 封"));

		// the first alert is not tapped; the next one carries the counts of its own check
		PORTAL.mailCounts.put(USER, new int[] { 5, 12 });
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The second poll reports 5, and the alert shows 3 = 5 - 2, the mails added since the last
		// check, under the same notification id 0.
		waitFor("second notification", () -> String.valueOf(shadowOf(nm).getNotification(0).extras
				.getCharSequence(Notification.EXTRA_TEXT)).contains("新进邮件 3 封"));
		Intent tap = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
		// The tap intent carries the snapshot of its own check, with the total "5" rather than the
		// difference.
		assertEquals("5", ((CheckMsg) tap.getSerializableExtra("CheckMsg")).yMailNewMSG);
		// CheckMsgNF finishes at once after handing the mail list to the main tab, which then
		// opens the mail login with the mail-list redirect.
		assertTrue(Robolectric.buildActivity(CheckMsgNF.class, tap).create().get().isFinishing());
		idle();
		assertTrue(loaded(activity).startsWith(MAIL_LOGIN));
		assertTrue(loaded(activity).endsWith("&redirectStr=/wapmail/maillist.jsp"));
		assertTrue(loginOf(loaded(activity)).startsWith(ENCODED_LOGIN));
	}

	@Test
	public void newSocialMessagesAreNotifiedAndTheNotificationOpensTheMessagePage() {
		MainActivity activity = startApp();
		PORTAL.refreshTime = "100";
		PORTAL.socialIds.put(USER, "77");
		// The counts at login are {0, 4}. After the change to {3, 7}, the alert shows "3/7" with
		// the id 77 and 3 new messages.
		PORTAL.socialCounts.put(USER, new int[] { 0, 4 });
		login();
		PORTAL.socialCounts.put(USER, new int[] { 3, 7 });
		Notification notification = notificationFromTheCheckLoop(activity);
		assertEquals("示例浏览器 - 交友提醒", String.valueOf(notification.tickerText));
		assertTrue(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT))
				.contains("交友 77 (3/7)\r\n 新进信息 3 条"));

		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		Robolectric.buildActivity(CheckMsgNF.class, tap).create();
		idle();
		assertTrue(loaded(activity).startsWith("http://m.portal.example/login_fromphone_shehui.jsp?p="));
		assertTrue(loaded(activity).endsWith("&redirectStr=/msg/"));
		// The social login's username has no domain part, unlike the mail login.
		assertTrue(loginOf(loaded(activity)).startsWith("username=alice&password=secret&time="));
	}

	@Test
	public void aPushedPageOfType0OpensAtOnceAndTheTapWithPlatformMessagesOpensItAgain() throws InterruptedException {
		MainActivity activity = startApp();
		PORTAL.refreshTime = "100";
		// Zero at login, so the later change to 2 is what the next poll reports as new.
		PORTAL.platformNewCounts.put(USER, 0);
		login();
		String pushed = "http://www.portal.example/notice/1.html";
		// The pushed page row is the URL, a label and a type; type "0" opens the page in a new tab
		// as soon as the poll sees it.
		PORTAL.pushedPages.put(USER, new String[] { pushed, "通知", "0" });
		PORTAL.platformNewCounts.put(USER, 2);
		Notification notification = notificationFromTheCheckLoop(activity);
		waitFor("pushed page", () -> activity.mViewFlipper.getChildCount() == 2);
		// The same poll also reloads home, so the test waits out the rest of that poll before
		// checking the URL of the current tab.
		Thread.sleep(300); // the rest of that poll: its home reload must not replace the pushed page
		idle();
		assertEquals(pushed, activity.murl);
		assertEquals("示例浏览器 - 信息提醒", String.valueOf(notification.tickerText));
		assertEquals("通知, \r\n协同平台新进信息2 条", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		Robolectric.buildActivity(CheckMsgNF.class, tap).create();
		idle();
		// Tapping opens the pushed page once more in a third tab; the tab opened by the poll now
		// shows about:blank.
		assertEquals(3, activity.mViewFlipper.getChildCount());
		assertEquals("about:blank", shadowOf((WebView) activity.mViewFlipper.getChildAt(1)).getLastLoadedUrl());
		assertEquals(pushed, loaded(activity));
	}

	/** Starts YMService, whose check loop polls the portal, and returns the alert it posts. */
	private static Notification notificationFromTheCheckLoop(MainActivity activity) {
		// create starts the check loop thread; it keeps running until resetPortalAndLoops sets
		// isStopped.
		Robolectric.buildService(YMService.class).create();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The loop posts under id 0, so this waits for the first alert of the running loop.
		waitFor("notification", () -> shadowOf(nm).getNotification(0) != null);
		return shadowOf(nm).getNotification(0);
	}

	@Test
	public void anUnchangedPollWithMaxWinDoesNotReloadHome() {
		MainActivity activity = startApp();
		PORTAL.maxWin = "5";
		login();
		// The login reply's maxWin string is parsed into the static int, which resetPortalAndLoops
		// puts back to 10.
		assertEquals(5, MainActivity.maxWin);
		activity.navigateToUrl("http://www.example.org/page");
		// A check whose data has not changed must leave the current page loaded instead of
		// reloading home.
		HandlerFilterLoader.doHandlerFilter("belnelia:autocheck", false);
		idle();
		assertEquals("http://www.example.org/page", activity.murl);
	}

	@Test
	public void aSnapshotWithoutTheDomainMapIsRenewedByTheNextCheck() {
		startApp();
		login();
		HandlerFilterLoader.doHandlerFilter("belnelia:autocheck", false);
		// Nulling the domain map in the snapshot makes the next check build a new snapshot from
		// the server reply.
		BELNELIA.mCheckMsg.iDomainMap = null;
		HandlerFilterLoader.doHandlerFilter("belnelia:autocheck", false);
		assertEquals("portal.example", BELNELIA.mCheckMsg.iDomainMap);
	}

	@Test
	public void destroyingTheServiceEndsItsCheckLoop() {
		startApp();
		ServiceController<YMService> service = Robolectric.buildService(YMService.class).create();
		// create clears isStopped, and destroy sets it again, which is what ends the loop.
		assertFalse(YMService.isStopped);
		service.destroy();
		assertTrue(YMService.isStopped);
	}

	@Test
	public void aSessionTheServerDroppedLeadsToANewLogin() {
		startApp();
		login();
		String dropped = BELNELIA.getYmailSessionid();
		// Drops the session only on the portal side, so the next check finds it unknown and logs
		// in again.
		PORTAL.sessions.remove(dropped);
		HandlerFilterLoader.doHandlerFilter("belnelia:autocheck", false);
		assertTrue(BELNELIA.isYmailLogined());
		assertNotEquals(dropped, BELNELIA.getYmailSessionid());
		assertEquals(USER, PORTAL.sessions.get(BELNELIA.getYmailSessionid()));
	}

	@Test
	public void aNewVersionOnTheServerOffersTheUpdateAndYesOpensTheDownload() {
		PORTAL.versionText = "ver:4.5\n新功能";
		// Set before the app starts, so the update check runs one pass, shows its dialog and ends.
		YMService.isStopped = true; // the update loop ends after its first pass
		MainActivity activity = startApp();
		waitFor("update dialog", () -> lastDialog() != null && "新功能".equals(String.valueOf(shadowOf(lastDialog()).getMessage())));
		assertEquals("发现新版本 4.5, 要更新吗?", String.valueOf(shadowOf(lastDialog()).getTitle()));
		lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button loads the download URL for the version taken from the text after
		// "ver:".
		assertEquals(BELNELIA.getBelneliaDownloadUrl("4.5"), loaded(activity));
	}

	@Test
	public void autosignSendsAVisitorToTheSignUpPage() {
		PORTAL.autosignUrl = "http://www.portal.example/signup.jsp";
		MainActivity activity = startApp();
		activity.navigateToUrl("belnelia:autosign");
		waitFor("sign-up page", () -> PORTAL.autosignUrl.equals(loaded(activity)));
	}

	@Test
	public void theAdSweepScriptIsSavedAndInjectedWhenAPageFinishes() {
		PORTAL.adSweep = "javascript:void(document.title='swept')";
		PORTAL.adSweepTime = "20240101";
		MainActivity activity = startApp();
		activity.navigateToUrl("belnelia:getadsweep?fdo=true");
		// fdo=true makes the fetch happen at once, and the script and its time are both saved to
		// preferences.
		waitFor("script saved", () -> PORTAL.adSweep.equals(prefs().getString("AdSweepString", null)));
		assertEquals("20240101", prefs().getString("AdSweepTime", null));
		CustomWebView web = activity.mCurrentWebView;
		// This class installs no PageWebView shadow, so the injected javascript: URL shows up as
		// the last loaded URL of ShadowWebView.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://www.example.org/");
		assertEquals(PORTAL.adSweep, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void aBookmarkIsKeptOnTheServerAndLocallyAndTobookmarksListsIt() {
		MainActivity activity = startApp();
		login();
		BELNELIA.addBookmark("Example", "http://www.example.org/b");
		waitFor("bookmark", () -> lastDialog() != null && "添加网址收藏成功".equals(String.valueOf(shadowOf(lastDialog()).getTitle())));
		String[] onServer = PORTAL.bookmarks.get(USER).get(0);
		// The portal stores the bookmark as title, URL and an empty third field.
		assertEquals("Example|http://www.example.org/b|", String.join("|", onServer));

		activity.navigateToUrl("belnelia:tobookmarks");
		waitFor("bookmarks screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent open = shadowOf(activity).getNextStartedActivity();
		// setup runs the list activity through create, start and resume, so its cursor is loaded
		// before it is read.
		BookmarksListActivity list = Robolectric.buildActivity(BookmarksListActivity.class, open).setup().get();
		ListView view = list.getListView();
		assertEquals(1, view.getAdapter().getCount());
		Cursor row = (Cursor) view.getAdapter().getItem(0);
		assertEquals("Example", row.getString(row.getColumnIndex(Browser.BookmarkColumns.TITLE)));
		// Picking an item loads its URL in the main tab and finishes the list activity.
		shadowOf(view).performItemClick(0);
		idle();
		assertEquals("http://www.example.org/b", loaded(activity));
		assertTrue(list.isFinishing());
	}

	@Test
	public void aNoteIsStoredForTheUser() {
		startApp();
		login();
		BELNELIA.addNotebook("Title", "memo text", "http://www.example.org/n");
		waitFor("note", () -> PORTAL.notes.containsKey(USER));
		String[] note = PORTAL.notes.get(USER).get(0);
		assertEquals("memo text", note[0]);
		// The stored note is the memo, then the memo, title and URL joined by CRLF, then a fixed
		// label.
		assertEquals("memo text\r\nTitle\r\nhttp://www.example.org/n", note[1]);
		assertEquals("chrome记事", note[2]);
	}

	@Test
	public void addSearchOpensThePortalSearchInANewTab() {
		MainActivity activity = startApp();
		BELNELIA.addSearch("cats & dogs #1+", null);
		idle();
		assertEquals(2, activity.mViewFlipper.getChildCount());
		// The query is form-encoded: each space becomes +, & becomes %26, # becomes %23 and +
		// becomes %2B.
		assertEquals("http://mail.portal.example/webmail7/ymessenger/fymessenger_search.jsp?ie=UTF-8&sourceid=navclient&gfns=1&q=cats+%26+dogs+%231%2B",
				loaded(activity));
	}

	@Test
	public void tourlPutsTheEncodedLoginOnlyIntoPortalUrls() {
		MainActivity activity = startApp();
		login();
		// {YMEAEAUTH} is replaced by the encrypted login only when the URL points at the portal.
		activity.navigateToUrl("belnelia:tourl?url=" + enc(MAIL_LOGIN + "{YMEAEAUTH}&redirectStr=/wapmail/net_note.jsp"));
		waitFor("portal page", () -> loaded(activity).startsWith(MAIL_LOGIN) && loaded(activity).endsWith("net_note.jsp"));
		assertTrue(loginOf(loaded(activity)).startsWith(ENCODED_LOGIN));

		activity.navigateToUrl("belnelia:tourl?url=" + enc("http://www.example.org/x?p={YMEAEAUTH}"));
		// On any other host the placeholder is left as it is, so no login leaves the portal.
		waitFor("other site", () -> "http://www.example.org/x?p={YMEAEAUTH}".equals(loaded(activity)));
	}

	@Test
	public void portalPagesOpenWithTheEncodedLoginOnceLoggedIn() {
		MainActivity activity = startApp();
		activity.navigateToUrl("belnelia:toymail");
		// Before login, toymail loads about:blank and shows the refusal dialog.
		waitFor("refusal", () -> "about:blank".equals(loaded(activity)) && lastDialog() != null
				&& "还没登录无法进入邮箱".equals(String.valueOf(shadowOf(lastDialog()).getTitle())));
		login();

		activity.navigateToUrl("belnelia:toymail?url=" + enc("/wapmail/read.jsp?id=7"));
		waitFor("mail", () -> loaded(activity).endsWith("&redirectStr=" + enc("/wapmail/read.jsp?id=7")));
		assertTrue(loaded(activity).startsWith(MAIL_LOGIN));
		assertTrue(loginOf(loaded(activity)).startsWith(ENCODED_LOGIN));

		activity.navigateToUrl("belnelia:towebbookmarks");
		waitFor("web bookmarks", () -> loaded(activity).endsWith("&redirectStr=/wapmail/net_bookmk.jsp"));
		assertTrue(loaded(activity).startsWith(MAIL_LOGIN));

		// The url parameter is already encoded and is passed into redirectStr unchanged.
		activity.navigateToUrl("belnelia:toshehui?url=%2Fmsg%2F");
		waitFor("shehui", () -> loaded(activity).startsWith("http://m.portal.example/login_fromphone_shehui.jsp?p="));
		assertTrue(loaded(activity).endsWith("&redirectStr=%2Fmsg%2F"));
		assertTrue(loginOf(loaded(activity)).startsWith("username=alice&password=secret&time="));

		activity.navigateToUrl("belnelia:toim?uid=bob&mess=hi");
		waitFor("im", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Uri im = shadowOf(activity).getNextStartedActivity().getData();
		assertEquals("yixin://login/", im.getScheme() + "://" + im.getHost() + im.getPath());
		assertEquals("alice@portal.example", im.getQueryParameter("username"));
		assertEquals("bob", im.getQueryParameter("uid"));
		assertEquals("hi", im.getQueryParameter("mess"));
		// The IM link carries the full mail address and the same encrypted password with the "&t="
		// suffix as the saved preference.
		assertTrue(DESTool.DESunwrapFromHexStr(im.getQueryParameter("password")).startsWith("secret&t="));
	}

	/**
	 * CLOSE ends with System.exit: it runs under a SecurityManager (allowed by default on Java 17)
	 * whose checkExit refuses the exit, so the test JVM goes on.
	 */
	@Test
	@SuppressWarnings("removal")
	public void closeStopsTheServiceFinishesAndExits() {
		MainActivity activity = startApp();
		// get() skips onCreate, so no check loop starts; isStopped is cleared by hand so the test
		// can show that CLOSE sets it.
		BELNELIA.mYMService = Robolectric.buildService(YMService.class).get(); // not created: no check loop
		YMService.isStopped = false;
		// A one-element array lets the anonymous manager record the status for the assertion
		// below.
		int[] exitStatus = { -1 };
		System.setSecurityManager(new SecurityManager() {
			// Both checkPermission overrides allow everything, so only exit is refused while this
			// manager is installed.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				// The status is recorded before refusing, so the test can check the exit code that
				// CLOSE passed.
				exitStatus[0] = status;
				throw new SecurityException("exit refused in test");
			}
		});
		try {
			HandlerFilterLoader.doHandlerFilter("belnelia:close?code=3", false);
		} finally {
			// Removed in finally, so later tests run without the manager even if the handler
			// throws.
			System.setSecurityManager(null);
		}
		assertEquals(3, exitStatus[0]);
		assertTrue(YMService.isStopped);
		// CLOSE asks to stop YMService as well as setting isStopped and finishing the activity.
		assertEquals(YMService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
