/*
 * Stand-in for WeChat's Android SDK (com.tencent.mm.sdk); the WeChat app it talks to is not here.
 * Sharing a message to WeChat (type 2): the app's request and WeChat's answer.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendMessageToWX {
	public static final int TYPE = 2;

	public static class Req extends BaseReq {
		/**
		 * These scenes keep the SDK's values, but its WXSceneFavorite (2) is absent here.
		 */
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;
		static final String EXTRA_SCENE = "wx_send_scene";

		public WXMediaMessage message;
		public int scene;

		public int getType() {
			return TYPE;
		}

		public void toBundle(Bundle b) {
			super.toBundle(b);
			b.putInt(EXTRA_SCENE, scene);
			if (message != null)
				message.toBundle(b);
		}

		public void fromBundle(Bundle b) {
			super.fromBundle(b);
			scene = b.getInt(EXTRA_SCENE);
			message = WXMediaMessage.fromBundle(b);
		}
	}

	public static class Resp extends BaseResp {
		public int getType() {
			return TYPE;
		}
	}
}
