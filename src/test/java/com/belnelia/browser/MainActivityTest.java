/*
 * Tests MainActivity's start, the URL bar, commands, web settings taken from preferences and the
 * custom home page. Each test starts the app through AppTestSupport and acts through views or menu
 * items. It then checks the tab's ShadowWebView: the last URL loaded, or for the start page, which
 * is loaded as data, the base URL passed with it.
 */
package com.belnelia.browser;

import static com.belnelia.browser.AppTestSupport.startApp;
import static com.belnelia.browser.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.belnelia.browser.service.YMService;
import com.belnelia.browser.ui.activities.MainActivity;
import com.belnelia.browser.ui.activities.preferences.HomepagePreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static String lastDialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Returns null when no dialog has been shown. Otherwise it returns the message of the
		// latest dialog as a string.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static String shownUrl(MainActivity activity) {
		ShadowWebView web = shadowOf(activity.mCurrentWebView);
		// A URL loaded with loadUrl takes precedence. Otherwise the base URL of the last
		// loadDataWithBaseURL is used, which is how the start page is shown.
		return web.getLastLoadedUrl() != null ? web.getLastLoadedUrl() : web.getLastLoadDataWithBaseURL().baseUrl;
	}

	@Test
	public void startShowsTheHomePageInTheFirstTabAndStartsTheService() {
		MainActivity activity = startApp();
		// One child in the flipper means exactly one tab.
		assertEquals(1, activity.mViewFlipper.getChildCount());
		ShadowWebView.LoadDataWithBaseURL start = shadowOf(activity.mCurrentWebView).getLastLoadDataWithBaseURL();
		assertEquals("about:start", start.baseUrl);
		assertTrue(start.data.contains("起始页"));
		// murl stays null while only the start page has been shown.
		assertNull(activity.murl);
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(YMService.class.getName(), service.getComponent().getClassName());
		// Tags are stripped and whitespace is collapsed for this printed line only, and nothing is
		// asserted on it.
		System.out.println("MainActivity started; home page " + start.baseUrl + " shows: " + start.data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
	}

	@Test
	public void typedUrlLoadsInTheCurrentTab() {
		MainActivity activity = startApp();
		((EditText) activity.findViewById(R.id.UrlText)).setText("www.example.org/page.html");
		activity.findViewById(R.id.GoBtn).performClick();
		AppTestSupport.idle();
		assertEquals("http://www.example.org/page.html", shadowOf(activity.mCurrentWebView).getLastLoadedUrl());
		assertEquals("http://www.example.org/page.html", activity.murl);
	}

	@Test
	public void typedCommandRunsAndUnknownCommandIsReported() {
		MainActivity activity = startApp();
		EditText urlText = (EditText) activity.findViewById(R.id.UrlText);
		// The percent-encoded url parameter must be decoded before it is loaded.
		urlText.setText("belnelia:tourl?url=http%3A%2F%2Fwww.example.org%2Fnews");
		activity.findViewById(R.id.GoBtn).performClick();
		waitFor("tourl", () -> "http://www.example.org/news".equals(shadowOf(activity.mCurrentWebView).getLastLoadedUrl()));

		urlText.setText("belnelia:nosuch?x=1");
		activity.findViewById(R.id.GoBtn).performClick();
		// An unknown command is reported with its name in upper case.
		waitFor("alert", () -> lastDialogMessage() != null && lastDialogMessage().contains("没有这个命令 BELNELIA:NOSUCH"));
	}

	@Test
	public void scriptAndPluginPreferencesHoldInTheTabs() {
		// commit writes synchronously, so both values are stored before the app starts and builds
		// its tab.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("BrowserEnableJavascript", false).putString("BrowserEnablePlugins", "OFF").commit();
		WebSettings settings = startApp().mCurrentWebView.getSettings();
		assertFalse(settings.getJavaScriptEnabled());
		assertEquals(WebSettings.PluginState.OFF, settings.getPluginState());
	}

	@Test
	public void customHomePageIsSavedAndReloadHomeLoadsIt() {
		MainActivity activity = startApp();
		// Menu item 1 must open the home page preference screen.
		shadowOf(activity).clickMenuItem(1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomepagePreferenceActivity.class.getName(), next.getComponent().getClassName());

		HomepagePreferenceActivity prefs = Robolectric.buildActivity(HomepagePreferenceActivity.class, next).setup().get();
		Spinner spinner = (Spinner) prefs.findViewById(R.id.BaseSpinnerCustomPreferenceSpinner);
		assertEquals(0, spinner.getSelectedItemPosition());
		// Position 0 is selected at first, and choosing position 2 must enable the custom URL
		// field.
		spinner.setSelection(2);
		AppTestSupport.idle();
		EditText custom = (EditText) prefs.findViewById(R.id.BaseSpinnerCustomPreferenceEditText);
		assertTrue(custom.isEnabled());
		custom.setText("http://www.example.org/home");
		((Button) prefs.findViewById(R.id.BaseSpinnerCustomPreferenceOk)).performClick();
		assertTrue(prefs.isFinishing());

		// reloadHome must load the saved custom URL. shownUrl accepts either kind of load.
		activity.reloadHome();
		AppTestSupport.idle();
		assertEquals("http://www.example.org/home", shownUrl(activity));
		assertNotNull(activity.murl);
	}
}
