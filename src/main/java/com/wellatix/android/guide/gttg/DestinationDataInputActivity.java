/*
 * Lets the user enter a hotel code and passcode, checks them through ContentFromHotelInterface,
 * loads the hotel content and image, and then downloads and unpacks a content zip into app
 * storage. Work is split between background threads and the UI thread. Background threads set
 * boolean flags (noValidCode, noValidImage, startLoadingZip, finishZip, noValidZip) and then
 * dismiss a progress dialog. onDismiss reads those flags on the UI thread and picks the next step:
 * an error alert, the zip download, or the success alert. The success alert's button restarts
 * SplashActivity with a reload message.
 */
package com.wellatix.android.guide.gttg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
 * The activity is its own listener in three roles: the save button's click listener, the dismiss
 * listener of both progress dialogs, and the button listener of every alert it builds.
 */
public class DestinationDataInputActivity extends Activity implements View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnClickListener {
    private static final int MENU_SEARCH          = Menu.FIRST;
    private static final int MENU_LOCATION_CONFIG = Menu.FIRST + 1;

    private static final int SELECT_IMAGE    = 0x00000000;
    private static final int SELECT_HEADLINE = 0x00000001;
    private static final int SELECT_DESCRIPTION  = 0x00000002;
    private static final int SELECT_CONTACT  = 0x00000003;
    private TravelItem aTravelItem;
    private ListView aListView;

    private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();

    private TravelItem mIntroItem;

    // TITLE, WHICH IS DISPLAYED IN THE TITLE-BAR
    private String mTitle;

    // CONTEXT USED TO CREATE THE LIST ITEMS
    private DisplayContext mDisplayContext;

    // WHICH FEATURES ARE ENABLED
    private boolean mLocationEnabled;
    private boolean mSearchEnabled;
    private boolean mFastScrollEnabled;
    /**
     * Spinner shown while updateData runs; its dismissal is the first trigger of onDismiss.
     */
    private ProgressDialog dialog;
    private String session_id;
    private String textForDialog;
    private String agbLink;
    /**
     * Set by updateData on a background thread and read later by the download thread in getContent
     * to build the zip URL.
     */
    private TravelItem hotelTravelItem;
    
    /**
     * Created as a field while the activity is built, so it posts to the UI thread; the download
     * thread uses it to update the progress bar.
     */
    private Handler         mHandler        = new Handler();
    ProgressDialog progressDialog;

    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // INIT VARIABLES FROM BUNDLE
        final Bundle bundle = getIntent().getExtras();

        // Both extras must be present; mDisplayContext later receives the hotel content in
        // updateData, and a missing bundle or context fails there.
        this.mTitle = (String) bundle.getSerializable("tlc.title");
        this.mDisplayContext = (DisplayContext) bundle.getSerializable("tlc.displaycontext");

        // Android requires window features to be requested before setContentView, which init
        // calls, so this must stay ahead of init().
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle(this.mTitle);

        init();

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onSearchRequested() {
        // Search opens only while mSearchEnabled is true; otherwise the request is refused by
        // returning false.
        return mSearchEnabled ? super.onSearchRequested() : false;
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
     * INIT ALL DATA NECESSARY
     */
    void init() {
        aTravelItem = new TravelItem();
        setContentView(R.layout.main_destination_data_input);
        Button aContinueButton = (Button) findViewById(R.id.save_my_item);
        aContinueButton.setOnClickListener(this);
        this.setProgressBarIndeterminateVisibility(true);
        // The thread does no loading itself; it only switches the title-bar indicator back off,
        // through runOnUiThread because views may only change on the UI thread.
        new Thread(new Runnable() {
            public void run() {
                DestinationDataInputActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                         DestinationDataInputActivity.this.setProgressBarIndeterminateVisibility(false);
                    }
                });

            }
        }, "Loading and calculate").start();
    }



    /**
     * The footer is inflated only when the application reports content as available, and shows the
     * activity title.
     */
    void initFooter(){
        if (((TTG_App) getApplicationContext()).isContentAvilable()) {
            final ViewStub aViewStub = (ViewStub) this.findViewById(R.id.footer_stub);
            aViewStub.setLayoutResource(R.layout.footer_text);
            final View aFooter = aViewStub.inflate();
            final TextView aFooterTextView = (TextView) aFooter.findViewById(R.id.footer_text);
            aFooterTextView.setText(this.mTitle);
            FooterHelper.adaptHome(this, aFooter);
        }
    }

    /**
     * ClickListener button:  load and unzip content from remote
     */
    public void onClick(View paramView) {

            String hotelcode = ((EditText) findViewById(R.id.payload_text)).getText().toString();
            String hotelPasscode = ((EditText) findViewById(R.id.payload_text_2)).getText().toString();
            // Both fields are required; with either one empty only a toast appears and no request
            // is made.
            if (hotelcode == null || hotelcode.length() == 0 || hotelPasscode == null || hotelPasscode.length() == 0) {
                Toast.makeText(
                        this, getString(R.string.error_data_input_info),
                        5).show();
            } else {
                // Only noValidZip is reset per click; noValidCode, errorMessage and noValidImage
                // are set again by updateData, so a new attempt depends on updateData reaching
                // those assignments.
                noValidZip = false;
                dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);
                dialog.setOnDismissListener(this);

                // The network work runs off the UI thread; dismiss is reached even when updateData
                // throws, so onDismiss always runs and decides what to show from the flags.
                final Thread t = new Thread() {
                    public void run() {
                        try {
                            String hotelcode = ((EditText) findViewById(R.id.payload_text)).getText().toString();
                            String hotelPasscode = ((EditText) findViewById(R.id.payload_text_2)).getText().toString();
                            updateData(hotelcode, hotelPasscode);
                        } catch (Exception e) {
                            Log.e("tag", e.getMessage());
                        }
                        dialog.dismiss();
                    }
                };
                t.start();
            }
    }

    /**
     * Text for the code-error alert: a string resource or the message part of the service reply.
     */
    String errorMessage = null;
   /**
    * The checks run in a fixed order, so an image failure hides a code error, and both hide the
    * download result. The first dismissal, after updateData, normally ends in the startLoadingZip
    * branch. The second, after the download, ends in noValidZip or finishZip. If updateData
    * returned without setting any flag, the final branch shows a general error.
    */
   public void onDismiss(DialogInterface paramDialogInterface){
        if (noValidImage){
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage("Technischer Fehler F0IMG")
                            .setCancelable(false)
                            .setPositiveButton("Ok", this);
                            alert = b.create();
                            alert.show();
        } else if (noValidCode){
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(errorMessage)
                            .setCancelable(false)
                            .setPositiveButton("Ok", this);
                            alert = b.create();
                            alert.show();
        } else if (noValidZip){
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage("Technischer Fehler F6")
                            .setCancelable(false)
                            .setPositiveButton("Ok", this);
                            alert = b.create();
                            alert.show();
        } else if (finishZip){
        	startLoadingZip= false;
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(R.string.travel_content_loaded)
                            .setCancelable(false)
                            .setPositiveButton(R.string.travel_content_loaded_next, this);
                            alert = b.create();
                            alert.show();
        } else if (startLoadingZip){
        	startLoadingZip= false;        	
        	getContent();
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage("Allgemeiner Fehler")
                            .setCancelable(false)
                            .setPositiveButton("OK", this);
                            alert = b.create();
                            alert.show();
        }
    }


    /**
     * Copies one zip entry's bytes into a private app file named after the entry and returns the
     * byte count, or -1 when opening or writing fails. getContent treats -1 as a failed unzip.
     */
    public int writeFile(ZipEntry ze, ZipInputStream zis) {
        byte[] buffer = new byte[2048];
        int read = 0;
        int length = 0;

        FileOutputStream fos = null;
        try {
            // openFileOutput accepts only plain file names, so an entry name containing a path
            // separator throws here and yields -1.
            fos = openFileOutput(ze.getName(), Context.MODE_PRIVATE);
            Log.d("try to save ", ze.getName());
            while ((length = zis.read(buffer, 0, buffer.length)) != -1) {
                read += length;
                fos.write(buffer, 0, length);
            }
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            read = -1;
        } finally {
            if (fos != null) {
                try { fos.close(); } catch (Exception e) { }
            }
        }
        return read;
    }


    /**
     * Percentage of downloaded bytes against the total, rounded; for example, 512 of 2048 gives
     * 0.25 * 100 = 25.
     */
    public int countProgress(int paramProgressTotal, int paramProgressDownload){
        return Math.round(((float)paramProgressDownload/(float)paramProgressTotal)*100);
    }

    /**
     * Flags written by the background threads and read by onDismiss on the UI thread to choose the
     * next dialog or step.
     */
    boolean noValidCode = false;
    boolean noValidImage =false;
    boolean startLoadingZip =false;
    boolean finishZip =false;

    /**
     * Runs on the background thread started in onClick. It validates the codes, then loads
     * hotel.tlc into mDisplayContext, then fetches the hotel image. It leaves startLoadingZip set
     * when the zip download should follow.
     */
    public void updateData(String hotelcode, String hotelPasscode){

    	// save the activation code
        String aReturnCode = ContentFromHotelInterface.getTravelItemFromDataAndSafe(
            this.getApplicationContext(), hotelcode, hotelPasscode, true);

    	// Any reply other than status=200 is an error; for example, "status=401&message=Wrong
    	// code" becomes errorMessage "Wrong code" (second &-part with "message=" removed), while
    	// status=7000 uses a string resource.
    	if (!aReturnCode.equals("status=200")) {
            noValidCode = true;
            if (aReturnCode.equals("status=7000")) {
                 // Error from the service
            	errorMessage = getString(R.string.error_occurred);
            } else {
                 // Error from the hotel
            	errorMessage=aReturnCode.split("&")[1].replaceAll("message=", "");
            }
        } else {
             noValidCode = false;
             errorMessage = null;
        }

         // init hotel tlc
         try {
             // Reads the hotel.tlc content from app storage; a failure marks a code error unless
             // one is already set, and ends the method without starting the download.
             final TravelContent aHoteltravelContent = TravelContentRepository.readContent(this.getApplicationContext(), "hotel.tlc",null);
             mDisplayContext.setItems(aHoteltravelContent);

         } catch (Exception e) {
             e.printStackTrace();
             if (!noValidCode) {
                 noValidCode = true;
                 errorMessage = getString(R.string.error_occurred);
             }
             return;
         }
         
         // start content load
         try {
             hotelTravelItem = mDisplayContext.getOneItem();
            
            // With no item, no flag is set, so onDismiss shows the general error unless a code
            // error was already recorded.
            if( hotelTravelItem == null) {
            	return;
            }
        	// Without an image link the old image is left in place and the zip download is
        	// scheduled directly.
        	if(hotelTravelItem.getVideolink() == null || hotelTravelItem.getVideolink().length() <1){
        		noValidImage = false;
                startLoadingZip = true;
                return;
        	}
        	
        	// delete the old hotel image
            TravelContentRepository.deleteContent(this, "img_hotel.jpg");	
        	// The old hotel image is deleted first, so a failed download leaves no hotel image and
        	// sets noValidImage, which onDismiss reports before anything else.
        	boolean saveImage = ContentFromHotelInterface.getHotelImageAndSafe(this.getApplicationContext(), hotelTravelItem.getVideolink(), true);         	
        	if ( saveImage) { // img is saved successful
                noValidImage = false;
            } else {
            	noValidImage = true;
            }        	
             // Set even when the image failed; onDismiss still shows the image error first and
             // does not start the download in that case.
             startLoadingZip =true;             
        	Log.d("save hotel img", "GTTG save Image"+saveImage);

         }catch (Exception e) {
             // Any exception while reading the item or fetching the image is reported as a code
             // error with the generic message.
             noValidCode = true;
        	 errorMessage = getString(R.string.error_occurred);

             final String aError             = "failed to init hotel tlc";
             Log.e(DestinationDataInputActivity.class.getName(), aError, e);
         }
    }
    
    AlertDialog alert;
    String[] countries_codes;
    
    @Override
    public void onActivityResult(int requestcode, int resultCode, Intent intent) {
        super.onActivityResult(requestcode, resultCode, intent);


    }

    /**
     * Listener for the dialog: from all errors and loading content successful
     */
	@Override
	 public void onClick(DialogInterface paramDialogInterface, int paramInt) {
	    // Only the success alert should lead on; error alerts just close because finishZip is
	    // still false for them.
	    if (finishZip){
	    	 Intent rereshGui = new Intent(this, SplashActivity.class);
	    	 rereshGui.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	 rereshGui.putExtra("Reload", getString(R.string.reload_app));
	      	 startActivity(rereshGui);
	    }
	}
	

    /**
     * LOAD AND UNZIP NEW CONTENT
     */
    int mProgressStatus = 0;
    boolean noValidZip =false;
    
    /**
     * Shows a horizontal progress dialog, clears old images, and starts a thread that downloads
     * and unpacks the content zip. The dialog's dismissal calls onDismiss, which then shows either
     * the zip error or the success alert.
     */
    public void getContent(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		progressDialog.setOnDismissListener(this);
				
		// delete old images, except the hotel image and own guide images
		progressDialog.show();
		File f = new File(getFilesDir().getPath());
		File[] files = f.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".jpg");
			}
		});
		
		
		// Every .jpg is removed except img_hotel.jpg and files whose name contains img_myguide, so
		// the hotel image just saved by updateData survives.
		for (int i = 0; i < files.length; i++) {
			if (!files[i].getName().equals("img_hotel.jpg") && files[i].getName().indexOf("img_myguide") ==-1){
				files[i].delete();
			}
			Log.d("rootFile ", files[i].getName());
		}
		
		// load the zip file in background
		Thread background = new Thread(new Runnable() {
			public void run() {
				ZipInputStream zis = null;
				try {
					String contentOrg = null;
					// The first content code is preferred, and the first general code is used only
					// when the item has no content codes.
					if(hotelTravelItem.getContentcodes() != null){
					    contentOrg = hotelTravelItem.getContentcodes()[0];
					} else {
						contentOrg = hotelTravelItem.getCodes()[0];
					}
					// For code "ABC" the URL is the url_content_packages string +
					// "content/ABC_content.zip" on a German-language device and
					// "content/ABC_en_content.zip" on any other language.
					final StringBuilder sb = new StringBuilder(getString(R.string.url_content_packages) + "content/");
			          String lang = Locale.getDefault().getLanguage();					
						if (lang == null || lang.equals("de")){
							sb.append(contentOrg);
							
						} else {
							sb.append(contentOrg).append("_en");
						}					
					sb.append("_content.zip");
					
					URL url;
					url = new URL(sb.toString());
					Log.d("URL wird aufgerufen", sb.toString());
					URLConnection urlConnection = url.openConnection();
					// The zip is read straight from the connection's stream, one entry at a time,
					// without saving the archive first.
					zis = new ZipInputStream(urlConnection.getInputStream());

					urlConnection.getContentLength();
					Log.d("L\u00e4nge Content", " "+ urlConnection.getContentLength());
					ZipEntry ze = null;
					int sumLength = 0;
					while ((ze = zis.getNextEntry()) != null) {
						System.out.println("Unzipping: " + ze.getName());
						int written = writeFile(ze, zis);
						// A negative count from writeFile aborts the whole unpack; the catch below
						// then sets noValidZip.
						if (written < 0) {
							throw new Exception("Unzipping failed: " + ze.getName());
						}
						sumLength += written;
						mProgressStatus = countProgress(urlConnection.getContentLength(),
								sumLength);
						Log.d("Progress", " " + mProgressStatus + " " + sumLength+ " "+ urlConnection.getContentLength());
						 // The progress value is computed here on the worker thread and only
						 // applied to the dialog on the UI thread through mHandler.
						 mHandler.post(new Runnable() {
						     public void run() {
						    	 progressDialog.setProgress(mProgressStatus);
						     }
						 });
					}
					zis.close();
					noValidZip = false;
					// finishZip is set only after every entry has been written; onDismiss then
					// shows the loaded message.
					finishZip = true;
				} catch (Exception e) {
					e.printStackTrace();
					noValidZip =true;
				} finally {
					if (zis != null) {
						try { zis.close(); } catch (Exception ce) { }
					}
				}
				// Reached after success or failure, so onDismiss always gets to report the
				// outcome.
				progressDialog.dismiss();
			}
		});
		background.start();
	}
    
    final List<String>   StringListe = new LinkedList<String>();
}
