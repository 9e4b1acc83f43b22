/*
 * Runs as an Android service that registers itself in BELNELIA.mYMService, caches the notification
 * manager and starts one CheckMsgRunnable thread when created. When destroyed, it only sets the
 * static isStopped flag, which that thread polls to end its loop. Binding returns the same binder
 * instance every time, and onUnbind returning true asks the system to call onRebind on later
 * binds.
 */
package com.belnelia.browser.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.belnelia.browser.ui.activities.CheckMsgRunnable;
import com.belnelia.browser.ui.activities.BELNELIA;

/**
 * Starts the background message-check thread on creation and publishes itself through
 * BELNELIA.mYMService.
 */
public class YMService extends Service {
	/**
	 * CheckMsgRunnable and CheckUpdateRunnable both read this shared stop flag; onCreate clears it
	 * before the thread starts.
	 */
	public static boolean isStopped=false;
	public NotificationManager mNotificationManager;

	public class YMBinder extends Binder {
	}
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	private class YMServiceBroadcastReceiver extends BroadcastReceiver {
		private String mOldStatus;
		private int mOldMode;
		public YMServiceBroadcastReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction().equals(Intent.ACTION_SCREEN_OFF);
		}
	}
	private YMServiceBroadcastReceiver mOnOffReceiver = new YMServiceBroadcastReceiver();
	private YMBinder binder=new YMBinder();

	@Override
	public void onCreate() {
		super.onCreate();
		BELNELIA.mYMService=this;
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		isStopped=false;
		CheckMsgRunnable mRunnable=new CheckMsgRunnable();
		new Thread(mRunnable).start();
	}

	@Override
	public void onDestroy() {
		isStopped=true;
		super.onDestroy();
	}

}
