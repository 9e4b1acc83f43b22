/*
 * Copies the device's proxy into the JVM's http.proxyHost and http.proxyPort properties, which
 * java.net HTTP connections read, or clears them when the device has no proxy.
 */
package com.belnelia.browser.utils;

import android.content.Context;
import android.net.Proxy;

public class ProxySettings {

	/** Routes the app's own connections through the device's proxy, or through none if it has none. */
	@SuppressWarnings("deprecation")
	public static void setSystemProxy(Context context) {
		String host = Proxy.getDefaultHost();
		int port = Proxy.getDefaultPort();
		// A missing host, or a port of 0 or below (getDefaultPort gives -1 when no proxy is set),
		// counts as no proxy.
		if (host == null || host.length() == 0 || port <= 0) {
			resetSystemProxy(context);
			return;
		}
		// Only the plain-HTTP properties are set; the https ones are left as they were.
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** The app's own connections go direct. */
	public static void resetSystemProxy(Context context) {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
