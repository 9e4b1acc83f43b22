/*
 * Replaces ShadowWebView for the tests that install it. It keeps javascript: loads in scripts
 * instead of loading them, so getLastLoadedUrl still names the page, and it fixes the page
 * geometry at 1000 px and scale 1.
 */
package com.belnelia.browser;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * A WebView as a page sees it: a javascript: URL runs in the page shown (kept, the URL stays),
 * the title is the page's own when given, and the page is 1000 px tall at scale 1.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
	/**
	 * Null unless a test sets it; while null, getTitle falls back to ShadowWebView.
	 */
	String title;
	final List<String> scripts = new ArrayList<>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		// Only the prefix is checked, so a script URL never reaches ShadowWebView and leaves no
		// trace in getLastLoadedUrl.
		if (url.startsWith("javascript:"))
			scripts.add(url);
		else
			super.loadUrl(url);
	}

	@Implementation
	@Override
	protected String getTitle() {
		return title != null ? title : super.getTitle();
	}

	@Implementation
	protected float getScale() {
		return 1f;
	}

	@Implementation
	protected int getContentHeight() {
		return 1000;
	}
}
