/*
 * Shows a destination's detail page with footer buttons for phone, email, navigation, booking and
 * content loading. It can download the destination's content zip and unpack it into a subfolder
 * named after the item code. A background thread writes the entries and reports progress through a
 * Handler, then dismisses the progress dialog. onDismiss either shows an error alert or saves the
 * new content code and destination name. Every alert button then restarts SplashActivity with a
 * reload message.
 */
package com.wellatix.android.guide.gttg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.SplashActivity;
import com.wellatix.android.guide.TravelDetailActivity;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The activity is the dismiss listener of the download progress dialog and the button listener of
 * the alerts raised afterwards.
 */
public class DestinationDetailActivity extends TravelDetailActivity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener  {

    /**
     * Uses the map footer layout and shows the activity title; the footer is only inflated when
     * the application reports content as available.
     */
    @Override
    protected void initFooter(){
        if (((TTG_App) getApplicationContext()).isContentAvilable()) {
            final ViewStub aViewStub = (ViewStub) this.findViewById(R.id.footer_stub);

            aViewStub.setLayoutResource(R.layout.footer_map);
            final View aFooter = aViewStub.inflate();
            final TextView aFooterTextView = (TextView) aFooter.findViewById(R.id.footer_text);
            aFooterTextView.setText(this.getTitle());
            FooterHelper.adaptMap(this, aFooter, this.mTravelItem);
        }
    }

	  
    /**
     * Each button is made visible and wired only when its matching field exists on mTravelItem.
     * The website button is relabeled to load travel content instead of opening a site.
     */
    @Override
    public void initDetailFooter() {

        // TELEPHONE
        if (this.mTravelItem.getPhone() != null) {
            final Button aphone_button = (Button) this.findViewById(R.id.contentdetailfooterphone);
            aphone_button.setVisibility(View.VISIBLE);
            aphone_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View paramView) {
                    DestinationDetailActivity.this.showPhone();
                }
            });
        }

        // EMAIL
        if (this.mTravelItem.getEmail() != null) {
            final Button aemail_button = (Button) this.findViewById(R.id.contentdetailfooteremail);
            aemail_button.setVisibility(View.VISIBLE);
            aemail_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View paramView) {
                    DestinationDetailActivity.this.showEmail();
                }
            });
        }

        // LOAD TRAVEL CONTENT ONTO THE DEVICE
        if (this.mTravelItem.getWebsite() != null) {
            final Button aWebsiteButton = (Button) this.findViewById(R.id.contentdetailfooterwebsite);
            aWebsiteButton.setText(R.string.load_travel_content);
            aWebsiteButton.setVisibility(View.VISIBLE);
            aWebsiteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View paramView) {
                	// A website value starting with "market" is opened through ACTION_VIEW; any
                	// other value is treated as the zip URL for getContent.
                	if (DestinationDetailActivity.this.mTravelItem.getWebsite().startsWith("market")){
    					Intent intent = new Intent(Intent.ACTION_VIEW);
    					intent.setData(Uri.parse(DestinationDetailActivity.this.mTravelItem.getWebsite()));
    					startActivity(intent);

                	} else {
                		getContent(DestinationDetailActivity.this.mTravelItem);
                	}

                }
            });
        }

        // LOCATION
        if (this.mTravelItem.hasLocation()) {
            final Button alocation_button = (Button) this.findViewById(R.id.contentdetailfooternavigation);
            alocation_button.setVisibility(View.VISIBLE);
            alocation_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View paramView) {
                    DestinationDetailActivity.this.showNavigation();
                }
            });
        }

        // BOOKING WEBSITE
        if (this.mTravelItem.getBookingWebsite() != null) {
            final Button aBookingWebsiteButton = (Button) this.findViewById(R.id.contentdetailfooterbookingwebsite);
            aBookingWebsiteButton.setVisibility(View.VISIBLE);
            aBookingWebsiteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View paramView) {
                    DestinationDetailActivity.this.showBookingWebsite(DestinationDetailActivity.this.mTravelItem.getBookingWebsite());
                }
            });
        }

        // WATCHLIST
        if (!this.mWatchlistHandler.contains(this.mTravelItem) && this.mTravelItem.getCat() != null) {
            // Shown only when the item has a category and is not yet on the watchlist, though
            // onResume hides this button again each time the activity resumes.
            final Button aWatchlistAddButton = (Button) this.findViewById(R.id.contentdetailfooterwatchlistadd);
            aWatchlistAddButton.setVisibility(View.VISIBLE);
            aWatchlistAddButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View paramView) {
                    DestinationDetailActivity.this.addToWatchlist();
                }
            });
        }

	}

	AlertDialog alert;

    /**
     * Listener for the dialog: from all errors
     */
	@Override
	 public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        // Both the error alert and the success alert use this listener, so either one leads to a
        // restart of the app's start screen.
        this.restartApp(this.getString(R.string.reload_app));
	}
	
    /**
     * CLEAR_TOP drops the activities above SplashActivity, and NO_HISTORY keeps the splash out of
     * the back stack; the Reload extra carries the message for it.
     */
    private void restartApp(final String aMessage) {
        final Intent restartIntent = new Intent(this.getApplicationContext(), SplashActivity.class);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        restartIntent.putExtra("Reload", aMessage);
        this.startActivity(restartIntent);
    }
    
	/**
	 * Left empty so this page does nothing in either showImpressionView variant.
	 */
	@Override
    protected void showImpressionView(final int paramInt) {
    }

	@Override
	protected void showImpressionView(final String paramString) {
	}

	/**
	 * Returning false means Android shows no options menu for this page.
	 */
	@Override
    public boolean onCreateOptionsMenu(final Menu paramMenu) {
        return false;
    }


	@Override
	public boolean onPrepareOptionsMenu(final Menu paramMenu) {
		return false;
	}


	    /**
	      * CALLED TO FILL CONTEXT MENU VIEW
	      */
    @Override
    public void onCreateContextMenu(final ContextMenu paramContextMenu, final View paramView,
        final ContextMenu.ContextMenuInfo paramContextMenuInfo) {

    }
	    
    private int i ;
    /**
     * Item code used as the name of the subfolder under the files directory that receives the
     * unzipped content.
     */
    private String mValidcontentCode;
   
    /**
     * Load and unzip the travel content of the given item
     */
    public void getContent(TravelItem pTravelItem){
    	
        // Without an active or connecting network a toast is shown and the activity closes without
        // touching any files.
        if(!isOnline()) {
        	Toast.makeText(this, "Es ist ein Fehler bei der Verbindung aufgetreten.", Toast.LENGTH_SHORT).show();
        	finish();
        	return;
        }
        
        mValidcontentCode = pTravelItem.getCode();
        noValidZip = false;
	    progressDialog = new ProgressDialog(this);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    progressDialog.setMessage("Loading...");
	    progressDialog.setCancelable(false);
	    progressDialog.setOnDismissListener(this);
			
		// delete hotel.tlc
        progressDialog.show();
		Log.d ("getContent","delete hotel.tlc");
		File f = new File(getFilesDir().getPath());
		File[] files = f.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".tlc");
			}
		});
		
		// Of the .tlc files, only hotel.tlc is deleted; other content files stay.
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName() != null && files[i].getName().equals("hotel.tlc")) {
				files[i].delete();
			}
			Log.d("rootFile ", files[i].getName());

		}
		
		// delete existing images
		File[] imgFiles = f.listFiles(new FilenameFilter() { 
		    public boolean accept(File dir, String name) { 
		        return name.endsWith(".jpg");
		    } 
		} );
			
		// Every .jpg is deleted except names containing img_myguide, which includes img_hotel.jpg.
		for (int i = 0; i < imgFiles.length; i++) { 
			if (imgFiles[i].getName() != null && imgFiles[i].getName().indexOf("img_myguide") ==-1) {
				imgFiles[i].delete();
			Log.d("rootFile ", imgFiles[i].getName());
			}
		}
		
		
		// load the zip file in background
		Thread background = new Thread(new Runnable() {
			public void run() {
				ZipInputStream zis = null;
				try {
					// The item's website value is used directly as the zip URL.
					URL url = new URL( pTravelItem.getWebsite() );
					Log.d("url aufrufen", " " + url);
					URLConnection urlConnection = url.openConnection();
					zis = new ZipInputStream(urlConnection.getInputStream());
					urlConnection.getContentLength();
					ZipEntry ze = null;
					int sumLength = 0;
					// The target folder must exist before writeFile builds paths inside it; if it
					// could not be made, the download aborts as a zip error.
					new File (getFilesDir(), mValidcontentCode).mkdirs();
			        
					if(!new File (getFilesDir(), mValidcontentCode).exists()){
						throw new Exception("can't rename tmp_zip_dir");
					}
					while ((ze = zis.getNextEntry()) != null) {
						int written = writeFile(ze, zis);
						// The compressed size is used when known so the sum is in the same unit as
						// the download length. For entries of 300 and 700 compressed bytes out of
						// 1000, progress reads 30, then 100. When the compressed size is -1
						// (unknown), the bytes written are counted instead.
						sumLength += ze.getCompressedSize() >= 0 ? (int) ze.getCompressedSize() : written;
						mProgressStatus = countProgress(urlConnection.getContentLength(),
								sumLength);
						 mHandler.post(new Runnable() {
						     public void run() {
						    	 progressDialog.setProgress(mProgressStatus);
						     }
						 });
					}
					zis.close();
				} catch (Exception e) {
					e.printStackTrace();
					// The flag is read by onDismiss after the dismiss below, which turns it into
					// the error alert.
					noValidZip = true;
					if (zis != null) {
						try {
							zis.close();
						} catch (Exception ignored) {
						}
					}
				}
				// Runs after success and failure alike, so onDismiss always decides the outcome.
				progressDialog.dismiss();
			}
		});
		background.start();
	}
    
    /**
     * Created while the activity is built, so posted progress updates run on the UI thread.
     */
    private Handler         mHandler        = new Handler();
    ProgressDialog progressDialog;
    int mProgressStatus = 0;
    boolean noValidZip =false;
    boolean noInternet =false;

	public int writeFile(ZipEntry ze, ZipInputStream zis) {
	byte[] buffer = new byte[2048];
	int read = 0;
	int length = 0;

	try {
		// Each entry is resolved under filesDir/<code>/, and its canonical path must start with
		// that folder plus a separator. For example, an entry named "../x" resolves to filesDir/x,
		// so it is skipped and 0 is returned.
		String home = getApplicationContext().getFilesDir()+"/"+mValidcontentCode+"/";
		String nameFilesWithPath = home + ze.getName();
		File target = new File(nameFilesWithPath);
		// skip entries that would end up outside the content directory
		if (!target.getCanonicalPath().startsWith(new File(home).getCanonicalPath() + File.separator)) {
			return read;
		}
		// Directory entries only create the folder and count as 0 bytes.
		if (ze.isDirectory()) {
			target.mkdirs();
			return read;
		}
		// Parent folders are created so nested entries such as "img/a.jpg" can be written even
		// when the zip has no separate directory entry.
		target.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(target, false);
		try {
			Log.d("TOC","unzip start: "+nameFilesWithPath);
			while ((length = zis.read(buffer, 0, buffer.length)) != -1) {
				read += length;
				fos.write(buffer, 0, length);
			}
			Log.d("TOC","unzip end: "+nameFilesWithPath);
			fos.flush();
		} finally {
			fos.close();
		}


	} catch (Exception e) {
		Log.e("TOC","Error unzip ");
		e.printStackTrace();
		// A failed entry does not stop the loop in getContent; it only marks the whole load as a
		// zip error and returns the bytes copied before the failure.
		noValidZip = true;
	}
	return read;
}

/**
 * An unknown length (-1) or zero yields 0 instead of dividing by it, and the result is capped at
 * 100. For example, 1500 of 1000 gives 150, capped to 100.
 */
public int countProgress(int paramProgressTotal, int paramProgressDownload) {
	if (paramProgressTotal <= 0) {
		return 0;
	}
	return Math.min(100, Math.round(((float) paramProgressDownload / (float) paramProgressTotal) * 100));
}
/**
 * True only when the current configuration reports landscape orientation.
 */
public boolean isLandscape(){
	return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
}
@Override
public boolean isOnline() {
	// Online means there is an active network that is connected or in the middle of connecting; a
	// missing service or no active network counts as offline.
	ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm != null && cm.getActiveNetworkInfo() != null)
        return cm.getActiveNetworkInfo().isConnectedOrConnecting();
    return false;
}

@Override
protected void onResume() {
    super.onResume();
	// hide watchlist button in the footer
    final Button aWatchlistAddButton = (Button) this.findViewById(R.id.contentdetailfooterwatchlistadd);
    // Runs after the parent's onResume on every resume, so the watchlist button stays hidden
    // whatever initDetailFooter decided.
    aWatchlistAddButton.setVisibility(View.GONE);

}
/**
 * Listener dialogs
 */
@Override
public void onDismiss(DialogInterface paramDialogInterface) {
    // Only the progress dialog from getContent uses this listener. The internet check comes first,
    // then the zip error; otherwise the download is treated as successful.
    if (this.noInternet) {
        final Intent Splashscreen = new Intent(this.getApplicationContext(), SplashActivity.class);
        Splashscreen.putExtra("Internet", "Internet Problem");
        Splashscreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.getApplicationContext().startActivity(Splashscreen);
    } else if (this.noValidZip) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage("Technischer Fehler F6").setCancelable(false).setPositiveButton("Ok", this);
        alert = b.create();
        alert.show();
    } else {
            // The saved content code and destination name record the newly loaded content for use
            // after the restart.
            TTG_App.saveProp(this, TTG_App.PROP_CONTENTCODE, this.mTravelItem.getCode());
            TTG_App.saveProp(this, TTG_App.PROP_DEST_NAME, this.mTravelItem.getCat());
            // The shorter text wins as destination name; with headline "Rome" (4 chars) and
            // category "Rome, Italy" (11), "Rome" is saved.
            if(this.mTravelItem.getHeadline() != null 
            		&& this.mTravelItem.getCat() != null 
            		&& this.mTravelItem.getHeadline().length() < this.mTravelItem.getCat().length()){
                TTG_App.saveProp(this, TTG_App.PROP_DEST_NAME, this.mTravelItem.getHeadline());
            }

            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setMessage(R.string.travel_content_loaded).setCancelable(false)
            .setPositiveButton(R.string.travel_content_loaded_next, this);
            alert = b.create();
            alert.show();
        }
    }
	
}
