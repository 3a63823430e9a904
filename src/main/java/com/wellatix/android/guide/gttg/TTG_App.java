/*
 * Sets up the mapsforge Android graphic factory when the process starts and holds three in-memory
 * flags that reset on every start. It also offers static helpers that read and write string
 * properties in one private SharedPreferences file named "APP_SETTINGS". The PROP_ constants are
 * the keys used with those helpers across the app. loadProp returns "0" for any key that was never
 * saved, so callers that compare against "true" treat a missing value as off.
 */
package com.wellatix.android.guide.gttg;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

public class TTG_App extends Application {

	public static String PROP_MENU_IMAGE_PREFIX = "image.prefix";

	public static String PROP_OFFMAP_TEXTSIZE = "offmap.textsize";
	public static String PROP_HDPI_AND_MORE = "hdpi.more";
	public static String PROP_LATEST_APP_VERSION = "latest.appversion";
	public static String PROP_CUSTOM_INFO = "custom.info";

	public static String PROP_ISTablet = "isTablet";
	public static String PROP_DE_ONLY = "de_only";
	
	public static String PROP_USEADMOB="useAdMob";
	public static String PROP_TimeUsed="timeUsed";
	
	public static String PROP_AR_INFO="arInfo";
	
	public static String PROP_CONTENTCODE="contentcode";
	public static String PROP_DEST_NAME="destinationname";
	public static String PROP_DEVICE_CODE="devicecode";

	public static String PROP_COMMENTS_USER_URL_PARA="commentsUserUrlPara";
	public static String PROP_COMMENTS_IS_USER_LOGGED_IN="commentsIsUserLoggedIn";

	// temp zip export dir
	public static String ZIP_DIR_TMP="tmp_zip_dir";

	/**
	 * These flags live only in memory: premium and offmaps start true, and content availability
	 * starts false.
	 */
	boolean premium=true;
	boolean offmaps=true;
	boolean isContentAvilable = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The mapsforge factory must exist before any map graphics are created, and
		// Application.onCreate runs before any activity.
		org.mapsforge.map.android.graphics.AndroidGraphicFactory.createInstance(this);
	}

	/**
	 * Mode 0 is MODE_PRIVATE, and the application context is used so every caller reaches the same
	 * file. commit() writes synchronously, so the value is stored when this method returns.
	 */
	public static void saveProp(Context c, String key, String value) {
		
		Log.d("HC","HC saveProp "+key+"="+value);
		
		SharedPreferences settings = c.getApplicationContext()
				.getSharedPreferences("APP_SETTINGS", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Missing keys yield "0", which parses as an integer for the time counter and is never equal
	 * to "true".
	 */
	public static String loadProp(Context c, String key) {
		SharedPreferences settings = c.getApplicationContext()
				.getSharedPreferences("APP_SETTINGS", 0);
		String value = settings.getString(key, "0");
		return value;
	}

	public boolean isContentAvilable() {
		return isContentAvilable;
	}

	public void setContentAvilable(boolean isContentAvilable) {
		this.isContentAvilable = isContentAvilable;
	}

	public boolean isOffmaps() {
		return offmaps;
	}

	public void setOffmaps(boolean offmaps) {
		this.offmaps = offmaps;
	}

	public boolean isPremium() {
		return premium;
	}

	public void setPremium(boolean premium) {
		this.premium = premium;
	}

	/**
	 * Returns "de" only for a German default locale; every other language, such as "fr", maps to
	 * "en".
	 */
	public static String getLanguage(){
		String lang=Locale.getDefault().getLanguage().equals("de")?"de":"en";

		return lang;
	}
}
