/*
 * Takes a code the user types, checks it with the hotel interface on a background thread, loads
 * the resulting hotel content and image, then downloads and unpacks a content zip into app
 * storage. Worker threads only set shared fields (noValidImage, noValidCode, noValidZip,
 * finishZip, startLoadingZip, errorMessage, hotelTravelItem) and dismiss a progress dialog. The
 * dialog's dismissal runs onDismiss on the UI thread, which reads those fields to pick the next
 * step. So the flow is onClick → updateData → onDismiss → getContent → writeFile per entry →
 * onDismiss again → alert → SplashActivity restart.
 */
package com.wellatix.android.guide.gttg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.SplashActivity;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Acts as listener for three things: the submit button click, dismissal of both progress dialogs,
 * and the button of every alert it builds.
 */
public class DestinationInputActivity extends Activity implements
		View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnClickListener {

	private ListView aListView;

	private DisplayContext mDisplayContext;

	private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();

	final List<String> StringListe = new LinkedList<String>();

	private String textForDialog;
	AlertDialog alert;

	private ProgressDialog dialog;
	ProgressDialog progressDialog;

	String[] countries_codes;
	protected String mTitle;
	private String agbLink;

	private TravelItem aTravelItem;
	private TravelItem mIntroItem;
	int mProgressStatus = 0;

	/**
	 * Set by updateData together with errorMessage; when true, onDismiss shows errorMessage as the
	 * alert text.
	 */
	boolean noValidCode = false;
	String errorMessage = null;
	private TravelItem hotelTravelItem;

	/**
	 * Written on worker threads and read in onDismiss, where the first true flag in the order
	 * image, code, zip, finishZip, startLoadingZip decides the outcome.
	 */
	boolean noValidImage = false;
	boolean noValidZip = false;
	boolean finishZip = false;
	boolean startLoadingZip = false;
	/**
	 * Created while the activity is built on the main thread, so runnables posted to it update the
	 * progress dialog on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private boolean mSearchEnabled;

	private boolean mLocationEnabled;

	private boolean mFastScrollEnabled;
	private static final int MENU_SEARCH = 1;

	private static final int MENU_LOCATION_CONFIG = 2;

	private static final int SELECT_IMAGE = 0;

	private static final int SELECT_HEADLINE = 1;

	private static final int SELECT_DESCRIPTION = 2;

	private static final int SELECT_CONTACT = 3;
	private String session_id;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching intent must carry extras with a DisplayContext under "tlc.displaycontext",
		// because updateData later fills it; missing extras throw here.
		Bundle extra = getIntent().getExtras();
		mTitle = (String) extra.getSerializable("tlc.title");
		mDisplayContext = (DisplayContext) extra.getSerializable("tlc.displaycontext");

		// requestWindowFeature has to run before setContentView, which is why init, which sets the
		// layout, is called only afterwards.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle(mTitle);

		init();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onSearchRequested() {
		// true = Suche wurde gestartet
		// false = nicht gestarted
		if (mSearchEnabled) {
			return super.onSearchRequested();
		} else {
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Builds a fresh TravelItem, sets the layout and binds the submit button to onClick.
	 */
	void init() {
		aTravelItem = new TravelItem();
		setContentView(R.layout.main_destination_input);

		Button submitButton = (Button) findViewById(R.id.save_my_item);
		submitButton.setOnClickListener(this);

		setProgressBarIndeterminateVisibility(true);

		// The thread does no loading; it only posts the spinner hide back to the UI thread, so the
		// title-bar spinner appears just briefly.
		new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						setProgressBarIndeterminateVisibility(false);
					}
				});

			}
		}, "Loading and calculate").start();
	}

	/**
	 * Does nothing unless TTG_App reports content available. A ViewStub can be inflated only once,
	 * so this must run at most once per layout.
	 */
	void initFooter() {
		if (((TTG_App) getApplicationContext()).isContentAvilable()) {
			ViewStub stub = (ViewStub) findViewById(R.id.footer_stub);
			stub.setLayoutResource(R.layout.footer_text);
			View inflatedView = stub.inflate();
			((TextView) inflatedView.findViewById(R.id.footer_text))
					.setText(mTitle);
			FooterHelper.adaptHome(this, inflatedView);

		}
	}

	@Override
	public void onClick(View v) {
		EditText editText = (EditText) findViewById(R.id.payload_text);

		String code = editText.getText().toString();
		// Empty input shows a hint toast and starts no request.
		if (code == null || code.length() == 0) {
			Toast.makeText(this, getString(R.string.code_input), 5).show();
			return;
		}
		// Cleared so a zip failure from an earlier attempt does not block this one.
		noValidZip = false;
		dialog = ProgressDialog.show(DestinationInputActivity.this, "",
				"Loading. Please wait...", true);
		// The dismissal, triggered by the worker below, is what drives onDismiss to evaluate the
		// flags updateData set.
		dialog.setOnDismissListener(this);
		new Thread() {
			public void run() {
				try {

					EditText editText = (EditText) findViewById(R.id.payload_text);

					String code = editText.getText().toString();
					updateData(code);

				} catch (Exception e) {
					Log.e("LIB", "LIB input " + e.getMessage());
				}
				// Dismissed even after an exception, so onDismiss always runs and falls through to
				// the general error alert if no flag was set.
				dialog.dismiss();
			}

		}.start();
	}

	/**
	 * Runs after both the code-check dialog and the download dialog. Example: updateData succeeds
	 * and the item has no image URL, so only startLoadingZip is true and getContent starts. When
	 * the download completes, finishZip is true and the success alert shows. If updateData
	 * returned early because no item was found, no flag is set and the general error appears.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.d("LIB", "LIB onDismiss noValidImage " + noValidImage);
		Log.d("LIB", "LIB onDismiss noValidCode " + noValidCode);
		Log.d("LIB", "LIB onDismiss noValidZip " + noValidZip);
		Log.d("LIB", "LIB onDismiss finishZip " + finishZip);
		Log.d("LIB", "LIB onDismiss startLoadingZip " + startLoadingZip);

		if (noValidImage) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Technischer Fehler F0IMG")
					.setCancelable(false)
					.setPositiveButton("Ok", DestinationInputActivity.this);
			 alert = builder.create();
			alert.show();
			
		} else if (noValidCode) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(errorMessage).setCancelable(false)

					.setPositiveButton("Ok", DestinationInputActivity.this);
			 alert = builder.create();
			alert.show();
			
		} else if (noValidZip) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Technischer Fehler F6")
					.setCancelable(false)
					.setPositiveButton("Ok", DestinationInputActivity.this);
			 alert = builder.create();
			alert.show();
			
		} else if (finishZip) {

			// Cleared so a later dismissal cannot start another download.
			startLoadingZip = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.travel_content_loaded)
					.setCancelable(false)
					
					.setPositiveButton(R.string.travel_content_loaded_next, DestinationInputActivity.this);
			 alert = builder.create();
			alert.show();
			
		} else
		  if  ( startLoadingZip) {
		    // Cleared before getContent, whose own progress dialog dismissal calls back into this
		    // method.
		    startLoadingZip  = false;
			getContent();
		}else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Allgemeiner Fehler").setCancelable(false)
			.setPositiveButton("OK", DestinationInputActivity.this);
			 alert = builder.create();
			alert.show();
		}

	}

	/**
	 * Writes one zip entry under filesDir/<content code property>/ and returns the number of bytes
	 * written. Directories, skipped entries and failures count 0. A failure sets noValidZip, which
	 * onDismiss checks before finishZip, so the error alert wins even if the rest of the archive
	 * unpacked.
	 */
	public int writeFile(ZipEntry ze, ZipInputStream zis) {
		final int BUFFER = 2048;
		int count = 0;
		try {

			String contentDir = getApplicationContext().getFilesDir() + "/"
					+ TTG_App.loadProp(DestinationInputActivity.this,TTG_App.PROP_CONTENTCODE) + "/";

			String destinationname = contentDir + ze.getName();

			File destinationFile = new File(destinationname);
			// Comparing canonical paths makes entry names such as "../x" resolve outside
			// contentDir; those entries are skipped and nothing is written.
			String basePath = new File(contentDir).getCanonicalPath() + File.separator;
			if (!destinationFile.getCanonicalPath().startsWith(basePath)) {
				Log.w("LIB", "skip entry outside content dir " + ze.getName());
				return count;
			}

			if (ze.isDirectory()) {
				destinationFile.mkdirs();
				return count;
			}
			// Parents are created because an archive may list a file before, or without, its
			// directory entry.
			destinationFile.getParentFile().mkdirs();

			int size;
			byte[] buffer = new byte[BUFFER];

			FileOutputStream fout = new FileOutputStream(destinationFile, false);
			try {
			Log.d("try to save ", ze.getName());
			while((size = zis.read(buffer, 0,buffer.length)) != -1) {
				count += size;
				fout.write(buffer, 0, size);
			}

			fout.flush();
			} finally {
				fout.close();
			}
			return count;

		} catch (Exception e) {
			e.printStackTrace();
			noValidZip = true;
		}
		return count;
	}

	/**
	 * Returns the rounded percentage of current over total. Example: 512000 of 1024000 gives 50. A
	 * total of 0 gives Infinity or NaN in float division, which Math.round turns into
	 * Integer.MAX_VALUE or 0. The caller passes uncompressed bytes against the response length, so
	 * values above 100 can occur.
	 */
	public int countProgress(int allProgresse, int currentProgress) {
		int pro = 0;
		float first = (float) currentProgress / allProgresse * 100;

		pro = Math.round(first);

		return pro;
	}

	/**
	 * Returns false when there is no connectivity service or no active network; otherwise true if
	 * that network is connected or connecting.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null && cm.getActiveNetworkInfo() != null) {
			return cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		return false;
	}

	/**
	 * Runs on the worker thread from onClick. "status=200" clears the error state, "status=7000"
	 * gives error_occurred and any other status gives invalid_code. Reading hotel.tlc continues
	 * even after a bad status. A true noValidCode still takes precedence in onDismiss over the
	 * startLoadingZip set further down.
	 */
	public void updateData(String code) {
		if (!isOnline()) {
			errorMessage = getString(R.string.no_connection);
			noValidCode = true;
			return;
		}
		String status = ContentFromHotelInterface.getTravelItemAndSafe(this.getApplicationContext(), code, true);
		if (!status.equals("status=200")) {
			noValidCode = true;
			if (status.equals("status=7000")) {
				errorMessage = getString(R.string.error_occurred);
			} else {
				errorMessage = getString(R.string.invalid_code);
			}
		} else {
			noValidCode = false;
			errorMessage = null;
		}
		try {
			File sdcard = getFilesDir();
			File[] rootFiles = sdcard.listFiles();
			for (File f : rootFiles) {
				Log.e("FILES", f.getAbsolutePath());
			}
			// init main data
			TravelContent hotelTravelGuide = TravelContentRepository
					.readContent(this.getApplicationContext(), "hotel.tlc", null);
			Log.d("LIB", "LIB hotel tlc size "+hotelTravelGuide.getTravelItems().size());
			// init display context
			mDisplayContext.setItems(hotelTravelGuide);
		} catch (Exception e) {
			e.printStackTrace();
			// Keeps a more specific message already chosen from the status instead of overwriting
			// it.
			if (!noValidCode) {
				noValidCode = true;
				errorMessage = getString(R.string.error_occurred);
			}
			return;
		}
		try {
			TravelItem hotelItem = mDisplayContext.getOneItem();
			hotelTravelItem = hotelItem;
			// Returning here leaves startLoadingZip unset, so onDismiss shows an error instead of
			// downloading.
			if (hotelTravelItem == null ) {
				Log.d("LIB", "LIB hotelTravelItem is null");
				return;
			}
			Log.d("LIB", "try to load LIB hotelTravelItem image");
			if (hotelItem.getHall() != null && hotelItem.getHall().length()>0) {
				Log.e("hotel img","try to load LIB hotelTravelItem image "+hotelItem.getHall());
				// The old hotel image is removed first, so a failed fetch leaves no stale
				// img_hotel.jpg.
				TravelContentRepository.deleteContent(this, "img_hotel.jpg");
				boolean status1 = ContentFromHotelInterface.getHotelImageAndSafe(this.getApplicationContext(), hotelItem.getHall(), true);
				if (!status1) {
					noValidImage = true;
				} else {
					noValidImage = false;
				}
				// The zip download is requested whether or not the image fetch worked, but a
				// failed image makes onDismiss show its error first.
				startLoadingZip = true;
				
				Log.d("save hotel img", "GTTG save Image" + status1);
			} else {
				noValidImage = false;
				startLoadingZip = true;
			}

		} catch (Exception e) {
			// Any failure here replaces errorMessage with error_occurred.
			noValidCode = true;
			errorMessage = getString(R.string.error_occurred);
			Log.e(DestinationInputActivity.class.getName(),"failed to init hotel tlc", e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);

	}

	/**
	 * Shared by every alert. Only after a finished download does it restart SplashActivity with
	 * CLEAR_TOP and a "Reload" extra; otherwise the alert just closes and the user can submit
	 * again.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (finishZip) {
			Intent mainActivityIntent = new Intent(this, SplashActivity.class);
			mainActivityIntent
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mainActivityIntent.putExtra("Reload",
					getString(R.string.reload_app));
			startActivity(mainActivityIntent);
		}

	}
	
	/**
	 * Runs on the UI thread from onDismiss. It shows a horizontal progress dialog whose dismissal
	 * re-enters onDismiss, and it deletes every .jpg in filesDir except img_hotel.jpg and names
	 * containing img_myguide. A worker thread then streams the content zip into writeFile.
	 */
	public void getContent(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		progressDialog.setOnDismissListener(DestinationInputActivity.this);
		progressDialog.show();
		
		/*
		 * Delete old photos
		 */
		File sdcard = getFilesDir();
		File[] rootFiles = sdcard.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".jpg");
			}
		});
		for (int j = 0; j < rootFiles.length; j++) {
			if (!rootFiles[j].getName().equals("img_hotel.jpg") && rootFiles[j].getName().indexOf("img_myguide")==-1) {
				rootFiles[j].delete();
			}
			Log.d("rootFile ", rootFiles[j].getName());
		}

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String contentCodes = "";
					// hotelTravelItem is non-null here, because updateData sets startLoadingZip
					// only after finding an item. The first content code is used, falling back to
					// the first plain code.
					if (hotelTravelItem.getContentcodes() != null) {
						contentCodes = hotelTravelItem.getContentcodes()[0];
					} else {
						contentCodes = hotelTravelItem.getCodes()[0];
					}
					String language = Locale.getDefault().getLanguage();
					String contentActivateLang = contentCodes;

					// Example: code ABC with device language fr loads
					// "content/ABC_en_content.zip", while de or no language loads
					// "content/ABC_content.zip".
					if (language == null || language.equals("de")) {
						//German or undefined
					} else {
						contentActivateLang = contentCodes +"_en";
					}
					String urlToLoad = getString(R.string.url_content_packages) + "content/"
							+ contentActivateLang
							+ "_content.zip";
					Log.d("URL wird aufgerufen","call url "+urlToLoad);
					URL url = new URL(urlToLoad);
					ZipEntry zipEntry;
					URLConnection con = url.openConnection();
					ZipInputStream inStream = new ZipInputStream(con
							.getInputStream());
					try {
					con.getContentLength();
					Log.d("Länge Content", " " + con.getContentLength());
					int progress = 0;

					while ((zipEntry = inStream.getNextEntry()) != null) {
						System.out.println("Unzipping: " + zipEntry.getName());
						progress += writeFile(zipEntry, inStream);

						// mProgressStatus is a shared field; the posted runnable reads it when it
						// runs, so the dialog may show a later value than this iteration computed.
						mProgressStatus = countProgress(
								con.getContentLength(), progress);

						Log.d("Progress", " " + mProgressStatus + " "
								+ progress + " " + con.getContentLength());
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								progressDialog.setProgress(mProgressStatus);
							}
						});

					}
					} finally {
						inStream.close();
					}
					// Set only after the whole stream was read without exception. A failure sets
					// noValidZip instead, and the dismiss below hands control to onDismiss either
					// way.
					finishZip = true;
				} catch (Exception e) {
					e.printStackTrace();
					noValidZip = true;
				}

				progressDialog.dismiss();
			}
		}).start();
	}


}
