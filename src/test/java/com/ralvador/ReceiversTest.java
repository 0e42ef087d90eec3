/*
 * Sends broadcasts to the restart alarm receiver and the boot receiver and checks when each starts
 * the double-tap service. broadcast() runs the main looper after sending, so receivers have
 * finished before a test asserts. The toggle state and the list of running services are set before
 * each broadcast.
 */
package com.ralvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(app.getMainLooper()).idle();
	}

	private Intent nextStartedService() {
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void alarmRestartsDetectorOnlyWhenStoppedAndOn() {
		Intent alarm = new Intent(app, AlarmReciver.class);
		// The toggle starts off, so the alarm must start nothing.
		broadcast(alarm);
		assertNull(nextStartedService());

		PrefsUtils.setONOFF(app, true);
		broadcast(alarm);
		assertEquals(DoubletapDetector.class.getName(),
				nextStartedService().getComponent().getClassName());

		RunningServiceInfo running = new RunningServiceInfo();
		running.service = new ComponentName(app, DoubletapDetector.class);
		// Once the ActivityManager lists the detector as running, the alarm must not start it a
		// second time.
		shadowOf(app.getSystemService(ActivityManager.class))
				.setServices(Collections.singletonList(running));
		broadcast(alarm);
		assertNull(nextStartedService());
	}

	@Test
	public void bootWithToggleOnShowsNotificationAndStartsDetector() {
		PrefsUtils.setONOFF(app, true);
		// Sent straight to the boot receiver, a timezone change must still start nothing, so the
		// receiver checks the action.
		broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).setClass(app, AutostartService.class));
		assertNull(nextStartedService());

		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertEquals(DoubletapDetector.class.getName(),
				nextStartedService().getComponent().getClassName());
		// With the toggle on, the boot broadcast must also leave exactly one notification showing.
		assertEquals(1, app.getSystemService(NotificationManager.class)
				.getActiveNotifications().length);
	}
}
