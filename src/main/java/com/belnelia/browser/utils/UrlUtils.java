/*
 * Static helpers that decide whether typed text is a URL, build a search URL from a format
 * template, add an http scheme when none is given, and match a URL against the controller's
 * mobile-view list.
 */
package com.belnelia.browser.utils;

import android.content.Context;

import com.belnelia.browser.controllers.Controller;
import com.belnelia.browser.ui.activities.BELNELIA;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

public class UrlUtils {

	public static boolean isUrl(String url) {
		// Any text containing a dot counts as a URL, so "foo.bar" passes. Only the BELNELIA prefix
		// is matched case-insensitively.
		return url.toUpperCase().startsWith("BELNELIA:") || url.equals("about:blank") || url.equals("about:start") || url.contains(".");
	}
	
	public static String getSearchUrl(Context context, String searchTerms) {
		String currentSearchUrl = BELNELIA.getSearchUrl();
		try {
			// "a b" becomes "a+b". If encoding fails, the raw terms are used.
			searchTerms = URLEncoder.encode(searchTerms, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return String.format(currentSearchUrl, searchTerms);
	}

	public static String checkUrl(String url) {
		if (url != null && url.length() > 0 && !url.startsWith("http://") && !url.toUpperCase().startsWith("BELNELIA:") &&
			!url.startsWith("https://") && !url.startsWith("file://") && !url.startsWith("about:blank") && !url.startsWith("about:start"))
			url = "http://" + url;
		
		return url;
	}
	
	public static boolean checkInMobileViewUrlList(Context context, String url) {
		boolean findUrl = false;
		if (url != null) {
			Iterator<String> iter = Controller.getInstance().getMobileViewUrlList(context).iterator();
			// The loop stops at the first list entry found as a substring of the URL.
			while (iter.hasNext() && !findUrl) {
				if (url.contains(iter.next())) 
					findUrl = true;
			}
		}
		return findUrl;
	}
	
}
