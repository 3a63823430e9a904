package com.wellatix.android.guide;

import android.app.ListActivity;

import com.wellatix.android.guide.helper.ImageDisplayer;
import com.wellatix.android.guide.helper.ImageReceivedCallback;

/**
 * A list screen whose images arrive through ImageReceiver.
 */
public abstract class ImageActivity extends ListActivity implements ImageReceivedCallback {

	@Override
	public void onImageReceived(ImageDisplayer imageDisplayer) {
		// The callback arrives on the ImageReceiver thread.
		runOnUiThread(imageDisplayer);
	}

	@Override
	public void onConnectionError(Exception e) {
	}
}
