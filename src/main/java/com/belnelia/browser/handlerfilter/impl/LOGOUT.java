/*
 * Logs out if logged in, then checks the state again. When now logged out, it alerts, clears the
 * in-memory and stored password, and navigates to rurl or about:blank; otherwise it shows a
 * failure alert. When already logged out on entry, it skips logoutYmail and goes straight to
 * cleanup.
 */
package com.belnelia.browser.handlerfilter.impl;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belnelia.browser.handlerfilter.GenericHandlerFilter;
import com.belnelia.browser.ui.activities.BELNELIA;

public class LOGOUT extends GenericHandlerFilter  {

	@Override
	public String dot() {
		try {
			if(BELNELIA.isYmailLogined())
			{
				BELNELIA.logoutYmail();
			}
			if(!BELNELIA.isYmailLogined())
			{
				//logged out
				BELNELIA.mMainActivity.alertBox("登出成功", null, true);
				BELNELIA.password = null;
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BELNELIA.mMainActivity).edit();
				// The stored username is kept.
				editor.remove("BELNELIA_PASSWORD");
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
				//logout fail
				BELNELIA.mMainActivity.alertBox("登出失败", null, true);
			}
		} catch (Throwable e1) {
		}
		
		return null;
	}

}
