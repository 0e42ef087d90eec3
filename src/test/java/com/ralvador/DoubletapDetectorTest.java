/*
 * Runs the double-tap service with a fake home launcher and checks its repeating restart alarm,
 * its single touch overlay, and the boost screen it opens. startDetector() must run first: it
 * makes the home package resolvable, turns the toggle on, resets the static last-tap time and
 * starts the service. Taps are sent to the overlay as outside touches, and which app is in front
 * comes from usage stats the test adds.
 */
package com.ralvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DoubletapDetectorTest {

	private static final String HOME = "com.example.launcher";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<DoubletapDetector> detector;

	@Before
	public void startDetector() {
		// A MAIN activity with the HOME and DEFAULT categories makes this package the one that
		// resolves as the home screen.
		ComponentName home = new ComponentName(HOME, HOME + ".Home");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
		PrefsUtils.setONOFF(app, true);
		// The field is static, so a tap time from an earlier test would otherwise still count.
		DoubletapDetector.LASTCLICKED_TIME = 0;
		detector = Robolectric.buildService(DoubletapDetector.class).create().startCommand(0, 1);
	}

	/**
	 * A daily usage entry last used now is what marks the package as the one in front.
	 */
	private void inFront(String packageName) {
		long now = System.currentTimeMillis();
		shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(
				UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
						.setPackageName(packageName).setFirstTimeStamp(now - 60000)
						.setLastTimeStamp(now).setLastTimeUsed(now).build());
	}

	private List<View> overlays() {
		ShadowWindowManagerImpl windows = Shadow.extract(
				detector.get().getSystemService(WindowManager.class));
		return windows.getViews();
	}

	/** Two touches outside the overlay, the given real time apart. */
	private void doubleTap(long gapMillis) throws InterruptedException {
		View overlay = overlays().get(0);
		long now = SystemClock.uptimeMillis();
		// Both events carry the same event time, so only the real sleep between them separates the
		// two taps.
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		Thread.sleep(gapMillis);
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
	}

	private Intent nextStartedActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void doubleTapOnHomeOpensBoostScreen() throws Exception {
		ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class))
				.getNextScheduledAlarm();
		// The restart alarm must repeat every 20000 ms and target AlarmReciver.
		assertEquals(20000, alarm.interval);
		assertEquals(AlarmReciver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(1, overlays().size());
		inFront(HOME);

		doubleTap(160);

		Intent boost = nextStartedActivity();
		assertEquals(AnimationHandler.class.getName(), boost.getComponent().getClassName());
		// The boost screen is started from a service, outside any activity task, hence the
		// NEW_TASK flag.
		assertTrue((boost.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void onlyQuickTapsOnHomeWithToggleOnCount() throws Exception {
		inFront(HOME);
		// A 300 ms gap is too slow, while 160 ms elsewhere counts as a double tap.
		doubleTap(300);
		assertNull(nextStartedActivity());

		PrefsUtils.setONOFF(app, false);
		doubleTap(160);
		assertNull(nextStartedActivity());

		PrefsUtils.setONOFF(app, true);
		// Added after the home entry and more than 400 ms later in real time, so the game's last
		// use is the newest.
		inFront("com.example.game");
		doubleTap(160);
		assertNull(nextStartedActivity());
	}

	@Test
	public void restartsWhenTaskRemovedBindsAndRemovesOverlayOnDestroy() {
		// a second start keeps one overlay
		detector.startCommand(0, 2);
		assertEquals(1, overlays().size());

		// Removing the task must start the service again, and binding must hand back the same
		// service instance.
		detector.get().onTaskRemoved(null);
		assertEquals(DoubletapDetector.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertSame(detector.get(),
				((DoubletapDetector.LocalBinder) detector.get().onBind(null)).getService());

		detector.destroy();
		// Destroying the service must take the overlay off the window.
		assertEquals(0, overlays().size());
	}
}
