/*
 * Gives an ImageView a placeholder bitmap that also points, weakly, at the BitmapWorkerTaskRes
 * decoding the real image, so that task can be found from the view.
 */
package com.wellatix.android.guide.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Placeholder drawable that remembers the task decoding a drawable resource into its ImageView.
 */
public class AsyncDrawableRes extends BitmapDrawable {

	/**
	 * Weak, so holding the drawable does not keep a finished or abandoned task reachable.
	 */
	private final WeakReference<BitmapWorkerTaskRes> bitmapWorkerTaskReference;

	public AsyncDrawableRes(Resources res, Bitmap placeholder, BitmapWorkerTaskRes bitmapWorkerTask) {
		super(res, placeholder);
		bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTaskRes>(bitmapWorkerTask);
	}

	public BitmapWorkerTaskRes getBitmapWorkerTask() {
		// Null once the task has been garbage collected.
		return bitmapWorkerTaskReference.get();
	}
}
