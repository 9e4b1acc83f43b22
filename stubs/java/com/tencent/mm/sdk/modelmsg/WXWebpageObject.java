/*
 * Stand-in for WeChat's Android SDK (com.tencent.mm.sdk); the WeChat app it talks to is not here.
 * A web page as a message's media.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	static final String EXTRA_URL = "wx_webpage_url";

	public String webpageUrl;

	public int type() {
		return TYPE_WEBPAGE;
	}

	public void toBundle(Bundle b) {
		b.putString(EXTRA_URL, webpageUrl);
	}

	public void fromBundle(Bundle b) {
		webpageUrl = b.getString(EXTRA_URL);
	}
}
