/*
 * Walks the update flow from each screen's update button, against builds published to the served
 * folder. It covers the changelog and download question, the no-update case, the download with its
 * MD5 check, and flashing through recovery or the instructions shown on No. The failure cases are
 * a missing zip, a zip whose sum does not match, and a download cut off midway, and each must
 * leave no zip behind. pressUpdate starts a fresh HomeActivity every time, so no screen is reused
 * between presses.
 */
package com.lanmerix.vindicator.ota;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest extends UpdateServerCase {
	private static void pressUpdate(int screen) {
		// A new activity for each press; settle after the page change so the fragment exists, and
		// again after the click so its check has finished.
		HomeActivity home = Device.start(new Intent());
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(screen);
		Device.settle();
		Device.screen(home, screen).findViewById(R.id.updateButton).performClick();
		Device.settle();
	}

	private static String question() {
		// Message of the newest alert dialog, the question the flow is asking.
		return shadowOf(Device.question()).getMessage().toString();
	}

	private static File zip(String name) {
		// Folder where the app keeps downloaded zips; tests read and create files here.
		return new File(ApplicationConstants.ZIP_DIRECTORY, name);
	}

	@Test
	public void releaseCheckShowsTheChangelogOfANewBuildOrNoUpdate() throws Exception {
		Device.publish(served, "Release", "rel-1.zip", "- faster boot\n", true);
		pressUpdate(0);
		Dialog changelog = ShadowDialog.getLatestDialog();
		assertEquals("- faster boot\n", Device.changelog());
		assertEquals("Update Found. Do you want to download?", question());
		// Dismiss closes the changelog without answering the question.
		changelog.findViewById(R.id.dismiss).performClick();
		assertFalse(changelog.isShowing());

		// An empty file with that name in the zip folder makes the next check report no update, so
		// the file's contents play no part.
		zip("rel-1.zip").createNewFile();
		pressUpdate(0);
		assertEquals("No Update!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void releaseDownloadIsCheckedAndFlashedThroughRecovery() throws Exception {
		byte[] content = Device.publish(served, "Release", "rel-1.zip", "- faster boot\n", true);
		pressUpdate(0);
		Device.answer(BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast("File downloaded"));
		assertEquals("MD5 Match!", ShadowToast.getTextOfLatestToast());
		// The bytes on disk must equal what publish served.
		assertArrayEquals(content, Files.readAllBytes(zip("rel-1.zip").toPath()));
		assertEquals("Do you want to flash?\nNote: This will reboot you.", question());

		Device.flashYes("rel-1.zip");
	}

	@Test
	public void betaDownloadIsCheckedAndFlashedThroughRecovery() throws Exception {
		// A name with parentheses must still download and reach the recovery script unchanged.
		Device.publish(served, "Beta", "beta-1(rc).zip", "- new governor\n", true);
		pressUpdate(1);
		assertEquals("- new governor\n", Device.changelog());
		assertEquals("Update Found. Do you want to download?", question());
		Device.answer(BUTTON_POSITIVE);
		assertEquals("MD5 Match!", ShadowToast.getTextOfLatestToast());
		assertTrue(zip("beta-1(rc).zip").exists());

		Device.flashYes("beta-1(rc).zip");
	}

	@Test
	public void answeringNoToFlashShowsTheInstructionsOnBothScreens() throws Exception {
		Device.publish(served, "Release", "rel-1.zip", "- faster boot\n", true);
		Device.publish(served, "Beta", "beta-1.zip", "- new governor\n", true);
		// Screens 0 and 1 in turn: Yes to the download, then No to flashing.
		for (int screen = 0; screen < 2; screen++) {
			pressUpdate(screen);
			Device.answer(BUTTON_POSITIVE);
			Device.answer(BUTTON_NEGATIVE);
			assertEquals("In order to flash...", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
		}
		// Neither screen wrote a recovery script or asked for a reboot.
		assertFalse(new File(Device.RECOVERY_DIR, "openrecoveryscript").exists());
		assertFalse(Device.REBOOT_LOG.exists());
	}

	@Test
	public void openedFromAReleaseNotificationDownloadsAndFlashesThatBuild() throws Exception {
		Device.publish(served, "Release", "rel-2.zip", "- fixes\n", true);
		// No pressUpdate here: the extras alone lead to the changelog and the question, on Release
		// since b has no "Beta".
		Device.start(new Intent().putExtra("file", "rel-2.zip").putExtra("b", "Release 2"));
		assertEquals("- fixes\n", Device.changelog());
		assertEquals("Do you want to download?", question());

		Device.answer(BUTTON_POSITIVE);
		assertEquals("MD5 Match!", ShadowToast.getTextOfLatestToast());
		Device.flashYes("rel-2.zip");
	}

	@Test
	public void aMissingZipIsADownloadError() throws Exception {
		Device.publish(served, "Release", "rel-3.zip", "- fixes\n", true);
		// The sum and changelog stay, so only the zip request gets a 404.
		new File(served, "xileforce/Release/rel-3.zip").delete();
		pressUpdate(0);
		Device.answer(BUTTON_POSITIVE);
		// The toast carries the server's status, and the failed download leaves no file.
		assertEquals("Download error: Server returned HTTP 404 File not found", ShadowToast.getTextOfLatestToast());
		assertFalse(zip("rel-3.zip").exists());
	}

	@Test
	public void aZipWhoseMd5DoesNotMatchIsRemovedAndNotOfferedForFlashing() throws Exception {
		// md5Matches false: the sums are published for other bytes.
		Device.publish(served, "Release", "rel-4.zip", "- fixes\n", false);
		Device.publish(served, "Beta", "beta-3.zip", "- fixes\n", false);
		for (int screen = 0; screen < 2; screen++) {
			pressUpdate(screen);
			Device.answer(BUTTON_POSITIVE);
			assertEquals("MD5 Error, please try again!", ShadowToast.getTextOfLatestToast());
			// The latest alert is still the download question, now closed, so no flash question
			// followed.
			assertFalse(Device.question().isShowing());
		}
		assertFalse(zip("rel-4.zip").exists());
		assertFalse(zip("beta-3.zip").exists());
	}

	@Test
	public void aDownloadCutOffMidwayLeavesNoPartOfTheZip() throws Exception {
		// Frees the port for the socket below; finally restarts the Python server on the same
		// served folder for the other tests.
		Device.stopServer();
		// Bound on loopback with a backlog of 50, on the proxy port the app's requests go to.
		try (ServerSocket cutOff = new ServerSocket(Integer.getInteger("http.proxyPort"), 50, InetAddress.getLoopbackAddress())) {
			// Accepts in a loop on its own thread until the try closes the socket, which makes
			// accept throw and ends the thread.
			new Thread(() -> answerWithACutOffZip(cutOff)).start();
			for (String kind : new String[] { "Release", "Beta" }) {
				// Both kinds, chosen through b, reach the download with the same zip name.
				Device.start(new Intent().putExtra("file", "k-5.zip").putExtra("b", kind + " 5"));
				Device.answer(BUTTON_POSITIVE);
				// The toast holds the exception's toString, raised here when the chunked stream
				// ends early.
				assertEquals("Download error: java.io.IOException: Premature EOF", ShadowToast.getTextOfLatestToast());
				assertFalse(zip("k-5.zip").exists());
			}
		} finally {
			Device.startServer(served);
		}
	}

	/** A server whose connection drops in the middle of a zip; other files are not found. */
	private static void answerWithACutOffZip(ServerSocket server) {
		try {
			while (true) {
				try (Socket client = server.accept()) {
					// Only the request line is read; String.valueOf turns a null from a client
					// that closed at once into "null", which then gets the 404.
					String request = String.valueOf(new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
					// A .zip request gets a chunked 200 whose first chunk is declared longer than
					// the bytes that follow, and closing the client then ends the stream early;
					// every other request gets an empty 404.
					client.getOutputStream().write((request.endsWith(".zip HTTP/1.1")
							? "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\nPK"
							: "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n").getBytes());
				}
			}
		} catch (IOException closed) {
			// the test is over
		}
	}
}
