package com.ralvador.ads;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and lets the screen
 * open.
 */
public class AdHelper {

	public static void showInterstitialAd(Activity activity) {
	}

}
