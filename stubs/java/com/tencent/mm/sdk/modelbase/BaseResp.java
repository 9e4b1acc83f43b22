/*
 * Stand-in for WeChat's Android SDK (com.tencent.mm.sdk); the WeChat app it talks to is not here.
 * WeChat's answer to a request; it travels in an Intent's extras through toBundle/fromBundle.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
	/** Extra holding the response's type; its presence marks an intent carrying a response. */
	public static final String EXTRA_TYPE = "wx_resp_type";
	static final String EXTRA_ERR_CODE = "wx_resp_err_code";
	static final String EXTRA_ERR_STR = "wx_resp_err_str";

	/**
	 * Only three codes here; the SDK's ErrCode also has ERR_COMM (-1), ERR_SENT_FAILED (-3) and
	 * ERR_UNSUPPORT (-5).
	 */
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String errStr;

	public abstract int getType();

	public void toBundle(Bundle b) {
		b.putInt(EXTRA_TYPE, getType());
		b.putInt(EXTRA_ERR_CODE, errCode);
		b.putString(EXTRA_ERR_STR, errStr);
	}

	public void fromBundle(Bundle b) {
		errCode = b.getInt(EXTRA_ERR_CODE);
		errStr = b.getString(EXTRA_ERR_STR);
	}
}
