package com.wellatix.android.guide.helper;

/**
 * Called by ImageReceiver from its own thread, so an implementation posts the ImageDisplayer to
 * the UI thread.
 */
public interface ImageReceivedCallback {

	void onImageReceived(ImageDisplayer imageDisplayer);

	void onConnectionError(Exception e);
}
