/*
 * A screen for sharing the page open in the main activity's current WebView, with a title and
 * comment typed by the user. Each of the four share buttons reads that page's title and URL and
 * refuses the start page or two blank fields with an alert. Otherwise it calls doDownloadStart
 * with the page URL, a name built from the title, a channel code ("1", "0", "9" or "10") and both
 * typed texts. Every share button and the close button finish the activity afterwards.
 */
package com.belnelia.browser;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.belnelia.browser.ui.activities.BELNELIA;

public class PLShareActivity extends Activity {
	public EditText plshareTitle;
	public EditText plsharePL;
	public Button plpyqbn, plhybn, plwbbn, plyybn, plclosebn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plshare);
		// The "Url" extra only decides whether to close at once; the buttons read the URL from the
		// WebView instead.
		String fUrl = getIntent().getStringExtra("Url");
		if (fUrl == null || fUrl.equals("")) {
			// finish() only marks the activity for closing; with no return here, onCreate goes on
			// to wire up the views.
			finish();
		}
		plclosebn = (Button) findViewById(R.id.plclosebn);
		plclosebn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		plpyqbn = (Button) findViewById(R.id.plpyqbn);
		plpyqbn.setOnClickListener(new OnClickListener() {

			// Title and URL are read in separate try blocks that swallow any Throwable, so a
			// missing main activity or WebView leaves that value null instead of crashing.
			public void onClick(View v) {
				String tis = null;
				String tiu = null;
				try {
					tis = BELNELIA.mMainActivity.mCurrentWebView.getTitle();
				} catch (Throwable e) {
				}
				try {
					tiu = BELNELIA.mMainActivity.mCurrentWebView.getUrl();
				} catch (Throwable e) {
				}
				// A blank title falls back to the URL, so the file name below is never built from
				// an empty title unless the URL is also empty.
				if (tis == null || tis.trim().equals("")) {
					tis = tiu;
				}
				// A null URL, "about:start" and pages under the bundled startpage assets count as
				// the start page and cannot be shared.
				if (tiu == null || tiu.equals("about:start") || tiu.startsWith("file:///android_asset/startpage/")) {
					BELNELIA.mMainActivity.alertBox("首页不能分享哦", null, true);
				} else {
					String plTitle = plshareTitle.getText().toString();
					String plText = plsharePL.getText().toString();
					// Sharing is cancelled only when both fields are blank; text in either one is
					// enough.
					if (plTitle.trim().equals("") && plText.trim().equals("")) {
						BELNELIA.mMainActivity.alertBox("没有输入内容,分享操作取消", null, true);
					} else {
						// The name is the title plus ".html", e.g. a title "News" gives
						// name="News.html". Across the four buttons only the channel code argument
						// differs.
						BELNELIA.mMainActivity.doDownloadStart(tiu, null, "name=\"" + tis + ".html\"", null, 0, false,
								false, true, true, "1",plTitle, plText);
					}
				}
				// Runs on every path, so the screen closes after an alert as well as after a
				// share.
				finish();
			}
		});
		// Same flow as the button above, sending channel code "0".
		plhybn = (Button) findViewById(R.id.plhybn);
		plhybn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String tis = null;
				String tiu = null;
				try {
					tis = BELNELIA.mMainActivity.mCurrentWebView.getTitle();
				} catch (Throwable e) {
				}
				try {
					tiu = BELNELIA.mMainActivity.mCurrentWebView.getUrl();
				} catch (Throwable e) {
				}
				if (tis == null || tis.trim().equals("")) {
					tis = tiu;
				}
				if (tiu == null || tiu.equals("about:start") || tiu.startsWith("file:///android_asset/startpage/")) {
					BELNELIA.mMainActivity.alertBox("首页不能分享哦", null, true);
				} else {
					String plTitle = plshareTitle.getText().toString();
					String plText = plsharePL.getText().toString();
					if (plTitle.trim().equals("") && plText.trim().equals("")) {
						BELNELIA.mMainActivity.alertBox("没有输入内容,分享操作取消", null, true);
					} else {
						BELNELIA.mMainActivity.doDownloadStart(tiu, null, "name=\"" + tis + ".html\"", null, 0, false,
								false, true, true, "0",plTitle, plText);
					}
				}
				finish();
			}
		});
		// Same flow, sending channel code "9".
		plwbbn = (Button) findViewById(R.id.plwbbn);
		plwbbn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String tis = null;
				String tiu = null;
				try {
					tis = BELNELIA.mMainActivity.mCurrentWebView.getTitle();
				} catch (Throwable e) {
				}
				try {
					tiu = BELNELIA.mMainActivity.mCurrentWebView.getUrl();
				} catch (Throwable e) {
				}
				if (tis == null || tis.trim().equals("")) {
					tis = tiu;
				}
				if (tiu == null || tiu.equals("about:start") || tiu.startsWith("file:///android_asset/startpage/")) {
					BELNELIA.mMainActivity.alertBox("首页不能分享哦", null, true);
				} else {
					String plTitle = plshareTitle.getText().toString();
					String plText = plsharePL.getText().toString();
					if (plTitle.trim().equals("") && plText.trim().equals("")) {
						BELNELIA.mMainActivity.alertBox("没有输入内容,分享操作取消", null, true);
					} else {
						BELNELIA.mMainActivity.doDownloadStart(tiu, null, "name=\"" + tis + ".html\"", null, 0, false,
								false, true, true, "9",plTitle, plText);
					}
				}
				finish();
			}
		});
		// Same flow, sending channel code "10".
		plyybn = (Button) findViewById(R.id.plyybn);
		plyybn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				String tis = null;
				String tiu = null;
				try {
					tis = BELNELIA.mMainActivity.mCurrentWebView.getTitle();
				} catch (Throwable e) {
				}
				try {
					tiu = BELNELIA.mMainActivity.mCurrentWebView.getUrl();
				} catch (Throwable e) {
				}
				if (tis == null || tis.trim().equals("")) {
					tis = tiu;
				}
				if (tiu == null || tiu.equals("about:start") || tiu.startsWith("file:///android_asset/startpage/")) {
					BELNELIA.mMainActivity.alertBox("首页不能分享哦", null, true);
				} else {
					String plTitle = plshareTitle.getText().toString();
					String plText = plsharePL.getText().toString();
					if (plTitle.trim().equals("") && plText.trim().equals("")) {
						BELNELIA.mMainActivity.alertBox("没有输入内容,分享操作取消", null, true);
					} else {
						BELNELIA.mMainActivity.doDownloadStart(tiu, null, "name=\"" + tis + ".html\"", null, 0, false,
								false, true, true, "10",plTitle, plText);
					}
				}
				finish();
			}
		});
		// Both text watchers do nothing; the field contents are read only when a share button is
		// pressed.
		plshareTitle = (EditText) findViewById(R.id.plshareTitle);
		plshareTitle.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		plsharePL = (EditText) findViewById(R.id.plsharePL);
		plsharePL.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Puts the cursor in the comment field so typing can start straight away.
		plsharePL.setFocusable(true);
		plsharePL.setFocusableInTouchMode(true);
		plsharePL.requestFocus();
	}

	/**
	 * Returns true without inflating anything, so the options menu has no items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
}
