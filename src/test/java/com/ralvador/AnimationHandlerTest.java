/*
 * Drives the boost screen while its counter ticks on a real Timer, so each test sleeps in real
 * time and then runs the main looper to apply the posted ticks. One test lets the count finish on
 * its own; the other steps through the ticks to show that a tap closes the screen only at 100.
 */
package com.ralvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.polosofttech.doubletapcleaner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The boost screen's counter runs on a real Timer, 50 ms a tick. */
@RunWith(RobolectricTestRunner.class)
public class AnimationHandlerTest {

	@Test
	public void countsToHundredShowsBoostedAndCloses() throws Exception {
		AnimationHandler boost = Robolectric.buildActivity(AnimationHandler.class).setup().get();

		// At most 300 rounds of 50 ms, about 15 seconds, bound the wait; idling the main looper
		// applies whatever ticks were posted meanwhile.
		for (int i = 0; i < 300 && !boost.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals("Boosted!!",
				((TextView) boost.findViewById(R.id.textViewBoosted)).getText().toString());
		assertTrue(boost.isFinishing());
	}

	@Test
	public void tapClosesOnlyAtHundred() throws Exception {
		AnimationHandler boost = Robolectric.buildActivity(AnimationHandler.class).setup().get();
		View circle = boost.findViewById(R.id.circle_loading_view);
		circle.performClick();
		assertFalse(boost.isFinishing());
		// 6000 ms is more than 100 ticks of 50 ms (5000 ms), so the ticks should all be queued
		// before any of them is run below.
		Thread.sleep(6000);

		// one tick at a time, tapping after each
		while (!boost.isFinishing()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			circle.performClick();
		}

		// closed at 100, before the counter went on to "Boosted!!"
		assertEquals("", ((TextView) boost.findViewById(R.id.textViewBoosted)).getText().toString());
	}
}
