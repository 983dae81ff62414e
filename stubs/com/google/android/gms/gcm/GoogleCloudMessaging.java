/*
 * Stand-in for Google Play services' GCM client, which no registry here serves; Google's service is
 * not rebuilt. It reads a delivered message's type from its message_type extra (a plain message when
 * there is none) and hands out a new registration id at each register call.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	/**
	 * Ignores the sender ids and never contacts a server, unlike Google Play services, which
	 * returns a server-issued registration id.
	 */
	public String register(String... senderIds) throws IOException {
		return UUID.randomUUID().toString();
	}
}
