package com.ralvador;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.polosofttech.doubletapcleaner.R;

/**
 * Lets the user turn "applicationUpdates" on or off in the default shared preferences; the home
 * screen shows its notification when it is on.
 */
public class SettingScreen extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}

}
