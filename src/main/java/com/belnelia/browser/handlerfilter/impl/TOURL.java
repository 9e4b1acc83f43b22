/*
 * Navigates to url, defaulting to about:start when it is blank. Substitution happens only when the
 * URL holds {YMEAEAUTH}, the user is logged in and the host belongs to the configured server. In
 * that case the placeholder becomes a DES-wrapped string of account, password and current time,
 * and {YMEAESERVER} becomes the server name.
 */
package com.belnelia.browser.handlerfilter.impl;

import com.belnelia.browser.handlerfilter.GenericHandlerFilter;
import com.belnelia.browser.ui.activities.BELNELIA;
import com.belnelia.browser.utils.DESTool;

import java.net.URL;
import java.util.Locale;

public class TOURL  extends GenericHandlerFilter  {

	@Override
	public String dot() {
		try {
			String url = getPS("url");
			if(url==null || url.trim().equals("")) url = "about:start";
			//{YMEAEAUTH}
			if(url.indexOf("{YMEAEAUTH}")!=-1 && BELNELIA.isYmailLogined() && BELNELIA.mCheckMsg!=null && BELNELIA.mCheckMsg.iUsername!=null && isServerUrl(url))
			{
				// The millisecond time makes each wrapped value differ.
				String src = "username="+BELNELIA.mCheckMsg.iUsername+"@"+BELNELIA.mCheckMsg.iDomainName+"&password="+BELNELIA.password +"&time="+System.currentTimeMillis();
				String encStr =DESTool.DESwrapToHexStr(src);
				url = url.replace("{YMEAEAUTH}", encStr);
				url = url.replace("{YMEAESERVER}", BELNELIA.servername);
			}
			
			// Outside the condition above, any placeholders stay literally in the URL.
			BELNELIA.mMainActivity.navigateToUrl(url.trim());
		} catch (Throwable e1) {
		}
		
		return null;
	}

	/**
	 * Matches when the host equals the server name or is a subdomain of it, ignoring case. With
	 * server "example.com", "m.example.com" matches but "badexample.com" does not, since the dot
	 * is required. Placeholders are substituted first so the URL parses, and any parse error gives
	 * false.
	 */
	private static boolean isServerUrl(String url) {
		try {
			if(BELNELIA.servername==null) return false;
			String server = String.valueOf(BELNELIA.servername).trim().toLowerCase(Locale.ROOT);
			if(server.equals("")) return false;
			String host = new URL(url.trim().replace("{YMEAESERVER}", BELNELIA.servername).replace("{YMEAEAUTH}", "")).getHost();
			if(host==null) return false;
			host = host.toLowerCase(Locale.ROOT);
			return host.equals(server) || host.endsWith("." + server);
		} catch (Throwable e) {
			return false;
		}
	}

}
