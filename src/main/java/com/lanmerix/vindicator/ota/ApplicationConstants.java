/*
 * Gathers the project id, server addresses, push-message keys and file paths that the update code
 * shares.
 */
package com.lanmerix.vindicator.ota;

public interface ApplicationConstants {

	// Google project id
	public static final String GOOGLE_PROJ_ID = "YOUR_GCM_PROJECT_ID";

	// Server url
	public static final String SERVER_AUTH = "http://www.updates.example/gcm/";
	/**
	 * Registration endpoint, with its query flags fixed into the URL.
	 */
	public static final String APP_SERVER_URL = SERVER_AUTH
			+ "gcm.php?shareRegId=true&REL=true";

	public static final String SERVER_FILES = "http://www.updates.example/xileforce/";
	public static final String MSG_KEY = "m";

	/**
	 * Key under which a push message carries the version, used for the notification text and as
	 * the file to fetch.
	 */
	public static final String VER_KEY = "v";
	public static final String RECOVERY_FILE = "/cache/recovery/openrecoveryscript";
	public static final String WORKING_DIRECTORY = "/data/data/com.lanmerix.vindicator.ota/files/";
	public static final String ZIP_DIRECTORY = "/sdcard/Vindicator/";

}
