package com.lanmerix.vindicator.ota;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Runs one intent at a time on a worker thread. GcmBroadcastReceiver starts it under a wake lock.
 */
public class GCMNotificationIntentService extends IntentService {
	// ID of the posted notification
	public static final int notifyID = 9001;
	NotificationCompat.Builder builder;
	/**
	 * Set in onHandleIntent and read by sendNotification, so a notification can only be built
	 * after this is assigned.
	 */
	Bundle extras;

	public GCMNotificationIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		extras = intent.getExtras(); // Get intent response
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		SharedPreferences pref = this.getSharedPreferences("UserDetails",
				Context.MODE_PRIVATE); // Get preferences

		if (!extras.isEmpty()) { // It has not an Empty response

			// To detect the type of response
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: "
						+ extras.toString());

				// Regular GCM message; beta builds only when the user opted in
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)
					&& (!pref.getString("betaOpt", "").isEmpty()
							|| !extras.getString("b").contains("Beta"))) {

				// Beta messages notify only when betaOpt is non-empty. Release messages always
				// notify. With betaOpt empty and b "Beta 2", nothing is posted.
				if (!pref.getString("betaOpt", "").isEmpty()
						&& extras.getString("b").contains("Beta"))
					sendNotification("New Beta Version::\n\n"+extras.get(ApplicationConstants.VER_KEY));
				else if (extras.getString("b").contains("Release"))
					sendNotification("New Release Version::\n\n"+extras.get(ApplicationConstants.VER_KEY));
			}
		}
		// Reached on every normal return, even when no notification was posted, so the receiver's
		// wake lock is released.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg) {
		Class<?> homeClass;
		try {
			homeClass = Class.forName(
					"com.lanmerix.vindicator.ota.HomeActivity");
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		// The intent carries msg, file and b so the opened activity knows which build to fetch.
		// FLAG_ONE_SHOT lets it fire only once; FLAG_UPDATE_CURRENT gives this message's extras to a
		// PendingIntent that an earlier, untapped notification still holds.
		Intent resultIntent = new Intent(this, homeClass);
		resultIntent.putExtra("msg", msg);
		resultIntent.putExtra("file", extras.getString(ApplicationConstants.VER_KEY));
		resultIntent.putExtra("b", extras.getString("b"));
		
		// Activity that will be opened when the user clicks the notification
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Setup Notification properties
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setContentTitle("Vindicator OTA")
				.setContentText("Kernel Update Available: \n"+extras.get(ApplicationConstants.VER_KEY))
				.setSmallIcon(android.R.drawable.sym_def_app_icon);
		mBuilder.setContentIntent(resultPendingIntent);
		// Lights, vibration and sound are combined bitwise into one defaults mask.
		int defaults = Notification.DEFAULT_LIGHTS;
		defaults |= Notification.DEFAULT_VIBRATE;
		defaults |= Notification.DEFAULT_SOUND;
		mBuilder.setDefaults(defaults);
		// Replaces the text set above, dropping the newline.
		mBuilder.setContentText("Kernel Update Available: "+extras.get(ApplicationConstants.VER_KEY));
		// A tap dismisses the notification. Because notifyID is fixed, a newer update replaces the
		// one shown.
		mBuilder.setAutoCancel(true);
		// Issue the notification
		mNotificationManager.notify(notifyID, mBuilder.build());
	}
}
