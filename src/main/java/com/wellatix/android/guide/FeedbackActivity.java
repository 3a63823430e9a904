/*
 * Collects a sender email address, a feedback message and an optional picture, then posts them to
 * the feedback server. The address and message are stored in the activity's private preferences
 * and reloaded in onCreate. A picture taken with the camera or picked from the gallery is
 * rescaled, saved as a private JPEG named by a millisecond timestamp next to a "tn_" thumbnail,
 * and its base name is kept in mImageName. Send validates the inputs, shows a progress dialog that
 * the user cannot cancel, and uploads on a background thread. The thread sets sendingOK and
 * dismisses the dialog, and onDismiss reads and resets that flag to report the outcome.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.menuadapter.MenuScreen2Adapter;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackActivity extends Activity implements DialogInterface.OnDismissListener,
		View.OnClickListener, DialogInterface.OnClickListener {

	/**
	 * Request codes for startActivityForResult, matched by the switch in onActivityResult to tell
	 * the text editor, gallery and camera results apart.
	 */
	private static final int SELECT_DESCRIPTION = 1;
	private static final int SELECT_IMAGE = 2;
	private static final int SHOOT_PICTURE = 8;

	private ListView aListView;
	/**
	 * Base name (timestamp) of the stored "<name>.jpg" picture; null until a picture is saved.
	 * When it is set, sending uses the multipart upload. It is not written to the saved instance
	 * state, so it is null again after the activity is recreated.
	 */
	String mImageName;

	/**
	 * Null when nothing was ever saved under the matching preference key.
	 */
	String mMailFrom;
	String mMessage;

	private boolean mLocationEnabled;
	private boolean mSearchEnabled;
	private boolean mFastScrollEnabled;

	private String mCatName;

	private MenuScreen2Adapter mListAdapter;

	protected String mTitle;
	private DisplayContext mDisplayContext;

	private TravelItem mIntroItem;

	private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();

	private String agbLink;
	final List<String> StringListe = new LinkedList<String>();
	private ProgressDialog dialog;
	private String textForDialog;
	/**
	 * Timeouts are in milliseconds: 15 s read and 5 s connect. They are applied to both
	 * requests.
	 */
	private static final int TIMEOUT = 15000;
	private static final int CONNECT_TIMEOUT = 5000;

	private String session_id;

	AlertDialog alert;
	String[] countries_codes;

	/**
	 * Written by the upload thread and read on the UI thread in onDismiss, which resets it to
	 * false after each report. A request that throws before its status check leaves it false, so
	 * the error message is shown.
	 */
	boolean sendingOK = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, which happens later in init, so
		// both feature requests come first.
		if (getString(R.string.hide_title).equals("yes")) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		mTitle = getString(R.string.feedback);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setTitle(mTitle);

		mMailFrom = getSavedMailFrom();
		mMessage = getSavedMessage();

		if (this.getActionBar() != null) {
			this.getActionBar().setHomeButtonEnabled(true);
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// init runs after the saved address and message are loaded, because it fills the text
		// views from them.
		init();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled, whatever the helper returns.
		if (MenuActionsHelper.onSelect(this, item)) {
			return true;
		}
		if (MenuActionsHelper.onSelect(this, item)) {

		}
		return true;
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
	 * Inflates the layout and routes the four buttons to this activity's onClick. It also shows
	 * the stored picture and fills the address and message views from the fields.
	 */
	void init() {

		setContentView(R.layout.main_feedback);

		((Button) findViewById(R.id.picture_choose)).setOnClickListener(this);

		ImageView button = (ImageView) findViewById(R.id.contentdetailimagemyguide);

		// Skipped on a fresh start, because mImageName is only set by a successful picture save. A
		// decode failure is only logged and the image view keeps its layout state.
		if (mImageName != null) {

			try {

				FileInputStream fis = this.openFileInput(mImageName + ".jpg");
				BufferedInputStream buf = new BufferedInputStream(fis);

				// extract the bitmap from file
				Bitmap bMap = BitmapFactory.decodeStream(buf);

				button.setImageBitmap(bMap);
				button.setVisibility(View.VISIBLE);

			} catch (Exception e) {

				Log.d("Error", e.toString());
				Log.d("File I/O", "File " + mImageName);

			}

		}
		button.setTag("min");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mImageName is read at click time, so the newest saved picture is shown, or null
				// is passed if none exists.
				showImpressionView(mImageName);

			}
		});

		((Button) findViewById(R.id.mailfrom_edit)).setOnClickListener(this);
		TextView v = (TextView) findViewById(R.id.mailfrom_text);
		if (mMailFrom != null) {
			v.setText(mMailFrom);
		} else {
			v.setVisibility(View.GONE);
		}

		((Button) findViewById(R.id.message_edit)).setOnClickListener(this);
		v = (TextView) findViewById(R.id.message_text);
		// A message of null or one character is replaced by the default text. For example "x"
		// becomes the resource string, and mMessage is never null after init.
		if (mMessage != null && mMessage.length() > 1) {
			v.setText(mMessage);
		} else {
			mMessage = getString(R.string.send_email_feedback_text);
			v.setText(mMessage);
		}

		((Button) findViewById(R.id.send)).setOnClickListener(this);

		// The worker only posts the hide back to the UI thread, so the title-bar spinner appears
		// just briefly.
		setProgressBarIndeterminateVisibility(true);
		new Thread(new Runnable() {
			public void run() {

				runOnUiThread(new Runnable() {
					public void run() {
						setProgressBarIndeterminateVisibility(false);
					}
				});
			}
		}, "Loading and calculate").start();
	}

	/**
	 * Inits the footer.
	 */
	protected void initFooter() {
		// Needs footer_stub in the current layout. Inflating replaces the stub, so a second call
		// would find no stub.
		final ViewStub footerStub = (ViewStub) findViewById(R.id.footer_stub);
		footerStub.setLayoutResource(R.layout.footer_text);
		final View footer = footerStub.inflate();

		final TextView footerText = (TextView) footer
				.findViewById(R.id.footer_text);
		footerText.setText(mTitle);

		FooterHelper.adaptHome(this, footer);

	}

	/**
	 * Opens the picture viewer, passing resource id 0 and the picture name as extras.
	 */
	void showImpressionView(String picturename) {
		Intent intent = new Intent(this, ImpressionViewActivity.class);

		intent.putExtra("imp.resourceid", 0);
		intent.putExtra("ImageName", picturename);

		try {
			startActivity(intent);
		} catch (Exception e) {
			// fall back to the activity of the same name in this app's package
			String pkgNameShort = intent.getComponent().getClassName()
					.substring(intent.getComponent().getClassName().lastIndexOf("."));
			// The class name is ".ImpressionViewActivity" including its leading dot, so the retry
			// targets that class under this app's package name, for example
			// "<appPackage>.ImpressionViewActivity".
			intent.setClassName(getPackageName(), getPackageName() + pkgNameShort);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id among the picture, message, address and send buttons.
		int id = v.getId();

		if (id == R.id.picture_choose) {
			show_choosePictureDialog();

		} else if (id == R.id.message_edit) {
			// GetTextActivity returns the edited text in the "text" extra, which the
			// SELECT_DESCRIPTION branch reads.
			Intent intent = new Intent(this, GetTextActivity.class);
			intent.putExtra("tlc.edit.text", mMessage);
			intent.putExtra("tlc.edit.headline", getString(R.string.message));
			startActivityForResult(intent, SELECT_DESCRIPTION);

		} else if (id == R.id.mailfrom_edit) {
			getMailFrom(mMailFrom);

		} else if (id == R.id.send) {
			startSendingEntry();

		}
	}

	ProgressDialog progressDialog;

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// Reports false when there is no connectivity service or no active network; a network that
		// is still connecting counts as online.
		if (cm != null && cm.getActiveNetworkInfo() != null) {
			return cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		return false;
	}

	/**
	 * Start sending of feedback entry if mail address and message are set.
	 */
	private void startSendingEntry() {
		// Checks run in this order: missing fields, then address format, then connectivity.
		// checkEmail shows its own toast too, so a malformed address produces two toasts.
		if (mMailFrom == null || mMessage == null) {
			Toast.makeText(this, R.string.send_email_mandatory_error,
					Toast.LENGTH_LONG).show();
		} else if (!checkEmail(mMailFrom)) {
			Toast.makeText(this,
					R.string.send_email_from_error,
					Toast.LENGTH_LONG).show();

		} else if (!isOnline()) {
			Toast.makeText(this,
					"Internet Problem",
					Toast.LENGTH_LONG).show();
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Sending ...");
			progressDialog.setIndeterminate(true);
			// Because the dialog cannot be cancelled, it only closes through the worker's dismiss,
			// which then triggers onDismiss to report the result.
			progressDialog.setCancelable(false);
			progressDialog.setOnDismissListener(this);
			progressDialog.show();
			new Thread(new Runnable() {
				public void run() {
					// The upload variant is chosen by whether a picture has been saved.
					if (mImageName == null) {
						Log.d("Feedback", "Feedback postData");
						postDataWithoutImage();
					} else {
						Log.d("Feedback", "Feedback postMultipartFile2");
						postDataWithImage();
					}
					// Dialog.dismiss may be called from a background thread; the dismiss listener
					// still runs on the UI thread.
					progressDialog.dismiss();
				}
			}).start();
		}
	}

	/**
	 * Asks for the sender address in a dialog pre-filled with mailFrom. Cancel leaves the stored
	 * address unchanged.
	 */
	private void getMailFrom(String mailFrom) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.send_my_item);
		alert.setMessage(R.string.mailfrom);

		final EditText input = new EditText(this);
		input.setText(mailFrom);
		alert.setView(input);

		alert.setPositiveButton(R.string.my_guide_send_ok_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						String mailFrom = input.getText().toString();
						// A valid address is kept, saved to preferences and shown. An invalid one
						// reopens this dialog with the typed text, after checkEmail's toast.
						if (checkEmail(mailFrom)) {
							mMailFrom = mailFrom;
							saveMailFrom();
							TextView v = ((TextView) findViewById(R.id.mailfrom_text));
							v.setText(mMailFrom);
							v.setVisibility(View.VISIBLE);
						} else {
							getMailFrom(mailFrom);
						}
					}
				});

		alert.setNegativeButton(R.string.my_guide_send_cancel_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	boolean checkEmail(String mailFrom) {
		final String EMAIL_REGEX = "^([a-zA-Z0-9_.-])+@([a-zA-Z0-9_.-])+\\.([a-zA-Z])+([a-zA-Z])+";

		Pattern p = Pattern.compile(EMAIL_REGEX);
		Matcher m = p.matcher(mailFrom);
		boolean matchFound = m.matches();

		if (matchFound == false) {
			Toast.makeText(this,
					R.string.my_guide_send_email_error, Toast.LENGTH_LONG).show();
		}

		return matchFound;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored and leave the current state unchanged.
		if (resultCode == RESULT_OK) {
			Uri bildUri;
			switch (requestCode) {
			case SELECT_DESCRIPTION:
				// Stored in preferences right away, so the edited message survives a restart.
				mMessage = (String) data.getExtras().get("text"); // save
																	// description
				TextView v = (TextView) findViewById(R.id.message_text);
				v.setText(mMessage);
				v.setVisibility(View.VISIBLE);
				saveMessage();
				break;

			case SELECT_IMAGE:
				bildUri = data.getData();
				if (bildUri != null) {
					// Milliseconds since the epoch; the full image and its thumbnail share this
					// base name.
					String timestampf = String.valueOf((new Date()).getTime());
					try {
						Log.d("Picture", bildUri.getPath());
						String[] projection = { MediaStore.Images.Media.DATA };
						InputStream in = getContentResolver().openInputStream(bildUri);
						Bitmap temp = BitmapFactory.decodeStream(in);
						in.close();
						temp.getHeight();
						FileOutputStream filesaving;
						try {
							filesaving = openFileOutput(timestampf + ".jpg", Context.MODE_PRIVATE);

							int heightPic = temp.getHeight();
							int widthPic = temp.getWidth();
							final int DESIRED_WIDTH = 480;

							// Scales to a width of 480 while keeping the aspect ratio. A 1920x1080
							// image uses factor 0.25 and becomes 480x270; a 240x320 image uses
							// factor 2 and is enlarged to 480x640.
							double multiplikationfactor = (DESIRED_WIDTH / (double) widthPic);

							heightPic = (int) Math.round((heightPic * multiplikationfactor));

							Bitmap b = Bitmap.createScaledBitmap(temp, DESIRED_WIDTH, heightPic, false);

							boolean success = b.compress(CompressFormat.JPEG, 80, filesaving);

							Log.d("Erfolgreich?", " " + success);
							filesaving.close();

							/** Write thumbnail **/
							FileOutputStream filesavingThumbnail;
							try {
								filesavingThumbnail = openFileOutput("tn_" + timestampf + ".jpg", Context.MODE_PRIVATE);
								// The thumbnail is a fixed 60x40 whatever the picture's aspect
								// ratio.
								int heightThumbnailPic = 40;
								int widthThumbnailPic = 60;
								boolean successThumbnail =
										Bitmap.createScaledBitmap(temp, widthThumbnailPic, heightThumbnailPic, false).compress(CompressFormat.JPEG, 80, filesavingThumbnail);

								Log.d("Erfolgreich?", " " + successThumbnail);
								filesavingThumbnail.close();

								// Set only after both files are written. If the thumbnail write
								// throws, the previous mImageName stays in effect.
								mImageName = String.valueOf(timestampf);

								ImageView button = (ImageView) findViewById(R.id.contentdetailimagemyguide);
								button.setImageBitmap(b);
								button.setVisibility(View.VISIBLE);

							} catch (IOException ex) {
								Log.e("Error I/O", "Could not write test");

							}

						} catch (IOException ex) {

							Log.e("Error I/O", "Could not write test");

						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				break;

			case SHOOT_PICTURE:

				// dirNewPicture is set by startCamera or restored from saved state; getString
				// yields null when the saved state lacked the key.
				if (dirNewPicture == null) {
					Log.d("mf_MyGuideNew", "dirNewPic == null");
					break;
				}

				bildUri = Uri.fromFile(new File(dirNewPicture));

				if (bildUri != null) {
					String timestampf = String.valueOf((new Date()).getTime());

					try {

						Log.d("Picture", bildUri.getPath());

						DisplayMetrics metrics = new DisplayMetrics();

						getWindowManager().getDefaultDisplay().getMetrics(metrics);
						int toDisplayHeightSpec = metrics.heightPixels;
						int toDisplayWidthSpec = metrics.widthPixels;

						// With inJustDecodeBounds the decoder only fills outWidth and outHeight
						// and returns no bitmap, so the photo is measured without loading its
						// pixels.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						Bitmap temp = BitmapFactory.decodeFile(dirNewPicture, options);
						int photoHeight = options.outHeight;
						int photoWidth = options.outWidth;

						// Determine how much to scale down the image

						int scaleFactor = 1;
						// Subsampling is used only when the photo exceeds the display in some
						// dimension. On a 1080x1920 display a 3000x4000 photo gives height
						// 4000/1920 rounded to 2 and width 3000/1080 rounded to 3, and the
						// minimum, 2, is used.
						if (photoHeight > toDisplayHeightSpec || photoWidth > toDisplayWidthSpec) {

							// Round to the nearest integer
							int scaleFactorHeight = Math.round((float) photoHeight / (float) toDisplayHeightSpec);
							int scaleFactorWidth = Math.round((float) photoWidth / (float) toDisplayWidthSpec);

							scaleFactor = Math.min(scaleFactorHeight, scaleFactorWidth);
						}

						InputStream in = getContentResolver().openInputStream(bildUri);

						// Decode subsampled image
						options = new BitmapFactory.Options();

						// The decoder treats a value of 0 or 1 as no subsampling and may round
						// other values down to a power of two. For example, 2 turns 3000x4000 into
						// 1500x2000.
						options.inSampleSize = scaleFactor;
						// This path keeps the display-limited size instead of the 480-pixel width
						// used for gallery picks.
						temp = BitmapFactory.decodeStream(in, new Rect(-1, -1, -1, -1), options);
						in.close();

						FileOutputStream filesaving;
						try {
							filesaving = openFileOutput(timestampf + ".jpg", Context.MODE_PRIVATE);

							boolean success = temp.compress(CompressFormat.JPEG, 80, filesaving);

							Log.d("Erfolgreich?", " " + success);
							filesaving.close();

							/** Write thumbnail **/
							FileOutputStream filesavingThumbnail;
							try {
								filesavingThumbnail = openFileOutput("tn_" + timestampf + ".jpg", Context.MODE_PRIVATE);
								int heightThumbnailPic = 40;
								int widthThumbnailPic = 60;
								boolean successThumbnail =
										Bitmap.createScaledBitmap(temp, widthThumbnailPic, heightThumbnailPic, false).compress(CompressFormat.JPEG, 80, filesavingThumbnail);

								Log.d("Erfolgreich?", " " + successThumbnail);
								filesavingThumbnail.close();

								mImageName = String.valueOf(timestampf);

								ImageView button = (ImageView) findViewById(R.id.contentdetailimagemyguide);
								button.setImageBitmap(temp);
								button.setVisibility(View.VISIBLE);

							} catch (IOException ex) {
								Log.e("Error I/O", "Could not write test");
							}

						} catch (IOException ex) {
							Log.e("Error I/O", "Could not write test");
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				break;

			}

		}

	}

	/**
	 * Absolute path of the file the camera writes to. It is put in the saved instance state so the
	 * path survives if the activity is recreated while the camera app is in front.
	 */
	private String dirNewPicture = "";

	/**
	 * Reads from this activity's own preferences file; the keys "mailfrom" and "message" are
	 * shared with the save methods below.
	 */
	private String getSavedMailFrom() {
		SharedPreferences s = getPreferences(MODE_PRIVATE);
		String r = s.getString("mailfrom", null);
		return r;
	}

	/**
	 * commit writes synchronously on the calling thread.
	 */
	private void saveMailFrom() {
		SharedPreferences s = getPreferences(MODE_PRIVATE);
		Editor ed = s.edit();
		ed.putString("mailfrom", mMailFrom);
		ed.commit();
	}

	private String getSavedMessage() {
		SharedPreferences s = getPreferences(MODE_PRIVATE);
		String r = s.getString("message", null);
		return r;
	}

	private void saveMessage() {
		SharedPreferences s = getPreferences(MODE_PRIVATE);
		Editor ed = s.edit();
		ed.putString("message", mMessage);
		ed.commit();
	}

	/**
	 * Sends all data in the query string built by buildEmailParam as a POST with no body. The
	 * whole response is read, and any line containing "status=200" counts as success. Exceptions
	 * are only logged, leaving sendingOK false.
	 */
	private void postDataWithoutImage() {

		StringBuffer outbuf = new StringBuffer();
		URL url;
		HttpURLConnection conn;

		try {
			url = new URL(getString(R.string.url_feedback) + "provider.php?request_id=feedbackupload_get_param"
					+ buildEmailParam());
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setReadTimeout(TIMEOUT);
			conn.setConnectTimeout(CONNECT_TIMEOUT);

			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String inputLine = "";
			while ((inputLine = in.readLine()) != null) {
				outbuf.append(inputLine).append("\n");
			}
			in.close();
			conn.disconnect();

			// Check it got uploaded ok as wanted
			String result = outbuf.toString();
			if (result.contains("status=200")) {
				sendingOK = true;
			} else {
				sendingOK = false;
			}
		} catch (Exception e) {
			Log.d("Error", "Internet Connection" + e.getClass().toString()
					+ e.getMessage());
		}
	}

	/**
	 * Builds the query string appended after request_id. On an exception it returns what was built
	 * so far, or null if encoding the address failed.
	 */
	private String buildEmailParam() {

		String urlParams = null;
		try {

			urlParams = "&mailfrom=" + URLEncoder.encode(mMailFrom, "Latin1");
			// Takes the first content code of the first travel item in "main.tlc".
			urlParams += "&contentcode="
					+ TravelContentRepository.readContent(FeedbackActivity.this, "main.tlc")
					.getTravelItems().get(0).getContentcodes()[0];

			urlParams +=
					"&id=" + (new Date()).getTime();

			urlParams += "&platform=android";

			String lang = Locale.getDefault().getLanguage();
			Log.d("Feedbackend", "FeedbackSend Locale: " + lang);
			// Only German maps to "de"; every other language, for example "fr", is sent as "en".
			lang = (lang != null && (lang.equals("de")) ? "de" : "en");
			urlParams += "&lang=" + lang;

			urlParams +=
					"&filename=image.jpg";

			// Custom line-break markers in the message are converted back before encoding.
			urlParams += "&msg=" + URLEncoder.encode(TravelContentRepository.replaceCustomLineBreakBack(mMessage), "Latin1");
		} catch (Exception e) {
			// parameters built so far are returned
		}
		return urlParams;
	}

	/**
	 * Uploads the saved "<mImageName>.jpg" from private storage as one multipart part named
	 * "uploadedfile", carrying the same query parameters in the URL as the plain request.
	 */
	private void postDataWithImage() {

		String fileName = mImageName + ".jpg";

		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		FileInputStream fileInputStream = null;

		String pathToOurFile = fileName;
		String urlServer = getString(R.string.url_feedback) + "provider.php?request_id=feedbackupload_get_param" + buildEmailParam();

		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "---------------------------239413274531762";

		try {

			// add params to url

			URL url = new URL(urlServer);
			Log.d("LIB", "call url: " + urlServer);
			connection = (HttpURLConnection) url.openConnection();

			// Allow Inputs & Outputs
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			// Enable POST method
			connection.setRequestMethod("POST");
			connection.setReadTimeout(TIMEOUT);
			connection.setConnectTimeout(CONNECT_TIMEOUT);

			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);

			outputStream = new DataOutputStream(connection.getOutputStream());

			// Multipart framing: each part opens with "--" plus the boundary and CRLF, then
			// headers and a blank line, then the bytes. The body closes with "--", the boundary
			// and "--".
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);

			outputStream
					.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
							+ pathToOurFile
							+ "\""
							+ lineEnd);
			outputStream.writeBytes(lineEnd);

			// Read bytes from the stream
			fileInputStream = this.openFileInput(fileName);
			int bytesRead;
			byte[] buffer;
			int maxBufferSize = 1024;

			fileInputStream.available();
			buffer = new byte[maxBufferSize];

			while ((bytesRead = fileInputStream.read(buffer)) != -1) {

				outputStream.write(buffer, 0, bytesRead);
			}

			// Write the final boundary
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			Log.e("3rd", "File is written");
			fileInputStream.close();
			outputStream.flush();

			// Now get the response
			InputStream is = connection.getInputStream();
			int ch;
			StringBuffer responseString = new StringBuffer();
			while ((ch = is.read()) != -1) {
				responseString.append((char) ch);
			}

			String response = responseString.toString();

			// Unlike the plain request, success here requires the whole response to equal
			// "status=200".
			Log.i("Response", response);
			outputStream.close();

			// Check it got uploaded ok as wanted
			if (response != null && response.equals("status=200")) {
				sendingOK = true;
			} else {
				sendingOK = false;
			}

		} catch (MalformedURLException ex) {
			Log.e("3rd", "error: " + ex.getMessage(), ex);
		} catch (IOException ioe) {
			Log.e("3rd", "error: " + ioe.getMessage(), ioe);
		} catch (Exception e) {
			Log.e("3rd", "error: " + e.getMessage(), e);
		} finally {
			// Runs on every path, so the file stream and connection are released even after an
			// exception.
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				Log.e("3rd", "error: " + e.getMessage(), e);
			}
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				Log.e("3rd", "error: " + e.getMessage(), e);
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

	}

	/**
	 * Runs on the UI thread once the worker dismisses the progress dialog. It shows the outcome
	 * and clears sendingOK for the next attempt.
	 */
	@Override
	public void onDismiss(DialogInterface arg0) {
		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);

		if (sendingOK) {
			builder2.setMessage(R.string.send_email_ok);
		} else {
			builder2.setMessage(R.string.error_occurred);
		}
		sendingOK = false;
		builder2.setCancelable(false);
		builder2.setPositiveButton("OK", this);
		alert = builder2.create();
		alert.show();
	}

	/**
	 * The OK button has nothing extra to do; the alert closes itself when the button is pressed.
	 */
	@Override
	public void onClick(DialogInterface dialog, int button2) {
	}

	
	
	//Choose Picture (Camera or Gallery)
	
	private void show_choosePictureDialog() {

		// Check if the device has a camera

		if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

			// Choose between camera or public album

			String[] items = new String[] {
					getResources().getString(R.string.take_picture),
					getResources().getString(R.string.select_picture)
			};

			// With a camera the user picks from two items. Index 0 starts the camera and index 1
			// opens the gallery, so the switch must follow the order of the items array. Without a
			// camera the gallery opens directly.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getResources().getString(R.string.select_picture));
			dialog.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item) {
					Log.d("onClickChoose", "item: " + item);
					switch (item) {
					case 0:
						startCamera();
						break;
					case 1:
						choosePictureFromDevice();
						break;
					default:
						break;
					}

				}
			});
			dialog.create();
			dialog.show();

			// If there is no camera on the device the public album is used

		} else {
			choosePictureFromDevice();
		}
	}

	
	
	
	/**
	 * Creates a uniquely named file and asks the camera app to write the photo there through
	 * EXTRA_OUTPUT; the SHOOT_PICTURE result reads it back from dirNewPicture.
	 */
	private void startCamera() {

		// Define folder on the device

		String appFolder = "image";
		// Uses an existing "image" folder on external storage; otherwise falls back to the public
		// Pictures directory, creating it if needed.
		File f = new File(Environment.getExternalStorageDirectory() + "/" + appFolder);

		if (!f.exists()) {
			f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (!f.exists()) {
				f.mkdirs();
			}
		}

		// create file name
		Log.d("mf_MyGuideNew", "URL storageDir: " + f.getAbsolutePath() + "  #" + f.exists());

		// The pattern uses the default locale, for example "20240101_120000"-style digits giving
		// prefix "photo_<stamp>".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date now = new Date();
		String timeStamp = formatter.format(now);
		Log.d("mf_MyGuideNew", "URL timeStamp: " + timeStamp);
		String imageFileName = "photo_" + timeStamp;
		Log.d("mf_MyGuideNew", "URL imageFileName: " + imageFileName);

		// Create file in the file system with the unique file path

		File file;
		try {
			// createTempFile inserts generated characters between the prefix and ".jpg", so two
			// shots within the same second still get distinct files.
			file = File.createTempFile(
					imageFileName, /* prefix */
					".jpg", /* suffix */
					f /* directory */
					);

			Log.d("mf_MyGuideNew", "URL: " + file.getAbsolutePath());
			// The path is stored before the camera starts because the result intent is not used to
			// locate the photo. If createTempFile throws, no camera starts and dirNewPicture keeps
			// its old value.
			dirNewPicture = file.getAbsolutePath();
			Log.d("mf_MyGuideNew", "URL dirNewPicture: " + dirNewPicture);

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

			startActivityForResult(intent, SHOOT_PICTURE);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void choosePictureFromDevice() {
		// Picks from the external media store, where user photos are kept.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The picked image's content Uri arrives as the result data and is handled in the
		// SELECT_IMAGE branch.
		startActivityForResult(photoPickerIntent, SELECT_IMAGE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the camera path is preserved; the address and message live in preferences instead.
		if (dirNewPicture != null) {
			outState.putString("dirNewPic", dirNewPicture);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the camera file path so a SHOOT_PICTURE result delivered after recreation can
		// still find the photo.
		dirNewPicture = savedInstanceState.getString("dirNewPic");
	}

}
