/*
 * Fetches hotel content for a booking, looked up either by code or by booking number plus zip,
 * from the hotel provider base URL held in resources. callUrl stores the result as hotel.tlc
 * inside an app-private folder named after the contentcode line in the response, and returns a
 * status string: the raw body if it contains "status=", "status=7000" on a network, path or write
 * failure, or "status=200" on success. The content code is then saved as a TTG_App property.
 * getHotelImageAndSafe reads that property to write img_hotel.jpg into the same folder, so it
 * relies on a successful content download first.
 */
package com.wellatix.android.guide.gttg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.SplashActivity;
import com.wellatix.android.guide.tlc.TravelContentRepository;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ContentFromHotelInterface {

	public static final String URL_CODE = "provider.php?request_id=get_content_per_code&mode=tlc";
	public static final String URL_DATA = "provider.php?request_id=get_content_per_booking_data&mode=tlc";

	private static final int TIMEOUT = 8000;

	/**
	 * The booking number is appended to the query exactly as given; waiting is not read.
	 */
	public static String getTravelItemAndSafe(Context context, String bookingNumber, boolean waiting) {
		String URL = context.getString(R.string.url_hotel_provider) + ContentFromHotelInterface.URL_CODE + "&code=" + bookingNumber;
		String pid = "&pid=" + context.getString(R.string.app_partner_id);
		URL += pid;

		return callUrl(URL, context);

	}

	public static String getTravelItemFromDataAndSafe(Context context, String zip, String bookingNumber, boolean waiting) {
		String URL = context.getString(R.string.url_hotel_provider) + ContentFromHotelInterface.URL_DATA + "&bookingnumber=" + bookingNumber + "&zip=" + zip;
		String pid = "&pid=" + context.getString(R.string.app_partner_id);
		URL += pid;

		return callUrl(URL, context);
	}

	private static String callUrl(String requestUrl, Context context) {
		Log.d("URL wird aufgerufen", "call url " + requestUrl);
		String contentCode = "";

        String contents = "";

		try {
			URL url = new URL(requestUrl);
			URLConnection urlConnection = url.openConnection();
			urlConnection.setReadTimeout(TIMEOUT);
			urlConnection.setConnectTimeout(TIMEOUT);

			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			try {

			String line = "";

			while ((line = reader.readLine()) != null) {
				// If several lines start with "contentcode=", the last one wins; if none does,
				// contentCode stays "" and the files go directly into getFilesDir().
				if(line.startsWith("contentcode=")){
					contentCode = line.replace("contentcode=", "");
				}
				// Every line, including the first, is prefixed with "\n", so a non-empty body is
				// stored with a leading newline.
				contents = contents + "\n" + line;
			}
			} finally {
				reader.close();
			}
			Log.d("NewContentCode", "Code : "+contentCode);
			Log.d("Response: ", "GTTG " +contents );

			// Any "status=" in the body is treated as a server-side error and returned unchanged,
			// and nothing is written; contents is never null at this point.
			if(contents != null && contents.indexOf("status=") != -1){
				Log.d("Achtung", "GTTG Invalid Code");
				return contents;
			}
		} catch (Exception e) {
			Log.d("Error", "Internet Connection" + e.getClass().toString()	+ e.getMessage());
			// A network failure also opens SplashActivity without history and reports
			// "status=7000" to the caller.
			Intent intent = new Intent(context, SplashActivity.class);
			intent.putExtra("Internet", "Internet Problem");
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			context.startActivity(intent);
			return "status=7000" ;
		}

			try {
				// Compares canonical paths so the server-supplied code cannot leave filesDir:
				// "abc" resolves to filesDir/abc and passes, while "../x" resolves outside and is
				// rejected. An empty code resolves to filesDir itself and passes.
				if (!isInsideFolder(context.getFilesDir(), new File(context.getFilesDir(), contentCode))) {
					Log.e(TravelContentRepository.class.getName(), "invalid content code: " + contentCode);
					return "status=7000" ;
				}

				/* delete existing hotel.tlc */
				String filename = contentCode + "/" + "hotel.tlc";
				File toDelete = new File(context.getFilesDir(), filename);
				// A false result is only logged; on a first download the file does not exist yet.
				if(!toDelete.delete()){
					Log.d("LIB", "cant delete "+filename);
				}

				/* save hotel.tlc */
				String folder = context.getFilesDir().getAbsolutePath() + "/" + contentCode + "/";
				File filefolder = new File(folder);
				filefolder.mkdirs();
				String tlcFile = context.getFilesDir().getAbsolutePath() + "/" + filename;

				// Opened in append mode, so the delete above is what stops an earlier hotel.tlc
				// from staying in front of the new content.
				BufferedOutputStream outputFile = new BufferedOutputStream(new FileOutputStream(tlcFile, true));
				OutputStreamWriter out = new OutputStreamWriter(outputFile, "UTF-8");

				BufferedWriter bufferedWriter = new BufferedWriter(out, 4 * 1024);
				// Rewrites the image reference to img_hotel.jpg, the name getHotelImageAndSafe
				// writes.
				String contentToWrite = contents
						.replace("=hotel.jpg", "=img_hotel.jpg");
				Log.d("linetowrite", "save hotel: " +contentToWrite);
			    bufferedWriter.write(contentToWrite);
				bufferedWriter.close();
				if (outputFile != null) {
					outputFile.close();
				}

				// Saved only after the write succeeded, so the stored code names a folder that
				// holds hotel.tlc.
				TTG_App.saveProp(context, TTG_App.PROP_CONTENTCODE, contentCode);

			} catch (IOException ioe) {
				Log.e(TravelContentRepository.class.getName(),"failed to write tlc file: " + "hotel.tlc", ioe);
				return "status=7000" ;
			}

		return "status=200" ;
	}

	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Appending the separator stops a sibling with the same prefix from matching, for example
		// ".../files2" against base ".../files".
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Downloads the image, decodes it to a Bitmap and re-encodes it as JPEG at quality 90,
	 * overwriting img_hotel.jpg. If the data cannot be decoded, image is null and compress throws
	 * into the generic catch, which returns false. The waiting flag is not read.
	 */
	public static boolean getHotelImageAndSafe (Context context, String imageURL, boolean waiting) {
		try {
			Log.d("Load Hotel Image", "GTTG read hotel: " + imageURL);
			Bitmap image = null;
            URL url = null;
            HttpURLConnection urlConnection = null;

			url = new URL(imageURL);

			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in1 = null;
			try {
				urlConnection.connect();
				in1 =  urlConnection.getInputStream();
				image = BitmapFactory.decodeStream(in1);
			} finally {
				if (in1 != null) {
					in1.close();
				}
				// Runs after the stream is closed, even when decoding throws.
				urlConnection.disconnect();
			}

			Log.d("FreeMemory", String.valueOf(Runtime.getRuntime().freeMemory()));
			Log.d("MaxMemory", String.valueOf(Runtime.getRuntime().maxMemory()));

		    /* save the image */
			String absolutePath = context.getFilesDir() + "/" + TTG_App.loadProp(context, TTG_App.PROP_CONTENTCODE) + "/";
			File filefolder = new File(absolutePath);
			filefolder.mkdirs();
			absolutePath += "img_hotel.jpg";
			FileOutputStream writeStream = new FileOutputStream(new File(absolutePath), false);
			try {
				image.compress(Bitmap.CompressFormat.JPEG, 90, writeStream);
			} finally {
				writeStream.close();
			}


		} catch (IOException e) {
			Log.e("Error I/O", "Could not write hotel image");
			return false;
		} catch (Exception e) {
			Log.e("Error", " " + e.getMessage());
			return false;
		}
		

		return true;
	}
	

}
