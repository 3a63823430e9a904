package com.pelsabex.mygovistare;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Lädt die Liste der Reiseziele des Partners vom Server (JSON {"destinations":[...]}).
 * Same provider as OtherTravelGuidesActivity.URL_DATA, same partner and device parameters.
 */
public class DestinationsListLoader {

	private static final String PATH = "provider_v2.php?request_id=get_destinations&mode=json";
	private static final int TIMEOUT = 8000; // milliseconds, as the other backend calls

	/**
	 * Blocking GET, call it off the UI thread. Returns the response body, or null when the
	 * server cannot be reached.
	 */
	public static String getCurrentDestinationsList(Context context) {
		String base = context.getString(R.string.url_destinations_backend);
		if (!base.endsWith("/")) {
			base += "/";
		}
		HttpURLConnection conn = null;
		try {
			String urlString = base + PATH
					+ "&pid=" + URLEncoder.encode(context.getString(R.string.app_partner_id), "UTF-8")
					+ "&app_version=" + getAppVersion(context)
					+ "&device_id=" + URLEncoder.encode(TTG_App.loadProp(context, TTG_App.PROP_DEVICE_CODE), "UTF-8");
			Log.d("DestinationsListLoader", "URL: " + urlString);

			conn = (HttpURLConnection) new URL(urlString).openConnection();
			conn.setReadTimeout(TIMEOUT);
			conn.setConnectTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d("DestinationsListLoader", "HTTP " + conn.getResponseCode());
				return null;
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder res = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				res.append(line);
			}
			in.close();
			return res.toString();
		} catch (Exception e) {
			Log.d("Error", "Internet Connection " + e.getClass().toString() + " " + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
