package com.wellatix.android.guide;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the offline map screens: holds the osmdroid ResourceProxy that their overlays get. No
 * layout is set here, because the subclasses request window features after super.onCreate.
 */
public class OpenStreetMapActivity extends Activity {

	protected ResourceProxy mResourceProxy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mResourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
	}
}
