/*
 * On boot completion, starts the double-tap detector service and posts an ongoing notification,
 * but only when the on/off preference is enabled. Any other broadcast action is ignored.
 */
package com.ralvador;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.polosofttech.doubletapcleaner.R;

public class AutostartService extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
			return;

	

		if (PrefsUtils.getOnOFF(context)) {

			showRecordingNotification(context);

			context.startService(new Intent(context,
					DoubletapDetector.class));

		}

	}

	/**
	 * Builds the same notification as Mainactivity and posts it under
	 * Mainactivity.NOTIFICATION_ID, so switching the feature off there cancels this one too.
	 * FLAG_ONGOING_EVENT keeps it from being swiped away, and tapping it opens Mainactivity.
	 */
	private void showRecordingNotification(Context context) {

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(R.drawable.ic_launcher,
				"Application started", System.currentTimeMillis());

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, Mainactivity.class),
				0);

		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification
				.setLatestEventInfo(context, context
						.getString(R.string.app_name),
						"Boost your memory on double tap.", contentIntent);

		mNotificationManager.notify(Mainactivity.NOTIFICATION_ID, notification);

	}

}
