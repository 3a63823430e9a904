package com.wellatix.android.guide;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Target of menu_screen_rate: opens this app's store page and closes at once. Without a store app
 * the web page of the store is opened instead.
 */
public class RateThisApp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		} catch (ActivityNotFoundException e) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
						+ getPackageName())));
			} catch (ActivityNotFoundException e2) {
				// no store and no browser: nothing to open
			}
		}
		finish();
	}
}
