/*
 * Brings MainActivity forward, then routes one notification tap. With exactly one pending item and
 * a logged-in mail session, it jumps straight to that item; otherwise it loads a blank page and
 * opens any popup URL in a tab. The activity finishes itself on every path.
 */
package com.belnelia.browser.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CheckMsgNF extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			Intent intent1 = new Intent(this.getApplicationContext(), MainActivity.class);
			intent1.setAction(Intent.ACTION_MAIN);
			this.startActivity(intent1);
			// None of the navigation below can run without a registered main activity, so it exits
			// early.
			if(BELNELIA.mMainActivity==null){
				finish();
				return;
			}
		}catch(Throwable t){
			
		}
		try{
			Intent intent = getIntent();
			CheckMsg mCheckMsgser=(CheckMsg) intent.getSerializableExtra("CheckMsg");
			int nct=0;
			if(mCheckMsgser.yMailNewMSGnf){
				nct++;
			}
			if(mCheckMsgser.shehuiNewMSGnf){
				nct++;
			}
			if(mCheckMsgser.imNewMSGnf){
				nct++;
			}
			if(mCheckMsgser.popchange&&mCheckMsgser.popUrl!=null&&!mCheckMsgser.popUrl.equals("")){
				nct++;
			}
			// Example: with the mail and IM flags both set, nct is 2, so the else branch runs.
			if(nct!=0&&nct<=1&&BELNELIA.isYmailLogined()){
				if(mCheckMsgser.yMailNewMSGnf){
					BELNELIA.toYMAILMSG();
				}else if(mCheckMsgser.shehuiNewMSGnf){
					BELNELIA.toSHEHUIMSG();
				}else if(mCheckMsgser.imNewMSGnf){
					BELNELIA.toIMMSG();
				}else if(mCheckMsgser.popchange&&mCheckMsgser.popUrl!=null&&!mCheckMsgser.popUrl.equals("")){
					BELNELIA.mMainActivity.navigateToUrlTab(mCheckMsgser.popUrl);
				}
			}else{
				BELNELIA.mMainActivity.navigateToUrl("about:blank");
				if(mCheckMsgser.popchange&&mCheckMsgser.popUrl!=null&&!mCheckMsgser.popUrl.equals("")){
					BELNELIA.mMainActivity.navigateToUrlTab(mCheckMsgser.popUrl);
				}
			}
		}catch(Throwable t){
			
		}
		finish();
	}
}
