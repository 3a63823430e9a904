/*
 * Downloads a zipped set of offline map tiles for the destination named in main.tlc, extracts it
 * under the osmdroid folder on external storage, and records the result in the stored "offlinemap"
 * and "isOffmap" contents. init builds the server URL and loads the offline-map content; the
 * download button sets fileUrl and calls getContent. getContent streams the file on a worker
 * thread, unpacks it with unpackZip, then dismisses the progress dialog. onDismiss then shows an
 * alert whose OK button saves or discards the result. The flags noValidFile and userCancel and the
 * progress fields are shared between the worker thread and these UI callbacks. A separate delete
 * path removes the Mapnik tiles folder and both content entries through DeleteFileTask, and the
 * toggle writes or deletes "isOffmap" on its own.
 */
package com.wellatix.android.guide;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.menuadapter.MenuScreen2Adapter;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Acts as its own listener for three things: the download button, progress dialog dismissal, and
 * the OK button of the result alert.
 */
public class OfflineTileSettingsActivity extends Activity implements
		DialogInterface.OnClickListener, View.OnClickListener,
		DialogInterface.OnDismissListener {

	AlertDialog alert;
	private MenuScreen2Adapter mListAdapter;
	String[] countries_codes;
	private TravelItem mIntroItem;
	private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();
	private boolean mFastScrollEnabled;
	private boolean mSearchEnabled;
	private boolean mLocationEnabled;
	TravelContent mTravelContent = null;

	final List<String> StringListe = new LinkedList<String>();
	private String mTitle, mCatName;
	private ListView aListView;
	private final static int SELECT_DESCRIPTION = 1;
	private final static int SELECT_IMAGE = 2;
	private String textForDialog;
	private String agbLink;
	String mMessage, mMailTo, mMailFrom, mImageName;
	private ProgressDialog dialog;
	private String destinationCode;
	private Handler mHandler = new Handler();
	/**
	 * Written by the worker thread and read inside runnables posted to mHandler; mFullFileSize
	 * also feeds the fallback entry estimate in unpackZip.
	 */
	int mProgressStatus = 0, mFullFileSize = 0;
	ProgressDialog progressDialog;
	boolean sendingOK = true;
	int itemCount = 0;
	/**
	 * Code of the item that onClick(DialogInterface) marks as downloaded once the alert is
	 * confirmed.
	 */
	private String currentFilecode = "0";
	
	/**
	 * Set by the worker on a short or failed download and read in onDismiss and
	 * onClick(DialogInterface), which resets it after an error.
	 */
	boolean noValidFile =false;
	boolean noInternet=false;
	boolean userCancel=false;
	private String session_id;

	/**
	 * The two request codes let onRequestPermissionsResult tell a startup request, which only
	 * logs, from a download request, which restarts getContent.
	 */
	private static final int PERMISSION_REQUEST_CODE = 32122;
	private static final int PERMISSION_REQUEST_CODE_DOWNLOAD = 432122;

	private String serverUrl;
	/**
	 * Set in onClick before getContent runs, and read later on the worker thread.
	 */
	private String fileUrl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On API 23 and above storage access must be granted at runtime; the answer arrives in
		// onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
		if (Build.VERSION.SDK_INT >= 23) {
			// Marshmallow+ Permission APIs
			if (!checkPermission()) {
				requestPermission(false);
			}
		}


		// Window features must be requested before setContentView, which runs inside init, so both
		// requests come first.
		if (getString(R.string.hide_title).equals("yes"))
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		getIntent().getExtras();

		mTitle = getString(R.string.offlinemaps_headline);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle(mTitle);
		if (this.getActionBar() != null) {
			this.getActionBar().setHomeButtonEnabled(true);
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		init();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	void init() {
		// The server URL becomes the base URL plus the first main.tlc item's code and a slash; if
		// reading fails, the exception is only printed and the URL keeps its bare base.
		serverUrl = getString(R.string.url_offline_tiles);
		// DestinationCode holen aus Main
		try {

			TravelContent travelContent = TravelContentRepository
					.readContent(this.getApplicationContext(),
							"main.tlc", null);
			List<TravelItem> tarvelItems = travelContent.getTravelItems();
			TravelItem item = tarvelItems.get(0);
			destinationCode = item.getCode();
			serverUrl += destinationCode + "/";
		} catch (Exception e1) {
			e1.printStackTrace();
		}


		setContentView(R.layout.main_offline_settings);

		int exists = 0;

		// Button ausgrauen, wenn schon vorhanden
		// destination
		final Button buttonDestination = (Button) findViewById(R.id.offlinemap_download_1);

		// loadTlc touches views such as maps_exists and the toggle, so it must run after
		// setContentView.
		loadTlc();

		buttonDestination.setText(mTravelContent.getTravelItems().get(0)
				.getDescription());
		buttonDestination.setOnClickListener(this);

		// A non-null type on the first item means a download was already saved, because
		// onClick(DialogInterface) sets it to "1".
		if (mTravelContent.getTravelItems().get(0).getType() != null) {
			exists = 1;
			buttonDestination.setEnabled(false);
		}
		
		// wenn kein maps_exists
		if (exists == 0) {
			findViewById(R.id.maps_exists).setVisibility(View.GONE);
		} else {
			findViewById(R.id.offline_settings_description).setVisibility(View.GONE);
			findViewById(R.id.offlinemap_download_1).setVisibility(View.GONE);
		}

	}

	/**
	 * Inflates the footer stub with the title text and hands the inflated view to FooterHelper.
	 */
	void initFooter() {
		ViewStub stub = (ViewStub) findViewById(R.id.footer_stub);
		stub.setLayoutResource(R.layout.footer_text);
		View inflated = stub.inflate();
		TextView tv = (TextView) inflated.findViewById(R.id.footer_text);
		tv.setText(mTitle);
		FooterHelper.adaptHome(this, inflated);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The helper's result is ignored, and true is returned in every case, so the menu event
		// always counts as consumed.
		if (MenuActionsHelper.onSelect(this, item)) {
		}
		// or else nothing happens
		return true;
	}
	
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.offlinemap_download_1 ) {

			// Builds the zip URL from the first item's cat value; for example, a cat of "rome.db"
			// gives serverUrl + "android_rome.zip".
			fileUrl = serverUrl + "android_"
					+ mTravelContent.getTravelItems().get(0).getCat()
							.replaceAll(".db", ".zip");

			currentFilecode = mTravelContent.getTravelItems().get(0).getCode();
			// Keeping itemCount at 0 lets onClick(DialogInterface) disable the download button
			// after a successful save.
			itemCount = 0;
			getContent();

		}

	}

	/**
	 * Returns false when there is no connectivity service or no active network, or when the lookup
	 * throws.
	 */
	public boolean isOnline() {
		boolean online = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm != null && cm.getActiveNetworkInfo() != null) {

				online = cm.getActiveNetworkInfo().isConnectedOrConnecting();
			}
		} catch (Exception e) {
			String message = e.getMessage();
			Log.d("OfflineSettingsAction", "no connection available: "
					+ message);
		}

		return online;
	}
	
	public void getContent() {
		// When offline no dialog is shown, so onDismiss never runs and no result alert appears.
		if (!isOnline()) {
			Toast.makeText(OfflineTileSettingsActivity.this,
					"Internet Problem", Toast.LENGTH_LONG).show();
			return;
		}

		progressDialog = new ProgressDialog(OfflineTileSettingsActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		progressDialog.setMessage(getString(R.string.p_data_load));

		// The dialog cannot be closed with Back; only the cancel button or the worker's final
		// dismiss ends it.
		progressDialog.setCancelable(false);

		// onDismiss runs after the worker's dismiss() call, which makes it the step that reports
		// the outcome.
		progressDialog.setOnDismissListener(this);
		// Cleared before each download; the cancel button sets it, and the worker checks it after
		// every chunk it reads.
		userCancel = false;
		progressDialog.setButton(getString(R.string.offlinemaps_download_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						userCancel=true;
					}
				});

		progressDialog.show();

		Log.d("OfflineSettingsActivity", "Offmaps serverUrl " + fileUrl);

		new Thread(new Runnable() {
			public void run() {
				FileOutputStream fileOutput = null;
				try {
					URL url = new URL(fileUrl);
					File file = Environment.getExternalStorageDirectory();

					// Tiles live under <external storage>/osmdroid/, and the zip is extracted into
					// its tiles/ subfolder.
					File tilesdir = new File(file.getAbsolutePath() +"/osmdroid/");
					Log.d("OffmapsSetting","Path "+tilesdir.getPath());
					tilesdir.mkdirs();
					HttpURLConnection urlConnection = (HttpURLConnection) url
							.openConnection();

					urlConnection.setRequestMethod("GET");
					urlConnection.setDoOutput(false);

					// connect
					urlConnection.connect();

					// Data goes to a .tmp file first, so a cancelled or broken transfer never
					// leaves a file with the .zip name.
					fileOutput = new FileOutputStream(new File(
							tilesdir, "android_offmaps_"
									+ destinationCode + ".tmp"));

					InputStream inputStream = urlConnection.getInputStream();

					// getContentLength returns -1 when the server sends no length, which also
					// falls under the check against 1000 below.
					int totalSize = urlConnection.getContentLength();
					mFullFileSize = totalSize;

					// Progress is counted in whole megabytes: a length of 250,000,000 bytes gives
					// a maximum of 250.
					progressDialog.setMax(totalSize/1000000);

					// wenn size<1000, dann FEHLER F6
					if(totalSize<1000) noValidFile = true;
					
					int downloadedSize = 0;
					Log.d("OfflineSettingsActivity", "Offmaps fullsize "+ totalSize);
					byte[] buffer = new byte[1024];
					int bufferLength = 0;

					while ((bufferLength = inputStream.read(buffer)) > 0) {
						fileOutput.write(buffer, 0, bufferLength);
						downloadedSize += bufferLength;

						// On cancel the streams are closed and the partial .tmp is deleted, and
						// the thread returns without calling dismiss(), since the cancel button
						// already closed the dialog.
						if (userCancel) { // cancel Download
							fileOutput.close();
							inputStream.close();
							urlConnection.disconnect();
							mProgressStatus = 0;

							File ftmp = new File(tilesdir, "android_offmaps_"
									+ destinationCode + ".tmp");
							ftmp.delete();
							return;
						}

						// For example, 3,500,000 bytes read gives progress 3.
						mProgressStatus = downloadedSize / 1000000;
						mHandler.post(new Runnable() {
							public void run() {
								progressDialog.setProgress(mProgressStatus);
							}
						});
					}
					fileOutput.close();
					inputStream.close();
					urlConnection.disconnect();
					Log.d("OfflineSettingsActivity", "Offmaps loaded "+ downloadedSize);
					File ftmp = new File(tilesdir, "android_offmaps_"
							+ destinationCode + ".tmp");
					File fzip = new File(tilesdir, "android_offmaps_"
							+ destinationCode + ".zip");
					// Only a complete stream reaches this rename, so the .zip name marks a
					// finished download.
					ftmp.renameTo(fzip);

					mHandler.post(new Runnable() {
						public void run() {
							progressDialog
									.setMessage(getString(R.string.p_data_extract));
						}
					});
					unpackZip(progressDialog, tilesdir.getPath() + "/",
							"android_offmaps_" + destinationCode + ".zip");
					// sdcard zip loeschen
					fzip.delete();

				} catch (Exception e) {
					e.printStackTrace();
					noValidFile=true;
					if (fileOutput != null) {
						try {
							fileOutput.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
				}
				// Reached on success and on failure but not after a cancel; it triggers onDismiss.
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Percentage of size over full, for example full 200 and size 50 give 25; float division means
	 * full 0 gives Infinity, which rounds to Integer.MAX_VALUE, or NaN, which rounds to 0, when
	 * size is also 0.
	 */
	public int countProgress(int full, int size) {

		return Math.round((float) size / full * 100.0F);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// A user cancel ends silently, with no alert and no save.
		if(userCancel) return;
		// Both alerts below use this activity as their OK listener, so onClick(DialogInterface)
		// then decides between saving and resetting.
		if (noInternet) {
			Intent intent = new Intent(getApplicationContext(),
					SplashActivity.class);
			intent.putExtra("Internet", "Internet Problem");
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			getApplicationContext().startActivity(intent);

		} else if (noValidFile) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					OfflineTileSettingsActivity.this);
			builder.setMessage("Technischer Fehler F6")
					.setCancelable(false)
					.setPositiveButton("Ok", this);
			alert = builder.create();
			alert.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					OfflineTileSettingsActivity.this);
			builder.setMessage(R.string.offlinemaps_loaded)
					.setCancelable(false)
					.setPositiveButton("Ok",
							this);

			alert = builder.create();
			alert.show();
		}
	}
	
	public void onClick(DialogInterface dialog, int which) {
		
		if(!noValidFile){
			Log.d("OfflineSettingsAction", "save offmaps");
			try {
				// Looks up the downloaded item by currentFilecode and sets its type to "1", the
				// marker that init checks to hide the download button.
				TravelItem item = (mTravelContent
						.getTravelItemsFromCode(new String[] { currentFilecode })
						.get(0));
				item.setType("1");
	
				Log.d("OfflineSettingsActivity", item.toString());
				
					if(itemCount==0) findViewById(R.id.offlinemap_download_1).setEnabled(false);
					
				
				// isOffmaps speichern
					TravelContentRepository.writeContent(this, "isOffmap",
							mTravelContent);
					// offlinemap speichern mit neuer Zeile
					TravelContentRepository.writeContent(this, "offlinemap",
							mTravelContent);
					// togglebutton setzen
					ToggleButton tb = (ToggleButton) findViewById(R.id.offline_togglebutton);
					tb.setChecked(true);
				
	
				findViewById(R.id.maps_exists).setVisibility(View.VISIBLE);
				FooterHelper.showHome(this);
	
			} catch (Exception e) {
				Log.e(getClass().getName(), "Offmap failed to write isOffmap", e);
			}
		} else { // error
			Log.d("OfflineSettingsAction", "Offmap error, dont save");
			// Resets the error flag so the next download attempt starts clean.
			noValidFile=false;
		}

	}

	private void loadTlc() {

		try {
			// Stored content is preferred; if it is missing or has no items, the bundled
			// offlinemap.tlc is used and the "maps exist" panel is hidden.
			mTravelContent = TravelContentRepository.readContent(this,
					"offlinemap");

			if (mTravelContent.getTravelItems() == null
					|| mTravelContent.getTravelItems().size() == 0) {
				mTravelContent = TravelContentRepository.readContent(this
						.getApplicationContext(), "offlinemap.tlc", null);
				findViewById(R.id.maps_exists).setVisibility(View.GONE);
			}

			// set headline on all items
			List<TravelItem> travelItems = mTravelContent.getTravelItems();
			for (int i = 0; i < travelItems.size(); i++) {
				TravelItem item = travelItems.get(i);
				item.setHeadline("hl");
			}

			try {
				// Checks the toggle when "isOffmap" exists with items; its own try block keeps a
				// failure here from discarding the content already loaded.
				TravelContent isOffmap = TravelContentRepository.readContent(
						OfflineTileSettingsActivity.this, "isOffmap");
				if (isOffmap != null && isOffmap.getTravelItems() != null
						&& isOffmap.getTravelItems().size() > 0) {
					ToggleButton tb = (ToggleButton) findViewById(R.id.offline_togglebutton);
					tb.setChecked(true);
				}
			} catch (Exception r) {
				r.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletion always goes through a yes/no confirmation first.
	 */
	public void onDeleteClicked(View v) {
		deleteEntryConfirm();
	}
	
	private void deleteMapData(){
		// Only the tiles/Mapnik folder is removed, not the whole osmdroid directory.
		File folderOSM = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/osmdroid/tiles/Mapnik");
		ProgressDialog dialogDel = new ProgressDialog(OfflineTileSettingsActivity.this);

		dialogDel.setMessage("Delete Map Data");
		dialogDel.setCancelable(false);
		// DeleteFileTask deletes the files off the UI thread and, when it finishes, removes both
		// content entries and may close the activity.
		new DeleteFileTask(this, getApplicationContext(), dialogDel)
				.execute(folderOSM.getAbsolutePath());
		// togglebutton loeschen
		((ToggleButton)findViewById(R.id.offline_togglebutton)).setChecked(false);
	}
	
	private void deleteEntryConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.offlinemaps_delete_map_confirm)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Yes starts the deletion; No only closes the dialog.
								deleteMapData();
							}
						})
				.setNegativeButton(R.string.dialog_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		builder.create().show();
	}

	public void onToggleClicked(View view) {
		// Is the toggle on?
		boolean on = ((ToggleButton) view).isChecked();

		// The toggle has already changed state when this runs; on writes "isOffmap", off deletes
		// it, and each closes the activity only on success.
		if (on) {
			try {
				TravelContentRepository.writeContent(this, "isOffmap",
						mTravelContent);
				Toast.makeText(this, R.string.offlinemaps_active,
						Toast.LENGTH_SHORT).show();
				FooterHelper.showHome(this);
				finish();
			} catch (Exception e) {
				Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG)
						.show();
				e.printStackTrace();
			}

		} else {
			if (TravelContentRepository.deleteContent(this, "isOffmap")) {
				Toast.makeText(this, R.string.offlinemaps_inactive,
						Toast.LENGTH_SHORT).show();
				FooterHelper.showHome(this);
				finish();
			} else {
				Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG)
						.show();
			}
		}
	}
	
	private void unpackZip(final ProgressDialog dialog, final String path, final String zipname)
			throws Exception {

		InputStream is;
		ZipInputStream zis;

		String filenameSub;
		// Every entry is extracted relative to path + "tiles/".
		String dirname = path + "tiles/";

		File folder = new File(path);
		folder.mkdirs();

		is = new FileInputStream(path + zipname);
		zis = new ZipInputStream(new BufferedInputStream(is));
		ZipEntry ze;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;

		// Update progressbar
		mHandler.post(new Runnable() {
			public void run() {
				progressDialog.setMessage(getString(R.string.p_data_extract));

				ZipFile zipFile = null;
				try {
					zipFile = new ZipFile(path + zipname);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				if (zipFile != null) {
					progressDialog.setMax(zipFile.size());
					try {
						zipFile.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				} else {
					progressDialog.setMax(mFullFileSize / 13000);// Schaetzwert
																	// fuer
																	// Bilderanzahl
				}
				progressDialog.setProgress(1);
			}
		});
		mProgressStatus = 0;
		while ((ze = zis.getNextEntry()) != null) {

			filenameSub = ze.getName();

			// Need to create directories if not exists, or
			// it will generate an Exception...
			if (ze.isDirectory()) {
				// resolveZipTarget throws for an entry that would land outside the tiles folder,
				// which ends the extraction and sends getContent into its error path.
				File fmd = resolveZipTarget(dirname, filenameSub);
				fmd.mkdirs();
			} else {

				// ".tile" is added to each file entry, so an entry named a/1.png is written as
				// tiles/a/1.png.tile.
				FileOutputStream fout = new FileOutputStream(resolveZipTarget(
						dirname, filenameSub + ".tile"));

				Log.d("extract", dirname + filenameSub + ".tile");

				// reading and writing
				while ((count = zis.read(buffer)) != -1) {
					baos.write(buffer, 0, count);
					byte[] bytes = baos.toByteArray();
					fout.write(bytes);
					baos.reset();
				}

				fout.close();
			}

			zis.closeEntry();


			// update dialog
			mProgressStatus++;
			mHandler.post(new Runnable() {
				public void run() {
					progressDialog.setProgress(mProgressStatus);
					
					// If the estimated maximum was too low, the message switches to the import
					// text once the count passes it.
					if(mProgressStatus>progressDialog.getMax()){
						progressDialog.setMessage(getString(R.string.p_data_import));
					}
				}
			});
		}

		zis.close();
		baos.close();



	}

	/**
	 * Both paths are made canonical; the target must equal the base or start with the base path
	 * plus a separator. With base /s/osmdroid/tiles, the entry "../x" resolves to /s/osmdroid/x
	 * and is rejected, and the separator keeps a sibling such as /s/osmdroid/tilesX from matching.
	 */
	private static File resolveZipTarget(String dirname, String entryName)
			throws IOException {
		File base = new File(dirname).getCanonicalFile();
		File target = new File(dirname + entryName).getCanonicalFile();
		if (!target.equals(base)
				&& !target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid zip entry: " + entryName);
		}
		return target;
	}

	private boolean checkPermission() {
		int result = ContextCompat.checkSelfPermission(OfflineTileSettingsActivity.this, WRITE_EXTERNAL_STORAGE);
		if (result == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The flag only selects the request code, and so decides whether a grant restarts the
	 * download.
	 */
	private void requestPermission(boolean download) {

		if (download) {
			ActivityCompat.requestPermissions(OfflineTileSettingsActivity.this, new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_DOWNLOAD);
		} else {
			ActivityCompat.requestPermissions(OfflineTileSettingsActivity.this, new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.e("value", "Permission Granted, Now you can use local drive .");


				} else {
					Log.e("value", "Permission Denied, You cannot use local drive .");

				}
				break;
			// On a grant the download is restarted with the fileUrl already set; on a denial a
			// toast explains that storage is required.
			case PERMISSION_REQUEST_CODE_DOWNLOAD:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.e("value", "Permission Granted, Now you can use local drive .");

					// aktuellen download auslösen
					getContent();

				} else {
					Toast.makeText(OfflineTileSettingsActivity.this,
							R.string.offmaps_storage_required, Toast.LENGTH_LONG).show();
					Log.e("value", "Permission Denied, You cannot use local drive .");

				}
				break;
		}
	}


	/**
	 * Deletes the tile folder in the background behind an indeterminate progress dialog that is
	 * shown in onPreExecute.
	 */
	public class DeleteFileTask extends AsyncTask<String, Integer, String> {

		private Context context;
		private ProgressDialog mProgressDialog;
		Activity activity;

		public DeleteFileTask(Activity activity, Context context, ProgressDialog mProgressDialog) {
			this.mProgressDialog = mProgressDialog;
			this.context = context;
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.show();

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mProgressDialog.setIndeterminate(true);
		}

		@Override
		protected String doInBackground(String... sUrl) {
			deleteDirectory(new File(sUrl[0]));

			// The result is always null, so onPostExecute always takes the success branch.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mProgressDialog.dismiss();
			if (result != null) {
				Toast.makeText(context, "Download error: " + result,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "gelöscht", Toast.LENGTH_SHORT).show();

				// Both entries are deleted no matter what; the activity closes only if both
				// succeed, and otherwise DEL02 reports a failed "isOffmap" and DEL03 a failed
				// "offlinemap".
				boolean delete_success_isofmap = TravelContentRepository
						.deleteContent(context, "isOffmap");
				boolean delete_success_offlinemap = TravelContentRepository
						.deleteContent(context, "offlinemap");

				if (delete_success_isofmap && delete_success_offlinemap)
					activity.finish();
				else if (!delete_success_isofmap)
					Toast.makeText(
							context,
							getString(R.string.error_occurred) + " DEL02",
							Toast.LENGTH_LONG).show();
				else
					Toast.makeText(
							context,
							getString(R.string.error_occurred) + " DEL03",
							Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Deletes the tree depth first, files and then subfolders, and returns only the outcome of
		 * deleting path itself; a missing path yields false because delete fails.
		 */
		private boolean deleteDirectory(File path) {
			if (path.exists()) {
				File[] files = path.listFiles();
				for (int i = 0; i < files.length; i++) {

					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						Log.d("Delete", "del " + files[i]);
						files[i].delete();
					}
				}
			}
			return (path.delete());
		}
	}
}
