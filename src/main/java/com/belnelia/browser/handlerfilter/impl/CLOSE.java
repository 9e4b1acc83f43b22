/*
 * Shuts the app down by reading an exit code from getPS("code") and flagging the YMService and
 * XiaosuoActivity loops as stopped. It then stops the service, finishes the main activity, waits 3
 * seconds and calls System.exit. Each step has its own catch, so one failure does not block the
 * later steps, and exit always runs.
 */
package com.belnelia.browser.handlerfilter.impl;

import android.content.Intent;

import com.belnelia.browser.handlerfilter.GenericHandlerFilter;
import com.belnelia.browser.service.YMService;
import com.belnelia.browser.tools.XiaosuoActivity;
import com.belnelia.browser.ui.activities.BELNELIA;

public class CLOSE extends GenericHandlerFilter  {

	@Override
	public String dot() {
		// ec stays 0 when code is missing or not numeric; for example, "abc" exits with status 0.
		int ec=0;
		// if the code parameter cannot be read, skip the cleanup and exit directly
		try {
			String code = getPS("code");
			try {
				ec = Integer.parseInt(code);
			} catch (Throwable e) {
			}
			
			try {
				if(BELNELIA.mYMService!=null)
				{
					// The flag is static on YMService but is set only when mYMService is non-null.
					YMService.isStopped = true;
				}
			} catch (Throwable e) {
			}
			
			try{
				if(  XiaosuoActivity.INSTANCE != null)
				{
					XiaosuoActivity.INSTANCE.isStopped =true;
					XiaosuoActivity.INSTANCE.sbf.setLength(0);
					// The buffer is emptied before the reference is dropped.
					XiaosuoActivity.INSTANCE.sbf = null;
				}
			}catch (Throwable e) {
			}
			
			try {
				Intent intent = new Intent(BELNELIA.mMainActivity,YMService.class);
				BELNELIA.mMainActivity.stopService(intent);
			} catch (Throwable e) {
			}
			
			try {
				BELNELIA.mMainActivity.finish();
			} catch (Throwable e) {
			}
		} catch (Throwable e) {
		}
		
		try {
			// Gives the stop flags and finish() 3 seconds to take effect before the process ends.
			Thread.sleep(3000);
		} catch (Throwable e) {
		}
		System.exit(ec);
		return null;
	}

}
