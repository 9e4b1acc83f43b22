/*
 * Stand-in for WeChat's Android SDK (com.tencent.mm.sdk); the WeChat app it talks to is not here.
 * Answers as an installed WeChat, keeps the last request sent to it in lastReq, and hands an intent's
 * request or response (extras written by BaseReq/BaseResp.toBundle) to a handler.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;

public class StandInWXAPI implements IWXAPI {
	/** The last request sent to WeChat by any handle. */
	public static volatile BaseReq lastReq;

	public String appId;

	StandInWXAPI(String appId) {
		this.appId = appId;
	}

	public boolean registerApp(String appId) {
		this.appId = appId;
		return true;
	}

	/**
	 * Always true, where the SDK checks the device for WeChat.
	 */
	public boolean isWXAppInstalled() {
		return true;
	}

	/**
	 * Only records the request and reports success; the SDK starts WeChat with it.
	 */
	public boolean sendReq(BaseReq req) {
		lastReq = req;
		return true;
	}

	/** False when the intent carries neither a request nor a response of a known type. */
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		Bundle b = intent == null ? null : intent.getExtras();
		if (b == null)
			return false;
		if (b.containsKey(BaseReq.EXTRA_TYPE)) {
			BaseReq req;
			switch (b.getInt(BaseReq.EXTRA_TYPE)) {
				case SendMessageToWX.TYPE:
					req = new SendMessageToWX.Req();
					break;
				case GetMessageFromWX.TYPE:
					req = new GetMessageFromWX.Req();
					break;
				case ShowMessageFromWX.TYPE:
					req = new ShowMessageFromWX.Req();
					break;
				default:
					return false;
			}
			req.fromBundle(b);
			handler.onReq(req);
			return true;
		}
		if (b.containsKey(BaseResp.EXTRA_TYPE) && b.getInt(BaseResp.EXTRA_TYPE) == SendMessageToWX.TYPE) {
			BaseResp resp = new SendMessageToWX.Resp();
			resp.fromBundle(b);
			handler.onResp(resp);
			return true;
		}
		return false;
	}
}
