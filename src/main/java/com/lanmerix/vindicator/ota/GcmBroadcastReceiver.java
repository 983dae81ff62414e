/*
 * Hands each incoming GCM broadcast to the notification service while holding a wake lock. The
 * service releases that lock with completeWakefulIntent once it has handled the message.
 */
package com.lanmerix.vindicator.ota;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), getGCMClassName());
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, intent.setComponent(comp));
		// Marks the ordered broadcast as handled.
		setResultCode(Activity.RESULT_OK);
	}

	/**
	 * Resolves the service's class name by loading it, so a missing class fails as an error
	 * instead of silently targeting nothing.
	 */
	private String getGCMClassName() {
		try {
			return Class.forName(
					"com.lanmerix.vindicator.ota.GCMNotificationIntentService")
					.getName();
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
