package com.ralvador.ads;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the ad screen shown when the home screen is left: a placeholder that says an ad
 * would stand here, closed by back.
 */
public class MediaAds extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView placeholder = new TextView(this);
		placeholder.setText("An ad would stand here.");
		setContentView(placeholder);
	}

}
