/*
 * Downloads the destination catalogue from a fixed provider URL with language and partner id
 * appended, and either parses it straight into a TravelContent or saves a reformatted copy to the
 * app-private file otherDestinations.tlc. All three public methods build the same request URL,
 * apply the same connect and read timeout, and release their streams through closeQuietly. The two
 * saving variants differ only in how they report failure: one opens SplashActivity with an
 * "Internet" extra when the download fails, the other returns false.
 */
package com.wellatix.android.guide.gttg;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.SplashActivity;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class ContentFromDestinationInterface {

	public static final String URL = "http://install.guide-vendor.example/tmp/content-provider/provider.php?request_id=destinationFull";
	
	/**
	 * Milliseconds, used for both the connect and the read timeout, so a stalled server fails each
	 * phase after about 8 s.
	 */
	private static final int TIMEOUT = 8000;
	
	public static TravelContent getTravelContent(Context context) {
		String language = Locale.getDefault().getLanguage();
		// Any device language other than German falls back to English, so only "de" or "en" is
		// sent; for example "fr" becomes "&lang=en".
		if (language != null && !language.equals("de")){
			language = "en" ;
        }
		language = "&lang=" + language;
		
		String requestUrl = ContentFromDestinationInterface.URL + language;
		String pid = "&pid=" + context.getString(R.string.app_partner_id);
		requestUrl += pid;
		TravelContent travelContent = null;
		InputStream is = null;
		
		try {
		URL url = new URL(requestUrl);
		URLConnection urlConnection = url.openConnection();
		urlConnection.setReadTimeout(TIMEOUT);
		urlConnection.setConnectTimeout(TIMEOUT);
		
		
		is = urlConnection.getInputStream();
		// The response stream goes straight to the repository parser; on any exception
		// travelContent stays null, so callers must handle a null result.
		travelContent = TravelContentRepository.readContent(is, null);
		
		} catch (Exception e) {
			// Catches every exception, including a malformed URL or a timeout, so failure shows
			// only as the null return.
			Log.d("Error", "Internet Connection " + e.getClass().toString() + e.getMessage());
		} finally {
			closeQuietly(is);
		}
		return travelContent;
	}

	
	/**
	 * Downloads the catalogue and overwrites otherDestinations.tlc. If the download fails, it
	 * starts SplashActivity with the "Internet" extra and returns before the existing file is
	 * touched.
	 */
	public static void getTravelItemAndSafe(Context context) {


		String language = Locale.getDefault().getLanguage();
		if (language != null && !language.equals("de")){
			language = "en" ;
        }
		language = "&lang=" + language;
		String requestUrl = ContentFromDestinationInterface.URL + language;
		String pid = "&pid=" + context.getString(R.string.app_partner_id);
		requestUrl += pid;
		
		String contents = "";
		BufferedReader reader = null;
		try {
		URL url = new URL(requestUrl);
		URLConnection urlConnection = url.openConnection();
		urlConnection.setReadTimeout(TIMEOUT);
		urlConnection.setConnectTimeout(TIMEOUT);
		
		reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		 
			String line = "";
			 
			while ((line = reader.readLine()) != null) {
				// A newline goes only between lines, so the text has no leading newline; an empty
				// response leaves contents as "" and an empty file is written.
				if(contents.length() != 0){
					contents = contents + "\n" + line;
				}else{
					contents = contents + line;
				}
			}
		
		} catch (Exception e) {
			Log.d("Error", "Internet Connection" + e.getClass().toString() + e.getMessage());
			Intent intent = new Intent(context, SplashActivity.class);
			intent.putExtra("Internet", "Internet Problem");
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			context.startActivity(intent);
			return;
		} finally {
			closeQuietly(reader);
		}

		FileOutputStream outputFile = null;
		try {
			String filename = "otherDestinations.tlc";

			// MODE_PRIVATE truncates an existing file, so the previous catalogue is replaced, not
			// appended to.
			outputFile = context.openFileOutput(filename, Context.MODE_PRIVATE);
			OutputStreamWriter out = new OutputStreamWriter(outputFile, "UTF-8");

			BufferedWriter bufferedWriter = new BufferedWriter(out, 4 * 1024);
			

			// Plain substring replacement puts each key on its own line, for example "x headline=A
			// cat=B" becomes "x \nheadline=A \ncat=B". The same text inside a value is split the
			// same way.
			String linetowrite = contents.replace("headline=", "\nheadline=").replace("cat=", "\ncat=").replace("beschreibung=", "\nbeschreibung=").replace("type=", "\ntype=").replace("NEXT=NEXT", "\nNEXT=NEXT");
			
			Log.d("linetowrite", " " +linetowrite);
			bufferedWriter.write(linetowrite);
			bufferedWriter.close();
			if(outputFile != null){
				outputFile.close();
			}
		} catch (IOException ioe) {
			Log.e(TravelContentRepository.class.getName(), "failed to write tlc file: " + "otherDestinations.tlc", ioe);
		} finally {
			closeQuietly(outputFile);
		}
	}
	
	/**
	 * Same download and save as the one-argument overload, but it reports the outcome instead of
	 * opening SplashActivity: false on a download or write failure, true only after the file was
	 * written. The waiting flag is not read.
	 */
	public static boolean getTravelItemAndSafe(Context context, boolean waiting) {

		String language = Locale.getDefault().getLanguage();
		if (language != null && !language.equals("de")){
			language = "en" ;
        }
		language = "&lang=" + language;
		// This local String named URL shadows the constant for the rest of the method; in new
		// URL(URL) the first URL still resolves to the java.net type.
		String URL = ContentFromDestinationInterface.URL + language;
		String pid = "&pid=" + context.getString(R.string.app_partner_id);
		URL += pid;
		
		String contents = "";
		BufferedReader reader = null;
		try {
		URL url = new URL(URL);
		URLConnection urlConnection = url.openConnection();
		urlConnection.setReadTimeout(TIMEOUT);
		urlConnection.setConnectTimeout(TIMEOUT);
		
		reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		 
			String line = "";
			 
			while ((line = reader.readLine()) != null) {
				if(contents.length() != 0){
					contents = contents + "\n" + line;
				}else{
					contents = contents + line;
				}
			}
			Log.d("Response: ", contents);
		} catch (Exception e) {
			Log.d("Error", "Internet Connection" + e.getClass().toString() + e.getMessage());
			return false;
		} finally {
			closeQuietly(reader);
		}
		
		FileOutputStream outputFile = null;
		try {
					String filename = "otherDestinations.tlc";

					outputFile = context.openFileOutput(filename, Context.MODE_PRIVATE);
					OutputStreamWriter out = new OutputStreamWriter(outputFile, "UTF-8");

					BufferedWriter bufferedWriter = new BufferedWriter(out, 4 * 1024);
					

					String linetowrite = contents.replace("headline=", "\nheadline=").replace("cat=", "\ncat=").replace("beschreibung=", "\nbeschreibung=").replace("type=", "\ntype=").replace("NEXT=NEXT", "\nNEXT=NEXT");
					
					Log.d("linetowrite", " " +linetowrite);
					bufferedWriter.write(linetowrite);
					bufferedWriter.close();
					if(outputFile != null){
						outputFile.close();
					}
				} catch (IOException ioe) {
					Log.e(TravelContentRepository.class.getName(), "failed to write tlc file: " + "otherDestinations.tlc", ioe);
					return false;
				} finally {
					closeQuietly(outputFile);
			}
		
		return true;
	}

	/**
	 * Accepts null and logs a close failure instead of throwing, so it can run in finally blocks
	 * without replacing an earlier exception.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Log.d("Error", "close failed " + e.getMessage());
			}
		}
	}


}
