/*
 * Stand-in for WeChat's Android SDK (com.tencent.mm.sdk); the WeChat app it talks to is not here.
 * A request between the app and WeChat; it travels in an Intent's extras through toBundle/fromBundle.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
	/** Extra holding the request's type; its presence marks an intent carrying a request. */
	public static final String EXTRA_TYPE = "wx_req_type";
	static final String EXTRA_TRANSACTION = "wx_req_transaction";

	public String transaction;

	/**
	 * The SDK's requests also declare checkArgs for sendReq to validate them first; this stub has
	 * none.
	 */
	public abstract int getType();

	public void toBundle(Bundle b) {
		b.putInt(EXTRA_TYPE, getType());
		b.putString(EXTRA_TRANSACTION, transaction);
	}

	public void fromBundle(Bundle b) {
		transaction = b.getString(EXTRA_TRANSACTION);
	}
}
