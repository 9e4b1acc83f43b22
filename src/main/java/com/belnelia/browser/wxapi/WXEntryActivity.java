/*
 * Receives WeChat SDK callbacks and reports them as Toasts. onCreate builds the IWXAPI, registers
 * the app id and passes the launching intent to handleIntent with this activity as handler, so the
 * SDK calls onReq for requests from WeChat or onResp for results. onReq and onResp always end with
 * finish(), and their work is wrapped in catch blocks that turn any Throwable into an error Toast.
 */
package com.belnelia.browser.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    IWXAPI mapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	try {
	        super.onCreate(savedInstanceState);
	        mapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
	        mapi.registerApp("YOUR_WECHAT_APP_ID");
	        
	        mapi.handleIntent(getIntent(), this);
    	}catch(Throwable tt) {
    		try {
    			// The Toast has its own try so that a failure while reporting an error is
    			// swallowed and never escapes; each handler repeats this pattern.
    			Toast.makeText(this, "微信分享错误: " + tt.getMessage(),
    						   Toast.LENGTH_LONG).show();
    		}catch(Throwable e) {}
    	}
    }

	@Override
	public void onReq(BaseReq req) {
			try {
		        switch(req.getType()){
		            case 3: // get message from WeChat
		            	// If the object does not match this cast, a ClassCastException is thrown,
		            	// and the catch below shows it as an error Toast.
		            	goToGetMsg((GetMessageFromWX.Req) req);
		                break;
		            case 4: // show message from WeChat
		            	goToShowMsg((ShowMessageFromWX.Req) req);
		                break;
		            // Other request types are ignored, but the activity still finishes.
		            default:
		                break;
		        }
			}catch(Throwable tt) {
	    		try {
	    			Toast.makeText(this, "微信分享错误: " + tt.getMessage(),
	    						   Toast.LENGTH_LONG).show();
	    		}catch(Throwable e) {}
	    	}
		        // Runs after the catch as well, so the activity closes even after an error;
		        // goToGetMsg and goToShowMsg already call finish() before returning here.
		        finish();
		    }

		    @Override
		    public void onResp(BaseResp resp) {
				try {
			        switch (resp.errCode) {
			            case BaseResp.ErrCode.ERR_AUTH_DENIED:
			                Toast.makeText(this,"微信验证禁止", Toast.LENGTH_LONG).show();
			            break;
			            case BaseResp.ErrCode.ERR_USER_CANCEL:
			            	Toast.makeText(this,"微信分享取消了", Toast.LENGTH_LONG).show();
			            	break;
			            case BaseResp.ErrCode.ERR_OK:
			            	Toast.makeText(this,"微信成功分享", Toast.LENGTH_LONG).show();
			            	break;
			            default:
		                	// Any other code is shown raw, e.g. errCode 7 with a null errStr gives
		                	// "微信分享提示: 7-null".
		                	Toast.makeText(this,"微信分享提示: "+resp.errCode+ "-" + resp.errStr,
			            			Toast.LENGTH_LONG).show();
			                break;
			        }
				}catch(Throwable tt) {
		    		try {
		    			Toast.makeText(this, "微信分享错误: " + tt.getMessage(),
		    						   Toast.LENGTH_LONG).show();
		    		}catch(Throwable e) {}
		    	}
		        finish();
		    }

		private void goToGetMsg(GetMessageFromWX.Req getReq) {
			try {
			    // Only the requesting username is shown; nothing is sent back to WeChat.
			    Toast.makeText(this,getReq.username, Toast.LENGTH_LONG).show();
			}catch(Throwable e) {}
	        finish();
		}

		private void goToShowMsg(ShowMessageFromWX.Req showReq) {
			try {
		        WXMediaMessage wxMsg = showReq.message;
		        // Any media object that is not a WXAppExtendObject throws ClassCastException here
		        // and ends in the error Toast.
		        WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
		        
		        StringBuffer msg = new StringBuffer(); // 准备好显示用的消息
		        // Null fields are appended as the text "null" rather than failing.
		        msg.append("description: ");
		        msg.append(wxMsg.description);
		        msg.append("\n");
		        msg.append("extInfo: ");
		        msg.append(obj.extInfo);
		        msg.append("\n");
		        msg.append("filePath: ");
		        msg.append(obj.filePath);
		        Toast.makeText(this, msg.toString(), Toast.LENGTH_LONG).show();
			}catch(Throwable tt) {
	    		try {
	    			Toast.makeText(this, "微信分享错误: " + tt.getMessage(),
	    						   Toast.LENGTH_LONG).show();
	    		}catch(Throwable e) {}
	    	}
	        finish();
		}
}
