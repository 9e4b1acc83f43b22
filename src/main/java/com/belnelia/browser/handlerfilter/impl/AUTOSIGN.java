/*
 * When no username is set, asks BELNELIA.autosign() for a URL and navigates there, unless the
 * trimmed result is empty or contains "noautosign"; errors are swallowed and null is always
 * returned.
 */
package com.belnelia.browser.handlerfilter.impl;

import com.belnelia.browser.handlerfilter.GenericHandlerFilter;
import com.belnelia.browser.ui.activities.BELNELIA;

public class AUTOSIGN extends GenericHandlerFilter  {

	static boolean doLoaded = false;
	
	@Override
	public String dot() {
		try {
			
			// A non-empty username means a login already happened, so autosign is skipped.
			if(BELNELIA.username!=null && !BELNELIA.username.equals("") )
			{
				return null;
			}
			
			String rs = BELNELIA.autosign();
			if(rs !=null && !rs.trim().equals(""))
			{
				rs = rs.trim();
				if(rs.indexOf("noautosign")==-1)
				{
					BELNELIA.mMainActivity.navigateToUrl(rs);
				}
			}
		} catch (Throwable e1) {
		}
		
		return null;
	}

}
