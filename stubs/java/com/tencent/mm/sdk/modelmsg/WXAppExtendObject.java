/*
 * Stand-in for WeChat's Android SDK (com.tencent.mm.sdk); the WeChat app it talks to is not here.
 * App-defined data (extra text and a file path) as a message's media.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

/**
 * The SDK's version also carries fileData bytes, absent here.
 */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	static final String EXTRA_EXT_INFO = "wx_appextend_ext_info";
	static final String EXTRA_FILE_PATH = "wx_appextend_file_path";

	public String extInfo;
	public String filePath;

	public int type() {
		return TYPE_APPEXTEND;
	}

	public void toBundle(Bundle b) {
		b.putString(EXTRA_EXT_INFO, extInfo);
		b.putString(EXTRA_FILE_PATH, filePath);
	}

	public void fromBundle(Bundle b) {
		extInfo = b.getString(EXTRA_EXT_INFO);
		filePath = b.getString(EXTRA_FILE_PATH);
	}
}
