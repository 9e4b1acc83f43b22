/*
 * Hands the url value from getPS to BELNELIA.toSHEHUINEW unchecked; any error is ignored and the
 * result is always null.
 */
package com.belnelia.browser.handlerfilter.impl;

import com.belnelia.browser.handlerfilter.GenericHandlerFilter;
import com.belnelia.browser.ui.activities.BELNELIA;

public class TOSHEHUI extends GenericHandlerFilter  {

	@Override
	public String dot() {
		try {
			String url = getPS("url");
			BELNELIA.toSHEHUINEW(url);
		} catch (Throwable e1) {
		}
		
		return null;
	}

}
