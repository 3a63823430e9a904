/*
 * Runnable, posted to the UI thread by HeaderHelper.onImageReceived, that caches a downloaded
 * bitmap as a JPEG under the content code folder of the files directory and then shows it in the
 * target ImageView. Save errors are logged and do not stop the display; a null bitmap is only
 * logged.
 */
package com.wellatix.android.guide.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.wellatix.android.guide.gttg.TTG_App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageDisplayer implements Runnable{
	public ImageView view;
	public Bitmap bmp;
	public String filename;
	Context context;
	
	public ImageDisplayer(ImageView view,Bitmap bmp, Context context, String filename){
		this.filename = filename;
		this.view = view;
		this.context = context;
		this.bmp = bmp;
	}
	
	@Override
    public void run() {
		if (bmp != null) {
			
			Log.d("Filename-ImageDisplayer", filename);
			
			try {
				String name = TTG_App.loadProp(context, TTG_App.PROP_CONTENTCODE) + "/" + filename;

				// The content code folder must already exist; otherwise the stream constructor
				// throws an IOException and only the log line below results.
				FileOutputStream output = new FileOutputStream(new File(context.getFilesDir(), name));
				try {
					// JPEG quality 90 of 100.
					bmp.compress(Bitmap.CompressFormat.JPEG, 90, output);
				} finally {
					// Closing in finally releases the file even if compress throws.
					output.close();
				}
			} catch (IOException e) {
				Log.e("Error I/O", "Could not write " + filename);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Error ImageDisplayer", " " + e.getMessage() + " "
						+ e.toString());
			}
			
			bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
	        view.setImageBitmap(bmp);
	        view.setVisibility(View.VISIBLE);
		} else {
			Log.e("Error ImageDisplayer", "cant display Bitmap, Bitmap is null "+	filename);
		}
        
    }
}
