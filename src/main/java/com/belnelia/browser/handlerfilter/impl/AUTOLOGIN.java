/*
 * Logs in with the u and p values from getPS unless a login already exists, then navigates to rurl
 * or reloads home when rurl is "reloadHome". A static timestamp throttles the handler, so a call
 * within 5 seconds of the previous one does nothing. The finally block refreshes that timestamp
 * even on early returns and errors. The p value is DES-unwrapped from hex and a trailing "&t=..."
 * part is cut off; if unwrapping throws, the raw p is used.
 */
package com.belnelia.browser.handlerfilter.impl;

import com.belnelia.browser.handlerfilter.GenericHandlerFilter;
import com.belnelia.browser.ui.activities.BELNELIA;
import com.belnelia.browser.utils.DESTool;

import java.util.Date;

public class AUTOLOGIN extends GenericHandlerFilter  {

	/**
	 * Time in ms of the previous dot() call; 0 means it never ran, so the first call is never
	 * throttled.
	 */
	static long lastHomeTime = 0;
	@Override
	public String dot() {
		try {
			if(lastHomeTime>0)
			{
				long ctime = new Date().getTime();
				// Example: previous call at 10000 ms and now 13000 ms gives 3000 < 5000, so it
				// returns at once; finally still moves the timestamp to 13000, so rapid repeated
				// calls keep extending the window.
				if(lastHomeTime > 0 && ctime - lastHomeTime < 5*1000)
				{
					return null;
				}
			}
			
			if(BELNELIA.isYmailLogined())
			{
				String rurl = getPS("rurl");
				if(rurl!=null && rurl.trim().length()>0)
				{
					if(rurl.equals("reloadHome"))
					{
						BELNELIA.mMainActivity.reloadHome();
					}else
					{
						BELNELIA.mMainActivity.navigateToUrl(rurl);	
					}
				}
				
				return null;
			}
			
			String u = getPS("u");
			String p = getPS("p");
			if(u==null || u.equals("") || p==null || p.equals("")) 
			{
				//do nothing
			}else if(p!=null)
			{
				try
				{
					String spassword = DESTool.DESunwrapFromHexStr(p);
					// lastIndexOf cuts only the final suffix, so "secret&t=123" becomes "secret".
					int i = spassword.lastIndexOf("&t=");
					if(i!=-1)
					{
						spassword = spassword.substring(0,i);
					}
					// An empty unwrap result keeps the original p.
					if(spassword!=null && !spassword.equals(""))	p = spassword;
				}catch (Throwable e) 
				{
				}
			}
			
			if(u!=null && !u.equals("") && p!=null && !p.equals("") )
			{
				BELNELIA.username = u;
				BELNELIA.password = p;
				BELNELIA.loginYmail();
				// Navigation to rurl happens only when this login attempt succeeded.
				if(BELNELIA.isYmailLogined())
				{
					//logined
					String rurl = getPS("rurl");
					if(rurl!=null && rurl.trim().length()>0)
					{
						if(rurl.equals("reloadHome"))
						{
							BELNELIA.mMainActivity.reloadHome();
						}else
						{
							BELNELIA.mMainActivity.navigateToUrl(rurl);	
						}
					}
				}
			}
		} catch (Throwable e1) {
		} finally {
			lastHomeTime = new Date().getTime();
		}
		return null;
	}

}
