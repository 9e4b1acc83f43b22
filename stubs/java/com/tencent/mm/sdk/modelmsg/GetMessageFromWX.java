/*
 * Stand-in for WeChat's Android SDK (com.tencent.mm.sdk); the WeChat app it talks to is not here.
 * WeChat asking the app for a message (type 3) on behalf of a user.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The SDK's GetMessageFromWX also has a Resp; this stub has only the Req.
 */
public class GetMessageFromWX {
	public static final int TYPE = 3;

	public static class Req extends BaseReq {
		static final String EXTRA_USERNAME = "wx_get_username";

		public String username;

		public int getType() {
			return TYPE;
		}

		public void toBundle(Bundle b) {
			super.toBundle(b);
			b.putString(EXTRA_USERNAME, username);
		}

		public void fromBundle(Bundle b) {
			super.fromBundle(b);
			username = b.getString(EXTRA_USERNAME);
		}
	}
}
