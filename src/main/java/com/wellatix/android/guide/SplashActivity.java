/*
 * Shows a splash image, records device and display settings, and after two seconds or a click
 * opens either the app's start screen or a content setup path. init runs from onCreate, checks
 * whether main.tlc exists for the saved content code, and picks a splash drawable from device type
 * and screen shape. mInitDone, mStartDone and mStartCancelled coordinate the delayed start with
 * clicks, onStop and onRestart so showStart runs once per visit. showStart launches the start
 * activity, unpacks a bundled content zip through writeFile and relaunches itself, or opens a
 * destination chooser; a RESULT_OK from those children finishes the splash.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.wellatix.android.guide.dialogs.DestinationChangeActivity_Dialog;
import com.wellatix.android.guide.dialogs.OtherTravelGuidesActivity_Dialog;
import com.wellatix.android.guide.gttg.DestinationChangeActivity;
import com.wellatix.android.guide.gttg.OtherTravelGuidesActivity;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.MenuHelper;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SplashActivity extends Activity implements View.OnClickListener {

	/**
	 * True once the delayed start has been posted; onRestart clears it so the next focus change
	 * posts it again.
	 */
	boolean mInitDone = false;
	/**
	 * Set once showStart has run or onStop has stopped the pending start; the delayed runnable and
	 * onClick both check it.
	 */
	public boolean mStartDone = false;
	boolean cleanImage = true;
	/**
	 * Name of the install directory under getFilesDir; showStart sets it before any writeFile call
	 * builds paths from it.
	 */
	private String mValidcontentCode;
	/**
	 * Records that onStop arrived before showStart ran, so onRestart knows to re-arm the start.
	 */
	private boolean mStartCancelled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The ad flag is stored before init so later screens can read it from the saved
		// properties.
		if (getResources().getString(R.string.showAds).equals("true")) {
			TTG_App.saveProp(SplashActivity.this, TTG_App.PROP_USEADMOB, "true");
		} else {
			TTG_App.saveProp(SplashActivity.this, TTG_App.PROP_USEADMOB, "false");
		}

		init();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!mInitDone) {
			// The start screen is scheduled on the first focus change, again after a restart that
			// onStop cancelled it for, and opens 2 seconds later. mStartDone stops a second launch
			// if a click or onStop came first.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!mStartDone) {
						showStart();
					}
				}
			}, 2000);
			mInitDone = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Marking the start as done keeps the two-second runnable from opening the next screen
		// while this activity is stopped.
		if (!mStartDone)
			mStartCancelled = true;
		mStartDone = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A start cancelled by onStop is scheduled again on the next focus change.
		if (mStartCancelled) {
			mStartCancelled = false;
			mStartDone = false;
			mInitDone = false;
		}
	}

	public void init() {

		// The saved content code names the subdirectory of getFilesDir that holds the installed
		// content.
		String ContentCode = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);
		Log.d("HC", "HC current contentcode" + TTG_App.PROP_CONTENTCODE + " " + ContentCode);

		//Devicecode
		String dc = TTG_App.loadProp(this, TTG_App.PROP_DEVICE_CODE);
		// A missing or "0" device code is replaced by the current time in milliseconds, so it is
		// generated once and then reused.
		if (dc == null || dc.equals("0")) {
			dc = "" + new Date().getTime();
			TTG_App.saveProp(this, TTG_App.PROP_DEVICE_CODE, dc);
		}

		// Check if content is available
		try {
			Log.d("ContentAvilable", "try to look for main.tlc");
			// @info check if main is existing for content in the data dir!
			FileInputStream stream = new FileInputStream(new File(this.getFilesDir(), ContentCode + "/main.tlc"));
			byte[] buffer = new byte[256];
			stream.read(buffer);
			stream.close();
			//@info if file main.tlc is existing we assume that content is given!
			((TTG_App) getApplicationContext()).setContentAvilable(true);
			Log.d("ContentAvilable", "ContentAvilable:true");

            // A content set without main_en.tlc is flagged as single-language through
            // PROP_DE_ONLY.
            if (new File(this.getFilesDir(), ContentCode + "/main_en.tlc").exists())
                TTG_App.saveProp(getApplicationContext(), TTG_App.PROP_DE_ONLY, "false");
            else
                TTG_App.saveProp(getApplicationContext(), TTG_App.PROP_DE_ONLY, "true");

        } catch (Exception e) {
			((TTG_App) getApplicationContext()).setContentAvilable(false);
			Log.d("ContentAvilable", "START ContentAvilable:false");
		}


		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The "Internet" extra wins over "Reload"; the "Reload" text is the message showStart
			// passes when it relaunches this activity after unpacking.
			String strEntry = extras.getString("Internet");
			if (strEntry != null)
				Toast.makeText(this, "Es ist ein Fehler bei der Verbindung aufgetreten.", 3).show();
			else {
				String strReload = extras.getString("Reload");
				if (strReload != null)
					Toast.makeText(this, strReload, 3).show();
			}
		}

		//@info Set text-size for off-maps depending on screen-dpi!
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int off_textsize = 3;
		// Density buckets: at or above DENSITY_XXXHIGH gives 3, from DENSITY_HIGH up to that gives
		// 2, anything lower gives 1.
		if (metrics.densityDpi < DisplayMetrics.DENSITY_XXXHIGH) {
			if (metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
				off_textsize = 2;
			} else {
				off_textsize = 1;
			}
		}
		Log.w("Wellatix", "off_textsize auf " + off_textsize + " gesetzt.");
		TTG_App.saveProp(this, TTG_App.PROP_OFFMAP_TEXTSIZE, off_textsize + "");

		setContentView(R.layout.splash);
		ImageView iw = (ImageView) findViewById(R.id.splash_main_image);

		// Runs after setContentView because it detects a tablet by finding tabletLayout in the
		// inflated splash layout.
		isTabletDevice();

		if (TabletHelper.isTablet(getApplicationContext())) {
			//change old iPAD orientation!
			setRequestedOrientation(0);

			int resource = getResources().getIdentifier("tablet_splash2x", "drawable", SplashActivity.this.getPackageName());

			// Screens narrower than 1025 pixels get the smaller tablet splash, for example 1024
			// wide picks tablet_splash and 2048 wide keeps tablet_splash2x.
			if (metrics.widthPixels < 1025) {
				resource = getResources().getIdentifier("tablet_splash", "drawable", SplashActivity.this.getPackageName());
			}

			iw.setImageResource(resource);

		} else {

			int h = metrics.heightPixels;
			int w = metrics.widthPixels;

			// Integer division, so a height of 1280 gives 1280 / 3 = 426, times 2 = 852; the value
			// only feeds the log line below.
			int splashHeight = h / 3 * 2;

			// @info get splashimage
			String densitySplash = "";

			Log.e("height", "height: " + h);
			Log.e("width", "width: " + w);
			Log.e("Metrics_Splash", "START ratio: " + (float) w / splashHeight);
			// Height over width picks the suffix: 800x480 gives 1.667 and "_480_550", 854x480
			// gives 1.779 with width under 720 and "_480_604", 1280x720 gives 1.778 and
			// "_720_918". A ratio of exactly 1.7, at most 1.5, or any landscape screen leaves the
			// suffix empty and uses plain img_splash.
			double ratio = h / (float) w;
			if (ratio > 1.5 && ratio < 1.7) {
				densitySplash = "_480_550";
			} else if (ratio > 1.7 && w < 720)
				densitySplash = "_480_604";
			else if (ratio > 1.7 && w >= 720)
				densitySplash = "_720_918";

			int resource = getResources().getIdentifier("img_splash" + densitySplash, "drawable", SplashActivity.this.getPackageName());

			// Load the custom splash by resolution i.e: img_splash_720_1280.jpg,  img_splash_600_1024.jpg
			int dynamicResource = getResources().getIdentifier("img_splash_" + metrics.widthPixels + "_" + metrics.heightPixels, "drawable", SplashActivity.this.getPackageName());
			Log.e("lib", "splash img_splash_" + metrics.widthPixels + "_" + metrics.heightPixels + " " + dynamicResource);
			// getIdentifier returns 0 when no drawable matches, so an exact-resolution image such
			// as img_splash_720_1280 overrides the ratio choice only when it exists; if both are 0
			// the layout's own image stays.
			if (dynamicResource != 0)
				resource = dynamicResource;

			if (resource != 0)
				iw.setImageResource(resource);
		}
	}

	@Override
	public void onClick(View arg0) {
		if (!mStartDone)
			showStart();
	}

	public void showStart() {
		// Set first so the timer and a click cannot both open the next screen.
		mStartDone = true;

		boolean unpackError = false;
		TTG_App tocApplication = (TTG_App) getApplicationContext();

		// NEW AVAILABLE TOURISTISCHE2Go-PACKAGE -> NEW INSTALL
		if (isNewTTGPackageAvailabe())
			tocApplication.setContentAvilable(false);

		if (tocApplication.isContentAvilable()) {


			//if no new TTG appversion is downloaded
			Intent intent = new Intent(this, MenuHelper.getStartActivity(this));
			try {
				// Keeps the simple class name with its leading dot and re-roots it in this app's
				// package, so "x.y.MenuScreen" becomes getPackageName() + ".MenuScreen". If that
				// class name cannot be resolved or the rewrite throws, the catch starts the
				// unmodified class instead.
				String shortenedClassString = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
				intent.setClassName(getPackageName(), getPackageName() + shortenedClassString);

				startActivityForResult(intent, 0);
			} catch (Exception e) {
				startActivityForResult(new Intent(this, MenuHelper.getStartActivity(this)), 0);
			}
		} else {
			//INSTALL NEW CONTENT OR NEW TTG PACKAGE
			cleanImage = false;

			// A non-empty custom destination code means the content ships as an asset zip named
			// "<code>_content.zip" and is unpacked into getFilesDir/<code>.
			if (this.getString(R.string.custom_destination_code) != null && this.getString(R.string.custom_destination_code).length() != 0) {
				Log.d("TOC", "START unzip new TTG-pakcage " + this.getString(R.string.custom_destination_code));
				try {

					AssetManager assetMng = getAssets();
					mValidcontentCode = this.getString(R.string.custom_destination_code);

					ZipInputStream Zip = new ZipInputStream(assetMng.open(mValidcontentCode + "_content.zip"));

					// create install-directory if not existing
					new File(this.getFilesDir(), mValidcontentCode).mkdirs();
					if (!new File(this.getFilesDir(), mValidcontentCode).exists()) {
						throw new Exception("can't rename tmp_zip_dir");
					}

					ZipEntry ZipEntry;
					// Entries are written in stream order; writeFile reads the current entry until
					// its end before getNextEntry moves on.
					while ((ZipEntry = Zip.getNextEntry()) != null) {
						writeFile(ZipEntry, Zip);
					}
					Zip.close();

					unpackError = false;

				} catch (Exception e) {
					e.printStackTrace();
					unpackError = true;
				}

				// The content code is saved only after every entry unpacked; a failure leaves the
				// old code, so the relaunch finds no content again.
				if (!unpackError) {
					TTG_App.saveProp(SplashActivity.this, TTG_App.PROP_CONTENTCODE, mValidcontentCode);
				}


				// Relaunching with CLEAR_TOP reruns init, which now sees main.tlc and shows the
				// reload message.
				Intent i = new Intent(getApplicationContext(), SplashActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("Reload", this.getString(R.string.reload_app));
				startActivity(i);

			} else {

				// Show Change-Destination Activity!
				TravelItem tlcitem = new TravelItem();
				tlcitem.setContent("destination_change");
				tlcitem.setHeadline(this.getString(R.string.load_travel_content));
				tlcitem.setScreentype("menu_screen_destination_change");

				DisplayContext tlccontext = new DisplayContext(tlcitem);

				// Content loading failures are ignored; the chooser is still opened with whatever
				// the context holds.
				try {
					tlccontext.loadContent(getApplicationContext());
				} catch (Exception e2) {
				}

				Intent dc;
				// The resource flag selects between the other-guides screen and the destination
				// chooser, and tablets get the dialog version of either.
				if (getResources().getString(R.string.show_othertravelguides_on_first_start).equals("true")) {
					dc = new Intent(SplashActivity.this, OtherTravelGuidesActivity.class);
					if (TabletHelper.isTablet(getApplicationContext()))
						dc = new Intent(SplashActivity.this, OtherTravelGuidesActivity_Dialog.class);
				} else {
					dc = new Intent(SplashActivity.this, DestinationChangeActivity.class);
					if (TabletHelper.isTablet(getApplicationContext()))
						dc = new Intent(SplashActivity.this, DestinationChangeActivity_Dialog.class);
				}
				dc.putExtra("tlc.title", tlcitem.getHeadline());
				dc.putExtra("tlc.displaycontext", tlccontext);
				dc.putExtra("tlc.travelitem", tlccontext.getOneItem());
				dc.putExtra("DISABLE_HOME", true);
				// Request code 1 marks the chooser; onActivityResult finishes the splash when it
				// returns RESULT_OK.
				startActivityForResult(dc, 1);

			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("TOC", "START Splash force finish ? " + requestCode);
		// Only RESULT_OK from the start screen (0) or the chooser (1) closes the splash; other
		// results leave it open.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
				case 0:

					finish();
					break;
				case 1:

					finish();
					break;
			}
		}
	}

	protected void isTabletDevice() {
		// The tablet flag is computed only when unset or "0"; once "true" or "false" is saved it
		// is reused.
		if (TTG_App.loadProp(getApplicationContext(), TTG_App.PROP_ISTablet) == null || TTG_App.loadProp(getApplicationContext(), TTG_App.PROP_ISTablet).equals("0")) {
			try {
				View tabletLayout_check = findViewById(R.id.tabletLayout);
				if (tabletLayout_check != null)
					TTG_App.saveProp(getApplicationContext(), TTG_App.PROP_ISTablet, "true");
				else
					TTG_App.saveProp(getApplicationContext(), TTG_App.PROP_ISTablet, "false");

			} catch (NoSuchFieldError e) {
				TTG_App.saveProp(getApplicationContext(), TTG_App.PROP_ISTablet, "false");
			}
		}

		Log.d("LIB", "START isTablet " + TTG_App.loadProp(getApplicationContext(), TTG_App.PROP_ISTablet));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Free the space used by the given image view.
	 *
	 * @param iv The image view to clean.
	 */
	private void cleanImage(ImageView iv) {
		if (iv != null) {
			Drawable d = iv.getDrawable();
			if (d != null && d instanceof BitmapDrawable) {
				Bitmap b = ((BitmapDrawable) d).getBitmap();
				if (b != null) {
					Log.d("TOC", "SART Splash Recycle image");
					b.recycle();
				}
			}
			iv.setImageDrawable(null);
		}
	}

	/**
	 * Writes one zip entry to getFilesDir/mValidcontentCode/<entry name>, creating directories as
	 * needed and overwriting any existing file.
	 */
	public int writeFile(ZipEntry currentEntry, ZipInputStream zipStream) {

		int size = 0;
		byte[] tmpBuffer = new byte[2048];
		try {

			String zipDir = getApplicationContext().getFilesDir() + "/" + mValidcontentCode + "/";

			String filePath = zipDir + currentEntry.getName();
			File ZipFile = new File(filePath);
			if (currentEntry.isDirectory()) {
				ZipFile.mkdirs();
				return size;
			}
			ZipFile.getParentFile().mkdirs();
			FileOutputStream fileWriterStream = new FileOutputStream(ZipFile, false);
			int read;
			// On a ZipInputStream, read returns -1 at the end of the current entry, not the whole
			// archive.
			while ((read = zipStream.read(tmpBuffer, 0, tmpBuffer.length)) != -1) {
				size += read;
				fileWriterStream.write(tmpBuffer, 0, read);
			}

			fileWriterStream.flush();
			fileWriterStream.close();
		} catch (Exception e) {
			Log.e("TOC", "START Error unzip ");
			e.printStackTrace();
			// The caller's catch marks the unpack as failed, so no content code is saved.
			throw new RuntimeException(e);
		}
		// This returns the number of bytes written.
		return size;
	}

	/**
	 * Returns this package's versionCode; a missing package is rethrown as a RuntimeException.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Only builds with a custom destination code are checked. If the saved latest version is below
	 * the running versionCode, for example saved 12 and installed 13, it marks content
	 * unavailable, saves "13" and returns true so the bundled zip is unpacked again.
	 */
	private boolean isNewTTGPackageAvailabe() {
		boolean ret = false;

		if (this.getString(R.string.custom_destination_code) != null && this.getString(R.string.custom_destination_code).length() != 0) {

			try {
				if (Integer.parseInt(TTG_App.loadProp(this, TTG_App.PROP_LATEST_APP_VERSION)) < getAppVersion(this)) {
					((TTG_App) getApplicationContext()).setContentAvilable(false);
					Log.d("ContentAvilable", "START TTG new package available " + TTG_App.loadProp(this, TTG_App.PROP_LATEST_APP_VERSION) + "<" + getAppVersion(this));
					TTG_App.saveProp(this, TTG_App.PROP_LATEST_APP_VERSION, getAppVersion(this) + "");
					ret = true;
				} else
					Log.d("ContentAvilable", "START TTG package is valid " + TTG_App.loadProp(this, TTG_App.PROP_LATEST_APP_VERSION));
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		return ret;
	}
}
