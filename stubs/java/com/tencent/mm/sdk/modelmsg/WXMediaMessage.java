/*
 * Stand-in for WeChat's Android SDK (com.tencent.mm.sdk); the WeChat app it talks to is not here.
 * A message shared to or shown from WeChat: texts, a thumbnail and one media object.
 */
package com.tencent.mm.sdk.modelmsg;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;
import android.os.Bundle;

public class WXMediaMessage {
	static final String EXTRA_TITLE = "wx_msg_title";
	static final String EXTRA_DESCRIPTION = "wx_msg_description";
	static final String EXTRA_THUMB = "wx_msg_thumb";
	static final String EXTRA_MEDIA_TYPE = "wx_msg_media_type";

	/** The content of a message; its type tells which class rebuilds it from a Bundle. */
	public interface IMediaObject {
		int TYPE_WEBPAGE = 1;
		int TYPE_APPEXTEND = 2;

		int type();

		void toBundle(Bundle b);

		void fromBundle(Bundle b);
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/** Keeps the bitmap as JPEG bytes in thumbData. */
	public void setThumbImage(Bitmap bmp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumbData = out.toByteArray();
	}

	void toBundle(Bundle b) {
		b.putString(EXTRA_TITLE, title);
		b.putString(EXTRA_DESCRIPTION, description);
		b.putByteArray(EXTRA_THUMB, thumbData);
		if (mediaObject != null) {
			b.putInt(EXTRA_MEDIA_TYPE, mediaObject.type());
			mediaObject.toBundle(b);
		}
	}

	static WXMediaMessage fromBundle(Bundle b) {
		IMediaObject obj = null;
		// Only this stub's two media types are rebuilt; any other type, or none, leaves
		// mediaObject null, where the SDK also knows text, image, music, video and more.
		switch (b.getInt(EXTRA_MEDIA_TYPE)) {
			case IMediaObject.TYPE_WEBPAGE:
				obj = new WXWebpageObject();
				break;
			case IMediaObject.TYPE_APPEXTEND:
				obj = new WXAppExtendObject();
				break;
			default:
				break;
		}
		if (obj != null)
			obj.fromBundle(b);
		WXMediaMessage msg = new WXMediaMessage(obj);
		msg.title = b.getString(EXTRA_TITLE);
		msg.description = b.getString(EXTRA_DESCRIPTION);
		msg.thumbData = b.getByteArray(EXTRA_THUMB);
		return msg;
	}
}
