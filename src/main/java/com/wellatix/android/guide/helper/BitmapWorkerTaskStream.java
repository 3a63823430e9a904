package com.wellatix.android.guide.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.wellatix.android.guide.content.ImpressionAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes an image from the app files directory off the UI thread, scaled down to the requested
 * size, and puts it into the ImageView unless the view has since been given another task.
 */
public class BitmapWorkerTaskStream extends AsyncTask<String, Void, Bitmap> {

	private final WeakReference<ImageView> imageViewReference;
	private final int reqWidth;
	private final int reqHeight;
	private final Context context;
	public String data = null;

	public BitmapWorkerTaskStream(ImageView imageView, int reqWidth, int reqHeight, Context context) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
		this.context = context.getApplicationContext();
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		data = params[0];
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			// First pass reads only the size; the stream is opened again for the real decode.
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			is = context.openFileInput(data);
			BitmapFactory.decodeStream(is, null, options);
			is.close();
			options.inSampleSize = ResourceLoader.calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			is = context.openFileInput(data);
			bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (Exception e) {
			Log.e("BitmapWorkerTaskStream", "could not decode " + data);
		} catch (OutOfMemoryError e) {
			Log.e("BitmapWorkerTaskStream", "Out of memory decoding " + data);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
		}
		if (bitmap != null) {
			ImpressionAdapter.addBitmapToMemoryCache(data, bitmap);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (isCancelled()) {
			bitmap = null;
		}
		if (bitmap != null) {
			final ImageView imageView = imageViewReference.get();
			if (imageView != null && ImpressionAdapter.getBitmapWorkerTaskStream(imageView) == this) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
