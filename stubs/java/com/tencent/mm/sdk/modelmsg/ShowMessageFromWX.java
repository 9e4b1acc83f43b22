/*
 * Stand-in for WeChat's Android SDK (com.tencent.mm.sdk); the WeChat app it talks to is not here.
 * WeChat asking the app to show a message (type 4).
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The SDK's ShowMessageFromWX also has a Resp; this stub has only the Req.
 */
public class ShowMessageFromWX {
	public static final int TYPE = 4;

	public static class Req extends BaseReq {
		public WXMediaMessage message;

		public int getType() {
			return TYPE;
		}

		public void toBundle(Bundle b) {
			super.toBundle(b);
			if (message != null)
				message.toBundle(b);
		}

		public void fromBundle(Bundle b) {
			super.fromBundle(b);
			message = WXMediaMessage.fromBundle(b);
		}
	}
}
