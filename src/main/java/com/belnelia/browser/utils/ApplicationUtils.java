/*
 * Static helpers with no instances. The state they share is mAdSweepTime, refreshed whenever the
 * ad-sweep script is read or saved, and the WeChat API handle plus wxOK, both set once by
 * registerWX. Sharing goes either through shareWX, which needs registerWX to have succeeded, or
 * through a plain-text ACTION_SEND intent from getShareIntent, aimed at one package or at a
 * chooser. Preference values live in the default shared preferences under fixed keys.
 */
package com.belnelia.browser.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.belnelia.browser.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Helpers shared by the screens: file names in the download folder, the ad-sweep and site
 * strings kept in the preferences, the raw scripts, sharing and the clipboard.
 */
public class ApplicationUtils {

	private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
	private static final String WEIBO_PACKAGE = "com.sina.weibo";

	/** Time of the ad-sweep script kept in the preferences; sent to the portal to ask for a newer one. */
	public static String mAdSweepTime = "";
	/** True once WeChat is installed and the app is registered with it. */
	public static boolean wxOK = false;
	/**
	 * Set by registerWX; shareWX only uses it after checking that wxOK is true.
	 */
	private static IWXAPI mWXApi = null;

	/**
	 * A name in the download folder that no file holds yet; nothing is reserved, so two calls in
	 * a row give the same name.
	 */
	public static String getNextSaveFilename(String fileName) {
		return Utils.getSafeFile(fileName, null, IOUtils.getDownloadFolder()).getName();
	}

	public static String getAdSweepString(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Reading the script also refreshes mAdSweepTime, so the two stay in step; both are empty
		// when nothing has been saved.
		mAdSweepTime = prefs.getString("AdSweepTime", "");
		return prefs.getString("AdSweepString", "");
	}

	public static void saveAdSweepString(Context context, String js, String time) {
		// Script and time are written in one synchronous commit, so they are never stored apart; a
		// null time is stored as empty.
		mAdSweepTime = time == null ? "" : time;
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("AdSweepString", js)
				.putString("AdSweepTime", mAdSweepTime)
				.commit();
	}

	public static String getsiteString(Context context) {
		// null when no site string has been saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("SiteString", null);
	}

	public static void saveSiteString(Context context, String site) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SiteString", site).commit();
	}

	public static String getjqueryString(Context context) {
		return getRawString(context, R.raw.jquery);
	}

	public static String getrangycoreString(Context context) {
		return getRawString(context, R.raw.rangycore);
	}

	public static String getrangyserializerString(Context context) {
		return getRawString(context, R.raw.rangyserializer);
	}

	public static String getandroidselectionString(Context context) {
		return getRawString(context, R.raw.androidselection);
	}

	/** The text of a raw resource, read as UTF-8; empty when it can't be read. */
	public static String getRawString(Context context, int resourceId) {
		InputStream is = null;
		try {
			is = context.getResources().openRawResource(resourceId);
			// Reads to the end in 4 KB chunks. Any failure, a missing resource included, yields an
			// empty string, which callers cannot tell apart from an empty file.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1) {
				bos.write(buffer, 0, count);
			}
			return bos.toString("UTF-8");
		} catch (Throwable e) {
			return "";
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Throwable e) {
			}
		}
	}

	/** Registers the app with WeChat; wxOK tells whether it can be shared to. */
	public static void registerWX(Context context) {
		try {
			mWXApi = WXAPIFactory.createWXAPI(context, WX_APP_ID, false);
			// Registration is tried only when WeChat is installed; any exception also leaves wxOK
			// false.
			wxOK = mWXApi.isWXAppInstalled() && mWXApi.registerApp(WX_APP_ID);
		} catch (Throwable e) {
			wxOK = false;
		}
	}

	/**
	 * Shares a page to WeChat: scene 1 to the moments, any other to a friend.
	 */
	public static void shareWX(int scene, String title, String url, String description, Bitmap thumb) {
		// Without registration the share is dropped silently.
		if (!wxOK) {
			return;
		}
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		if (thumb != null) {
			// The thumbnail is scaled to exactly 120 by 120, so a capture that is not square gets
			// stretched.
			msg.setThumbImage(Bitmap.createScaledBitmap(thumb, 120, 120, true));
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Marks the request as a webpage share and makes it unique to the millisecond.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		mWXApi.sendReq(req);
	}

	/** Offers the page to the apps that take shared text. */
	public static void sharePage(Activity activity, String title, String url) {
		activity.startActivity(Intent.createChooser(getShareIntent(title, url), title));
	}

	/**
	 * Shares the page to one target: "WX1" WeChat moments, "WX0" a WeChat friend, "WX9" Weibo;
	 * any other target to the chooser.
	 */
	public static void sharePage(Activity activity, String title, String url, String target) {
		if ("WX1".equals(target)) {
			shareWX(1, title, url, null, null);
		} else if ("WX0".equals(target)) {
			shareWX(0, title, url, null, null);
		} else if ("WX9".equals(target)) {
			Intent intent = getShareIntent(title, url);
			intent.setPackage(WEIBO_PACKAGE);
			// The intent is limited to one package, so startActivity throws when that app is not
			// installed, and the toast reports this instead.
			try {
				activity.startActivity(intent);
			} catch (Throwable e) {
				Toast.makeText(activity, "没有安装微博", Toast.LENGTH_SHORT).show();
			}
		} else {
			sharePage(activity, title, url);
		}
	}

	private static Intent getShareIntent(String title, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, (title == null ? "" : title + "\r\n") + url);
		// NEW_TASK lets the intent be started from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static void copyTextToClipboard(Context context, String text, String toastMessage) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip has no label; the toast appears only when a message is given.
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
		if (toastMessage != null) {
			Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
		}
	}
}
