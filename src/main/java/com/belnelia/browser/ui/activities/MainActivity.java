/*
 * Drives the browser window. onCreate builds the address bar, the Go button and the fling
 * detector, then opens the first tab. addTab creates CustomWebViews wired to this class's clients
 * and keeps mCurrentWebView, murl and mtitle in step through setCurrentWebView. navigateToUrl
 * sends belnelia: commands to HandlerFilterLoader, the start page to a raw resource and any other
 * URL to the current tab. Downloads go out through startDownload, which records per-item options
 * in mPendingDownloads, and come back in onDownloadEvent, which converts, lists, announces and
 * optionally uploads them.
 */
package com.belnelia.browser.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.belnelia.browser.R;
import com.belnelia.browser.controllers.Controller;
import com.belnelia.browser.events.EventConstants;
import com.belnelia.browser.events.IDownloadEventsListener;
import com.belnelia.browser.handlerfilter.HandlerFilterLoader;
import com.belnelia.browser.model.items.DownloadItem;
import com.belnelia.browser.ui.activities.preferences.HomepagePreferenceActivity;
import com.belnelia.browser.ui.components.CustomWebView;
import com.belnelia.browser.ui.components.CustomWebViewDownloadListener;
import com.belnelia.browser.ui.runnables.MessageRunnable;
import com.belnelia.browser.utils.ApplicationUtils;
import com.belnelia.browser.utils.IOUtils;
import com.belnelia.browser.utils.UrlUtils;
import com.belnelia.browser.utils.html.HtmlTokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Hashtable;

/**
 * The browser's main screen: an address field, and the tabs, each a CustomWebView, in a
 * ViewFlipper. Its methods may be called from worker threads; their UI work runs on the UI thread.
 */
public class MainActivity extends Activity implements IDownloadEventsListener {

	private static final String HOME_PAGE_PREFERENCE = "GeneralHomePage";
	private static final String START_PAGE = "about:start";
	private static final int MENU_HOME_PAGE = 1;
	/**
	 * Given to MessageRunnable together with the dialog, for alerts opened with autoClose.
	 */
	private static final long ALERT_CLOSE_DELAY = 3000;

	/** Most tabs kept open; the portal may change it (AUTOCHECK). */
	public static int maxWin = 10;

	public CustomWebView mCurrentWebView;
	public ViewFlipper mViewFlipper;
	/** The current tab's URL, null on the home page. */
	public String murl;
	public String mtitle;

	private EditText mUrlEditText;
	private GestureDetector mGestureDetector;
	/** Per download: whether it is kept as text, and the command run when it has finished. */
	private Hashtable<DownloadItem, Object[]> mPendingDownloads = new Hashtable<DownloadItem, Object[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		BELNELIA.init(this);
		// Sets ApplicationUtils.wxOK, which decides whether WeChat shares are sent at all.
		ApplicationUtils.registerWX(this);

		mViewFlipper = (ViewFlipper) findViewById(R.id.ViewFlipper);
		mUrlEditText = (EditText) findViewById(R.id.UrlText);
		Button goButton = (Button) findViewById(R.id.GoBtn);
		goButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				navigateToUrl(mUrlEditText.getText().toString());
			}
		});
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The fling counts only if its horizontal travel is more than three times its
				// vertical travel, its horizontal speed is above 1000 px/s, and more than one tab
				// is open. Example: dx 300 against dy 50 passes, since 300 > 150.
				if (e1 != null && Math.abs(e2.getX() - e1.getX()) > 3 * Math.abs(e2.getY() - e1.getY())
						&& Math.abs(velocityX) > 1000 && mViewFlipper.getChildCount() > 1) {
					if (velocityX < 0) {
						mViewFlipper.showNext();
					} else {
						mViewFlipper.showPrevious();
					}
					// ViewFlipper wraps around at both ends; the new tab's URL and title are then
					// copied into the fields and the address bar.
					setCurrentWebView((CustomWebView) mViewFlipper.getCurrentView());
					return true;
				}
				return false;
			}
		});

		// addTab posts its work, but here it runs at once because onCreate is already on the UI
		// thread.
		addTab(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_HOME_PAGE, 0, R.string.HomepagePreferenceActivity_Title);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_HOME_PAGE) {
			startActivity(new Intent(this, HomepagePreferenceActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Every touch on a tab: a horizontal fling switches to the next or previous tab. */
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	public void alertBox(String title, String msg) {
		alertBox(title, msg, false);
	}

	/** A dialog with title and message; with autoClose it is cancelled after a few seconds. */
	public void alertBox(final String title, final String msg, final boolean autoClose) {
		// The dialog is built and shown on the UI thread, so worker threads may call this; any
		// failure in building or showing it is logged, not thrown.
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(msg)
							.setPositiveButton(android.R.string.ok, null).create();
					dialog.show();
					if (autoClose) {
						new Thread(new MessageRunnable(dialog, ALERT_CLOSE_DELAY)).start();
					}
				} catch (Throwable e) {
					BELNELIA.log(e);
				}
			}
		});
	}

	public void navigateToUrl(final String url) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Null or blank input is ignored without any feedback.
				if (url == null || url.trim().equals("")) {
					return;
				}
				String curl = url.trim();
				// The scheme check ignores case; these commands never reach the WebView.
				if (curl.toLowerCase().startsWith("belnelia:")) {
					HandlerFilterLoader.doHandlerFilter(curl, true);
				} else if (curl.equals(START_PAGE)) {
					// The start page is loaded with START_PAGE as both base and history URL, so
					// getUrl reports START_PAGE and setCurrentWebView turns it back into an empty
					// address bar.
					murl = null;
					mtitle = null;
					mUrlEditText.setText(null);
					mCurrentWebView.viewsource = false;
					mCurrentWebView.loadDataWithBaseURL(START_PAGE,
							ApplicationUtils.getRawString(MainActivity.this, R.raw.start), "text/html", "UTF-8", START_PAGE);
				} else {
					// Whatever UrlUtils.checkUrl returns is what gets shown in the bar and loaded.
					curl = UrlUtils.checkUrl(curl);
					murl = curl;
					mUrlEditText.setText(curl);
					mCurrentWebView.viewsource = false;
					mCurrentWebView.loadUrl(curl);
				}
			}
		});
	}

	public void navigateToUrlTab(final String url) {
		runOnUiThread(new Runnable() {
			public void run() {
				addTab(false, mViewFlipper.getDisplayedChild(), url);
			}
		});
	}

	public void addTab(boolean navigateToHome) {
		addTab(navigateToHome, -1, null);
	}

	/** Opens a tab showing the given URL, after the current one. */
	public void addTab(String url) {
		// This reads the displayed index on the calling thread, so call it on the UI thread;
		// navigateToUrlTab does the same read inside its posted runnable, so other threads can use
		// it.
		addTab(false, mViewFlipper.getDisplayedChild(), url);
	}

	/**
	 * Opens a tab after the one at index (-1: at the end) and makes it current; with
	 * navigateToHome it shows the home page, else the given URL if any. Past maxWin tabs the
	 * oldest other tab is closed.
	 */
	public void addTab(final boolean navigateToHome, final int index, final String url) {
		runOnUiThread(new Runnable() {
			public void run() {
				CustomWebView webView = new CustomWebView(MainActivity.this);
				webView.setWebViewClient(new TabWebViewClient());
				webView.setWebChromeClient(new TabWebChromeClient());
				webView.setDownloadListener(new CustomWebViewDownloadListener(webView));
				// An index outside the current children, -1 included, appends the tab at the end.
				if (index >= 0 && index < mViewFlipper.getChildCount()) {
					mViewFlipper.addView(webView, index + 1);
				} else {
					mViewFlipper.addView(webView);
				}
				// A maxWin of 0 or less turns the limit off. Only one tab is closed per call, so
				// if maxWin drops below the number of open tabs, the surplus goes one tab per new
				// tab. Example: with maxWin 10, adding an 11th tab closes child 0.
				if (mViewFlipper.getChildCount() > maxWin && maxWin > 0) {
					CustomWebView oldest = (CustomWebView) mViewFlipper.getChildAt(mViewFlipper.getChildAt(0) == webView ? 1 : 0);
					mViewFlipper.removeView(oldest);
					oldest.destroy();
				}
				// The index is looked up again because removing the oldest tab shifts the new one
				// down.
				mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(webView));
				setCurrentWebView(webView);
				// navigateToUrl runs at once here, on the UI thread, and acts on mCurrentWebView,
				// which has just been set to the new tab.
				if (navigateToHome) {
					reloadHome();
				} else if (url != null) {
					navigateToUrl(url);
				}
			}
		});
	}

	private void setCurrentWebView(CustomWebView webView) {
		mCurrentWebView = webView;
		String url = webView.getUrl();
		// START_PAGE is never shown in the address bar; a tab that has no URL yet also gives null.
		murl = (url == null || url.equals(START_PAGE)) ? null : url;
		mtitle = webView.getTitle();
		mUrlEditText.setText(murl);
	}

	public void reloadHome() {
		// Falls back to START_PAGE when no home page has been stored.
		navigateToUrl(PreferenceManager.getDefaultSharedPreferences(this).getString(HOME_PAGE_PREFERENCE, START_PAGE));
	}

	public void openBookmarksHistoryActivity() {
		startActivity(new Intent(this, BookmarksListActivity.class));
	}

	public void updateNewBELNELIA(final String vno, final String vdes) {
		runOnUiThread(new Runnable() {
			public void run() {
				// OK sends the current tab to the download URL that BELNELIA gives for version
				// vno.
				new AlertDialog.Builder(MainActivity.this).setTitle("发现新版本 " + vno + ", 要更新吗?").setMessage(vdes)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								navigateToUrl(BELNELIA.getBelneliaDownloadUrl(vno));
							}
						}).setNegativeButton(android.R.string.cancel, null).create().show();
			}
		});
	}

	/**
	 * Shares on its own thread: type 0 to a WeChat friend, 1 to the WeChat moments, 9 to Weibo,
	 * 10 to the apps; withThumb sends the current tab's picture along to WeChat.
	 */
	public void threadShareWX(final int type, final String title, final String url, final String description, final boolean withThumb) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Types 9 and 10 go to ApplicationUtils.sharePage; any other value is passed
					// on as the WeChat scene, where 1 means moments and everything else means a
					// friend.
					if (type == 9) {
						ApplicationUtils.sharePage(MainActivity.this, title, url, "WX9");
					} else if (type == 10) {
						ApplicationUtils.sharePage(MainActivity.this, title, url);
					} else {
						Bitmap thumb = withThumb ? CustomWebView.captureWebViewVisibleSize(mCurrentWebView) : null;
						ApplicationUtils.shareWX(type, title, url, description, thumb);
					}
				} catch (Throwable e) {
					// Any failure surfaces as an auto-closing alert, which alertBox posts to the
					// UI thread.
					alertBox("分享失败 : " + e.getMessage(), null, true);
				}
			}
		}).start();
	}

	/** The WebView's download, after its confirm dialog, and the image and link downloads. */
	public void doDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength,
			boolean unused, String pageUrl) {
		// The referer here is the page URL passed in, whereas the other overloads use the current
		// tab's murl.
		startDownload(url, contentDisposition, pageUrl, false, null);
	}

	/** Saves the page (as text with asText), and uploads it to the net disk with toNetDisk. */
	public void doDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength,
			boolean unused, boolean asText, boolean toNetDisk) {
		doDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength, unused, asText, toNetDisk, null);
	}

	/** As above; deleteLocal "true" removes the local file once it is uploaded. */
	public void doDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength,
			boolean unused, boolean asText, boolean toNetDisk, String deleteLocal) {
		// A null command means nothing is uploaded once the download finishes.
		startDownload(url, contentDisposition, murl, asText,
				toNetDisk ? getUploadCommand(url, false, null, null, null, deleteLocal) : null);
	}

	/** As above; with toBK the upload is also posted to the blog and shared as toWXType says. */
	public void doDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength,
			boolean unused, boolean asText, boolean toNetDisk, boolean toBK, String toWXType, String plTitle, String plText) {
		startDownload(url, contentDisposition, murl, asText,
				toNetDisk ? getUploadCommand(url, toBK, toWXType, plTitle, plText, null) : null);
	}

	/** The upload command for NFUPLOAD, less the file name, which the download decides. */
	private String getUploadCommand(String pageUrl, boolean toBK, String toWXType, String plTitle, String plText, String deleteLocal) {
		return "&url=" + encode(pageUrl) + "&toBK=" + toBK + "&toWXType=" + encode(toWXType) + "&plTitle=" + encode(plTitle)
				+ "&plText=" + encode(plText) + "&deleteLocal=" + encode(deleteLocal);
	}

	private static String encode(String value) {
		try {
			// null becomes an empty value, so every key is always present in the command;
			// URLEncoder turns spaces into '+'.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (Throwable e) {
			return "";
		}
	}

	private void startDownload(final String url, final String contentDisposition, final String referer, final boolean asText,
			final String uploadCommand) {
		// Runs on the UI thread because DownloadItem.startDownload must be called there.
		runOnUiThread(new Runnable() {
			public void run() {
				DownloadItem item = new DownloadItem(MainActivity.this, url, referer, contentDisposition);
				// The options are stored before the download starts, so even a download that
				// finishes at once finds them. They are keyed by the item itself, and since
				// DownloadItem keeps Object's equals and hashCode, the lookup is by identity.
				mPendingDownloads.put(item, new Object[] { asText, uploadCommand });
				item.startDownload();
			}
		});
	}

	/**
	 * A finished download: kept as text if asked, listed with the Controller, announced, then
	 * uploaded to the net disk if asked.
	 */
	public void onDownloadEvent(String event, Object param) {
		// Events other than a finished download are ignored.
		if (!EventConstants.EVT_DOWNLOAD_ON_FINISHED.equals(event)) {
			return;
		}
		DownloadItem item = (DownloadItem) param;
		// The entry is removed first, so it never outlives the download, whether it failed or not;
		// the result is null for items not started through startDownload.
		Object[] options = mPendingDownloads.remove(item);
		// A failed download is only reported: it is neither listed with the Controller nor
		// uploaded.
		if (item.getErrorMessage() != null) {
			alertBox("下载失败", item.getFileName() + " : " + item.getErrorMessage(), true);
			return;
		}
		File file = new File(IOUtils.getDownloadFolder(), item.getFileName());
		// A failed text conversion also stops the listing and the upload.
		if (options != null && (Boolean) options[0]) {
			try {
				saveAsText(file, item.dcharset != null ? item.dcharset : IOUtils.getFilecharsetHTML(file));
			} catch (Throwable e) {
				alertBox("另存文本失败", e.getMessage(), true);
				return;
			}
		}
		Controller.getInstance().addToDownload(item);
		alertBox(item.getFileName() + " 下载完成", null, true);
		if (options != null && options[1] != null) {
			// Example: file b.pdf with the command from getUploadCommand gives
			// belnelia:nfupload?f=b.pdf&url=...; the file name is encoded here because it is only
			// known once the download exists.
			HandlerFilterLoader.doHandlerFilter("belnelia:nfupload?f=" + encode(item.getFileName()) + options[1], true);
		}
	}

	/** Replaces the HTML file's content by its text, written as UTF-8. */
	private static void saveAsText(File file, String charset) throws Throwable {
		// The whole file is read and its stream closed before the FileOutputStream reopens it,
		// because opening for writing truncates the file. The text is always written as UTF-8,
		// whatever charset it was read with.
		String text;
		FileInputStream fis = new FileInputStream(file);
		try {
			text = new HtmlTokenizer(fis, charset).getTextContent();
		} finally {
			fis.close();
		}
		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(text.getBytes("UTF-8"));
		} finally {
			fos.close();
		}
	}

	/** Keeps the address and title of the current tab and sends its links through navigateToUrl. */
	private class TabWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading these URLs itself; navigateToUrl
			// handles them against the current tab. Every other URL loads normally in this view.
			if (url.toLowerCase().startsWith("belnelia:") || url.equals(START_PAGE)) {
				navigateToUrl(url);
				return true;
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			((CustomWebView) view).notifyPageStarted();
			// Only the visible tab updates the fields and the address bar; a background tab is
			// picked up by setCurrentWebView when it is switched to.
			if (view == mCurrentWebView) {
				setCurrentWebView(mCurrentWebView);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			CustomWebView webView = (CustomWebView) view;
			webView.notifyPageFinished();
			// Runs after every finished page, including pages in background tabs.
			webView.loadAdSweep();
			if (view == mCurrentWebView) {
				setCurrentWebView(mCurrentWebView);
			}
		}
	}

	private class TabWebChromeClient extends WebChromeClient {

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// A background tab's title is read through getTitle once that tab becomes current.
			if (view == mCurrentWebView) {
				mtitle = title;
			}
		}
	}
}
