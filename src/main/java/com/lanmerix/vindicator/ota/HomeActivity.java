/*
 * Hosts the app's three swiped screens in a ViewPager and makes the download and working folders
 * before any screen runs. On each start it opens the Beta screen when the intent's b extra
 * contains "Beta", and otherwise stays on the first screen. It also starts a one-time GCM
 * registration in the background, and the id is kept in the UserDetails preferences only once the
 * app server answers 200. The options menu toggles the betaOpt value in the same preferences and
 * reads it back to show the check mark.
 */
package com.lanmerix.vindicator.ota;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's start: the Release, Beta and About screens. Opened from a notification (extras file and
 * b), it shows the screen that matches b, whose fragment then offers that build.
 */
public class HomeActivity extends FragmentActivity {
	/**
	 * Id of the only menu item; tests click the item through this constant, so it must stay the
	 * one onOptionsItemSelected compares against.
	 */
	static final int BETA_OPT_ITEM = Menu.FIRST;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both folders are made before the pager builds any screen; mkdirs on an existing folder
		// just returns false, so repeating this on every start is harmless.
		new File(ApplicationConstants.ZIP_DIRECTORY).mkdirs();
		new File(ApplicationConstants.WORKING_DIRECTORY).mkdirs();
		setContentView(R.layout.home);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ScreenAdapter(getSupportFragmentManager()));
		String b = getIntent().getStringExtra("b");
		// A notification passes b such as "Beta 2"; a b without "Beta", or no b at all, leaves the
		// pager on Release at position 0.
		if (b != null && b.contains("Beta")) {
			pager.setCurrentItem(1);
		}
		registerOnce();
	}

	private SharedPreferences userDetails() {
		return getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
	}

	/** Registers with GCM and shares the id with the app server, once: the id is kept when the server took it. */
	private void registerOnce() {
		final SharedPreferences pref = userDetails();
		// An empty stored id means no earlier registration reached the server, so only that case
		// goes on.
		if (!pref.getString("regId", "").isEmpty()) {
			return;
		}
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// gcm.register and the HTTP post block on the network, which is why they run on their own
		// thread instead of the main one.
		new Thread(new Runnable() {
			public void run() {
				try {
					String regId = gcm.register(ApplicationConstants.GOOGLE_PROJ_ID);
					HttpURLConnection connection = (HttpURLConnection) new URL(
							ApplicationConstants.APP_SERVER_URL).openConnection();
					connection.setDoOutput(true);
					OutputStream body = connection.getOutputStream();
					// The body is one form field, regId=<url-encoded id>; encoding keeps
					// characters such as + or = in the id from breaking the field.
					body.write(("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8"));
					body.close();
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// Storing the id only after HTTP 200 means a failed post leaves the
						// preference empty and is tried again on the next start; commit writes
						// synchronously, which is fine on this worker thread.
						pref.edit().putString("regId", regId).commit();
					}
					connection.disconnect();
				} catch (IOException e) {
					// tried again on the next start
				}
			}
		}).start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, BETA_OPT_ITEM, Menu.NONE, "Beta notifications").setCheckable(true)
				.setChecked(!userDetails().getString("betaOpt", "").isEmpty());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != BETA_OPT_ITEM) {
			return super.onOptionsItemSelected(item);
		}
		// Toggle: empty becomes "true" and "true" becomes empty, e.g. the first tap stores "true"
		// and checks the item, and a second tap clears both.
		boolean optIn = userDetails().getString("betaOpt", "").isEmpty();
		userDetails().edit().putString("betaOpt", optIn ? "true" : "").commit();
		item.setChecked(optIn);
		return true;
	}

	/**
	 * Positions are fixed: 0 Release, 1 Beta, anything else About; onCreate's setCurrentItem(1)
	 * and Device.screen rely on this order.
	 */
	static class ScreenAdapter extends FragmentPagerAdapter {
		ScreenAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return new ReleaseFragment();
			case 1:
				return new BetaFragment();
			default:
				return new AboutFragment();
			}
		}

		@Override
		public int getCount() {
			// Must match the cases in getItem and getPageTitle, where every position past 1 falls
			// to About.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return ReleaseFragment.getTabTag();
			case 1:
				return BetaFragment.getTabTag();
			default:
				return "About";
			}
		}
	}
}
