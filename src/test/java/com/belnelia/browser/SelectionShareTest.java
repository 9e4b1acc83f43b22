/*
 * Checks text selection in a page's web view and what its menu does with the selected text:
 * copying, bookmarking, notes, search, and sharing to WeChat, Weibo or other apps. A selection is
 * built by calling CustomWebView's mTextSelectionJSInterface bridge directly, just as the page
 * script would. Each result is then read from the scripts that the PageWebView shadow recorded,
 * from the handle layout params, from the shared PORTAL store, or from StandInWXAPI.lastReq. The
 * bridge only posts its calls to the main looper, so every step is followed by idle() before
 * anything is asserted. Static state such as PORTAL, StandInWXAPI.lastReq and
 * ApplicationUtils.wxOK is shared between tests, so each test resets the parts it checks.
 */
package com.belnelia.browser;

import static com.belnelia.browser.AppTestSupport.PORTAL;
import static com.belnelia.browser.AppTestSupport.idle;
import static com.belnelia.browser.AppTestSupport.waitFor;
import static com.belnelia.browser.PageMenuTest.PAGE;
import static com.belnelia.browser.PageMenuTest.click;
import static com.belnelia.browser.PageMenuTest.longPress;
import static com.belnelia.browser.PageMenuTest.longPressAndClick;
import static com.belnelia.browser.PageMenuTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.belnelia.browser.ui.activities.MainActivity;
import com.belnelia.browser.ui.components.CustomWebView;
import com.belnelia.browser.utils.ApplicationUtils;
import com.belnelia.browser.wxapi.WXEntryActivity;
import com.blahti.drag.DragLayer;
import com.blahti.drag.MyAbsoluteLayout;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.StandInWXAPI;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

/** Text selection in a page, its menu, and sharing to WeChat, Weibo and other apps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class SelectionShareTest {

	/**
	 * Returns the shadow's own list rather than a snapshot, so a list taken early also shows
	 * scripts added later.
	 */
	static List<String> scripts(WebView web) {
		return ((PageWebView) Shadow.extract(web)).scripts;
	}

	static String lastScript(WebView web) {
		// On an empty list this reads index -1 and throws, so callers must first cause at least
		// one script.
		List<String> s = scripts(web);
		return s.get(s.size() - 1);
	}

	/**
	 * A JSON rectangle with left 10, top 20, right 60 and bottom 40. select() passes it as the
	 * menu bounds, and usually as the handle bounds too.
	 */
	static final String BOUNDS = "{\"left\":10,\"top\":20,\"right\":60,\"bottom\":40}";

	/** The page reports a selection through the bridge, as the selection script does. */
	static void select(CustomWebView web, String text, String handleBounds) {
		// Posted before the selection change, and handled in posting order, so the content width
		// of 400 is already known when the change arrives. The 400-pixel DragLayer checked in
		// selectionFromThePage... follows from this value.
		web.mTextSelectionJSInterface.tsjiSetContentWidth(400);
		web.mTextSelectionJSInterface.tsjiSelectionChanged("0/1:0,0/1:5", text, handleBounds, BOUNDS);
		// The two calls above were only posted, so the looper must run before the caller reads the
		// selection state.
		idle();
	}

	static void touch(View v, int action, float x, float y) {
		// Uses down time 0, event time 0 and meta state 0. Going through dispatchTouchEvent lets
		// the web view's children, such as the DragLayer, intercept the event as they would on a
		// device.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		idle();
	}

	static MyAbsoluteLayout.LayoutParams at(View parent, int handle) {
		// Gives the live params object, so x and y are where the handle is placed now. This throws
		// if the handle is missing or its parent is not a MyAbsoluteLayout.
		return (MyAbsoluteLayout.LayoutParams) parent.findViewById(handle).getLayoutParams();
	}

	static String raw(Activity activity, int id) throws Exception {
		// Reads the whole raw resource as UTF-8; try-with-resources closes the stream even when
		// reading fails.
		try (InputStream in = activity.getResources().openRawResource(id)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void selectCopyInjectsTheFourScriptsAndStartsSelectingWhereTouched() throws Exception {
		MainActivity activity = open(false);
		CustomWebView web = activity.mCurrentWebView;
		// The touch point is recorded before the menu opens; it comes back in the startTouch
		// script as 30.000000 and 40.000000.
		touch(web, MotionEvent.ACTION_DOWN, 30, 40);
		longPressAndClick(web, "选择复制");
		List<String> s = scripts(web);
		// Four library scripts, then startTouch, then longTouch; any extra script shifts the
		// indexes and fails here.
		assertEquals(6, s.size());
		int[] ids = { R.raw.jquery, R.raw.rangycore, R.raw.rangyserializer, R.raw.androidselection };
		for (int i = 0; i < 4; i++) {
			String text = raw(activity, ids[i]);
			// The length check keeps contains() meaningful, because any string contains an empty
			// resource.
			assertTrue(text.length() > 3000 && s.get(i).startsWith("javascript:") && s.get(i).contains(text));
		}
		// The coordinates are floats printed with six decimals. There is no space after
		// "javascript:" here, unlike in the drag scripts below.
		assertEquals("javascript:android.selection.startTouch(30.000000, 40.000000);", s.get(4));
		assertEquals("javascript:android.selection.longTouch();", s.get(5));
	}

	@Test
	public void selectionFromThePageDrawsTheHandlesAndOpensItsMenuWhichCopies() {
		MainActivity activity = open(false);
		CustomWebView web = activity.mCurrentWebView;
		select(web, "hello world", BOUNDS);
		assertTrue(web.isInSelectionMode());
		// The handles live in a DragLayer that is the web view's first child.
		DragLayer layer = (DragLayer) web.getChildAt(0);
		assertEquals(Arrays.asList(400, 1000), Arrays.asList(layer.getWidth(), layer.getHeight()));
		Drawable handle = ((ImageView) layer.findViewById(R.id.startHandle)).getDrawable();
		// Start handle x and y come from the bounds' left and top, shifted by the handle
		// drawable's intrinsic size; the end handle uses right and bottom with fixed offsets. For
		// example, a 40-pixel-wide drawable puts the start handle at x = 10 - 40 + 37 = 7, while
		// the end handle lands at x = 60 - 37 = 23 and y = 40 + 10 = 50.
		assertEquals(Arrays.asList(10 - handle.getIntrinsicWidth() + 37, 20 - handle.getIntrinsicHeight() + 80, 60 - 37, 40 + 10),
				Arrays.asList(at(layer, R.id.startHandle).x, at(layer, R.id.startHandle).y, at(layer, R.id.endHandle).x,
						at(layer, R.id.endHandle).y));

		// The exact titles in their order; the two WeChat items appear only while
		// ApplicationUtils.wxOK holds.
		assertEquals(Arrays.asList("复制", "分享微信朋友圈", "分享微信好友", "分享微博", "分享应用", "分享邮件", "搜索及翻译",
				"添加到书签", "添加到记事本"), PageMenuTest.menuTitles());
		click("复制");
		assertEquals("hello world", PageMenuTest.clipboard(activity));
		assertEquals("选择的内容已经复制到剪贴板", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void draggingAHandleMovesThatEdgeUntilThePageEndsTheSelection() {
		MainActivity activity = open(false);
		CustomWebView web = activity.mCurrentWebView;
		longPressAndClick(web, "选择复制");
		select(web, "hello world", BOUNDS);
		View start = web.findViewById(R.id.startHandle);
		int left = start.getLeft(), top = start.getTop();
		// The finger goes down 5 pixels inside the start handle, in the web view's coordinates.
		touch(web, MotionEvent.ACTION_DOWN, left + 5, top + 5);
		touch(web, MotionEvent.ACTION_MOVE, left + 35, top + 45);
		// A move of 30 across and 40 down places the handle's top-left at (left + 30, top + 40),
		// and that position is what is sent. If left were 7, the finger would go from 12 to 42 and
		// the script would carry 37.000000. Drag scripts have a space after "javascript:".
		assertEquals("javascript: android.selection.setStartPos(" + (left + 30) + ".000000, " + (top + 40) + ".000000);",
				lastScript(web));
		touch(web, MotionEvent.ACTION_UP, left + 35, top + 45);

		// A new selection from the page moves the handles within the same DragLayer; the child
		// count of 1 shows that no second layer is added.
		select(web, "lo world", "{\"left\":40,\"top\":20,\"right\":90,\"bottom\":40}");
		assertEquals(1, web.getChildCount());
		// This uses the handle view's width, where the first selection used the drawable's
		// intrinsic width; the two agree only while the view is sized to its drawable.
		assertEquals(40 - start.getWidth() + 37, at(web, R.id.startHandle).x);
		View end = web.findViewById(R.id.endHandle);
		left = end.getLeft();
		top = end.getTop();
		// getLeft() matches the layout x of 90 - 37 = 53, so a layout pass has run since the new
		// selection.
		assertEquals(90 - 37, left);
		touch(web, MotionEvent.ACTION_DOWN, left + 5, top + 5);
		touch(web, MotionEvent.ACTION_MOVE, left + 25, top + 5);
		// Only x changes: with left 53, the finger moves from 58 to 78, so 73.000000 is sent and y
		// stays at top.
		assertEquals("javascript: android.selection.setEndPos(" + (left + 20) + ".000000, " + top + ".000000);",
				lastScript(web));
		touch(web, MotionEvent.ACTION_UP, left + 25, top + 5);

		// The page ending selection mode makes the view clear the page's selection and turn off
		// canSelect.
		web.mTextSelectionJSInterface.tsjiEndSelectionMode();
		idle();
		assertEquals("javascript: android.selection.clearSelection();", lastScript(web));
		assertFalse(web.isInSelectionMode());
		assertFalse(web.canSelect);
	}

	@Test
	public void selectionMenuSearchesAndAddsToBookmarksAndNotes() {
		// PORTAL is shared by all tests, so this account's old entries are removed; the later wait
		// can then only succeed on entries added here.
		PORTAL.bookmarks.remove("alice");
		PORTAL.notes.remove("alice");
		MainActivity activity = open(false);
		select(activity.mCurrentWebView, "hello", BOUNDS);
		click("添加到记事本");
		// While logged out, the note item only raises an alert.
		assertEquals("登录后才能添加记事", PageMenuTest.lastAlert());

		PageMenuTest.logIn(activity);
		// The page is loaded again after logging in, and a fresh selection is reported before each
		// menu item.
		activity.navigateToUrl(PAGE);
		idle();
		CustomWebView web = activity.mCurrentWebView;
		select(web, "hello", BOUNDS);
		click("添加到书签");
		select(web, "hello", BOUNDS);
		click("添加到记事本");
		// Adding to the portal happens asynchronously, so the test polls until both entries exist.
		waitFor("bookmark and note", () -> PORTAL.bookmarks.containsKey("alice") && PORTAL.notes.containsKey("alice"));
		// Each stored entry is an array compared field by field; the bookmark's third field is
		// empty.
		assertEquals(Arrays.asList("hello", PAGE, ""), Arrays.asList(PORTAL.bookmarks.get("alice").get(0)));
		assertEquals(Arrays.asList("hello", "hello\r\n" + PAGE + "\r\n" + PAGE, "chrome记事"),
				Arrays.asList(PORTAL.notes.get("alice").get(0)));

		select(web, "hello", BOUNDS);
		click("搜索及翻译");
		// Search opens a second tab and makes it the current web view, with the selected text as
		// q.
		assertEquals(2, activity.mViewFlipper.getChildCount());
		assertEquals("http://mail.portal.example/webmail7/ymessenger/fymessenger_search.jsp?ie=UTF-8&sourceid=navclient&gfns=1&q=hello",
				activity.mCurrentWebView.getUrl());
	}

	@Test
	public void selectionMenuSharesToWechatWeiboAndApps() {
		StandInWXAPI.lastReq = null;
		MainActivity activity = open(false);
		CustomWebView web = activity.mCurrentWebView;
		select(web, "hello", BOUNDS);
		click("分享微信朋友圈");
		// Scene 1 is the WeChat timeline, the 朋友圈 item; scene 0, checked elsewhere, is a chat with
		// a friend.
		assertSent(1, "hello", PAGE);

		select(web, "hello", BOUNDS);
		click("分享微博");
		Intent weibo = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.sina.weibo", weibo.getPackage());
		// Weibo receives a text intent with the selection, CRLF, then the page URL, addressed to
		// the com.sina.weibo package.
		assertEquals("hello\r\n" + PAGE, weibo.getStringExtra(Intent.EXTRA_TEXT));

		select(web, "hello", BOUNDS);
		click("分享应用");
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

		// From here on, starting an activity that nothing resolves throws. That makes the next
		// Weibo share fail and show its toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		select(web, "hello", BOUNDS);
		click("分享微博");
		assertEquals("没有安装微博", ShadowToast.getTextOfLatestToast());
	}

	static void assertSent(int scene, String title, String url) {
		// If nothing was sent, lastReq is null and this line throws before any assertion.
		SendMessageToWX.Req req = (SendMessageToWX.Req) StandInWXAPI.lastReq;
		assertEquals(scene, req.scene);
		assertEquals(title, req.message.title);
		assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
	}

	@Test
	public void pageMenuAndThreadShareWXSendToWechatWeiboOrApps() {
		StandInWXAPI.lastReq = null;
		MainActivity activity = open(false);
		assertTrue(ApplicationUtils.wxOK);
		// From the page menu, PAGE is sent both as the title and as the URL.
		longPressAndClick(activity.mCurrentWebView, "分享微信好友");
		assertSent(0, PAGE, PAGE);
		ApplicationUtils.sharePage(activity, "T", "http://a.example/", "WX0");
		assertSent(0, "T", "http://a.example/");

		// threadShareWX runs off the main thread, so each result is polled for with waitFor rather
		// than asserted at once.
		activity.threadShareWX(1, "T1", "http://b.example/", null, true);
		waitFor("moments", () -> "T1".equals(((SendMessageToWX.Req) StandInWXAPI.lastReq).message.title));
		assertSent(1, "T1", "http://b.example/");
		// With this code, scene 9 goes to Weibo and scene 10 to the app chooser, not to WeChat.
		activity.threadShareWX(9, "T9", "http://c.example/", null, false);
		waitFor("weibo", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("com.sina.weibo", shadowOf(activity).getNextStartedActivity().getPackage());
		activity.threadShareWX(10, "T10", "http://d.example/", null, false);
		waitFor("apps", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void withoutWechatItsItemsAreHiddenAndNothingIsSent() {
		MainActivity activity = open(false);
		// Set after open(), and lastReq cleared after it, so neither is changed by opening the
		// page.
		ApplicationUtils.wxOK = false;
		StandInWXAPI.lastReq = null;
		// The long-press menu lacks both WeChat items, and sharePage below sends no request at
		// all.
		List<String> items = longPress(activity.mCurrentWebView);
		assertFalse(items.contains("分享微信好友") || items.contains("分享微信朋友圈"));
		ApplicationUtils.sharePage(activity, "T", PAGE, "WX1");
		assertNull(StandInWXAPI.lastReq);
	}

	static void wxEntry(Object reqOrResp) {
		Bundle extras = new Bundle();
		// SDK requests and responses each write themselves into the extras; any object that is not
		// a BaseReq must be a BaseResp, or the cast throws.
		if (reqOrResp instanceof BaseReq)
			((BaseReq) reqOrResp).toBundle(extras);
		else
			((BaseResp) reqOrResp).toBundle(extras);
		// WXEntryActivity handles the extras in onCreate and must already be finishing when
		// create() returns.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(extras)).create().get().isFinishing());
	}

	@Test
	public void wxEntryShowsWechatsAnswerOrRequestAndFinishes() {
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		// A fresh response has error code 0, which gives the success toast.
		wxEntry(resp);
		assertEquals("微信成功分享", ShadowToast.getTextOfLatestToast());
		resp.errCode = -3;
		resp.errStr = "failed";
		wxEntry(resp);
		// A failure toast shows the code and errStr joined by "-".
		assertEquals("微信分享提示: -3-failed", ShadowToast.getTextOfLatestToast());

		WXAppExtendObject app = new WXAppExtendObject();
		app.extInfo = "info";
		app.filePath = "/f";
		ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
		show.message = new WXMediaMessage(app);
		show.message.description = "d";
		wxEntry(show);
		// For an app-extend message, the toast lists description, extInfo and filePath, one per
		// line.
		assertEquals("description: d\nextInfo: info\nfilePath: /f", ShadowToast.getTextOfLatestToast());

		show.message = new WXMediaMessage(new WXWebpageObject());
		wxEntry(show);
		// A webpage object in a ShowMessageFromWX request gives the error toast.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("微信分享错误: "));
	}
}
