/*
 * Follows a GCM message to a notification: messages go through the manifest's receiver into
 * GCMNotificationIntentService, and the result is read back from the NotificationManager under the
 * service's notifyID. Release messages always post, Beta messages post only while betaOpt is set,
 * and send errors post too. Tapping the notification opens HomeActivity with the build's extras.
 * The last test runs HomeActivity against the Python server to check that the registration id is
 * sent only once.
 */
package com.lanmerix.vindicator.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static Notification posted() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when nothing is posted under notifyID; a later post under the same id replaces the
		// earlier one.
		return shadowOf(manager).getNotification(GCMNotificationIntentService.notifyID);
	}

	@Test
	public void aReleaseMessagePostsANotificationThatOpensHomeWithItsBuild() {
		// Two pushes under one id check that the second build's text replaces the first.
		Device.push(new Intent().putExtra("b", "Release 2").putExtra("v", "rel-2.zip"));
		Intent started = Device.push(new Intent().putExtra("b", "Release 3").putExtra("v", "rel-3.zip"));
		assertEquals(GCMNotificationIntentService.class.getName(), started.getComponent().getClassName());
		// A wake lock was taken during delivery, and it must no longer be held once the work is
		// done.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		Notification notification = posted();
		assertEquals("Kernel Update Available: rel-3.zip",
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = Device.tap(notification).getIntent();
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("rel-3.zip", open.getStringExtra("file"));
		assertEquals("Release 3", open.getStringExtra("b"));
		// msg carries the text HomeActivity was opened with: a title line, a blank line, then the
		// zip name.
		assertEquals("New Release Version::\n\nrel-3.zip", open.getStringExtra("msg"));
	}

	@Test
	public void aBetaMessagePostsOnlyWhileTheUserOptsIn() {
		Intent beta = new Intent().putExtra("b", "Beta 4").putExtra("v", "beta-4.zip");
		Device.push(beta);
		// With betaOpt empty, a Beta message posts nothing.
		assertNull(posted());

		HomeActivity home = Device.start(new Intent());
		// The first click stores "true" and opts in.
		shadowOf(home).clickMenuItem(HomeActivity.BETA_OPT_ITEM);
		Device.push(beta);
		assertEquals("beta-4.zip", shadowOf(posted().contentIntent).getSavedIntent().getStringExtra("file"));

		// The second click clears betaOpt; cancelAll removes the earlier notification, so the null
		// below can only mean that nothing new was posted.
		shadowOf(home).clickMenuItem(HomeActivity.BETA_OPT_ITEM);
		((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		Device.push(beta);
		assertNull(posted());
	}

	@Test
	public void aSendErrorMessagePostsANotification() {
		Device.push(new Intent().putExtra("message_type", "send_error").putExtra("v", "rel-5.zip"));
		// A send_error message_type is handled apart from b; only the start of msg is fixed.
		assertTrue(shadowOf(posted().contentIntent).getSavedIntent().getStringExtra("msg").startsWith("Send error: "));
	}

	@Test
	public void theFirstStartSharesOneRegistrationIdWithTheServer() throws Exception {
		File served = Files.createTempDirectory("update-server").toFile();
		File ids = new File(served, "gcm/regIds.txt");
		Device.startServer(served);
		try {
			HomeActivity home = Device.start(new Intent());
			SharedPreferences userDetails = home.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
			// Registration runs on HomeActivity's own thread, so the test polls up to 200 × 50 ms,
			// about 10 seconds, for the stored id.
			for (int i = 0; i < 200 && userDetails.getString("regId", "").isEmpty(); i++) {
				Thread.sleep(50);
			}
			String first = Device.read(ids);
			// regIds.txt holding just the stored id and a newline shows that the server got
			// exactly that id once.
			assertEquals(userDetails.getString("regId", "") + "\n", first);

			Device.start(new Intent());
			// The second start finds the stored id and must post nothing; the 500 ms pause gives a
			// stray post time to arrive before the file is compared.
			Thread.sleep(500);
			assertEquals(first, Device.read(ids));
		} finally {
			Device.stopServer();
		}
	}
}
