/*
 * Loops until YMService.isStopped is set, triggering the belnelia:autocheck handler filter every
 * sleepTime milliseconds while mail is logged in.
 */
package com.belnelia.browser.ui.activities;

import com.belnelia.browser.handlerfilter.HandlerFilterLoader;
import com.belnelia.browser.service.YMService;

public class CheckMsgRunnable implements Runnable 
{
	public static long sleepTime = 60000;
	public void run(){
		while(true){
			// The flag is checked only at the start of each loop, so a stop waits out the current
			// sleep.
			if(YMService.isStopped){
				return ;
			}
			try{
				if(BELNELIA.isYmailLogined()){
					try{
						HandlerFilterLoader.doHandlerFilter("belnelia:autocheck",false);
					}catch(Throwable t){
						
					}
				}
			}catch(Throwable t){
				// login state unavailable: retry without sleeping
				continue;
			}
			try{
				Thread.sleep(sleepTime);
			}catch(Throwable t){
				
			}
		}
	}
}
