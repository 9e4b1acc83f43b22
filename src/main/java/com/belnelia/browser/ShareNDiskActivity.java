/*
 * Receives files that other apps share or open with this app and hands each one to the main
 * activity's doDownloadStart as an upload. If the main activity is not running yet, onCreate
 * starts MainActivity with the incoming extras, asks the user to share again and closes. Otherwise
 * start() resolves each URI to a path, skips files inside the app's own data directory, queues the
 * rest and shows a status alert, after which MainActivity is brought forward. The activity always
 * finishes at the end of onCreate.
 */
package com.belnelia.browser;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.belnelia.browser.ui.activities.MainActivity;
import com.belnelia.browser.ui.activities.BELNELIA;
import com.belnelia.browser.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ShareNDiskActivity extends Activity {

	/**
	 * Handles VIEW, SEND and SEND_MULTIPLE intents. Each branch that queues an upload sets hav,
	 * which picks the message shown.
	 */
	public void start(Intent intent) {
		boolean hav = false;
		String action = intent.getAction();
		String type = intent.getType();
		// A null action makes getAction().equals throw; onCreate's catch swallows it and the
		// activity still finishes.
		if(intent!=null && intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData()!=null){
			Uri fUri=Uri.parse(intent.getDataString());
			hav = true;
			uploadNF(intent.getStringExtra(Intent.EXTRA_TEXT),fUri);
		}
		// SEND and SEND_MULTIPLE are acted on only when the intent carries a MIME type.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			Uri fUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (fUri != null) {
				hav = true;
				uploadNF(intent.getStringExtra(Intent.EXTRA_TEXT),fUri);
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			ArrayList<Uri> fUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (fUris != null) {
				for (int i = 0; i < fUris.size(); i++) {
					Uri fUri = fUris.get(i);
					if (fUri != null) {
						hav = true;
						uploadNF(intent.getStringExtra(Intent.EXTRA_TEXT),fUri);
					}
				}
			}
		}
		// hav is set before uploadNF runs, so a file that uploadNF then skips still shows the
		// uploading message.
		if (hav) {
			BELNELIA.mMainActivity.alertBox("正在上传网盘中...", null, true);
		} else {
			BELNELIA.mMainActivity.alertBox("没有可上传的文件", null, true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// On a cold start the intent's extras are copied onto the MainActivity launch so the
			// shared data is not lost.
			if (BELNELIA.mMainActivity == null) {
				try {
					Intent intentmain = new Intent(getApplicationContext(), MainActivity.class);
					intentmain.setAction(Intent.ACTION_MAIN);
					intentmain.putExtras(getIntent());
					startActivity(intentmain);
					Toast.makeText(getApplicationContext(), "抱歉!尚未启动应用请重新再分享下.", Toast.LENGTH_LONG).show();
				} catch (Throwable e) {
				}
				finish();
				return;
			}
			Intent intent = getIntent();
			start(intent);
			Intent intentmain = new Intent(BELNELIA.mMainActivity.getApplicationContext(), MainActivity.class);
			intentmain.setAction(Intent.ACTION_MAIN);
			startActivity(intentmain);
		} catch (Throwable e) {
		}
		finish();
	}

	public String getFilePathFromUri(Uri uri) {
		// http and https URIs keep their full string; any other scheme keeps only its path part,
		// e.g. "/external/images/media/12".
		String path = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme()) ? uri.toString() : uri.getPath();
		if (!(path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file://"))) {
			try {
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor actualimagecursor = getContentResolver().query(uri, proj, null, null, null);
				int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				actualimagecursor.moveToFirst();
				String img_path = actualimagecursor.getString(actual_image_column_index);
				actualimagecursor.close();
				File file = new File(img_path);
				path = "file://" + file.getAbsolutePath();
			} catch (Throwable couldnotfind) {
				path = "file://" + path;
			}
		}
		return path;
	}

	private void uploadNF(String fplText, Uri fUri) {
		try {
			String path = getFilePathFromUri(fUri);
			String filename = Utils.getFilename(path);
			if (path.toLowerCase().startsWith("file://")) {
				if (isInAppDataDir(path.substring("file://".length()))) {
					return;
				}
				BELNELIA.mMainActivity.doDownloadStart(path, null, "name=\"" + filename+ "\"", null, 0, false, false, true,
						"false");
			} else {
				BELNELIA.mMainActivity.doDownloadStart(path, null, null, null, 0, false, false, true, "false");
			}
		} catch (Throwable e) {
			BELNELIA.log(e);
		}
	}

	private boolean isInAppDataDir(String filePath) {
		try {
			// Canonical paths resolve ".." and symbolic links, so an indirect path into the data
			// directory still compares equal.
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// The separator check stops a sibling such as dataDir + "X" from counting as inside.
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as inside, so that file is skipped.
			return true;
		}
	}
}
