/*
 * Exercises the home screen's on/off toggle, its buttons and back key against shadows that record
 * started and stopped services, started activities and posted notifications. The saved toggle
 * state, the applicationUpdates preference and usage stats are set before launch() to pick which
 * path the toggle takes. Starting the usage-access screen for a result ties its return to a new
 * start of the detector.
 */
package com.ralvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.polosofttech.doubletapcleaner.R;
import com.ralvador.ads.MediaAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainactivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup() runs the activity through creation and resume, so any start done while opening is
	 * already recorded.
	 */
	private Mainactivity launch() {
		return Robolectric.buildActivity(Mainactivity.class).setup().get();
	}

	private static ToggleButton toggle(Activity home) {
		return (ToggleButton) home.findViewById(R.id.toggleButtonONOFF);
	}

	private String nextStartedService() {
		return shadowOf(app).getNextStartedService().getComponent().getClassName();
	}

	@Test
	public void opensWithSavedStateOn() {
		PrefsUtils.setONOFF(app, true);
		// A saved on-state must check the toggle and start the detector while the screen opens.
		assertTrue(toggle(launch()).isChecked());
		assertEquals(DoubletapDetector.class.getName(), nextStartedService());
	}

	@Test
	public void toggleOnSavesStartsDetectorAndAsksForUsageAccess() {
		Mainactivity home = launch();
		assertFalse(toggle(home).isChecked());

		toggle(home).performClick();

		assertTrue(PrefsUtils.getOnOFF(app));
		assertEquals(DoubletapDetector.class.getName(), nextStartedService());
		IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
		// Without usage stats visible, turning on asks for usage access by starting the settings
		// screen for a result.
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, asked.intent.getAction());
		// No notification here, because applicationUpdates was never set.
		assertNull(shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(Mainactivity.NOTIFICATION_ID));

		// coming back from the usage-access settings starts the detector again
		shadowOf(home).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		assertEquals(DoubletapDetector.class.getName(), nextStartedService());
	}

	@Test
	public void notificationSetOnInSettingsShowsWhenToggledOn() {
		SettingScreen settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
		ListView list = settings.getListView();
		// Clicking the first settings row flips applicationUpdates from its default false to true.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
				.getBoolean("applicationUpdates", false));

		toggle(launch()).performClick();

		Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(Mainactivity.NOTIFICATION_ID);
		// With applicationUpdates on, turning the toggle on posts an ongoing notification under
		// NOTIFICATION_ID.
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}

	@Test
	public void toggleOnWithUsageStatsVisibleSkipsUsageAccess() {
		long now = System.currentTimeMillis();
		// A usage entry that can be read shows access is already granted, so the toggle must start
		// no activity.
		shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(
				UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
						.setPackageName("com.example.launcher").setFirstTimeStamp(now - 60000)
						.setLastTimeStamp(now).setLastTimeUsed(now).build());
		Mainactivity home = launch();

		toggle(home).performClick();

		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void toggleOffCancelsNotificationSavesOffStopsDetector() {
		PrefsUtils.setONOFF(app, true);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("applicationUpdates", true).commit();
		Mainactivity home = launch();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Saved on plus applicationUpdates on makes the screen post its notification at launch,
		// giving the toggle-off path something to cancel.
		assertEquals(1, notifications.getActiveNotifications().length);

		toggle(home).performClick();

		assertEquals(0, notifications.getActiveNotifications().length);
		assertFalse(PrefsUtils.getOnOFF(app));
		assertEquals(DoubletapDetector.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void homeButtonsOpenTheirScreens() {
		Mainactivity home = launch();
		// The buttons are children of the layout's root view; indexes 1 to 4 map to settings, this
		// app's store page, the publisher search and another app's store page.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content))
				.getChildAt(0);

		buttons.getChildAt(1).performClick();
		assertEquals(SettingScreen.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		buttons.getChildAt(2).performClick();
		assertEquals("market://details?id=com.polosofttech.doubletapcleaner",
				shadowOf(home).getNextStartedActivity().getDataString());
		buttons.getChildAt(3).performClick();
		assertEquals("market://search?q=pub:Sample+Publisher",
				shadowOf(home).getNextStartedActivity().getDataString());
		buttons.getChildAt(4).performClick();
		Intent app1 = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, app1.getAction());
		assertEquals("market://details?id=com.example.cleaner", app1.getDataString());
	}

	@Test
	public void backOpensAdScreenAndCloses() {
		Mainactivity home = launch();

		home.onBackPressed();

		assertEquals(MediaAds.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Back must open the ad screen and also finish the home screen.
		assertTrue(home.isFinishing());
	}
}
