/*
 * Home screen with a toggle that switches the double-tap feature on or off. Switching on stores
 * the preference, opens usage access settings if no usage stats are readable, and starts
 * DoubletapDetector. It also posts an ongoing notification when the "applicationUpdates" setting
 * is true. Switching off cancels that notification, clears the preference and stops the service.
 * The toggle is restored from the preference after its listener is attached, so restoring it can
 * fire the listener and rerun the switch-on path on launch. The remaining methods open store
 * pages, settings, and an ad screen on back.
 */
package com.ralvador;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.ralvador.ads.AdHelper;
import com.ralvador.ads.MediaAds;
import com.polosofttech.doubletapcleaner.R;

import java.util.Calendar;
import java.util.List;

public class Mainactivity extends Activity {
	private ToggleButton toggleButtonONOFF;

	/**
	 * Shared with AutostartService, so both post and cancel the same notification slot.
	 */
	public static int NOTIFICATION_ID = 1;;
	/**
	 * Read only in onCreate, so a change made elsewhere applies the next time this activity is
	 * created.
	 */
	boolean bAppUpdates = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);

		AdHelper.showInterstitialAd(this);

		bAppUpdates = PreferenceManager.getDefaultSharedPreferences(
				getBaseContext()).getBoolean("applicationUpdates", false);

		toggleButtonONOFF = findViewById(R.id.toggleButtonONOFF);
		toggleButtonONOFF
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							PrefsUtils.setONOFF(Mainactivity.this, true);
							// If startAppAccess opens the settings screen, onActivityResult starts
							// the service again once the user returns.
							startAppAccess();
							startService(new Intent(Mainactivity.this,
									DoubletapDetector.class));
							if (bAppUpdates) {
								showRecordingNotification();
							}

						} else {
							// The service's onDestroy removes the overlay when stopService ends
							// it.
							cancelNotification(Mainactivity.this,
									NOTIFICATION_ID);
							PrefsUtils.setONOFF(Mainactivity.this, false);
							stopService(new Intent(Mainactivity.this,
									DoubletapDetector.class));

						}

					}

				});

		if (PrefsUtils.getOnOFF(this)) {
			toggleButtonONOFF.setChecked(true);
		} else {
			toggleButtonONOFF.setChecked(false);

		}
	}

	/**
	 * Static so other components can clear a notification by id without an activity instance.
	 */
	public static void cancelNotification(Context ctx, int notifyId) {
		NotificationManager nMgr = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(notifyId);
	}

	/**
	 * Same ongoing notification as in AutostartService; tapping it reopens this activity.
	 */
	private void showRecordingNotification() {

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.ic_launcher,
				"Application started", System.currentTimeMillis());

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, Mainactivity.class),
				0);

		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(this, getString(R.string.app_name),
				"Boost your memory on double tap.", contentIntent);

		mNotificationManager.notify(NOTIFICATION_ID, notification);

	}

	@SuppressLint("NewApi")
	public boolean hasUsage() {

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR_OF_DAY, -1);
		Calendar calendarst = Calendar.getInstance();

		UsageStatsManager mUsmm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);

		if (mUsmm == null)
			return false;

		List<UsageStats> usageStats = mUsmm.queryUsageStats(
				UsageStatsManager.INTERVAL_DAILY,
				calendar.getTimeInMillis(), calendarst.getTimeInMillis());

		if (usageStats != null && usageStats.size() > 0)
			return true;

		return false;

	}

	public void startAppAccess() {

		if (!hasUsage()) {
			try {
				// Request code 102 is never checked; onActivityResult treats every result the same
				// way.
				startActivityForResult(
						new Intent(
								android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS),
						102);
			} catch (ActivityNotFoundException e) {
				// Devices without this settings screen only log the error, and the caller still
				// starts the service.
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any result, including a cancel, so the service is restarted whether or not
		// access was granted. Its onStartCommand then rebuilds the overlay.
		startService(new Intent(Mainactivity.this, DoubletapDetector.class));

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onMoreApps(View v) {

		// Opens a publisher search through an ACTION_VIEW intent on the market scheme.
		startActivity(new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("market://search?q=pub:Sample+Publisher")));

	}

	public void onRateClick(View v) {
		// The store link is built from this app's own package name.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(uri);
		startActivity(i);
	}

	public void onApp1(View v) {

		// Same store intent, but for a fixed other package id.
		Uri uri = Uri.parse("market://details?id=" + "com.example.cleaner");
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(uri);
		startActivity(i);

	}

	public void onSettingClick(View v) {
		startActivity(new Intent(this, SettingScreen.class));
	}

	@Override
	public void onBackPressed() {
		
		 // The ad screen is started before the default back handling finishes this activity.
		 startActivity(new Intent(this,MediaAds.class));
		 
		super.onBackPressed();

	}

}
