/*
 * Shows a newsletter sign-up form whose name and e-mail fields are prefilled from values kept in
 * the activity's private preferences. Pressing send validates both fields and stores them back. If
 * a network is available, a background thread posts them to a web service with a few content and
 * locale parameters while a non-cancelable progress dialog is shown. The worker sets the shared
 * sendingOK flag from the response and dismisses that dialog, whose dismiss callback shows a
 * success or error alert and resets the flag.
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
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.menuadapter.MenuScreen2Adapter;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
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

/**
 * Acts as listener for the send button, for dismissal of the progress dialog and for the result
 * alert's button.
 */
public class NewsletterActivity extends Activity implements DialogInterface.OnDismissListener, View.OnClickListener, DialogInterface.OnClickListener
{
    // Timeouts (in ms) we specify for the http request
    private static final int TIMEOUT = 15 * 1000;
    /**
     * Applied in postData: reading the response may wait 15000 ms, opening the connection 5000 ms.
     */
    private static final int CONNECT_TIMEOUT = 5 * 1000;

    private String mTitle;
    private TravelItem mIntroItem;

    private boolean mSearchEnabled;
    private boolean mLocationEnabled;
    private boolean mFastScrollEnabled;

    private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();
    private DisplayContext mDisplayContext;
    final List<String> StringListe = new LinkedList<String>();
    private String mCatName;
    private MenuScreen2Adapter mListAdapter;
    ProgressDialog progressDialog;
    private ListView aListView;
    private String textForDialog;
    private ProgressDialog dialog;
    private String agbLink;
    private String session_id;

    
    /**
     * Filled from preferences in onCreate, overwritten from the fields in startSending and read by
     * buildEmailParam on the worker thread.
     */
    String mMail;
    String mName;


    @Override
    public void onCreate(Bundle savedInstanceState) 
    {

    	super.onCreate(savedInstanceState);
    	// Window features must be requested before setContentView, which only runs later in init,
    	// so both requests in onCreate come first.
    	if (getString(R.string.hide_title).equals("yes"))
    	{
    		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	}

       
        // The launching intent must carry a TravelItem extra under "tlc.travelitem"; its headline
        // becomes the window title.
        mTitle= ((TravelItem)getIntent().getExtras().get("tlc.travelitem")).getHeadline() ;
        

        setTitle(mTitle);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        mMail = getSavedMail();
        mName = getSavedName();
        init() ;		

    }
    
    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    protected void onResume() {
    	super.onResume();

    }
    
    void init ()
    {
  	  // Each field is prefilled only when a saved value exists, so a first visit shows empty
  	  // fields.
  	  setContentView(R.layout.main_nl) ;

  	  EditText nameText = (EditText) findViewById(R.id.nl_name_value);
  	  if (mName != null)
  	  {
  		  nameText.setText(mName);
  	  }
  	  
  	  EditText emailText = (EditText) findViewById(R.id.nl_email_value);
  	  if (mMail != null)
  	  {
  		  emailText.setText(mMail);
  	  }
  	  Button b = (Button) findViewById(R.id.nl_send);
  	  b.setOnClickListener(this);

  	  
  	  // The thread's only work is to post a UI-thread task that hides the spinner again, so it is
  	  // visible just until that task runs.
  	  setProgressBarIndeterminateVisibility(true);
  	  Thread t = new Thread(new Runnable() {
  		  public void run() {	
  	  runOnUiThread(new Runnable() {
  		public void run() {
  			setProgressBarIndeterminateVisibility(false); // hide this when loading is finished
                   }
               });
            
  		  };
  	  }, "Loading and calculate");
  	  t.start();
    }

    void initFooter ()
    {
	   	// Inflating replaces the stub in the layout, so a second call would no longer find it;
	   	// call this at most once.
	   	ViewStub stub = (ViewStub) findViewById(R.id.footer_stub);
        stub.setLayoutResource(R.layout.footer_text); // footer
        View inflated = stub.inflate();
        ((TextView) inflated.findViewById(R.id.footer_text)).setText(mTitle);
        FooterHelper.adaptHome(this, inflated);
    }

    @Override
	public void onClick(View v) 
	{
		// Only the send button is handled; any other id is ignored.
		switch (v.getId())
		{
			case (R.id.nl_send): 
			{
				startSending();
				break;
			}
		}
		
	}
	
	   public boolean isOnline() {
	        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        // Returns false when there is no connectivity service or no active network, otherwise
	        // whether that network is connected or connecting.
	        if (manager != null && manager.getActiveNetworkInfo() != null) {
	            return manager.getActiveNetworkInfo().isConnectedOrConnecting();
	        } else {
	            return false;
	        }
	    }
	    
	    private void startSending() 
	    {
			EditText nlName = (EditText) findViewById(R.id.nl_name_value);
			if (nlName.getText() != null)
			{
				mName = nlName.getText().toString();
			}

			EditText nlMail = (EditText) findViewById(R.id.nl_email_value);
			if (nlMail.getText() != null)
			{
				mMail = nlMail.getText().toString();
			}
			
			// An empty field counts as missing; both are required before the address format is
			// checked, and either failure only shows a toast.
			if ((mMail == null) || (mMail.length()==0) ||(mName == null) ||(mName.length() == 0) )
			{
				Toast.makeText(this, R.string.send_email_mandatory_error, Toast.LENGTH_LONG).show();								
				return;
			}
			else if (!checkEmail(mMail))      		
			{
				Toast.makeText(this, R.string.send_email_from_error, Toast.LENGTH_LONG).show();				
				return;			
			}

			// Values are saved before the online check, so they are prefilled next time even if
			// nothing was sent.
			saveMail();
			saveName();
			if (!isOnline()) {
	            Toast.makeText(NewsletterActivity.this, "Internet Problem", Toast.LENGTH_LONG).show();
	    		}
			else {
		            // Since the dialog can't be cancelled, it is dismissed only by the worker once
		            // postData returns, which then runs onDismiss to report the result.
		            progressDialog = new ProgressDialog(this);
		            progressDialog.setMessage("Sending ...");
		            progressDialog.setIndeterminate(true);
		            progressDialog.setCancelable(false);
		            progressDialog.setOnDismissListener(this);
		            progressDialog.show();
		            Thread thread = new Thread(new Runnable() {

		                public void run() {
		                	postData();
		                    progressDialog.dismiss();
		                }
		            });
		            thread.start();			
			}
					    		


		}


    /**
     * Written by the worker thread in postData and read on the UI thread in onDismiss; it starts
     * false and is reset there after each result.
     */
    boolean sendingOK = false;
    
    
    
  
    
    
    
    
    
    
	boolean checkEmail(String mailMail) 
	{
		String EMAIL_PATTERN = "^([a-zA-Z0-9_.-])+@([a-zA-Z0-9_.-])+\\.([a-zA-Z])+([a-zA-Z])+";
	    Pattern pattern = Pattern.compile(EMAIL_PATTERN);
	    Matcher matcher = pattern.matcher(mailMail);
		return matcher.matches();
	}
    
    /**
     * Gets the e-mail address this user submitted in prior sessions. This saves the user
     * from having to re-enter this data.
     */
	   private String getSavedMail() {
	        // Empty or absent until saveMail has run once; the key is "mail" in the activity's own
	        // preferences.
	        String login = getPreferences(MODE_PRIVATE).getString("mail", null);
	        return login;
	    }
	    private String getSavedName() {
	        String name = getPreferences(MODE_PRIVATE).getString("name", null);
	        return name;
	    }

	    private void saveName() {
	        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
	        editor.putString("name", mName);
	        // commit writes synchronously, so the value is stored before sending starts.
	        editor.commit();
	    }

	    private void saveMail() {
	        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
	        editor.putString("mail", mMail);
	        editor.commit();
	    }

	    private void postData() {

		    
	    	// Send the newsletter request as a POST with the parameters in the query string

	    	String url = getString(R.string.url_newsletter) + "GuideService/service?"
	    		+ "request_id=newsletterupload_get_param" + buildEmailParam();
	    	URL urlo;
	    	HttpURLConnection client = null;
	    	BufferedReader in = null;
	    	try {
	    		urlo = new URL(url);
	    		client = (HttpURLConnection) urlo.openConnection();
	    		// All parameters travel in the URL; the POST itself carries no body.
	    		client.setRequestMethod("POST");
	    		client.setReadTimeout(TIMEOUT);
	    		client.setConnectTimeout(CONNECT_TIMEOUT);
	    		in = new BufferedReader(new InputStreamReader(client.getInputStream()));

	    	    // parse service response and look at the status line
	    		String line = null;
	    		String serial = "";
	    		// The whole response is joined into one string, and success means only that it
	    		// contains "status=200" somewhere.
	    		while ((line = in.readLine()) != null) {
	    			serial += line + "\n";
	    		}
	    		if (serial.contains("status=200")) {
    				sendingOK = true;
	    		} else {
	    			sendingOK = false;
	    		}
	    	} catch (Exception e) {
	    			// Any failure, including a timeout, is only logged and leaves sendingOK as it
	    			// was, which is false after the reset in onDismiss.
	    			Log.d("Error","Internet Connection" + e.getClass().toString() + e.getMessage());
	    	} finally {
	    		// The reader is closed before disconnecting, and errors while closing are ignored.
	    		if (in != null) {
	    			try {
	    				in.close();
	    			} catch (Exception e) {
	    			}
	    		}
	    		if (client != null) {
	    			client.disconnect();
	    		}
	    	}
	    	
	    }

	    
	    
	    private String buildEmailParam() {
	    	String param = null;
	    	try {
	    		// Values are URL-encoded with Latin-1; if any step throws, the exception is
	    		// swallowed and the string built so far is returned, or null if this first step
	    		// failed.
	    		param = "&absender="+ URLEncoder.encode(mMail, "Latin1");
	    		param += "&empfaenger="+ URLEncoder.encode(mName, "Latin1");
	    		// The content code is the first code of the first travel item read from the raw
	    		// main resource.
	    		param += "&contentcode="+ TravelContentRepository.readContent(getResources(), R.raw.main, null).getTravelItems().get(0).getContentcodes()[0];
	    		// The current time in milliseconds serves as the request id.
	    		param += "&id=" + new Date().getTime();
	    		param += "&platform=android";
	    		String language = Locale.getDefault().getLanguage();
	    		Log.d("NewsletterSend", "NewsletterSend Locale: " + language);
	    		// Only German keeps its code; any other language, for example "fr", is sent as
	    		// "en".
	    		if (language != null && language.equals("de")) {
	    			language = "de";
	    		} else {
	    			language = "en";
	    		}
	    		param += "&lang="+language;
	    		param += "&filename=image.jpg";
	    		// The msg parameter carries mName after replaceCustomLineBreakBack, encoded the
	    		// same way.
	    		param += "&msg=" + URLEncoder.encode(TravelContentRepository.replaceCustomLineBreakBack(mName), "Latin1") ;
			} catch (Exception e) {
			} 
	        return param;
	    }

	    AlertDialog alert;
	    String[] countries_codes;


	    @Override
	    public void onDismiss(DialogInterface dialog) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	// The message depends only on the flag the worker left, and the flag is cleared right
	    	// after so the next send starts from false.
	    	if (sendingOK) {
				builder.setMessage(R.string.send_email_ok);
			} else {
				builder.setMessage(R.string.error_occurred);
			}
	    	sendingOK=false;
	        builder.setCancelable(false);
	        // The alert can only be closed with this button, which routes to onClick below.
	        builder.setPositiveButton("OK", this);
	    
	         alert = builder.create();
	         alert.show();
	    }

	    /**
	     * The alert closes itself when its button is pressed, so nothing more happens here.
	     */
	    public void onClick(DialogInterface dialog, int id) {

	    }

}
