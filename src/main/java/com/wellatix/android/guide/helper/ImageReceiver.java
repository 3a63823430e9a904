/*
 * Thread that downloads one image as soon as it is constructed, decodes it and hands an
 * ImageDisplayer to the callback. On an I/O failure it tries a copy cached under the content code
 * folder instead, and reports onConnectionError only if building that fallback throws. The
 * callback runs on this worker thread, so its receiver must move view work to the UI thread.
 */
package com.wellatix.android.guide.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.wellatix.android.guide.gttg.TTG_App;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Diese Klasse lädt die Bilder aus einer URL.
 */
public class ImageReceiver extends Thread {
	
	static public String COMMENTS_URL = "images/";
	
	String url;
	ImageReceivedCallback callback;
	ImageView view;
	Context context;
	
	
	public ImageReceiver(String URL, ImageReceivedCallback callback, ImageView view, Context context){
		this.url=URL;
		this.callback = callback;
		this.view = view;
		this.context = context;
		// The fields are assigned before start() so run sees them; creating the object is enough
		// to begin the download.
		this.start();
	}
	
	public void run(){
		try {
			URL myFileUrl = new URL(url);
			HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();

			Bitmap downloaded;
			try {
				conn.connect();
				InputStream is = conn.getInputStream();
				try {
					// decodeStream returns null for data it cannot decode; that null is passed on
					// and ImageDisplayer then only logs it.
					downloaded = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			} finally {
				// disconnect in finally releases the connection whether reading succeeds or
				// throws.
				conn.disconnect();
			}
			// The file name is the text after the last slash, e.g. ".../all/castle.jpg" gives
			// "castle.jpg".
			ImageDisplayer id = new ImageDisplayer(view, downloaded, context, url.substring(url.lastIndexOf('/') + 1));
			callback.onImageReceived(id); 
		}catch(IOException e){
			try {
				String name = TTG_App.loadProp(context, TTG_App.PROP_CONTENTCODE) + "/" + url.substring(url.lastIndexOf("/"));
				
				Log.d("mf_ImageReciever", "Name:"+ name);
				
				// decodeFile returns null instead of throwing for a missing file, so this path
				// usually still reaches onImageReceived, with a null bitmap.
				Bitmap bitmap = BitmapFactory.decodeFile(new File(context.getFilesDir(), name).getAbsolutePath());
				
				ImageDisplayer id = new ImageDisplayer(view, bitmap, context, url.substring(url.lastIndexOf('/') + 1));
				callback.onImageReceived(id);
			} catch (Exception ex) {
				callback.onConnectionError(ex);
				
				e.printStackTrace();
				ex.printStackTrace();
			}
		}
	}

}
