package com.wellatix.android.guide.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

/**
 * Placeholder drawable that remembers the task decoding an app file into its ImageView, so a
 * recycled view can find and cancel that task.
 */
public class AsyncDrawableStream extends BitmapDrawable {

	private final WeakReference<BitmapWorkerTaskStream> bitmapWorkerTaskReference;

	/**
	 * Throws FileNotFoundException when the app file fileName does not exist.
	 */
	public AsyncDrawableStream(String fileName, Bitmap placeholder, BitmapWorkerTaskStream bitmapWorkerTask, Context context) throws FileNotFoundException {
		super(context.getResources(), placeholder);
		if (!context.getFileStreamPath(fileName).exists()) {
			throw new FileNotFoundException(fileName);
		}
		bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTaskStream>(bitmapWorkerTask);
	}

	public BitmapWorkerTaskStream getBitmapWorkerTask() {
		return bitmapWorkerTaskReference.get();
	}
}
