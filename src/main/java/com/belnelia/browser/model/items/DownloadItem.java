/*
 * Tracks one download from creation to finish. The constructor fixes the file name from the
 * Content-Disposition header or, failing that, from the URL. startDownload hands the item to a
 * DownloadRunnable on a new thread. The callbacks onStart, onProgress, setErrorMessage and
 * onFinished then update its state as the download goes. onFinished marks the item done and
 * notifies the creating context if it listens for download events, which is how MainActivity
 * learns the outcome.
 */
package com.belnelia.browser.model.items;

import android.content.Context;

import com.belnelia.browser.events.EventConstants;
import com.belnelia.browser.events.IDownloadEventsListener;
import com.belnelia.browser.ui.runnables.DownloadRunnable;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One download: its URL, the name it is saved under in the download folder, its progress and
 * error. A context that listens for download events is told when it has finished.
 */
public class DownloadItem {

	/**
	 * Group 1 is the whole value after name= or filename=, and group 2 is the text between the
	 * quotes when the value is quoted; an unquoted value runs up to the next ';'.
	 */
	private static final Pattern DISPOSITION_NAME = Pattern.compile("(?:file)?name\\s*=\\s*(\"([^\"]*)\"|[^;]+)", Pattern.CASE_INSENSITIVE);

	private Context mContext;
	private String mUrl;
	private String mFileName;
	private int mProgress = 0;
	private String mErrorMessage = null;
	private boolean mFinished = false;

	public String mpreurl;
	/**
	 * Charset of the downloaded page when it is known; MainActivity prefers it over detecting a
	 * charset from the file when saving as text.
	 */
	public String dcharset = null;

	public DownloadItem(Context context, String url, String referer) {
		this(context, url, referer, null);
	}

	public DownloadItem(Context context, String url, String referer, String contentDisposition) {
		mContext = context;
		mUrl = url;
		mpreurl = referer;
		mFileName = getDownloadName(url, contentDisposition, false);
	}

	/**
	 * The last part of the name given by the content disposition (name="..." or filename=...), else
	 * the last part of the URL's path.
	 */
	public static String getDownloadName(String url, String contentDisposition, boolean unused) {
		String name = null;
		if (contentDisposition != null) {
			Matcher m = DISPOSITION_NAME.matcher(contentDisposition);
			if (m.find()) {
				// Example: attachment; filename="docs/a.pdf" gives group 2 docs/a.pdf, which is
				// cut after the last '/' to a.pdf, while filename=b.txt ; gives b.txt after
				// trimming. filename="" yields an empty name, so the URL is used instead.
				name = (m.group(2) != null ? m.group(2) : m.group(1)).trim();
				name = name.substring(name.lastIndexOf('/') + 1);
			}
		}
		if (name == null || name.equals("")) {
			String path = url;
			int i = path.indexOf('?');
			if (i != -1) {
				path = path.substring(0, i);
			}
			i = path.indexOf('#');
			if (i != -1) {
				path = path.substring(0, i);
			}
			name = path.substring(path.lastIndexOf('/') + 1);
			try {
				name = URLDecoder.decode(name, "UTF-8");
			} catch (Throwable e) {
			}
			if (name.equals("")) {
				name = "index.html";
			}
		}
		return name;
	}

	/**
	 * Builds the runnable here, on the calling (UI) thread, since its Handler takes this thread's
	 * Looper; the download itself runs on its own thread.
	 */
	public void startDownload() {
		new Thread(new DownloadRunnable(this)).start();
	}

	public String getUrl() {
		return mUrl;
	}

	public String getFileName() {
		return mFileName;
	}

	public int getProgress() {
		return mProgress;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public boolean isFinished() {
		return mFinished;
	}

	public void onStart() {
		mProgress = 0;
		mErrorMessage = null;
	}

	public void onProgress(int progress) {
		mProgress = progress;
	}

	/**
	 * Progress is forced to 100 only on success, so a failed item keeps the last value it
	 * reported.
	 */
	public void onFinished() {
		mFinished = true;
		if (mErrorMessage == null) {
			mProgress = 100;
		}
		if (mContext instanceof IDownloadEventsListener) {
			((IDownloadEventsListener) mContext).onDownloadEvent(EventConstants.EVT_DOWNLOAD_ON_FINISHED, this);
		}
	}
}
