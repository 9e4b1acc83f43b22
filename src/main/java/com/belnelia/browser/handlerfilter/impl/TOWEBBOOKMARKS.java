/*
 * Calls BELNELIA.toWEBBOOKMARKS with no parameters; any error is ignored and null is always
 * returned.
 */
package com.belnelia.browser.handlerfilter.impl;

import com.belnelia.browser.handlerfilter.GenericHandlerFilter;
import com.belnelia.browser.ui.activities.BELNELIA;

public class TOWEBBOOKMARKS extends GenericHandlerFilter  {

	@Override
	public String dot() {
		try {
			BELNELIA.toWEBBOOKMARKS();
		} catch (Throwable e1) {
		}
		
		return null;
	}

}
