/*
 * Logs in with u and p, where p may be DES-hex-wrapped with a "&t=" suffix. On success it shows an
 * alert and stores the username and a freshly wrapped password in default shared preferences, then
 * navigates to rurl or about:blank. On failure it clears the in-memory password and the stored
 * password but still stores the username.
 */
package com.belnelia.browser.handlerfilter.impl;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belnelia.browser.handlerfilter.GenericHandlerFilter;
import com.belnelia.browser.ui.activities.BELNELIA;
import com.belnelia.browser.utils.DESTool;

import java.util.Date;

public class LOGIN extends GenericHandlerFilter  {
	
	@Override
	public String dot() {
		try {
			String u = getPS("u");
			String p = getPS("p");
			// If either value is missing or empty, no login is attempted.
			if(u==null || u.equals("") || p==null || p.equals("")) 
			{
				//do nothing
			}else if(p!=null)
			{
				try
				{
					String spassword = DESTool.DESunwrapFromHexStr(p);
					int i = spassword.lastIndexOf("&t=");
					if(i!=-1)
					{
						spassword = spassword.substring(0,i);
					}
					// If unwrapping throws, p stays as given, so a plain password also works.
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
				if(BELNELIA.isYmailLogined())
				{
					//logined
					BELNELIA.mMainActivity.alertBox("登录成功正在进入...", null, true);
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BELNELIA.mMainActivity).edit();
					editor.putString("BELNELIA_USERNAME", u);
					
					try {
						// Appending the current time makes each stored value differ, and the "&t="
						// suffix is what the unwrap step above removes.
						String et = DESTool.DESwrapToHexStr(p+ "&t=" + new Date().getTime());
						// If wrapping fails, the password key is left as it was while the username
						// is still committed.
						editor.putString("BELNELIA_PASSWORD", et);
					} catch (Throwable e) {
					}
					
					// commit() writes synchronously before navigation starts.
					editor.commit();
					
					String rurl = getPS("rurl");
					if(rurl!=null && rurl.trim().length()>0)
					{
						BELNELIA.mMainActivity.navigateToUrl(rurl);	
					}else
					{
						BELNELIA.mMainActivity.navigateToUrl("about:blank");
					}
				}else
				{
					BELNELIA.password = null;
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BELNELIA.mMainActivity).edit();
					editor.putString("BELNELIA_USERNAME", u);
					// Only the password is removed; the username written above stays.
					editor.remove("BELNELIA_PASSWORD");
					editor.commit();
				}
			}
		} catch (Throwable e1) {
		}
		
		return null;
	}

}
