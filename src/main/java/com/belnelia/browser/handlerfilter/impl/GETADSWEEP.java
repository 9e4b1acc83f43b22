/*
 * Fetches the ad-sweep strings from BELNELIA and saves them through ApplicationUtils, once per
 * process unless isDebug is set or fdo is "true". A non-null result sets doLoaded even when its
 * first entry is blank, and in that case nothing is saved.
 */
package com.belnelia.browser.handlerfilter.impl;

import com.belnelia.browser.handlerfilter.GenericHandlerFilter;
import com.belnelia.browser.ui.activities.BELNELIA;
import com.belnelia.browser.utils.ApplicationUtils;

public class GETADSWEEP extends GenericHandlerFilter  {

	/**
	 * Static, so the flag lasts across instances for the life of the process.
	 */
	static boolean doLoaded = false;
	
	@Override
	public String dot() {
		try {
			String fdo = getPS("fdo");
			if(fdo == null || !fdo.equals("true"))
			{
				if(!BELNELIA.isDebug &&  doLoaded)
				{
					return null;
				}
			}
			
		} catch (Throwable e1) {
			return null;
		}
		try {
			// The return value is discarded.
			ApplicationUtils.getAdSweepString(BELNELIA.mMainActivity);
		} catch (Throwable e1) {
		}
		try {
			String[] rs = BELNELIA.getAdSweepString();
			if(rs !=null) doLoaded = true;
			if(rs !=null && !rs[0].trim().equals(""))
			{
				// rs[0] and rs[1] are saved as a pair; a shorter array throws, the catch absorbs
				// it, and doLoaded stays set.
				ApplicationUtils.saveAdSweepString(BELNELIA.mMainActivity,rs[0],rs[1]);
				doLoaded = true;
			}
		} catch (Throwable e1) {
		}
		
		return null;
	}

}
