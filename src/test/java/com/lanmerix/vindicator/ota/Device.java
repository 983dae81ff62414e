/*
 * Helpers that run the app's surroundings under Robolectric. They start the Python update server
 * as a child process on the proxy port, fill its folder with builds laid out as the app fetches
 * them, and empty the device folders between tests. Other helpers run the main looper until
 * downloads finish, find a pager screen's view, answer dialogs, and deliver GCM messages and
 * notification taps the way the system would, so tests read as user steps.
 */
package com.lanmerix.vindicator.ota;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * What the tests and the start need around the app: the device's folders on this machine, the update
 * server stand-in on a folder, a push delivered as the system would, and waiting for the app's work.
 */
final class Device {
	static final File RECOVERY_DIR = new File("/cache/recovery");
	/**
	 * The reboot.log system property must be set, because new File(null) throws; flashYes expects
	 * "recovery\n" in this file after a flash.
	 */
	static final File REBOOT_LOG = new File(System.getProperty("reboot.log"));
	private static Process server;

	private Device() {
	}

	/** Starts the update server stand-in on folder, on the port that the proxy settings name. */
	static void startServer(File folder) throws Exception {
		// Listening on the proxy port lets the server receive the requests the app sends through
		// the proxy settings.
		int port = Integer.parseInt(System.getProperty("http.proxyPort"));
		server = new ProcessBuilder("python3", "stubs/update-server.py", folder.getPath(), "" + port)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Tries a TCP connect up to 100 times, 100 ms apart, so for about 10 seconds; the first
		// accepted connection shows that the server is ready.
		for (int i = 0; i < 100; i++) {
			try (Socket ignored = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the update server stand-in did not start");
	}

	static void stopServer() throws InterruptedException {
		// Waiting for the process to exit frees the port before anything binds it again, as
		// UpdateFlowTest does right after stopping.
		server.destroy();
		server.waitFor();
	}

	/** Empties the device's folders that the jobs use, and makes those that the runs must make. */
	static void resetFolders() {
		for (String dir : new String[] { ApplicationConstants.ZIP_DIRECTORY,
				ApplicationConstants.WORKING_DIRECTORY, RECOVERY_DIR.getPath() }) {
			File folder = new File(dir);
			folder.mkdirs();
			for (File f : folder.listFiles()) {
				f.delete();
			}
		}
		REBOOT_LOG.delete();
	}

	/** Puts a build on the server folder as the newest of its kind (Release or Beta). */
	static byte[] publish(File served, String kind, String zip, String changelog, boolean md5Matches)
			throws Exception {
		byte[] content = ("zip of " + zip).getBytes(StandardCharsets.UTF_8);
		// With md5Matches false the sum is taken over a different one-byte array instead of the
		// content, so the published sum cannot match the zip.
		String md5 = hex(MessageDigest.getInstance("MD5").digest(md5Matches ? content : new byte[1]));
		write(new File(served, "xileforce/" + kind + "/" + zip), content);
		// Lines follow the md5sum layout: the hex sum, two spaces, then the file name.
		write(new File(served, "xileforce/MD5/" + kind + "/" + zip + ".md5"), (md5 + "  " + zip + "\n").getBytes());
		write(new File(served, "xileforce/Changelog/" + kind + "/" + zip + ".changelog"), changelog.getBytes());
		// Release and Beta each have their own latest file, holding just the zip name and a
		// newline; overwriting it makes this build the newest of its kind.
		write(new File(served, "gcm/" + ("Beta".equals(kind) ? "latest.txt" : "latestRel.txt")), (zip + "\n").getBytes());
		return content;
	}

	static void write(File file, byte[] content) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(String.format("%02x", b));
		}
		return s.toString();
	}

	/** The view of the screen at that position of HomeActivity's pager, once it is made. */
	static View screen(HomeActivity home, int position) {
		// Positions 0, 1 and 2 follow ScreenAdapter's order; the result is null until the pager
		// has made that fragment, which is why callers settle first.
		Class<?> screen = new Class<?>[] { ReleaseFragment.class, BetaFragment.class, AboutFragment.class }[position];
		for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
			if (screen.isInstance(fragment)) {
				return fragment.getView();
			}
		}
		return null;
	}

	static HomeActivity start(Intent intent) {
		// setup takes the activity through create, start, resume and visible, so the pager and the
		// first dialogs of its screens exist; settle then runs any download they start.
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		settle();
		return activity;
	}

	/** Taps a notification: its intent is sent as the system sends it, and opens what it names. */
	static HomeActivity tap(Notification notification) {
		try {
			// send fires the pending intent; Robolectric records the activity it asks for instead
			// of launching it, so that intent is taken from the record and built by start.
			notification.contentIntent.send();
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
		return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Runs the main thread's work until no download's progress dialog is showing. */
	static void settle() {
		// Idles the looper at least once, then keeps idling every 20 ms while a ProgressDialog
		// shows, giving the background download time, for at most 30 seconds.
		long deadline = System.currentTimeMillis() + 30000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (downloading() && System.currentTimeMillis() < deadline && pause());
	}

	private static boolean downloading() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Always returns true so it can sit last in settle's loop condition, where it sleeps only when
	 * the two checks before it hold.
	 */
	private static boolean pause() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}

	static AlertDialog question() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE) of the newest question. */
	static void answer(int which) {
		// settle after the click lets any download or follow-up dialog the click starts run to its
		// end.
		question().getButton(which).performClick();
		settle();
	}

	/** The text of the newest changelog dialog. */
	static String changelog() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.changes)).getText().toString();
	}

	/** Answers Yes to "Do you want to flash?": recovery must be told to install zip, and a reboot into it asked. */
	static void flashYes(String zip) throws IOException {
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("install /sdcard/Vindicator/" + zip + "\n", read(new File(RECOVERY_DIR, "openrecoveryscript")));
		assertEquals("recovery\n", read(REBOOT_LOG));
	}

	/**
	 * Delivers a GCM message as the system would: an ordered broadcast to the manifest's receiver, which
	 * starts GCMNotificationIntentService; its intent is then handled as the service's worker would.
	 */
	static Intent push(Intent message) {
		// Callers give only extras; the action is set here, and idling after the ordered broadcast
		// delivers it to the manifest's receiver.
		message.setAction("com.google.android.c2dm.intent.RECEIVE");
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(message, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records started services instead of running them, so the service is built by
		// hand and its worker step runs on this thread.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(GCMNotificationIntentService.class, started).create().get()
				.onHandleIntent(started);
		return started;
	}
}
