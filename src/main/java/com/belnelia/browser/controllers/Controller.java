/*
 * A single shared instance, reached through getInstance, that screens use to get the main
 * activity's default preferences and to keep the list of finished downloads that MainActivity
 * appends to.
 */
package com.belnelia.browser.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belnelia.browser.model.items.DownloadItem;
import com.belnelia.browser.ui.activities.BELNELIA;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state shared by the screens: the preferences, the finished downloads and the list of
 * sites shown in their mobile view.
 */
public final class Controller {

	private static Controller INSTANCE = null;

	private List<DownloadItem> mDownloadList = new ArrayList<DownloadItem>();
	private List<String> mMobileViewUrlList = new ArrayList<String>();

	/**
	 * Created lazily on the first call, and synchronized so that two threads asking at the same
	 * moment still share one instance.
	 */
	public static synchronized Controller getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new Controller();
		}
		return INSTANCE;
	}

	private Controller() {
	}

	public SharedPreferences getPreferences() {
		// Looked up on every call through BELNELIA.mMainActivity, so this only works once that
		// field holds the main activity.
		return PreferenceManager.getDefaultSharedPreferences(BELNELIA.mMainActivity);
	}

	public synchronized void addToDownload(DownloadItem item) {
		mDownloadList.add(item);
	}

	/**
	 * Returns the live list itself, not a copy, so later additions show up in it; the lock covers
	 * only this call, not any iteration the caller does.
	 */
	public synchronized List<DownloadItem> getDownloadList() {
		return mDownloadList;
	}

	public List<String> getMobileViewUrlList(Context context) {
		return mMobileViewUrlList;
	}
}
