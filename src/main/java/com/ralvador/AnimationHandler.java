/*
 * Shows a progress circle while a cache clear runs on another thread, then shows "Boosted!!" and
 * closes itself. A Timer fires every 50 ms and posts a message to a main-thread Handler, which is
 * the only place the counter and the views change. The counter climbs from 0 to 100 to drive the
 * circle, about 5 seconds. It then keeps counting as a delay until it reaches 170, when the timer
 * is cancelled and the activity finishes.
 */
package com.ralvador;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.github.jlmd.animatedcircleloadingview.AnimatedCircleLoadingView;
import com.polosofttech.doubletapcleaner.R;

import java.util.Timer;
import java.util.TimerTask;

public class AnimationHandler extends Activity {

	AnimatedCircleLoadingView animatedCircleLoadingView;
	private boolean isBoosted = false;
	TextView textViewBoosted;
	private int countr = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.animationhandler);

		textViewBoosted = findViewById(R.id.textViewBoosted);
		animatedCircleLoadingView = findViewById(R.id.circle_loading_view);
		animatedCircleLoadingView.startDeterminate();

		AppsCacheManager appCacheManager = new AppsCacheManager(this);
		// 3000000 is below deleteAppCache's 3 MB limit of 3145728 bytes, so both free-storage
		// requests are made.
		appCacheManager.deleteAppCacheThread(3000000);

		timer = new Timer();

		TimerTask updateBallTask = new UpdateBallTask();

		// pulse handler every 50 ms

		timer.scheduleAtFixedRate(updateBallTask, 0, 50);

		animatedCircleLoadingView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// countr equals 100 only for the single 50 ms tick between showing 99 and 100
				// percent, so taps at any other time do nothing.
				if (countr == 100) {
					finish();
				}

			}
		});
	}

	Timer timer;

	class UpdateBallTask extends TimerTask {

		public void run() {

			if (countr <= 100) {
				handler.sendEmptyMessage(0);
			} else {
				isBoosted = true;
				handler.sendEmptyMessage(1);

			}

		}

	}

	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (countr > 100) {
				animatedCircleLoadingView.stopOk();
				textViewBoosted.setText("Boosted!!");
				countr++;

				// Counting from 101 to 170 takes 69 ticks of 50 ms, which keeps "Boosted!!" on
				// screen for about 3.5 seconds.
				if (countr == 170) {
					if (timer != null) {
						timer.cancel();
					}

					finish();

				}

			} else {
				animatedCircleLoadingView.setPercent(countr++);

			}
			return false;
		}
	});

}
