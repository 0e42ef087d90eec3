/*
 * Stores and reads the single "Onoff" flag that the receivers, the service and the main screen
 * check before running the double-tap feature. It is kept in a private preferences file named by
 * the app_name string.
 */
package com.ralvador;

import android.content.Context;
import android.content.SharedPreferences;

import com.polosofttech.doubletapcleaner.R;

public class PrefsUtils {

	public static void setONOFF(Context context, boolean value) {

		SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("Onoff", value);
		// commit() writes synchronously before returning.
		editor.commit();

	}

	public static boolean getOnOFF(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.app_name), Context.MODE_PRIVATE);
		return prefs.getBoolean("Onoff", false);
	}

}
