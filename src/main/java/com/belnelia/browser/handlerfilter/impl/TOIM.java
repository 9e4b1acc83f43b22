/*
 * Passes url, uid and mess from getPS straight to BELNELIA.toIMNEW without checking them; errors
 * are swallowed and null is returned.
 */
package com.belnelia.browser.handlerfilter.impl;

import com.belnelia.browser.handlerfilter.GenericHandlerFilter;
import com.belnelia.browser.ui.activities.BELNELIA;

public class TOIM extends GenericHandlerFilter  {

	
	@Override
	public String dot() {
		try {
			String url = getPS("url");
			String uid = getPS("uid");
			String mess = getPS("mess");
			BELNELIA.toIMNEW(url, uid, mess);
		} catch (Throwable e1) {
		}
		
		return null;
	}

}
