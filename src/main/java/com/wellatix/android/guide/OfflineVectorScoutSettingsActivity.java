/*
 * Lets the user download one offline vector map for the current destination, unpack it with
 * bundled map style files into external storage, and then switch its use on or off or delete it.
 * init builds the server URL from the destination code, loads the item list, and shows the
 * download button unless the first item already has a type. The button's click builds the zip URL
 * and calls getContent, whose worker thread downloads, unpacks and copies, and then dismisses the
 * progress dialog. onDismiss reads the userCancel, noInternet and noValidFile flags that the
 * worker left behind and shows a result dialog. That dialog's OK handler saves the content under
 * "isOffmap" and "offlinemap" when no error was flagged.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OfflineVectorScoutSettingsActivity extends Activity
	implements DialogInterface.OnClickListener, View.OnClickListener, DialogInterface.OnDismissListener {
    private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();
    private boolean mLocationEnabled;
    private boolean mSearchEnabled;
    private boolean mFastScrollEnabled;
    private ListView mListView;
    private MenuScreen2Adapter mListAdapter;
    private String mCatName;
    private String agbLink;
    AlertDialog alert;	// Alert Dialog box (an only one)
    private TravelItem mIntroItem;
    /**
     * Null until loadTlc reads it; later given a type in onClick(DialogInterface, int) and written
     * back to storage.
     */
    TravelContent mTravelContent = null;
    final List<String> StringListe = new LinkedList<String>();

    private static final int SELECT_DESCRIPTION = 1;
    private static final int SELECT_IMAGE = 2;
    private String session_id;
    String mMessage;
    String mMailTo;
    String mMailFrom;
    String mImageName;
    private String destinationCode;
    String[] countries_codes;

    private String textForDialog;
    private ProgressDialog dialog;

    /**
     * Built when the activity is constructed, so its posts run on the UI thread; the worker thread
     * changes progressDialog only through it.
     */
    private Handler mHandler = new Handler();
	ProgressDialog progressDialog;
	/**
	 * Progress is counted in whole megabytes; this holds the last value posted, so the dialog is
	 * updated once per new megabyte rather than once per chunk.
	 */
	int mProgressStatusBevor = 0;
	int mProgressStatus = 0;
	int mFullFileSize = 0;
	boolean sendingOK = true;
	int itemCount = 0;
	/**
	 * Set by the worker when the reported length is under 1000 bytes or when any exception occurs;
	 * onDismiss reads it and the OK handler clears it.
	 */
	boolean noValidFile = false;
	boolean noInternet = false;	// no tablet internet connection
	/**
	 * Set only by the dialog's cancel button; the download loop checks it after each chunk.
	 */
	boolean userCancel = false;
	
	/**
	 * Resource base URL followed by the destination code and "/", e.g. base + "de" + "/".
	 */
	private String serverUrl;
	private String fileUrl = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	// hide standard title
	if (this.getString(R.string.hide_title).equals("yes")) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	    
        final Intent intent = getIntent();

        final Bundle extras = intent.getExtras();
        mTitle = getString(R.string.offlinemaps_headline);

        // Window features must be requested before setContentView, which init calls next;
        // requesting them after the layout is set would throw.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // set the title stripe
       setTitle(mTitle);
       if (getActionBar() != null) {
           getActionBar().setHomeButtonEnabled(true);
           getActionBar().setDisplayHomeAsUpEnabled(true);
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
    
    /**
     * Any item returns true, so every item counts as handled; only home does anything.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            FooterHelper.showHome(this);
        }
        return true;
    }

    @Override
    public void onStart() {
    	super.onStart();

    	String title = mTitle;
    }

    protected String mTitle;

    protected void init() {
    	serverUrl = getString(R.string.url_scout_maps);
    	
    	// TravelContent tlc intern.tlc
        try {
        	// If the code lookup throws, serverUrl keeps the bare base without the code and slash.
        	destinationCode = TravelContentRepository.getCode(OfflineVectorScoutSettingsActivity.this);		// e.g. de
        	serverUrl = serverUrl + destinationCode + "/";
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        
        // get layout
        setContentView(com.wellatix.android.guide.R.layout.main_offline_settings);

		// load content:
    	loadTlc();

        // The layout and loadTlc must both come first, since this reads views and the loaded
        // content.
        TextView txt_desc = (TextView) findViewById(R.id.offline_settings_description);
        boolean mapExists = false;

        // check if map data exists: the first item has a type once its map was downloaded
        List<TravelItem> testTlc = mTravelContent.getTravelItems();
        // Needs mTravelContent loaded with at least one item, since get(0) is called without a
        // check.
        Log.d("OfflineSettingsActivity","OfflineMaps mTravelContent.getTravelItems().get(0) "+mTravelContent.getTravelItems().get(0).toString());
        Button offmap1 = (Button) findViewById(R.id.offlinemap_download_1);
        offmap1.setText(mTravelContent.getTravelItems().get(0).getDescription());
        offmap1.setOnClickListener(this);

		// A non-null type on the first item counts as "map downloaded"; the OK handler sets it to
		// "1" after a successful download.
		if (mTravelContent.getTravelItems().get(0).getType() != null) {
			offmap1.setEnabled(false);
			offmap1.setVisibility(View.GONE);
			txt_desc.setVisibility(View.GONE);
			mapExists = true;
		}

		if (mapExists == false) {
			findViewById(R.id.maps_exists).setVisibility(View.GONE);
		}
    }
    
    public void initFooter() {
        // A ViewStub inflates once and then leaves the hierarchy, so a second call would not find
        // it.
        ViewStub stub = (ViewStub)findViewById(R.id.footer_stub);
        stub.setLayoutResource(R.layout.footer_text);
        View footer = stub.inflate();

        TextView title = (TextView)footer.findViewById(R.id.footer_text);
        title.setText(mTitle);

        FooterHelper.adaptHome(this, footer);
    	
    }

    public void onClick(View v) {

		if (v.getId() == R.id.offlinemap_download_1) {
			// With code "de" this gives serverUrl + "android_map_libosm_de.zip".
			fileUrl = serverUrl + "android_map_libosm_" + TravelContentRepository.getCode(this) + ".zip";
			// Zero makes the OK handler hide the download button and its description.
			itemCount = 0;
			getContent();
		}
    }
	
	/**
	 * Check connectivity status of device.
	 * 
	 * @return connected yes or no
	 */
	public boolean isOnline() {
		boolean isConnected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm!=null && cm.getActiveNetworkInfo()!=null)
				isConnected = cm.getActiveNetworkInfo().isConnectedOrConnecting();
		}
		catch (Exception e) {
			Log.d("OfflineSettingsAction", "no connection available: " + e.getMessage());
			isConnected = false;
		}
		
		return isConnected;
	}

    public void getContent() {
	
		// When offline it shows a toast and returns before any dialog or thread exists.
		if (isOnline() != true) {
			Toast.makeText(this,"Internet Problem",Toast.LENGTH_LONG).show();
			return;
		}
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.p_data_load));
		// Back cannot close the dialog; only the cancel button, which sets userCancel and
		// dismisses it, or the worker's final dismiss can.
		progressDialog.setCancelable(false);
		// onDismiss then decides what the user sees next, based on the flags.
		progressDialog.setOnDismissListener(this);
		userCancel = false;
		progressDialog.setButton(getString(R.string.offlinemaps_download_cancel), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	userCancel = true;
	        } 
	    });
	    progressDialog.show();
	    
        Log.d("OfflineSettingsActivity","Offmaps serverUrl "+fileUrl);
		
		// Network and file work run off the UI thread; UI changes are posted through mHandler.
		new Thread( new Runnable() {

			@Override
			public void run() {
				try {
					// download file
					URL url = new URL(fileUrl);
					
					// check the directory
			   	    File mapdir = Environment.getExternalStorageDirectory();
			   	    // Target directory: external storage root, then the map_dir resource, then
			   	    // "map/".
			   	    File filepath = new File(mapdir.getAbsolutePath()+"/"+getString(R.string.map_dir)+"/map/");
			   	    File zipFile = new File(filepath,"android_map_libosm_"+destinationCode+".zip");
			   	    File mapFile = new File(filepath,"android_map_libosm_"+destinationCode+".map");
			   	    
			   	    // Downloads only when neither the zip nor the map exists; a zip already
			   	    // present skips straight to unpacking.
			   	    if(!zipFile.exists() && !mapFile.exists()) {
			   	    	Log.d("OffmapsSetting","Path "+filepath.getPath());
			   	        // mkdirs also returns false when the directory already exists, so the
			   	        // result is only logged.
			   	        boolean dirCreated = filepath.mkdirs();
			   	        if (!dirCreated) {
			   	        	Log.d("OffmapsSetting","Offmaps DirCreated: "+dirCreated);
			   	        }

					
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("GET");
						urlConnection.setDoOutput(false);
			
						// connect
						urlConnection.connect();
						
						new File(filepath,"/android_map_libosm_"+destinationCode+".tmp").exists();
						  
						// buildup new file 
						FileOutputStream fileOutput = new FileOutputStream(new File(filepath,"/android_map_libosm_"+destinationCode+".tmp"));
		
						//Get InputStream for connection, write data to output file
						InputStream inputStream = urlConnection.getInputStream();
		
						// getContentLength is -1 when unknown; the dialog maximum is in whole MB,
						// e.g. 45,000,000 bytes gives 45.
						int totalSize = urlConnection.getContentLength();
						mFullFileSize = totalSize;
						progressDialog.setMax(totalSize/1000000);
						// Under 1000 bytes, including -1, is flagged invalid, but the data is
						// still written out.
						if (totalSize < 1000) {
							noValidFile = true;
						}
						Log.d("OfflineSettingsActivity","Offmaps fullsize "+totalSize);
						
						byte[] buffer = new byte[1024];
						int downloadedSize = 0;
						int bufferLength = 0;
						
						while ((bufferLength = inputStream.read(buffer)) > 0) {
							fileOutput.write(buffer, 0, bufferLength);
							downloadedSize += bufferLength;
	
							// On cancel, the streams close, the counters reset and the partial
							// .tmp is deleted, and the thread returns before the final dismiss,
							// which the cancel button has already done.
							if (userCancel == true) {
								fileOutput.close();
								inputStream.close();
								urlConnection.disconnect();
								mProgressStatus = 0;
								mProgressStatusBevor = 0;
								File tmpFile = new File (filepath,"android_map_libosm_"+destinationCode+".tmp");
								tmpFile.delete();
								return;
							}
	
							// Integer division to whole MB: 2,500,000 bytes gives 2.
							mProgressStatus = downloadedSize/1000000-0;
							if (mProgressStatus > mProgressStatusBevor) {
								mProgressStatusBevor = mProgressStatus;
								// update the progress bar
								mHandler.post(new Runnable() {
									public void run() {
										progressDialog.setProgress(mProgressStatus);
									}
								});
							}
						}
	
						//Close output stream
						fileOutput.close();
						inputStream.close();
						urlConnection.disconnect();
						Log.d("OfflineSettingsActivity","Offmaps loaded "+downloadedSize);
	
						// The download goes to .tmp and is renamed to .zip only after the stream
						// ends, so a broken download never leaves the .zip name the existence
						// check tests.
						File oldFile = new File (filepath,"android_map_libosm_"+destinationCode+".tmp");
						File newFile = zipFile;
					    oldFile.renameTo(newFile);
	
					    // update the progress bar
					    mHandler.post(new Runnable() {
					        public void run() {
					        	progressDialog.setMessage(getString(R.string.p_data_extract));
					        }
					    });
												
					}
					
					// unpack only when the map file does not exist yet
					if (!mapFile.exists()) {
						unpackZip(progressDialog,filepath.getPath()+"/","android_map_libosm_"+destinationCode+".zip");
						copyMapFiles(filepath.getPath()+"/");
					}
					
					// delete zip
					File delZip = zipFile;
					delZip.delete();
	
				} catch (Exception e) {
					e.printStackTrace();
					noValidFile = true;
			}
				
				// Runs after both success and failure; the dismiss triggers onDismiss.
				progressDialog.dismiss();
			}
		}).start(); 
    
	}

	/**
	 * Copies every file in the "mapstyle" asset folder into filePath, which must end with a
	 * separator since names are appended directly; the first exception is logged and stops the
	 * rest.
	 */
	private void copyMapFiles(String filePath) {

		Log.d("mf_OfflineSettings","Path: "+filePath);

		AssetManager assetManager = getAssets();

		try {
			String[] assetsList;
			// The asset list holds names relative to the folder, hence the "mapstyle/" prefix when
			// opening.
			assetsList = assetManager.list("mapstyle");
			int nrOfMapstyleFiles = assetsList.length;
			for (String name : assetsList) {
	            Log.d("asd", "File name => "+name);

	            InputStream is = assetManager.open("mapstyle/"+name);
	            OutputStream os = new FileOutputStream(filePath+name);
	            copyFile(is,os);
	            is.close();
	            os.flush();
	            os.close();
	            Log.d("mf_OfflineVector", "file copied");
			}
			Log.d("asd", "nr of files: "+nrOfMapstyleFiles);

		} catch (Exception e) {
			Log.e("tag", e.getMessage());
		}
		
	}
	
    /**
     * Copies 1024 bytes at a time until read returns -1; closing both streams is left to the
     * caller.
     */
    private void copyFile(InputStream inFile, OutputStream outFile) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = inFile.read(buffer)) != -1) {
          outFile.write(buffer, 0, read);
        }
      }
	
	/**
	 * Rounded percentage: 250 of 1000 gives 25. A fullsize of 0 yields Infinity, which rounds to
	 * Integer.MAX_VALUE, or NaN when both are 0, which rounds to 0.
	 */
	public int countProgress (int fullsize, int downloadsize) {
		int progress;
		progress = Math.round(downloadsize/(float)fullsize*100);
		return progress;
	}
	
	/**
	 * The checks run in order: cancel first and silent, then no connection, then invalid file,
	 * else success.
	 */
	public void onDismiss(DialogInterface dialog) {
		if (userCancel ==  true) return;	// progress is released by clicking the cancelButton
		else if (noInternet) 	{
			// no Internet connection
			Context context = getApplicationContext();

		    // go back to the Startscreen
		    Intent intent = new Intent(getApplicationContext(),SplashActivity.class);
		    // Keeps the simple name with its leading dot, e.g. ".SplashActivity", so it can be
		    // rebuilt in this app's package.
		    String classname = intent.getComponent().getClassName();
            classname = classname.substring(classname.lastIndexOf("."));

		    intent.setClassName(this.getPackageName(), this.getPackageName() + classname);
		    intent.putExtra("Internet", "Internet Problem");
		    // NO_HISTORY keeps the splash screen out of the back stack.
		    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		    try {
		    	context.startActivity(intent);
		    }
		    catch (Exception e) {
		    	// If the rebuilt name cannot be started, it falls back to the explicit class.
		    	Intent splash = new Intent(getApplicationContext(),SplashActivity.class);
		    	splash.putExtra("Internet", "Internet Problem");
		    	splash.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    
			    context.startActivity(splash);
			
		    }

		    return;
			
		}

		else if (noValidFile) {
			// Its OK goes to onClick(DialogInterface, int), which sees noValidFile set and only
			// clears it.
			android.app.AlertDialog.Builder alertbox = new android.app.AlertDialog.Builder(this);
		
			// Set dialog message
			alertbox.setMessage("Technischer Fehler F6")
			.setCancelable(false)
			.setPositiveButton("Ok", this);

			alert = alertbox.create(); 
			alert.show();
			return;
	
		} else {
			// Its OK goes to the same handler, which now saves the content.
			android.app.AlertDialog.Builder alertbox = new android.app.AlertDialog.Builder(this);

			// Set dialog message
			alertbox.setMessage(R.string.offlinemaps_loaded)
				.setCancelable(false)
				.setPositiveButton("Ok", this);

			alert = alertbox.create(); 
			alert.show();
	
		}		
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		// test whether the last download was valid or an error
		if (noValidFile != true) {
			Log.d("OfflineSettingsAction","OfflineMaps save offmaps in onClick(DialogInterface arg0, int arg1)");
			try {
				// Takes the item with code "1" and gives it a type, which init reads on the first
				// item as "map downloaded".
				TravelItem tmp_item = mTravelContent.getTravelItemsFromCode(new String[]{"1"}).get(0);
				tmp_item.setType("1");
				Log.d("OfflineSettingsActivity","OfflineMaps save "+tmp_item.toString());
				
				if (itemCount == 0) {
					Log.d("OfflineSettingsActivity","OfflineMaps save itemCount == 0");
					Button offmap1 = (Button) findViewById(R.id.offlinemap_download_1);
					// hide button 1
					offmap1.setEnabled(false);
					offmap1.setVisibility(View.GONE);
					TextView desc = (TextView) findViewById(R.id.offline_settings_description);
					desc.setVisibility(View.GONE);

				}

				// "isOffmap" marks offline maps as active, which loadTlc shows on the toggle;
				// "offlinemap" keeps the typed content so the next init hides the download button.
				TravelContentRepository.writeContent(this, "isOffmap", mTravelContent);
				TravelContentRepository.writeContent(this, "offlinemap", mTravelContent);
				ToggleButton offMapToggle = (ToggleButton)findViewById(R.id.offline_togglebutton);
				offMapToggle.setChecked(true);
				findViewById(R.id.maps_exists).setVisibility(View.VISIBLE);
				FooterHelper.showHome(this);


			} catch (Exception e) {
				// A failure part-way leaves any UI changes already made in place.
				Log.e(this.getClass().getName(), "Offmap failed to write isOffmap", e);
			}

		} else {
			Log.d("OfflineSettingsAction","Offmap error, dont save");
			// Clearing it here is what lets the next download start without the old error.
			noValidFile = false;
		}
		
	}
	
    private void loadTlc() {
    	try {
            // Reads the stored list first; an empty or missing list falls back to the bundled raw
            // resource and hides the "maps exist" notice.
            mTravelContent = TravelContentRepository.readContent(this, "offlinemap");

            if (mTravelContent.getTravelItems() == null || mTravelContent.getTravelItems().size() == 0) {
                Log.d("OfflineSettingsActivity", "OfflineMaps loadTlc generic");
            	mTravelContent = TravelContentRepository.readContent(getResources(), R.raw.offlinemap, null);
            	findViewById(R.id.maps_exists).setVisibility(View.GONE);
            }
        	List<TravelItem> travelItems = mTravelContent.getTravelItems();
        	int nrOfItems = mTravelContent.getTravelItems().size();
        	for (int i = 0; i<nrOfItems;i++) {
        		// Every item gets the headline "hl".
        		travelItems.get(i).setHeadline("hl");
        	}
            try {
                TravelContent isOffmapFile = TravelContentRepository.readContent(this, "isOffmap");
                // A stored "isOffmap" with at least one item means offline maps are active, so the
                // toggle starts checked.
                if (isOffmapFile!=null && isOffmapFile.getTravelItems()!=null && isOffmapFile.getTravelItems().size()>0) {
                    ToggleButton offmap_toggle = (ToggleButton) findViewById(R.id.offline_togglebutton);
                    offmap_toggle.setChecked(true);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
        catch (Exception e) {
            // On failure mTravelContent keeps whatever the last successful assignment left,
            // possibly null.
            e.printStackTrace();
            return;
        }
    }
    
    public void onDeleteClicked(View deleteButton) {
        // Nothing is deleted until the user confirms.
        deleteEntryConfirm();
    }

    /**
     * Removes the map directory, this destination's tile folder under osmdroid/tiles, and the
     * internal "isOffmap" and "offlinemap" files, then turns the toggle off.
     */
    private void deleteMapData() {
        boolean weDeletedTravelItemFile = false;
        
   	    File mapdir = Environment.getExternalStorageDirectory();
   	    File filepath = new File(mapdir.getAbsolutePath()+"/"+getString(R.string.map_dir)+"/map/");
   	    
        String[] listFiles = filepath.list();
        if (del(filepath)) Log.d("mf_offlinesettings","map data deleted");
        
	    mapdir = Environment.getExternalStorageDirectory();
	    File tilesFolder = new File(mapdir.getAbsoluteFile() + "/osmdroid/tiles/"+"LibOSM_"+destinationCode);
        if(tilesFolder.exists()) {
        	if (del(tilesFolder)) Log.d("mf_offlinesettings","files deleted");
        }
        else {
        	Log.d("mf_offlinesettings","file not found");
        }
        

        // deleteFile returns false when the file is missing as well as when deletion fails.
        weDeletedTravelItemFile = deleteFile("isOffmap");	// delete "isOffmap" which contains tlc
        boolean didDelete = deleteFile("offlinemap");

        // set toggle_switch OFF
        ToggleButton offmap_toggle = (ToggleButton) findViewById(R.id.offline_togglebutton);
        offmap_toggle.setChecked(false);

        // Both files deleted closes the screen; missing "isOffmap" shows DEL02; "isOffmap" deleted
        // but not "offlinemap" shows DEL03.
        if (didDelete==true && weDeletedTravelItemFile==true) {
            finish();
            FooterHelper.showHome(this);
        }
        else if (weDeletedTravelItemFile==false){
        	Toast.makeText(this, getString(R.string.error_occurred)+" DEL02", Toast.LENGTH_LONG).show();
        }
        else {
        	Toast.makeText(this, getString(R.string.error_occurred)+" DEL03", Toast.LENGTH_LONG).show();
        }
    }
    private void deleteEntryConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.offlinemaps_delete_map_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteMapData();
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
	/**
	 * Deletes depth-first, ignoring the children's results; since a directory can only be deleted
	 * once empty, a failed child makes the parent return false.
	 */
	public boolean del(File dir) {
	  if (dir.isDirectory()) {
	    String[] children = dir.list();
	    for (int i = 0; i < children.length; i++) {
	      boolean success = del(new File(dir, children[i]));

	    }
	  }
	   
	  // The directory is now empty so delete it (renamed first)
	      File to = new File(dir.getAbsolutePath() + System.currentTimeMillis());
	      // Each entry is renamed to its path with the current milliseconds appended and then
	      // deleted; if the rename fails, deleting the new path returns false.
	      dir.renameTo(to);
	      if (to.delete())
	        return true;
	    else
	        return false;
	}
	
    /**
     * Checked writes "isOffmap" with the current content; unchecked deletes it. Either way it goes
     * home and finishes on success and stays with an error toast on failure.
     */
    public void onToggleClicked(View toggleButton) {
        boolean on = ((ToggleButton) toggleButton).isChecked();

        if (on) {
            try {
                TravelContentRepository.writeContent(this, "isOffmap", mTravelContent);
                Toast.makeText(this, R.string.offlinemaps_active, Toast.LENGTH_SHORT).show();
                FooterHelper.showHome(this);
                finish();
            } catch (Exception e) {
                Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else {
            boolean didDelete = TravelContentRepository.deleteContent(this, "isOffmap");
            if (didDelete == true) {
                Toast.makeText(this, R.string.offlinemaps_inactive, Toast.LENGTH_SHORT).show();
                FooterHelper.showHome(this);
                finish();
            } else {
                Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show();
            }
        }
    }

	  /**
	   * Extracts each entry of path + zipname under path, giving progress per entry in whole MB
	   * through the shared dialog.
	   */
	  private void unpackZip(ProgressDialog dialog, String path, String zipname) throws Exception
	  {       
	       InputStream is;
	       ZipInputStream zis;
	       
	           String filename;
	           String pathis = path+"/";
	           new File(path).mkdirs();
	           FileInputStream fis = new FileInputStream(path+zipname);
	           is = new BufferedInputStream(fis);
	           zis = new ZipInputStream(is);
	           ByteArrayOutputStream bo= new ByteArrayOutputStream();
	           ZipEntry ze;
	           byte[] buffer = new byte[1024];
	           int count;
		       byte[] mybuf;
		       // Reset because the download left its own megabyte counts here.
		       mProgressStatus = 0;
		       mProgressStatusBevor = 0;
		       // Canonical form with a trailing separator, so a sibling such as "map2" does not
		       // pass the prefix check for "map".
		       String targetDir = new File(path).getCanonicalPath() + File.separator;

	           while ((ze = zis.getNextEntry()) != null) 
	           {
	        	   // getSize is -1 when the size is unknown, giving 0 here; the cast applies
	        	   // before the division.
	        	   final int zeSize = (int) ze.getSize()/1000000;	// size in MB

	       	       mHandler.post(new Runnable() {
	    	            public void run() {
	    	            	progressDialog.setMessage(getString(R.string.p_data_extract));
	    	            	progressDialog.setMax(zeSize);
	    					progressDialog.setProgress(1);
	    				}});

	               filename = ze.getName();

	               // skip entries that would end up outside the target directory
	               if (!new File(pathis+filename).getCanonicalPath().startsWith(targetDir)) {
	                  zis.closeEntry();
	                  continue;
	               }

	               if (!ze.isDirectory())
	               {
	               FileOutputStream fout = new FileOutputStream(pathis+filename); 
	               int bufOut = 0;

	               while ((count = zis.read(buffer)) != -1) 
	               {
	               	bufOut += count;
					mybuf = buffer;
					bo.write(mybuf, 0, count);
        	
	               	// Each chunk passes through bo and is then written out; the reset keeps bo
	               	// holding just one chunk.
	               	fout.write(bo.toByteArray());
	               	bo.reset();
	               	
	   				// Counts the current entry only, e.g. 3,200,000 bytes gives 3.
	   				mProgressStatus = bufOut/1000000;
	   				if (mProgressStatus>mProgressStatusBevor) {
		                mProgressStatusBevor = mProgressStatus;
						mHandler.post(new Runnable() {
		            	public void run() {
	   						progressDialog.setProgress(mProgressStatus);
		            	}});

	   				}

	               }

	               fout.close();
	               }
	               else
	               {
	                  // Need to create directories if not exists, or
	                  // it will generate an Exception...
	                  File fmd = new File(pathis+filename);
	                  fmd.mkdirs();
	               }

	               zis.closeEntry();
	           }

	           zis.close();
	           bo.close();
	   }
	  


}
