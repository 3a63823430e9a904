/*
 * Loads a drawable resource as a Bitmap on a background thread in two decode passes. The first
 * pass reads only the image size, so a sample size can be chosen for reqWidth by reqHeight. Back
 * on the UI thread, the bitmap is set only if the task was not cancelled, the view still exists,
 * and the view's current task is still this one.
 */
package com.wellatix.android.guide.helper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.wellatix.android.guide.content.ImpressionAdapter;

import java.lang.ref.WeakReference;

/**
 * Decodes a drawable resource off the UI thread, scaled down to the requested size, and puts it
 * into the ImageView unless the view has since been given another task.
 */
public class BitmapWorkerTaskRes extends AsyncTask<Integer, Void, Bitmap> {

	private final WeakReference<ImageView> imageViewReference;
	private final Resources res;
	private final int reqWidth;
	private final int reqHeight;
	/**
	 * Resource id passed to execute, stored at the start of doInBackground; 0 before that.
	 */
	public int data = 0;

	public BitmapWorkerTaskRes(ImageView imageView, Resources res, int reqWidth, int reqHeight) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.res = res;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
	}

	@Override
	protected Bitmap doInBackground(Integer... params) {
		data = params[0];
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only pass: fills outWidth and outHeight without allocating pixels, so the second
		// decode can use a sample size that fits the requested size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, data, options);
		options.inSampleSize = ResourceLoader.calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, data, options);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (isCancelled()) {
			bitmap = null;
		}
		if (bitmap != null) {
			final ImageView imageView = imageViewReference.get();
			// Skips a view that was recycled and handed to a newer task, so a late result does not
			// overwrite that view's image.
			if (imageView != null && ImpressionAdapter.getBitmapWorkerTaskRes(imageView) == this) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
