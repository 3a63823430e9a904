/*
 * Lets the user publish one travel item to a remote server, after collecting an author name and
 * email address that persist in the activity's preferences. onCreate takes the item from the
 * launching intent, restores the saved author data and builds the form. The publish button runs
 * validation and then a background thread that either sends the entry as query parameters
 * (postData) or uploads the item's image as a multipart body (posAndroidPhp), depending on whether
 * the item has an image. Both upload paths write the shared sendingOK flag; dismissing the
 * progress dialog calls onDismiss, which reports the outcome from that flag and then resets it.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.menuadapter.MenuScreen2Adapter;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PublishActivity extends Activity implements
		DialogInterface.OnDismissListener, View.OnClickListener , DialogInterface.OnClickListener
{
	/**
	 * Timeouts are in milliseconds. They are applied to the connections in postData and posAndroidPhp.
	 */
	private static final int TIMEOUT = 15000;
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int SELECT_DESCRIPTION = 1;
	private static final int SELECT_IMAGE = 2;

	private TravelItem mIntroItem;
	private ListView aListView;
	private MenuScreen2Adapter mListAdapter;
	private boolean mSearchEnabled;
	private boolean mLocationEnabled;
	private boolean mFastScrollEnabled;
	private String mTitle;
	private String mCatName;
	private String agbLink;
	private String session_id;
	private String textForDialog;
	private ProgressDialog dialog;

	private DisplayContext mDisplayContext;
	private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();
	protected TravelItem mTravelItem;
	final  List<String> StringListe = new LinkedList<String>();

	/**
	 * Relative path appended to the base URL from R.string.url_myguide_publish in postData; it
	 * already holds a '?', so the parameters from buildEmailParam follow it, each starting with
	 * '&'.
	 */
	String publishUrl = "tmp/myguide/provider.php?request_id=myguidepublish";
	
	String[] countries_codes;
	String mAuthorMail;
	String mAuthorName;
	/**
	 * Refreshed from the terms checkbox each time startSendingEntry runs.
	 */
	boolean mAGB = false;
	ProgressDialog progressDialog;
	AlertDialog alert;
	/**
	 * Written by the worker thread in postData or posAndroidPhp, and read and reset in onDismiss.
	 * An exception before the response is parsed leaves it false.
	 */
	boolean sendingOK = false;
		
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String hideTitle = this.getString(R.string.hide_title);
		// Window features must be requested before setContentView, which init calls, so this step
		// and the progress feature below come first.
		if (hideTitle.equals("yes")) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry the item under "tlc.travelitem"; every publish path and
		// buildEmailParam read it.
		mTravelItem = (TravelItem) bundle.get("tlc.travelitem");
		mTitle = this.getString(R.string.myguide_publish);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle(mTitle);
		
		// Loaded before init, because init shows or hides the author text views depending on
		// whether these are null.
		mAuthorMail = getSavedAuthorMail();
		mAuthorName = getSavedAuthorName();
		init();
		
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	void init()
	{
		setContentView(R.layout.main_publish);
		((Button) findViewById(R.id.author_mail_edit)).setOnClickListener(this);
		TextView tv=(TextView) findViewById(R.id.author_mail_text);
		// Null means nothing was ever saved; the view stays hidden until a value is confirmed in
		// the dialog, which makes it VISIBLE.
		if (mAuthorMail != null) {
			tv.setText(mAuthorMail);
		}
		else {
			tv.setVisibility(View.GONE);
		}

		((Button) findViewById(R.id.author_name_edit)).setOnClickListener(this);
		TextView tv2=(TextView) findViewById(R.id.author_name_text);
		if (mAuthorName != null) {
			tv2.setText(mAuthorName);
		}
		else {
			tv2.setVisibility(View.GONE);
		}
		
		((Button) findViewById(R.id.btn_publish)).setOnClickListener(this);
		
		setProgressBarIndeterminateVisibility(true);

		// The thread does no work of its own; it only posts back to the UI thread to hide the
		// progress indicator switched on just above.
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						setProgressBarIndeterminateVisibility(false);
					}
				});
			}
		}, "Loading and calculate").start();
	}
	
	void initFooter()
	{
		ViewStub stub = (ViewStub) findViewById(R.id.footer_stub);
        stub.setLayoutResource(R.layout.footer_text);
        View inflated = stub.inflate();
        
        TextView tv = (TextView) inflated.findViewById(R.id.footer_text);
        tv.setText(mTitle);
        
        FooterHelper.adaptHome(this, inflated);
	}
	
	/**
	 * The (View) parameter matches the form a layout onClick attribute expects; opens the terms
	 * page in a browser.
	 */
	public void showAGB(View source) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.publisher.example/myguide/nutzungsbedingungen.html"));
		startActivity(browserIntent);
		}
	
	/**
	 * Dispatches by view id to the three buttons registered in init.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.author_mail_edit) {
			getAuthorMail(mAuthorMail);
		}
		else if (v.getId() == R.id.author_name_edit) {
			getAuthorName(mAuthorName);
		}
		else if (v.getId() == R.id.btn_publish) {
			startSendingEntry();
		}
	}
	
	/**
	 * Also returns true while a network is still connecting; returns false when there is no
	 * service or no active network.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm != null && cm.getActiveNetworkInfo() != null)
			return cm.getActiveNetworkInfo().isConnectedOrConnecting();
		return false;
	}
	
	/**
	 * Checks run in this order: both author fields set, email pattern, terms accepted,
	 * connectivity. The first failure shows a toast and returns. checkEmail also shows its own
	 * toast, so an invalid saved address produces two messages.
	 */
	private void startSendingEntry() {
		mAGB = ((CheckBox)findViewById(R.id.agb_accept)).isChecked();
		if (mAuthorMail != null && mAuthorName != null) {
			if (!checkEmail(mAuthorMail)) {
				Toast.makeText(this, R.string.send_email_from_error, Toast.LENGTH_LONG).show();
				return;
			}
			if (!mAGB) {
				Toast.makeText(this, R.string.agb_not_accepted, Toast.LENGTH_LONG).show();
				return;
			}
			if (!isOnline())  {
				Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
				return;
			}
						// Not cancelable, so it stays up until the worker dismisses it; its
						// dismiss listener (this activity) is what shows the result.
						progressDialog = new ProgressDialog(this);
						progressDialog.setMessage(getString(R.string.please_wait));
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(false);
						progressDialog.setOnDismissListener(this);
						progressDialog.show();
			
			new Thread(new Runnable() {

				public void run()
				{
					// Items without an image send only parameters; items with an image send the
					// file as multipart data.
					if (mTravelItem.getImage() == null) {
						postData();
					}
					else {
						posAndroidPhp();
					}
					// Both upload methods catch their exceptions, so this dismissal, and the
					// onDismiss result dialog after it, happens on success and on failure alike.
					progressDialog.dismiss();
					}
					
				}).start();
		}
		else {
			Toast.makeText(this, R.string.send_email_mandatory_error, Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * The argument pre-fills the input field.
	 */
	private void getAuthorName(String author_mail) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.myguide_publish);
		alert.setMessage(R.string.author_name);


		final EditText input = new EditText(this);
		input.setText(author_mail);
		alert.setView(input);

		alert.setPositiveButton(R.string.my_guide_send_ok_button, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();
		  
		  // Any text is accepted here, including an empty string, which is then saved as the name
		  // and passes the null check in startSendingEntry.
		  if (value != null) {
			  mAuthorName = value; 
			  saveAuthorName();
			  	TextView tv=(TextView) findViewById(R.id.author_name_text);
			  	tv.setText(mAuthorName);
				tv.setVisibility(View.VISIBLE);

			  }
		  }
		});

		alert.setNegativeButton(R.string.my_guide_send_cancel_button, new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});

		alert.show();
	}

	private void getAuthorMail(String author_mail) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.myguide_publish);
		alert.setMessage(R.string.author_mail);


		final EditText input = new EditText(this);
		input.setText(author_mail);
		alert.setView(input);

		alert.setPositiveButton(R.string.my_guide_send_ok_button, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();
		  // A rejected address reopens the dialog pre-filled with the rejected text, so the user
		  // keeps editing until the address is valid or they cancel.
		  if (checkEmail(value)) {
			  mAuthorMail = value; 
			  saveAuthorMail();
			  	TextView tv=(TextView) findViewById(R.id.author_mail_text);
			  	tv.setText(mAuthorMail);
				tv.setVisibility(View.VISIBLE);

			  }
		  else {
			  getAuthorMail(value);
		  }
		  }
		});

		alert.setNegativeButton(R.string.my_guide_send_cancel_button, new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    // Canceled.
		  }
		});

		alert.show();
	}
	
	boolean checkEmail(String email) {
	       Pattern p = Pattern.compile("^([a-zA-Z0-9_.-])+@([a-zA-Z0-9_.-])+\\.([a-zA-Z])+([a-zA-Z])+");
	       Matcher m = p.matcher(email);
	       boolean matchFound = m.matches();
	       if (!matchFound) {
	    	   	Toast.makeText(this, R.string.my_guide_send_email_error, Toast.LENGTH_LONG).show();
	           	}
	       return matchFound;
	}
	
	private String getSavedAuthorMail() {
		// Mode 0 is the private mode of the activity's own preferences file. A missing key yields
		// null, which the UI treats as not set.
		SharedPreferences settings = getPreferences(0); 
	    return settings.getString("author_mail", null);
	  	}
	
	private void saveAuthorMail() {
	    
		SharedPreferences settings = getPreferences(0);
	    SharedPreferences.Editor editor = settings.edit();
	    // commit writes synchronously, so the value is stored before the dialog callback returns.
	    editor.putString("author_mail", mAuthorMail);

	    // Commit the edits!
	    editor.commit();
	  }

	private String getSavedAuthorName() {
		SharedPreferences settings = getPreferences(0); 
	    return settings.getString("author_name", null);
	  	}
	
	private void saveAuthorName() {
	    
		SharedPreferences settings = getPreferences(0);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putString("author_name", mAuthorName);

	    // Commit the edits!
	    editor.commit();
	  }

	
	/**
	 * Sends a POST with no body; all data travels in the query string. The whole response is read
	 * line by line, and success means "status=200" appears anywhere in it. posAndroidPhp instead
	 * requires an exact match. Exceptions are logged and leave sendingOK unchanged.
	 */
	private void postData() {
    	String mail = buildEmailParam();
    	String myUrl = getString(R.string.url_myguide_publish) + publishUrl+mail;	

		URL url = null;
		HttpURLConnection connection = null;
		try {
			url = new URL(myUrl);
			
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setReadTimeout(TIMEOUT);
			connection.setConnectTimeout(CONNECT_TIMEOUT);

			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String inputLine;
			String response = "";
			while ((inputLine = in.readLine()) != null) {
				response += inputLine;
				response += "\n";
			}
			in.close();
			String result = response;

			if (result.contains("status=200")) {
				sendingOK = true;
					}
			else {
				sendingOK = false;
				}

		}
		catch (Exception e) {
			Log.d("Error", "Internet Connection" + e.getClass().toString() + e.getMessage());
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

	}
	
	/**
	 * Builds the query suffix, each pair starting with '&'. Name, mail and entry are URL-encoded
	 * with the Latin1 charset, so "A B" becomes "A+B". The content code is the first code of the
	 * first item in the raw main content. id is the current epoch time in milliseconds. lang is
	 * "de" only for a German default locale and "en" otherwise. On an exception the pairs built so
	 * far are returned, or null if the first one failed.
	 */
	private String buildEmailParam() {
    	String params = null;
		try
		{
			params = "&authorname=" + URLEncoder.encode(mAuthorName, "Latin1");
			params += "&mailfrom=" + URLEncoder.encode(mAuthorMail, "Latin1");
			params += "&contentcode=" + TravelContentRepository.readContent(getResources(), R.raw.main, null).getTravelItems().get(0).getContentcodes()[0];
			params += "&id=" + new Date().getTime();
			params += "&platform=android";
			params += "&entry=" + URLEncoder.encode(mTravelItem.toString(), "Latin1");
			String lang = Locale.getDefault().getLanguage();
			params += "&lang=" + (lang != null && lang.equals("de") ? "de" : "en");
			params += "&filename=image.jpg";
		}
		catch (Exception e)
		{
		}
		return params;
	}
	
	/**
	 * Reads the image from files/<contentcode>/<image>.jpg, with the content code taken from the
	 * raw main content. It writes the bytes to the body as they are, without boundary lines; the
	 * disposition is sent as a request header. Success requires a response of exactly
	 * "status=200".
	 */
	private void postMultipartFile2() {
		try {
			String mail = buildEmailParam();
			String puburl = getString(R.string.url_myguide_publish) + "tmp/myguide/provider_android_image.php?request_id=myguidepublish" + mail;
			URL url = new URL(puburl);
			
			String contentCode = TravelContentRepository.readContent(getResources(), R.raw.main, null).getTravelItems().get(0).getContentcodes()[0];
			String boundary = "---------------------------239413274531762";
			String pictureFilename = contentCode+"/"+mTravelItem.getImage()+".jpg";
			
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
             connection.setDoInput(true);
             connection.setDoOutput(true);
             connection.setUseCaches(false);
             connection.setRequestMethod("POST");
             connection.setRequestProperty("Connection", "Keep-Alive");
             connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
             
             connection.setRequestProperty("Content-Disposition", "form-data; name=\"uploadedfile\";filename=\"" + mTravelItem.getImage() + ".jpg\""); 
             DataOutputStream output = new DataOutputStream(connection.getOutputStream());
             FileInputStream fileInputStream = new FileInputStream(new File(getFilesDir(), pictureFilename) );
             int bytesAvailable = fileInputStream.available();
             int maxBufferSize = 1024;
             int bufferSize = maxBufferSize;
             byte[] buffer = new byte[bufferSize];
   			 int bytesRead = 0;
             while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                     output.write(buffer, 0, bytesRead);
             }
             Log.e("3rd","File is written");
             fileInputStream.close();
             output.flush();
             
             InputStream is = connection.getInputStream();
 			StringBuffer sb = new StringBuffer();
 			int ch;

 			while ((ch = is.read()) != -1)
 				sb.append((char) ch);
 			String result = sb.toString();
             
			output.close();
			if (result != null && result.equals("status=200")) {
				sendingOK = true;
					}
			else
				sendingOK = false;
			

		}
		catch (MalformedURLException e) {
			Log.e("3rd", "error: " + e.getMessage(), e);
		}
		catch (IOException e) {
			Log.e("3rd", "error: " + e.getMessage(), e);
		}
        catch (Exception e) {
            Log.e("3rd", "error: " + e.getMessage(), e);
      }

	}
	
	/**
	 * Builds multipart/form-data by hand: an opening boundary line, a disposition naming the file
	 * "<contentcode>/<image>.jpg", a blank line, the file bytes, CRLF, then the closing boundary.
	 * Success requires the whole response to equal "status=200". The finally block closes the file
	 * and disconnects on every path.
	 */
	private void posAndroidPhp() {
		FileInputStream fileInputStream = null;
		HttpURLConnection conn = null;
		try {
			// Here the content code comes from the app property, and the picture is read from the
			// same relative path under the app's files directory.
			String contentCode = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);
			String mail = buildEmailParam();
			String myUrl = getString(R.string.url_myguide_publish) + "tmp/myguide/provider_android_image.php?request_id=myguidepublish" + mail;
			URL url = new URL(myUrl);
		    String pictureFilename = contentCode+"/"+mTravelItem.getImage()+".jpg";
		    fileInputStream = new FileInputStream(new File(getFilesDir(), pictureFilename) );

		    Log.e("3rd","Starting to bad things");
		    // Open a HTTP connection to the URL
		    conn = (HttpURLConnection) url.openConnection();
		    conn.setReadTimeout(TIMEOUT);
		    conn.setConnectTimeout(CONNECT_TIMEOUT);

		    // Allow Inputs
		    conn.setDoInput(true);

		    // Allow Outputs
		    conn.setDoOutput(true);

		    // Don't use a cached copy.
		    conn.setUseCaches(false);

		    // Use a post method.
		    conn.setRequestMethod("POST");

		    conn.setRequestProperty("Connection", "Keep-Alive");

//		 Headers Starten
		  final String NEWLINE = "\r\n";
		  final String PREFIX = "--";
		  // With this boundary the body opens with "--*****" and ends with "--*****--", each
		  // followed by CRLF.
		  final String BOUNDARY = "*****";
		    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+BOUNDARY);
		    
		    DataOutputStream dos = new DataOutputStream( conn.getOutputStream());
		    
		    dos.writeBytes(PREFIX + BOUNDARY + NEWLINE);
		    dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" +pictureFilename+ "\"" + NEWLINE);
		    dos.writeBytes(NEWLINE);

			Log.e("3rd","Headers are written");
		    
		    // create a buffer of maximum size
		    int bytesAvailable = fileInputStream.available();

		    // Chunks are at most 1024 bytes and never more than available() reports. For a
		    // 2500-byte file the reads are 1024, 1024 and 452. available() then gives 0, the next
		    // read asks for 0 bytes and returns 0, and the loop ends.
		    int bufsize= Math.min(bytesAvailable, 1024);
		    byte[] buf = new byte[bufsize];

		    // read file and write it into form...
		    int bytesRead = fileInputStream.read(buf, 0, bufsize);
		    
		    while (bytesRead > 0) {

		    	dos.write(buf, 0, bytesRead);
		    	bufsize= Math.min(fileInputStream.available(), 1024);
		    	bytesRead = fileInputStream.read(buf, 0, bufsize);
		    }
		    dos.writeBytes(NEWLINE);
		    dos.writeBytes(PREFIX + BOUNDARY + PREFIX + NEWLINE);
		    Log.e("3rd","File is written");

		    // close streams
		    fileInputStream.close();

		    dos.flush();
		    
		    InputStream is = conn.getInputStream();
			StringBuffer sb = new StringBuffer();
			int ch;

			// Each byte is appended as one char, and the result is compared exactly, so even
			// trailing whitespace makes sendingOK false.
			while ((ch = is.read()) != -1)
				sb.append((char) ch);
			String result = sb.toString();
			if (result != null && result.equals("status=200")) {
				sendingOK = true;
					}
			else
				sendingOK = false;
			dos.close();
		}
		catch (MalformedURLException e) {
			Log.e("TOC", "error: " + e.getMessage(), e);
		}
		catch (IOException e) {
			Log.e("TOC", "error: " + e.getMessage(), e);
		}
        catch (Exception e) {
            Log.e("TOC", "error: " + e.getMessage(), e);
        }
        finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
	}

	/**
	 * Runs when the worker dismisses the progress dialog. It picks the message from sendingOK,
	 * then resets the flag so the next attempt starts from false.
	 */
	public void onDismiss(DialogInterface dialog)
	{
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		if (sendingOK) {
			ad.setMessage(R.string.send_myguide_ok);
		}
		else {
			ad.setMessage(R.string.error_occurred);
		}
		sendingOK = false;
		ad.setCancelable(false);
		ad.setPositiveButton("OK", this);

		alert = ad.create();
		alert.show();
	}

	/**
	 * Nothing to do here: the result dialog closes by itself once its OK button is pressed.
	 */
	public void onClick(DialogInterface dialog, int which) {
	}


}
