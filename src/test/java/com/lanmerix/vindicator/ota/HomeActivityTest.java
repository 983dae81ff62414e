/*
 * Checks the home screen against a served folder. The launcher intent must open HomeActivity on
 * Release with its three titled screens and remake the working folder. A Beta notification's
 * extras must land on the Beta screen, show that build's changelog and take it through the
 * download, the MD5 check and flashing.
 */
package com.lanmerix.vindicator.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends UpdateServerCase {
	@Test
	public void startsWithTheReleaseBetaAndAboutScreens() {
		// Removing the folder first makes the later isDirectory check show that onCreate made it;
		// delete only works on an empty folder, which reset has just ensured.
		new File(ApplicationConstants.WORKING_DIRECTORY).delete();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.lanmerix.vindicator.ota");
		// The manifest's launcher entry must point at HomeActivity.
		assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
		HomeActivity home = Device.start(launcher);
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		PagerAdapter screens = pager.getAdapter();
		assertEquals(3, screens.getCount());
		assertEquals("Release", screens.getPageTitle(0));
		assertEquals("Beta", screens.getPageTitle(1));
		assertEquals("About", screens.getPageTitle(2));
		assertEquals(0, pager.getCurrentItem());
		assertTrue(new File(ApplicationConstants.WORKING_DIRECTORY).isDirectory());

		pager.setCurrentItem(2);
		// settle lets the pager make the About fragment, which Device.screen needs before it can
		// return the view.
		Device.settle();
		TextView about = (TextView) Device.screen(home, 2);
		assertTrue(about.getText().toString().startsWith("Over-the-air updates"));
	}

	@Test
	public void openedFromABetaNotificationOffersThatBuildThenDownloadsAndFlashesIt() throws Exception {
		Device.publish(served, "Beta", "beta-2.zip", "- new governor\n- fixes\n", true);
		// b "Beta 2" contains "Beta", so the pager opens at position 1; file names the build whose
		// changelog and question follow.
		HomeActivity home = Device.start(new Intent().putExtra("file", "beta-2.zip").putExtra("b", "Beta 2"));

		assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("- new governor\n- fixes\n", Device.changelog());
		// Opened from a notification, the question has no "Update Found." prefix, unlike the one
		// that follows a press of the update button.
		assertEquals("Do you want to download?", shadowOf(Device.question()).getMessage().toString());

		Device.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast("File downloaded"));
		// Two toasts in order: "File downloaded", then the MD5 result as the latest.
		assertEquals("MD5 Match!", ShadowToast.getTextOfLatestToast());
		Device.flashYes("beta-2.zip");
	}
}
