// Stand-in for BeyondAR class com.beyondar.android.util.ImageUtils: draws a view into a bitmap
// and stores it as a PNG file (used for the AR marker images).
package com.beyondar.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	private ImageUtils() {
	}

	/**
	 * Measures and lays out view at its wanted size (if it has no size yet), draws it and writes
	 * path + fileName as PNG; path ends with a separator, as the callers build it. Missing
	 * directories are created.
	 */
	public static void storeView(View view, String path, String fileName) throws IOException {
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(spec, spec);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		int width = Math.max(1, view.getWidth());
		int height = Math.max(1, view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		File dir = new File(path);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Cannot create directory " + path);
		}
		FileOutputStream out = new FileOutputStream(new File(dir, fileName));
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				throw new IOException("Cannot write " + path + fileName);
			}
		} finally {
			out.close();
			bitmap.recycle();
		}
	}
}
