/*
 * Once a day until the service stops, parses the version text from BELNELIA.getBelneliaVersion and
 * asks MainActivity to offer an update when it differs from the installed versionName. A null or
 * blank text ends the thread.
 */
package com.belnelia.browser.ui.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.belnelia.browser.service.YMService;

public class CheckUpdateRunnable implements Runnable {
	public void run(){
		while(true){
			try{
				String vstr=BELNELIA.getBelneliaVersion();
				if(vstr==null||vstr.trim().equals("")){
					return;
				}
				vstr=vstr.trim();
				// drop leading characters until the text starts with a digit
				while(true){
					try{
						Integer.parseInt(String.valueOf(vstr.charAt(0)));
						break;
					}catch(Throwable tt){
						// If the text holds no digit, substring on the emptied text throws, and
						// the outer catch logs it.
						vstr=vstr.substring(1);
					}
				}
				// Example: "v2.1\nBug fixes" becomes "2.1\nBug fixes", giving vno 2.1 and vdes Bug
				// fixes; with no newline, vdes stays null.
				int i=vstr.indexOf("\n");
				String vno=null;
				String vdes=null;
				if(i!=-1){
					vno=vstr.substring(0, i).trim();
					vdes=vstr.substring(i+1).trim();
				}else{
					vno=vstr;
				}
				i=vno.indexOf("ver:");
				if(i!=-1){
					vno=vno.substring(i+"ver:".length()).trim();
				}
				PackageManager manager;
				PackageInfo info;
			    try {
			        manager = BELNELIA.mMainActivity.getPackageManager();
			        info = manager.getPackageInfo(BELNELIA.mMainActivity.getPackageName(), 0);
				    String currentver = String.format("%s", info.versionName).trim();
				    if(!currentver.equals(vno)){
				    	BELNELIA.mMainActivity.updateNewBELNELIA(vno,vdes);
				    }
			    } catch (Throwable tt) {
			        BELNELIA.log(tt);
			    }

			}catch(Throwable t){
				try {
					BELNELIA.log(t);
				}catch (Throwable t2){
				
				}
			}
			if(YMService.isStopped){
				return ;
			}
			try{
				Thread.sleep(86400000L);
			}catch(Throwable t){
				
			}
		}
	}
}
