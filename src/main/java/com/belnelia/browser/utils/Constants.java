/*
 * Holds constants shared across the app, such as the default user agent.
 */
package com.belnelia.browser.utils;

public class Constants {

	/** Empty: the callers then use the WebView's own user agent. */
	public static final String USER_AGENT_DEFAULT = "";
}
