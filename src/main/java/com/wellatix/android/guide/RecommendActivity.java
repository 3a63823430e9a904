/*
 * Builds a recommendation message from a sender address, a recipient address, a text and an
 * optional picture, and uploads it to a server as an HTTP POST. onCreate restores the saved sender
 * and message, and init fills the views from the fields. Clicks open input dialogs or other
 * activities, and their results come back through onActivityResult, which also saves picked or
 * shot pictures as private JPEG files named by mImageName. Sending checks the fields, then a
 * worker thread posts either a plain request or a multipart request with the image and sets
 * sendingOK. Closing the progress dialog triggers onDismiss, which reads sendingOK to show the
 * outcome.
 */
package com.wellatix.android.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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

import com.wellatix.android.guide.gttg.TTG_App;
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

/**
 * Listens for view clicks, for the result-dialog button and for the dismissal of the sending
 * progress dialog.
 */
public class RecommendActivity extends Activity implements DialogInterface.OnDismissListener, View.OnClickListener,
		DialogInterface.OnClickListener {

	private String mCatName;

	private DisplayContext mDisplayContext;
	private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();
	private boolean mSearchEnabled;
	private boolean mFastScrollEnabled;
	private boolean mLocationEnabled;
	protected String mTitle;

	private MenuScreen2Adapter mListAdapter;

	private ListView aListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, which init calls later, so both
		// window features are requested here first.
		if (getString(R.string.hide_title).equals("yes"))
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		mTitle = getString(R.string.recommend);
		// Register the title bar for progress
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle(mTitle);
		// Both values come from the activity's preferences and are null on first use; they must be
		// loaded before init, which reads them.
		mMailFrom = getSavedMailFrom();
		mMessage = getSavedMessage();

		// getActionBar returns null when the window has no action bar, for example with the title
		// feature removed above.
		android.app.ActionBar bar = getActionBar();
		if (bar != null) {
			bar.setHomeButtonEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
		}
		init();

	}

    /**
     * Every selection is reported as handled by returning true, whatever
     * MenuActionsHelper.onSelect returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if (MenuActionsHelper.onSelect(this, item)) 
        {}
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

	@Override
	public void onStart() {
		super.onStart();
	}

	void init() {

		setContentView(R.layout.main_recommend);

		Button choose = (Button) findViewById(R.id.picture_choose);
		choose.setOnClickListener(this);

		ImageView imageMyGuide = (ImageView) findViewById(R.id.contentdetailimagemyguide);
		// mImageName is the base name of a private "<name>.jpg" file written by onActivityResult.
		// On a load failure the error is only logged and the image view keeps its layout
		// visibility.
		if (mImageName != null) {
			try {
				FileInputStream fis = openFileInput(mImageName + ".jpg");

				Bitmap b1 = BitmapFactory.decodeStream(new BufferedInputStream(fis));
				imageMyGuide.setImageBitmap(b1);
				imageMyGuide.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				Log.d("Error", e.toString());
				Log.d("File I/O", "File " + mImageName);
			}
		}
		imageMyGuide.setTag("min");
		// The listener reads mImageName when clicked, not when registered, so a picture chosen
		// later is the one that opens.
		imageMyGuide.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			showImpressionView(mImageName);
			}
		});

		Button mailfrom = (Button) findViewById(R.id.mailfrom_edit);
		mailfrom.setOnClickListener(this);

		TextView mailfromText = (TextView) findViewById(R.id.mailfrom_text);
		// Sender and recipient texts stay hidden until an address exists.
		if (mMailFrom != null) {
			mailfromText.setText(mMailFrom);
		} else {
			mailfromText.setVisibility(View.GONE);
		}

		Button mailto = (Button) findViewById(R.id.mailto_edit);
		mailto.setOnClickListener(this);

		TextView mailtoText = (TextView) findViewById(R.id.mailto_text);
		if (mMailTo != null) {
			mailtoText.setText(mMailTo);
		} else {
			mailtoText.setVisibility(View.GONE);
		}
		Button message = (Button) findViewById(R.id.message_edit);
		message.setOnClickListener(this);

		TextView messageText = (TextView) findViewById(R.id.message_text);
		// A message of zero or one character is replaced by the default resource text, which also
		// becomes mMessage, so the null check in startSendingEntry passes.
		if (mMessage != null && mMessage.length() > 1) {
			messageText.setText(mMessage);
		} else {
			mMessage = getString(R.string.message_recommend_default);
			messageText.setText(mMessage);
		}
		Button send = (Button) findViewById(R.id.send);
		send.setOnClickListener(this);

		// The spinner is switched on, and then the thread immediately posts a task that switches
		// it off again; the thread does no other work.
		this.setProgressBarIndeterminateVisibility(true);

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

	protected void initFooter() {

		ViewStub stub = (ViewStub) findViewById(R.id.footer_stub);
		stub.setLayoutResource(R.layout.footer_text);
		View inflated = stub.inflate();

		TextView tv = (TextView) inflated.findViewById(R.id.footer_text);
		tv.setText(mTitle);
		
		FooterHelper.adaptHome(this, inflated);

	}

	/**
	 * Passes a resource id of 0 and the image base name. If startActivity throws, the class is
	 * retried under this app's package using the simple-name suffix including its dot. For
	 * example, ".ImpressionViewActivity" becomes "<package>.ImpressionViewActivity". The second
	 * start has no catch.
	 */
	void showImpressionView(String imageName) {

		Intent i = new Intent(this, ImpressionViewActivity.class);
		i.putExtra("imp.resourceid", 0);
		i.putExtra("ImageName", imageName);
		try {
			startActivity(i);
		} catch (Exception e) {
			String packagename = i.getComponent().getClassName();
			String header = packagename.substring(packagename.lastIndexOf("."));
			i.setClassName(this.getPackageName(), this.getPackageName() + header);
			startActivity(i);
		}

	}

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int SELECT_DESCRIPTION = 1;
	private static final int SELECT_IMAGE = 2;
	/**
	 * A millisecond timestamp string naming the private files "<n>.jpg" and "tn_<n>.jpg"; null
	 * means no picture, so a text-only post is sent.
	 */
	String mImageName;
	String mMailFrom;
	String mMailTo;
	String mMessage;

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.picture_choose) {
			show_choosePictureDialog();

		} else if (v.getId() == R.id.message_edit) {

			Intent i = new Intent(this, GetTextActivity.class);
			i.putExtra("tlc.edit.text", mMessage);
			i.putExtra("tlc.edit.headline", getString(R.string.message));
			startActivityForResult(i, SELECT_DESCRIPTION);
		} else if (v.getId() == R.id.mailfrom_edit) {
			getMailFrom(mMailFrom);
		} else if (v.getId() == R.id.mailto_edit) {
			getMailTo(mMailTo);
		} else if (v.getId() == R.id.send) {
			startSendingEntry();
		}

	}
	
    private static final int SHOOT_PICTURE = 8;

	private void show_choosePictureDialog() {
        // The take-or-select dialog appears only on devices that report a camera; without one, the
        // gallery opens directly.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            CharSequence[] items = {getResources().getString(R.string.take_picture), getResources().getString(R.string.select_picture)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.select_picture));
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    // The item index follows the order of the items array: 0 takes a photo and 1
                    // picks one.
                    switch (item)
                    {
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
            // The dialog returned by create is discarded; show builds and shows its own.
            builder.create();
            builder.show();
        } else {
            choosePictureFromDevice();
        }
    }

    private void choosePictureFromDevice() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, SELECT_IMAGE);
    }

    /**
     * The absolute path of the file the camera app writes to. It is kept in the instance state so
     * the SHOOT_PICTURE result can still find it after the activity is recreated.
     */
    private String dirNewPicture = "";

    @SuppressLint("SimpleDateFormat")
    private void startCamera() {
        // Uses "<external storage>/image" only if it already exists; otherwise it uses the public
        // Pictures directory, creating it if needed.
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/image");
        if (!storageDir.exists()) {
            storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
        }
        Log.d("mf_MyGuideNew", "URL storageDir: " + storageDir.getAbsolutePath() + "  #" + storageDir.exists());
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String pictureName = "photo_"+timeStamp;

        try {
            // createTempFile puts generated characters between prefix and suffix, so two shots in
            // the same second get different names. On IOException the camera is not started and
            // dirNewPicture keeps its previous value.
            File pic1 = File.createTempFile(
                    pictureName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir     /* directory */
                    );
            dirNewPicture = pic1.getAbsolutePath();

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the camera writes the full image to this file instead of returning
            // data in the intent, so the result handler reads dirNewPicture.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pic1));
            startActivityForResult(cameraIntent, SHOOT_PICTURE);

        } catch (IOException e) {
            e.printStackTrace();

        }

    }
	
	/**
	 * True only when a connectivity manager and an active network both exist and that network is
	 * connected or connecting.
	 */
	public boolean isOnline(){

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null != connMgr)
			if (null != connMgr.getActiveNetworkInfo())
				return connMgr.getActiveNetworkInfo().isConnectedOrConnecting();
		return false;
	}

	private void startSendingEntry() {
		// Checks run in order: missing field, sender format, recipient format, connectivity.
		// checkEmail shows its own toast as well, so a bad address produces two messages.
		if (mMailFrom == null || mMailTo == null || mMessage == null) {
			Toast.makeText(this, R.string.send_email_mandatory_error, Toast.LENGTH_LONG).show();

		} else if (!checkEmail(mMailFrom)) {
			Toast.makeText(this, R.string.send_email_from_error, Toast.LENGTH_LONG).show();
		} else if (!checkEmail(mMailTo)) {
			Toast.makeText(this, R.string.send_email_to_error, Toast.LENGTH_LONG).show();
		}else if (!isOnline()){
		   Toast.makeText(this, "Internet Problem", Toast.LENGTH_LONG).show();
		  }
		else {
			// The dialog cannot be cancelled; dismissing it from the worker is what triggers
			// onDismiss and the result alert.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Sending ...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setOnDismissListener(this);

			progressDialog.show();

			// Both post methods catch their own exceptions, so the worker reaches dismiss after a
			// failed request too.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					if (mImageName == null)
						postData();
					else {
						postMultipartFile2();
					}
					progressDialog.dismiss();
				}
			});
			thread.start();
		}
	}

	/**
	 * The field is pre-filled with the current or last typed value. An invalid address reopens the
	 * dialog with the typed text, repeating until the address is valid or the user cancels. Unlike
	 * the sender, the recipient is not persisted.
	 */
	private void getMailTo(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.send_my_item).setMessage(R.string.mailto);
		final EditText input = new EditText(this);
		input.setText(text);
		builder.setView(input);

		builder.setPositiveButton(R.string.my_guide_send_ok_button, new AlertDialog.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int i) {
				String mail = input.getText().toString();

				if (checkEmail(mail)) {
					mMailTo = mail;
					TextView mailtoText = (TextView) findViewById(R.id.mailto_text);
					mailtoText.setText(mMailTo);
					mailtoText.setVisibility(View.VISIBLE);
				} else
					getMailTo(mail);
			}
		});
		builder.setNegativeButton(R.string.my_guide_send_cancel_button, new AlertDialog.OnClickListener() {

			public void onClick(final DialogInterface dialog, final int i) {
				return;

			}
		});
		builder.show();

	}

	/**
	 * Same loop as getMailTo, but a valid sender is also saved to preferences so the next onCreate
	 * restores it.
	 */
	private void getMailFrom(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.send_my_item).setMessage(R.string.mailfrom);
		final EditText input = new EditText(this);
		input.setText(text);
		builder.setView(input);

		builder.setPositiveButton(R.string.my_guide_send_ok_button, new AlertDialog.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int i) {
				String mail = input.getText().toString();

				if (checkEmail(mail)) {
					mMailFrom = mail;
					saveMailFrom();
					TextView mailfromText = (TextView) findViewById(R.id.mailfrom_text);
					mailfromText.setText(mMailFrom);
					mailfromText.setVisibility(View.VISIBLE);
				} else
					getMailFrom(mail);
			}
		});
		builder.setNegativeButton(R.string.my_guide_send_cancel_button, new AlertDialog.OnClickListener() {

			public void onClick(final DialogInterface dialog, final int i) {
				return;

			}
		});
		builder.show();

	}

	boolean checkEmail(String email) {

		Pattern p = Pattern.compile("^([a-zA-Z0-9_.-])+@([a-zA-Z0-9_.-])+\\.([a-zA-Z])+([a-zA-Z])+");
		Matcher m = p.matcher(email);
		boolean b = m.matches();
		if (!b) {
			Toast.makeText(this, R.string.my_guide_send_email_error, Toast.LENGTH_LONG).show();
		}
		return b;

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored and leave all fields unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case SELECT_IMAGE:
			{
				// A gallery pick is written at a width of 480 pixels plus a 60x40 thumbnail. If
				// decoding returns null, getHeight throws, the outer catch logs it, and no picture
				// is set.
				Uri selectedImageUri = data.getData();

				if (selectedImageUri != null) {
					long currentTimeStampLong = new Date().getTime();
					String currentTimeStamp = String.valueOf(currentTimeStampLong);
					try {
						
						String[] filePathColumn = { MediaStore.Images.Media.DATA }; 
						
						InputStream is = getContentResolver().openInputStream(selectedImageUri);

						Bitmap b = BitmapFactory.decodeStream(is);
						is.close();
						Bitmap c;
						int height = b.getHeight();
						b.getHeight();
						int width=b.getWidth();
						FileOutputStream fos = null;

						try {
							fos = openFileOutput(currentTimeStamp + ".jpg", Context.MODE_PRIVATE);
							// scale to a width of 480 keeping the aspect ratio
							double factor=480/(double)width;
							// Example: 1920x1080 gives factor 0.25, so the height becomes
							// round(270.0) = 270. Images narrower than 480 pixels are scaled up.
							double test=(double)height*factor;
							c=Bitmap.createScaledBitmap(b,480,(int)Math.round(test), false);
							c.compress(Bitmap.CompressFormat.JPEG, 80, fos);
							fos.close();
							FileOutputStream fos2 = openFileOutput("tn_" + currentTimeStamp + ".jpg",
									Context.MODE_PRIVATE);
							// The thumbnail is forced to 60x40 whatever the aspect ratio.
							Bitmap d = Bitmap.createScaledBitmap(b, 60, 40, false);
							d.compress(Bitmap.CompressFormat.JPEG, 80, fos2);
							fos2.close();
							// The name is set only after both files are written, so a write
							// failure keeps the previous picture selection.
							mImageName = String.valueOf(currentTimeStamp);
							ImageView im = (ImageView) findViewById(R.id.contentdetailimagemyguide);
							im.setImageBitmap(c);
							im.setVisibility(View.VISIBLE);

						} catch (IOException e) {
							Log.e("Error I/O", "Could not write test");
						}
					} catch (Exception e) {
						e.printStackTrace();

					}

				}
				break;
			}
            case SHOOT_PICTURE:
            {
                // dirNewPicture is null after a restore whose bundle had no saved path.
                if (dirNewPicture == null) {
                    Log.d("mf_MyGuideNew", "dirNewPic == null");
                } else if (Uri.fromFile(new File(dirNewPicture)) != null) {
                    long currentTimeStampLong = new Date().getTime();
                    String currentTimeStamp = String.valueOf(currentTimeStampLong);
                    try {
                        // Decoding with inJustDecodeBounds reads only the image size without
                        // pixels, to compare it with the screen size.
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int height = dm.heightPixels;
                        int width = dm.widthPixels;
                        BitmapFactory.Options bo = new BitmapFactory.Options();
                        bo.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(dirNewPicture, bo);                    
                        int imgheight = bo.outHeight;
                        int imgwidth = bo.outWidth;
                        int ratio=1;
                        // The sample ratio is the smaller of the rounded height and width ratios.
                        // Example: a 4000x3000 image on a 1080x1920 screen gives round(3000/1920)
                        // = 2 and round(4000/1080) = 4, so ratio = 2. An image within the screen
                        // keeps 1.
                        if (imgheight > height || imgwidth > width) {
                            int ratioh = Math.round((float) imgheight/height);
                            int ratiow = Math.round((float) imgwidth/width);
                            ratio = (ratioh < ratiow) ? ratioh : ratiow;
                        }
                        InputStream is = getContentResolver().openInputStream(Uri.fromFile(new File(dirNewPicture)));

                        BitmapFactory.Options options=new BitmapFactory.Options();
                        options.inSampleSize = ratio;
                        Bitmap c = BitmapFactory.decodeStream(is, new Rect(-1,-1,-1,-1), options);
                        is.close();

                        FileOutputStream fos;

                        try {
                            // The camera picture is stored at its sampled resolution, not at the
                            // fixed 480 width the gallery path uses.
                            fos = openFileOutput(currentTimeStamp + ".jpg", Context.MODE_PRIVATE);
                            c.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                            fos.close();
                            FileOutputStream fos2 = openFileOutput("tn_" + currentTimeStamp + ".jpg", Context.MODE_PRIVATE);
                            Bitmap d = Bitmap.createScaledBitmap(c, 60, 40, false);

                            d.compress(Bitmap.CompressFormat.JPEG, 80, fos2);
                            fos2.close();
                            mImageName = String.valueOf(currentTimeStamp);
                            ImageView im = (ImageView) findViewById(R.id.contentdetailimagemyguide);
                            im.setImageBitmap(c);
                            im.setVisibility(View.VISIBLE);

                        } catch (IOException e) {
                            Log.e("Error I/O", "Could not write test");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
			// GetTextActivity returns the edited text in the "text" extra; it is shown and
			// persisted for the next launch.
			case SELECT_DESCRIPTION:
				mMessage = (String) data.getExtras().get("text");
				TextView messageText = (TextView) findViewById(R.id.message_text);
				messageText.setText(mMessage);
				messageText.setVisibility(View.VISIBLE);
				saveMessage();
				break;

			}
		}
	}

	/**
	 * getPreferences is scoped to this activity; the keys "mailfrom" and "message" are shared with
	 * the save methods.
	 */
	private String getSavedMailFrom() {

		return getPreferences(MODE_PRIVATE).getString("mailfrom", null);

	}

	private void saveMailFrom() {
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
		editor.putString("mailfrom", mMailFrom);
		editor.commit();
	}

	private String getSavedMessage() {

		return getPreferences(MODE_PRIVATE).getString("message", null);

	}

	private void saveMessage() {
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
		editor.putString("message", mMessage);
		editor.commit();
	}

	/**
	 * Read and connect timeouts in milliseconds, applied only in postData; the multipart upload
	 * uses the connection defaults.
	 */
	private final static int TIMEOUT = 15000;

	private final static int CONNECT_TIMEOUT = 5000;

	ProgressDialog progressDialog;
	final List<String> StringListe = new LinkedList<String>();

	/**
	 * Every field travels in the query string, and the POST has no body. Success means the
	 * response contains "status=200" anywhere. On an exception it is only logged and sendingOK
	 * keeps its prior value, false after each onDismiss.
	 */
	private void postData() {
		String params;

		params = getString(R.string.url_recommend) + "/provider.php";
		params += "?request_id=recommendupload_get_param";
		params += buildEmailParam();

		try {
			URL u = null;
			u = new URL(params);

			HttpURLConnection url = (HttpURLConnection) u.openConnection();
			try {
			url.setRequestMethod("POST");

			url.setReadTimeout(TIMEOUT);
			url.setConnectTimeout(CONNECT_TIMEOUT);

			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
					url.getInputStream()));

			// reading information
			String line;
			String response = "";
			try {
			while ((line = bufferedReader.readLine()) != null) {
				response += line + "\n";
			}
			} finally {
				bufferedReader.close();
			}
			if (response.contains("status=200")) {
				sendingOK = true;
			} else {
				sendingOK = false;
			}
			} finally {
				url.disconnect();
			}

		} catch (Exception e) {

			Log.d("Error", "Internet Connection" + e.getClass().toString() + e.getMessage());
		}

	}

	/**
	 * Builds the query suffix, for example
	 * "&mailto=...&mailfrom=...&contentcode=...&id=<millis>&platform=android&lang=en&filename=image.jpg&msg=...".
	 * If an encode throws, the catch returns what was built so far, or null if the first encode
	 * failed.
	 */
	private String buildEmailParam() {
		String params = null;

		try {
			params = "&mailto=" + URLEncoder.encode(mMailTo, "Latin1");
			params += "&mailfrom=" + URLEncoder.encode(mMailFrom, "Latin1");
			params += "&contentcode=" + TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);
			params += "&id=" + new Date().getTime();
			params += "&platform=android";
			Locale l = Locale.getDefault();
			String lang = l.getLanguage();
			// Only "de" is passed through; every other language, including a missing one, is sent
			// as "en".
			if (lang != null && lang.equals("de"))
				lang = "de";
			else
				lang = "en";
			params += "&lang=" + lang;
			params += "&filename=" + "image.jpg";
			params += "&msg="
					+ URLEncoder.encode(TravelContentRepository.replaceCustomLineBreakBack(mMessage), "Latin1");
		} catch (Exception e) {
		}
		return params;
	}

	/**
	 * Sends the same query suffix plus a multipart body with one part named "uploadedfile" holding
	 * the bytes of the private "<mImageName>.jpg". Success requires the response to equal
	 * "status=200" exactly, which is stricter than the contains check in postData.
	 */
	private void postMultipartFile2() {
		String filepath = mImageName + ".jpg";
		String paramString = buildEmailParam();
		try {
			String targetUrl = getString(R.string.url_recommend) + "/provider.php?request_id=recommendupload_get_param"
					+ paramString;
			String attachmentName = "uploadedfile";
			String attachmentFileName = filepath;

			String crlf = "\r\n";
			String twoHyphens = "--";
			// The header declares the boundary as written here; each delimiter line prefixes "--",
			// and the closing delimiter adds "--" after it.
			String boundary = "---------------------------239413274531762";
			URL url = new URL(targetUrl);

			HttpURLConnection urlConnection;

			urlConnection = (HttpURLConnection) url.openConnection();
			DataOutputStream request = null;
			FileInputStream fis2 = null;
			InputStream responseStream = null;
			try {
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);

			urlConnection.setRequestMethod("POST");

			urlConnection.setRequestProperty("Connection", "Keep-Alive");

			urlConnection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);

			request = new DataOutputStream(urlConnection.getOutputStream());

			request.writeBytes(twoHyphens + boundary + crlf);

			request.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName + "\";filename=\""
					+ attachmentFileName + "\"" + crlf);

			request.writeBytes(crlf);

			fis2 = openFileInput(filepath);

			int bytesRead, bytesAvailable, bufferSize;
			byte[] buffer;
			int maxBufferSize = 1024;

			bytesAvailable = fis2.available();
			bufferSize = maxBufferSize;
			buffer = new byte[bufferSize];
			// read file and write it into form...
			bytesRead = fis2.read(buffer);

			// Copies the file in chunks of up to 1024 bytes until read returns -1, so the file
			// size is never needed in advance.
			while (bytesRead != -1) {
				request.write(buffer, 0, bytesRead);
				bytesRead = fis2.read(buffer);

			}

			request.writeBytes(crlf);
			request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
			Log.e("3rd", "File is written");
			fis2.close();
			request.flush();
			responseStream = urlConnection.getInputStream();

			int ch;
			StringBuffer b = new StringBuffer();
			// Each response byte is cast directly to a char, which is enough for the ASCII
			// "status=200" check.
			while ((ch = responseStream.read()) != -1) {
				b.append((char) ch);
			}
			String response = b.toString();
			request.close();

			if (response != null && response.equals("status=200")) {
				sendingOK = true;
			} else {
				sendingOK = false;
			}
			} finally {
				if (fis2 != null)
					fis2.close();
				if (responseStream != null)
					responseStream.close();
				if (request != null)
					request.close();
				urlConnection.disconnect();
			}

		} catch (MalformedURLException et) {
			Log.e("3rd", "error: " + et.getMessage(), et);
		} catch (IOException et) {
			Log.e("3rd", "error: " + et.getMessage(), et);
		} catch (Exception et) {
			Log.e("3rd", "error: " + et.getMessage(), et);
		}

	}

	/**
	 * Written by the worker thread in the post methods, then read and reset to false in onDismiss,
	 * so every send starts as a failure until the server confirms.
	 */
	boolean sendingOK = false;
	String[] countries_codes;
	AlertDialog alert;

	/**
	 * Runs when the progress dialog is dismissed after a send and shows a non-cancelable success
	 * or error alert. Its OK button goes to the empty onClick below, and the alert closes itself.
	 */
	public void onDismiss(DialogInterface dialog) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (sendingOK)
			builder.setMessage(R.string.send_email_ok);
		else
			builder.setMessage(R.string.error_occurred);

		sendingOK = false;

		builder.setCancelable(false);
		builder.setPositiveButton("OK", this);

		alert = builder.create();

		alert.show();

	}

	/**
	 * Intentionally empty: AlertDialog closes after a button click, and no further action follows
	 * the result message.
	 */
	public void onClick(DialogInterface arg0, int arg1) {
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the camera target path so a SHOOT_PICTURE result arriving after recreation can
		// still locate the file.
		if (dirNewPicture!=null)
            outState.putString("dirNewPic", dirNewPicture);
        super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        // getString returns null when the key is absent; the SHOOT_PICTURE branch checks for that.
        dirNewPicture = savedInstanceState.getString("dirNewPic");

	}

	private ProgressDialog dialog;
	private String textForDialog;

	private String session_id;
	private String agbLink;
}
