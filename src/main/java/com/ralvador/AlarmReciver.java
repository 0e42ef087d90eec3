/*
 * Restarts the double-tap detector service from a broadcast, such as the repeating alarm that the
 * service itself schedules.
 */
package com.ralvador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReciver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent receivedIntent) {
		Log.e("dev:", "braodcasr");

		boolean isServiceRunning = Utils.isMyServiceRunning(context,
				DoubletapDetector.class);

		// The running check avoids calling onStartCommand again, which would rebuild the overlay.
		// The preference check keeps a switched-off feature from reviving.
		if (!isServiceRunning && PrefsUtils.getOnOFF(context)) {
			Log.e("dev:", "start Serivce via braodcast");
			Intent intent = new Intent(context, DoubletapDetector.class);
			context.startService(intent);

		}

	}

}
