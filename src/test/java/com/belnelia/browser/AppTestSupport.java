/*
 * Gives the Robolectric tests a shared start. PORTAL starts once, when the class is first loaded,
 * and serves every test in the JVM. startApp clears the static login state in BELNELIA, registers
 * the bookmarks provider under the authority browser and builds MainActivity through setup. The
 * idle, closeDialogs and waitFor methods then run the main looper so queued UI work finishes
 * before a test asserts.
 */
package com.belnelia.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.belnelia.browser.ui.activities.BELNELIA;
import com.belnelia.browser.ui.activities.MainActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.BrowserBookmarksProvider;
import stubs.PortalServer;

/**
 * Starts the app as its launcher would, with the portal stand-in on 127.0.0.1:80 (reached through
 * the hosts file that surefire's argLine names) and the bookmarks provider stand-in registered.
 */
public final class AppTestSupport {

	public static final String USER = "alice";
	public static final String PASSWORD = "secret";
	public static final PortalServer PORTAL = startPortal();

	private AppTestSupport() {
	}

	/**
	 * This runs from the static initialiser, so a failure surfaces as an
	 * ExceptionInInitializerError in the first test that touches the class.
	 */
	private static PortalServer startPortal() {
		PortalServer portal = new PortalServer(80);
		try {
			portal.start();
		} catch (Exception e) {
			throw new IllegalStateException("portal stand-in could not start on port 80", e);
		}
		return portal;
	}

	/** Forgets what an earlier test left in the app's static state, then launches MainActivity. */
	public static MainActivity startApp() {
		// put restores the password on every start, so a test that changed the account does not
		// carry the change into the next one.
		PORTAL.accounts.put(USER, PASSWORD);
		BELNELIA.setYmailLogined(false);
		BELNELIA.setYmailSessionid(null);
		BELNELIA.username = null;
		BELNELIA.password = null;
		BELNELIA.mCheckMsg = null;
		Robolectric.buildContentProvider(BrowserBookmarksProvider.class).create("browser");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** Alerts close themselves 3 s later from another thread; closed now, that comes to nothing in a later test. */
	public static void closeDialogs() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			dialog.dismiss();
		}
		// reset empties the list of shown dialogs that the tests scan, so an alert from an earlier
		// step can no longer satisfy a check.
		ShadowDialog.reset();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the UI thread's work until the condition holds; fails after ten seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is wall-clock time. Each round idles the looper before testing, so work
		// already queued is seen first. The 50 ms sleep gives background threads time to post more
		// work.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
