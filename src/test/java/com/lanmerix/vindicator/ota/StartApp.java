/*
 * Drives the app like a user from the command line in one Robolectric run. It starts the Python
 * server on a folder, opens HomeActivity, then applies the space-separated steps in order,
 * settling after each and printing a text snapshot. take maps step words to screen switches, taps,
 * menu clicks, dialog answers, pushes and notification opens. show prints the tabs with the
 * current one in brackets, the visible texts of the current screen and of dialogs shown since the
 * last open, any new toast, and every posted notification. home, toastsSeen and shownBefore carry
 * state from one step to the next.
 */
package com.lanmerix.vindicator.ota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The app's start here: runs HomeActivity under Robolectric, its host, against the update server
 * stand-in serving -Dapp.serve, and prints what the screen shows after the start and after each of
 * -Dapp.steps. Opened as a notification opens it with -Dapp.file and -Dapp.b. Not a test: the README's
 * start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * Replaced by the activity a notification opens, so later steps act on that one.
	 */
	private HomeActivity home;
	/**
	 * Number of toasts already printed, so that each one is printed only once.
	 */
	private int toastsSeen;
	/**
	 * Index into the shown-dialog list where printing starts; set by open so that the old
	 * activity's dialogs are left out.
	 */
	private int shownBefore;

	@Test
	public void run() throws Exception {
		Device.RECOVERY_DIR.mkdirs();
		// Defaults to the folder server under the working directory.
		Device.startServer(new File(System.getProperty("app.serve", "server")).getAbsoluteFile());
		try {
			Intent intent = new Intent();
			if (System.getProperty("app.file") != null) {
				// b defaults to "Release", so without app.b the Release screen is chosen; app.b is
				// ignored when app.file is unset.
				intent.putExtra("file", System.getProperty("app.file")).putExtra("b", System.getProperty("app.b", "Release"));
			}
			home = Device.start(intent);
			show("start");
			// Example: " Beta update yes " trims to "Beta update yes" and gives three steps; an
			// empty property splits into one empty string, which the check below skips.
			for (String step : System.getProperty("app.steps", "").trim().split("\\s+")) {
				if (!step.isEmpty()) {
					take(step);
					Device.settle();
					show(step);
				}
			}
		} finally {
			Device.stopServer();
		}
	}

	private ViewPager pager() {
		return (ViewPager) home.findViewById(R.id.pager);
	}

	private void take(String step) {
		ViewPager pager = pager();
		// Page titles are tried first, so Release, Beta and About switch screens before any other
		// word is looked at.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			if (step.equals(pager.getAdapter().getPageTitle(i))) {
				pager.setCurrentItem(i);
				return;
			}
		}
		if (step.equals("update")) {
			// Presses the update button of the screen that is currently shown.
			Device.screen(home, pager.getCurrentItem()).findViewById(R.id.updateButton).performClick();
		} else if (step.equals("yes") || step.equals("no")) {
			Device.answer(step.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
		} else if (step.equals("dismiss")) {
			// Every showing dialog that has a dismiss button is closed, such as the changelog.
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && dialog.findViewById(R.id.dismiss) != null) {
					dialog.findViewById(R.id.dismiss).performClick();
				}
			}
		} else if (step.equals("betaopt")) {
			shadowOf(home).clickMenuItem(HomeActivity.BETA_OPT_ITEM);
			System.out.println("Beta notifications: " + (home.getSharedPreferences("UserDetails",
					Context.MODE_PRIVATE).getString("betaOpt", "").isEmpty() ? "off" : "on"));
		} else if (step.startsWith("push=")) {
			// Example: push=Rel,r.zip sends b Rel and v r.zip, while push=send_error has one part
			// and is sent as message_type; a value cannot hold spaces, since steps are split on
			// whitespace.
			String[] message = step.substring(5).split(",");
			Intent push = message.length == 1 ? new Intent().putExtra("message_type", message[0])
					: new Intent().putExtra("b", message[0]).putExtra("v", message[1]);
			// Clearing first means show lists only the notification from this push.
			notifications().cancelAll();
			Device.push(push);
		} else if (step.equals("open")) {
			// Dialogs shown so far belong to the old activity; show starts listing after them.
			shownBefore = ShadowDialog.getShownDialogs().size();
			home = Device.tap(shadowOf(notifications()).getNotification(GCMNotificationIntentService.notifyID));
		} else {
			System.out.println("unknown step " + step + ": Release, Beta, About, update, yes, no, dismiss, "
					+ "betaopt, push=<b>,<v>, push=send_error, push=deleted_messages, open");
		}
	}

	private NotificationManager notifications() {
		return (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void show(String step) {
		System.out.println("==== after " + step);
		ViewPager pager = pager();
		StringBuilder tabs = new StringBuilder("screens:");
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			String title = pager.getAdapter().getPageTitle(i).toString();
			// Example: on the Beta screen this prints "screens: Release [Beta] About".
			tabs.append(i == pager.getCurrentItem() ? " [" + title + "]" : " " + title);
		}
		System.out.println(tabs);
		System.out.println(texts(Device.screen(home, pager.getCurrentItem())));
		// subList from shownBefore skips the dialogs recorded before the last open, and only those
		// still showing are printed.
		for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shownBefore, ShadowDialog.getShownDialogs().size())) {
			if (dialog.isShowing()) {
				System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
			}
		}
		// Printing only when the count grows keeps an old toast from repeating, though only the
		// latest of several new toasts is printed.
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		for (Notification n : shadowOf(notifications()).getAllNotifications()) {
			System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}

	/**
	 * Walks the view tree depth first and skips invisible views together with their children; each
	 * non-empty text gets a leading space, and a button's text goes in brackets, e.g. " text
	 * [button]".
	 */
	private static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString();
			return text.isEmpty() ? "" : view instanceof Button ? " [" + text + "]" : " " + text;
		}
		StringBuilder shown = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				shown.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return shown.toString();
	}
}
