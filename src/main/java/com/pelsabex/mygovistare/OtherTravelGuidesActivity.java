/*
 * Lists the travel guides already unpacked in app storage next to the guides a backend offers, and
 * lets the user open one, unlock it by code, buy it or download it. DownloadDestinationListTask
 * fetches the server list, initAdapter merges it with the local guide folders, and initList binds
 * the result to the list. Code lookups and downloads run on worker threads that only set shared
 * flag fields and then dismiss a progress dialog, so onDismiss reads those flags to pick the next
 * step. After a guide is unpacked, the user is offered offline maps, which pass through a
 * permission check and getOffmapsContentMapsforge before SplashActivity is restarted. Purchases go
 * through a static IabHelper that getInventory sets up, and its owned SKUs decide what the buy
 * button does.
 */
package com.pelsabex.mygovistare;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.ImageActivity;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.SplashActivity;
import com.wellatix.android.guide.StartActivity;
import com.wellatix.android.guide.gttg.MenuScreenOtherDestinationsAdapter;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.HeaderHelper;
import com.wellatix.android.guide.helper.ImageDisplayer;
import com.wellatix.android.guide.helper.ImageReceiver;
import com.wellatix.android.guide.helper.LocationHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.helper.MenuHelper;
import com.wellatix.android.guide.menuadapter.AbstractLocationAwareAdapter;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;
import com.wellatix.billing.util.IabHelper;
import com.wellatix.billing.util.IabResult;
import com.wellatix.billing.util.Inventory;
import com.wellatix.billing.util.Purchase;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance acts as the listener for list item clicks, the intro header click, dismissals and
 * button clicks of its own dialogs, and SearchView query events, so several handlers below share
 * the same field state.
 */
public class OtherTravelGuidesActivity extends ImageActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnClickListener,
		SearchView.OnQueryTextListener {

	protected String mTitle;
	/**
	 * Relative request path; getData and getDataSpecial append it to the backend base URL resource
	 * and then add the code and device parameters.
	 */
	public static final String URL_DATA = "provider_v2.php?request_id=get_content_per_code&mode=tlc";
	// Responsible for matching a list of mTravelItems to corresponding
	// activities for displaying content
	private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();
	/**
	 * Comes from the launching intent and is later refilled by initAdapter with the merged guide
	 * list, so its intro item reflects the built content.
	 */
	private DisplayContext mDisplayContext;
	/**
	 * Category value that marks the header rows inserted by setSectionItems; onItemClick ignores
	 * rows carrying it.
	 */
	public static String SECTION_ITEM = "section_item";
	private AbstractLocationAwareAdapter mListAdapter;
	private boolean mLocationEnabled;
	private boolean mFastScrollEnabled;
	private boolean mSearchEnabled;
	private TravelItem mIntroItem;
	private static final int MENU_SEARCH = Menu.FIRST;
	/**
	 * Stays true until initAdapter finds at least one local folder with a main.tlc, and
	 * setSectionItems inserts section headers only after that has happened.
	 */
	private boolean noGuideAvailabe = true;

	private TravelContent mDestinationList;
	private static final int MENU_LOCATION_CONFIG = MENU_SEARCH + 1;
	/**
	 * Value matched in onRequestPermissionsResult to recognise the storage permission request made
	 * by requestPermission.
	 */
	private static final int PERMISSION_REQUEST_CODE = 32177;

	AlertDialog alert;

	/**
	 * Spinner shown while onQueryTextSubmit waits before searching; the delayed UI runnable
	 * dismisses it.
	 */
	private ProgressDialog waitDialog;
	private String mLastQuery = "";
	/* VP Init */
	private Handler mHandler = new Handler();
	/**
	 * Written by the download and unzip worker threads and read inside runnables posted to
	 * mHandler, which push it into the progress dialog on the UI thread.
	 */
	int mProgressStatus = 0;
	/**
	 * Applied as both the connect and the read timeout, in milliseconds, by callUrl and
	 * confirmDownloadCall.
	 */
	private static final int TIMEOUT = 8000; // TimeOut for Connections in milliseconds
	/**
	 * This flag group is written by worker threads and read in onDismiss; branches set only the
	 * flags they touch, so values left from an earlier attempt stay until overwritten.
	 */
	String errorMessage = null;
	boolean noValidCode = false;
	boolean noValidZip = false;
	boolean finishZip = false;
	boolean startLoadingZip = false;
	/**
	 * Filled from the first two ampersand-separated fields of a successful backend reply;
	 * getContent downloads contentURL and unpacks it into a folder named contentCode.
	 */
	String contentURL = null;
	String contentCode = null;

	ProgressDialog progressDialog;

	/**
	 * Set by the cancel button of the map download dialog; the download loop polls it after each
	 * buffer and onDismiss uses it to restart the splash screen.
	 */
	boolean userCancel = false;
	boolean noValidFile = false;
	boolean finishOffmaps = false;
	/**
	 * Filled by loadOffmapsTlc on the map worker thread; the dialog click handler later marks its
	 * first item and writes it back as "offlinemap".
	 */
	TravelContent mOffmapsTravelContent;
	/**
	 * Progress dialog of getData and getDataSpecial; its dismissal from the worker thread is what
	 * triggers onDismiss.
	 */
	private ProgressDialog dialog;
	AlertDialog mDialog;
	/**
	 * Last whole megabyte count posted to the progress dialog, so a UI update is posted only when
	 * the count grows rather than once per buffer.
	 */
	int mProgressStatusBevor = 0;
	int mFullFileSize = 0;
	/**
	 * Code reported to the backend by confirmDownloadCall after an unzip attempt; getData and
	 * getDataSpecial overwrite it on each call.
	 */
	String mDownLoadCode = "";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The shared SearchItems store is cleared and reloaded for this screen before anything
		// else reads it; onResume repeats the same reset.
		super.onCreate(savedInstanceState);
		// für startseite searchengine löschen:
		SearchItems.getInstance().delmTravelItemMap();
		SearchItems.getInstance().setmLoaded(false);
		SearchItems.getInstance().ensureLoadedOtherTravelGuides(getResources(), getPackageName(), OtherTravelGuidesActivity.this);
		SearchItems.hasToBeUpdated = true;
		
		final Bundle bundle = getIntent().getExtras();
		mTitle = getString(R.string.all_travel_destinations);
		// The launching intent must carry extras with a "tlc.displaycontext" entry; without
		// extras, getSerializable fails here with a NullPointerException.
		mDisplayContext = (DisplayContext) bundle.getSerializable("tlc.displaycontext");
		mIntroItem = mDisplayContext.getIntroItem();
		mLocationEnabled = mDisplayContext.isLocationEnabled();
		mFastScrollEnabled = bundle.getBoolean("fastscroll.enabled", false);
		mSearchEnabled = bundle.getBoolean("search.enabled", true);
		// Window features must be requested before any content view is set, which is why this
		// comes before init() calls setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle(mTitle);

		// The home-as-up arrow is enabled only when an action bar exists and the intent does not
		// ask to hide it.
		boolean disableHome = getIntent().getExtras().getBoolean("DISABLE_HOME");
		if (this.getActionBar() != null && !disableHome) {
			this.getActionBar().setHomeButtonEnabled(true);
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		 
		// Maximum heap size in kilobytes
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memClass / 8;

        // Entries are weighed in kilobytes to match cacheSize. For example, a 64 MB heap gives a
        // limit of 65536 / 8 = 8192 KB, and a 200x200 ARGB_8888 bitmap of 160000 bytes counts as
        // 156 KB.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
        	@Override
        	protected int sizeOf(String key, Bitmap bitmap) {
        		// The cache size will be measured in kilobytes rather than
        		// number of items.
        		return bitmap.getByteCount() / 1024;
        	}
        };

		// The layout is inflated and the list download starts before billing setup; both finish
		// asynchronously, so mOwnedSkus can still be null when the list first appears.
		init();
		getInventory();
	}
	

/**
 * Static, so every instance shares one cache; each onCreate replaces it and onDestroy sets it to
 * null, which is why both accessors check for null.
 */
private static LruCache<String, Bitmap> mMemoryCache;

/**
 * Adds a bitmap only when the key is not cached yet, so a repeated key keeps its first bitmap and
 * its LRU position is refreshed by the lookup.
 */
public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
    if (getBitmapFromMemCache(key) == null) 
        if (mMemoryCache != null) {
            mMemoryCache.put(key, bitmap);
        }
}

/**
 * Returns null both on a cache miss and after onDestroy has cleared the cache.
 */
public static Bitmap getBitmapFromMemCache(String key) {
    if (mMemoryCache!=null)
    	return mMemoryCache.get(key);
    return null;	
}

	@Override
	public void onImageReceived(ImageDisplayer imageDisplayer){
		// Called by the image loader; the displayer is run on the UI thread to show the bitmap,
		// and the bitmap is cached under the displayer's filename.
		runOnUiThread(imageDisplayer);
		addBitmapToMemoryCache(imageDisplayer.filename, imageDisplayer.bmp);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The shared start menu is reused here, with its search item forced visible and its
		// SearchView routed to this activity's query callbacks.
		MenuActionsHelper.createMenu(this, menu, R.menu.start);
		MenuItem search = menu.findItem(R.id.action_bar_search);
		if (search != null) {
			search.setVisible(true);
			SearchView searchView = (SearchView) search.getActionView();
			if (searchView != null) {
				searchView.setOnQueryTextListener(this);
			}
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Shared menu actions get the first chance; otherwise search opens the system search and
		// home returns to the start screen. Every path reports the item as handled.
		if(MenuActionsHelper.onSelect(this, item)){
			return true;
		}
		if (item.getItemId() == R.id.action_bar_search) {
			onSearchRequested();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, MenuHelper.getStartActivity(this));
			// The substring keeps the leading dot. For example, a class "com.a.b.Start" yields
			// ".Start", which is then re-rooted into this app's package as "<package>.Start".
			String simple = intent.getComponent().getClassName().substring(
				intent.getComponent().getClassName().lastIndexOf(".")
			);
			intent.setClassName(getPackageName(), getPackageName() + simple);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				startActivity(intent);
			} catch (Exception e) {
				// If the re-rooted start activity cannot be launched, StartActivityGrid is opened
				// as a fresh task instead.
				Intent i = new Intent(this, StartActivityGrid.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		}
		return true;
	}
	
	// IAB Helper
	private static IabHelper mHelper;

	/**
	 * Static entry point so code outside this activity can forward a billing result to the shared
	 * helper; it relies on getInventory having created mHelper.
	 */
	public static void onResult(int requestCode, int resultCode, Intent data) {
		Log.e("mHelper", "IAP onResult wurde aufgerufen");
		mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Disposes the shared helper and clears it; the purchase and inventory callbacks check for
	 * null and stop once this has run.
	 */
	public static void closeBillingHelper(){
    	Log.e("mHelper", "IAP Helper wird geschlossen");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        // Location updates are switched off in a posted runnable instead of directly inside
        // onPause.
        if (mLocationEnabled && mListAdapter != null) {
            // Location updates are disabled from a posted runnable
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mListAdapter.disableLocationUpdates();
                }
            });
        }

    }


	/**
	 * Called when the activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static bitmap cache, so any activity still holding cached bitmaps loses
		// access through the getters.
		mMemoryCache=null;

	}
	
    @Override
    protected void onResume() {
	super.onResume();

	// Restores the plain title and re-enables location updates through a posted runnable,
	// mirroring onPause.
	if (mLocationEnabled && mListAdapter != null) {
	    setTitle(mTitle);
	    new Handler().post(new Runnable() {

		@Override
		public void run() {
		    mListAdapter.enableLocationUpdates();
		}
	    });
	}
	// für startseite searchengine laden:
	SearchItems.getInstance().delmTravelItemMap();
	// Marking the store as not loaded forces ensureLoadedOtherTravelGuides to rebuild it each time
	// the activity returns to the foreground.
	SearchItems.getInstance().setmLoaded(false);
	SearchItems.getInstance().ensureLoadedOtherTravelGuides(getResources(), getPackageName(), OtherTravelGuidesActivity.this);
	SearchItems.hasToBeUpdated = true;
    }

    /**
     * Appends the formatted accuracy to the title only when a location with accuracy is available;
     * otherwise the current title is left unchanged.
     */
    public void updateTitle(Location location) {
	Log.i(getClass().getName(), "location accuracy: " + (location != null && location.hasAccuracy()));
	if (location != null && location.hasAccuracy()) {
	    setTitle(mTitle + " / " + getString(R.string.location_accuracy) + " "
		    + LocationHelper.formatMeters(location.getAccuracy()));
	}
    }

	/**
	 * Only inflates the layout and starts the background list download; the list itself is filled
	 * later from DownloadDestinationListTask.onPostExecute.
	 */
	void init() {
		setContentView(R.layout.main);
		new DownloadDestinationListTask().execute();
	}

	/**
	 * Reports false when the connectivity service or an active network is missing; a network that
	 * is still connecting counts as online.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (cm != null) {
			if (cm.getActiveNetworkInfo() != null) {
				return cm.getActiveNetworkInfo().isConnectedOrConnecting();
			}
		}
		return false;
	}

	/**
	 * The footer stub is inflated only when the application reports content as available, and it
	 * shows the activity title.
	 */
	protected void initFooter() {
		if (((TTG_App) this.getApplicationContext()).isContentAvilable()) {
			ViewStub footer_stub = (ViewStub) findViewById(R.id.footer_stub);
			footer_stub.setLayoutResource(R.layout.footer_text);
			View inflated = footer_stub.inflate();
			TextView footer_text = (TextView) inflated.findViewById(R.id.footer_text);
			footer_text.setText(mTitle);

			FooterHelper.adaptHome(this, inflated);
		}
	}

	/**
	 * Builds the list from the server JSON plus the guide folders found locally, then always calls
	 * initList, even after a parse failure.
	 */
	void initAdapter(String _result) {
		/* Convert _result in an ArrayList with TravelItems */
		ArrayList<TravelItem> mTravelItems = new ArrayList<TravelItem>();
		TravelItem pTravelItem;
		try {
			// A reply with an "error" key leaves the server list empty. A missing required field
			// throws into the outer catch, which keeps the items parsed before it.
			JSONObject _jdata = new JSONObject(_result);
			if (!_jdata.has("error")) {
				JSONArray _destinations = _jdata.getJSONArray("destinations");
				for (int i = 0; i < _destinations.length(); i++) {
					JSONObject jdestination = _destinations.getJSONObject(i);
					pTravelItem = new TravelItem();
					// The server sends the code as a number, and it is stored as a string.
					pTravelItem.setCode("" + jdestination.getInt("code"));
					pTravelItem.setCat(jdestination.getString("cat"));
					pTravelItem.setType(jdestination.getString("type"));
					pTravelItem.setHeadline(jdestination.getString("headline"));
					pTravelItem.setDescription(jdestination.getString("beschreibung"));
					pTravelItem.setContentcode(jdestination.getString("contentcode"));
					// The four optional fields are read separately, so a missing key only leaves
					// that property unset instead of stopping the whole item.
					try {
						pTravelItem.setContentAuthor(jdestination.getString("contentauthor"));
					} catch (Exception e) {
					}
					try {
						pTravelItem.setEventdate(jdestination.getString("date"));
					} catch (Exception e) {
					}
					try {
						pTravelItem.setContactData(jdestination.getString("kontaktdaten"));
					} catch (Exception e) {
					}
					try {
						pTravelItem.setBookingWebsite(jdestination.getString("bookingwebsite"));
					} catch (Exception e) {
					}

					mTravelItems.add(pTravelItem);
				}

			}
		} catch (Exception e) {
		}
				
		// Second phase: merge local and server guides into one ordered list; any failure here is
		// swallowed and leaves mListAdapter as it was.
		try {

    	TravelContent travelContent = new TravelContent();
    	
    	TravelItem othTravelItem = new TravelItem();
    	othTravelItem.setDescription(getString(R.string.intro_text));
    	// The intro header text comes from a string resource rather than from the server.
    	travelContent.setIntroItem(othTravelItem);
    	
    	// Server items with the same category share one map key and later puts win, so reversing
    	// first keeps the earliest one. For example, [X(cat A), Y(cat A)] is reversed to [Y, X],
    	// and X remains.
    	Collections.reverse((List<?>) mTravelItems);
    	
    	// The TreeMap orders entries by their string key, which both groups local before server
    	// guides and sorts each group by category.
    	TreeMap<String, TravelItem> mTravelItemMap = new TreeMap<String, TravelItem>();
    	
    	/* Suche nach Reiseführern, die bereits auf dem Gerät geladen sind */
		File[] files;
		File rootFile = getFilesDir();
		Log.d("VP", "VP OR File Dir: " + rootFile.getPath());

		// Only direct subfolders of the app files directory are treated as guide candidates, and
		// only those holding a main.tlc.
		files = rootFile.listFiles();

		for (int x = 0; x < files.length; x++) {
			Log.d("VP", "VP OR FILE EXPLORER " + files[x].getName() +" isDir:"+ files[x].isDirectory());

			if (files[x].isDirectory()) {

				File f = new File(getFilesDir(), files[x].getName() + "/main.tlc");

				if (f.exists()) {

					String _cc = files[x].getName();
					Log.d("VP", "VP Otherdestionation: exists - " + _cc);

					TravelItem otherTI = new TravelItem();
					otherTI.setCode(_cc);
					otherTI.setContentcode(_cc);
					
					String _cat = "Reiseziel";
					try {
						// The display category is read from the first item of the guide's
						// author.tlc; if that fails, the default category is kept.
						TravelContent tc = TravelContentRepository.readContentFromRoot(getApplicationContext(), files[x].getName() + "/author.tlc", null);
						_cat = tc.getTravelItems().get(0).getCat();
					} catch (Exception e) {
					}
					
					otherTI.setCat(_cat);
					otherTI.setImage(_cc + ".jpg");
					otherTI.setAuthor(getString(R.string.other_guides_downloaded));
					
					// The modification time of the guide's main.tlc is shown as the "loaded" date
					// in the headline.
					Date d = new Date(new File(getFilesDir(), _cc + "/main.tlc").lastModified());
					// The pattern kk counts hours 1 to 24, so a guide saved at 00:30 shows as
					// 24:30.
					SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy kk:mm");
					Calendar cal = Calendar.getInstance();
					String _dateStr =  getString(R.string.rz_list_subline_loaded)+ " " +  sdf.format(d);

					otherTI.setHeadline("" + _dateStr);
					// A "1" prefix sorts local guides before the "2"-prefixed server guides. For
					// example, "1Rome123" comes before "2Rome". The code is part of the key so two
					// local guides with one category both survive.
					mTravelItemMap.put("1"+otherTI.getCat()+otherTI.getCode(), otherTI);
					noGuideAvailabe = false;
				}
			}
		}

        	String _appPartnerIDwithoutProvider = getString(R.string.app_partner_id).replace("_", "");
   
        	/* Reiseführer vom Server */
        	for (TravelItem li:mTravelItems){
				li.setAuthor(getString(R.string.other_guides_other));
				li.setHeadline(getString(R.string.rz_list_subline));
				// Server guides are keyed only by category, so a server guide never replaces a
				// local one but does replace another server guide of the same category.
				mTravelItemMap.put("2" + li.getCat(), li);
			}

			ArrayList<TravelItem> mTravelItemList = new ArrayList<TravelItem>();
			mTravelItemList.addAll(mTravelItemMap.values());
			
			travelContent.setTravelItems(mTravelItemList);
			// Header rows are inserted after sorting, so each header precedes a run of items that
			// share an author label.
			travelContent.setTravelItems(setSectionItems(travelContent.getTravelItems()));
			mDisplayContext.setItems(travelContent);
			mIntroItem = mDisplayContext.getIntroItem();
			// The adapter calls back into this activity, and the list rows use the other-guides
			// layout.
			mListAdapter = new MenuScreenOtherDestinationsAdapter(getApplicationContext(),
			    	R.layout.menu_screen_other_guides, travelContent.getTravelItems(), this);
			mListAdapter.setCallback(this);
			
		} catch (Exception e) {
		}		
		// Runs after both the success and failure paths; it dereferences mListAdapter, so this
		// relies on the adapter having been built.
		initList();
	}

	/**
	 * Walks the sorted items and starts a new section whenever the author label changes. For
	 * example, [A(D), B(D), C(O)] becomes [header D, A, B, header O, C].
	 */
	private List<TravelItem> setSectionItems(List<TravelItem> pTravelItems) {
		System.gc();
		List<TravelItem> _mTravelItems = new ArrayList<TravelItem>();

		TravelItem tiSub_old = null;
		for (int i = 0; i < pTravelItems.size(); i++) {
			final TravelItem tiSub = pTravelItems.get(i);

			// Compares author labels, which initAdapter sets to one of two resource strings, so at
			// most two headers appear.
			if (tiSub_old == null || (tiSub_old != null && !tiSub_old.getAuthor().equals(tiSub.getAuthor()))) {
				String _super = tiSub.getAuthor();
				// With no local guides found, no headers are added and the list holds only server
				// items.
				if(!noGuideAvailabe){
					TravelItem tiSuper = new TravelItem();
					tiSuper.setCat(SECTION_ITEM);
					tiSuper.setType(_super);
					tiSuper.setHeadline(_super);
					
					_mTravelItems.add(tiSuper);
				}
			}
			_mTravelItems.add(tiSub);

			tiSub_old = tiSub;
		}

		return _mTravelItems;
	}

	/**
	 * Hands the location service to the adapter when one exists; without an adapter this does
	 * nothing.
	 */
	void initLocation() {
		LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (mListAdapter != null) {
			mListAdapter.init(mLocationManager);
		}
	}

	/**
	 * Initialize the list
	 */
	void initList() {
		
		// The header, its expand behaviour and the code entry field are wired only when an intro
		// item exists.
		if (mIntroItem != null) {
			HeaderHelper headerHelper = new HeaderHelper(this);
			
			headerHelper.setupOneAppHeader(mIntroItem);
		
			TextView tv = (TextView) findViewById(R.id.contentmaintext);
			ImageView iv = (ImageView) findViewById(R.id.contentmainexpand);

			// The header text and expander react to clicks only if the intro item has any contact
			// or position detail to show.
			if (mIntroItem.getPhone() != null || mIntroItem.getEmail() != null || mIntroItem.getContactData() != null
				|| mIntroItem.getWebsite() != null || mIntroItem.getLatitude() != null
				|| mIntroItem.getLongitude() != null) {
				tv.setOnClickListener(this);
				iv.setOnClickListener(this);
			}
			
			
			// For one partner id the header starts expanded, with the "max" tag, the maximized
			// icon and up to 100 text lines.
			if (getString(R.string.app_partner_id).equalsIgnoreCase("706_PELSABEX")){
			    /* Pfeil nach unten standardmäßig gesetzt */
			    iv.setTag("max");
			    iv.setImageResource(R.drawable.expander_ic_maximized);
			    tv.setMaxLines(100);
			}
			
		
			/* onClickListener für die Code Eingabe */
			View btnCommit = findViewById(R.id.other_destiantions_code_commit); 
			// The typed code is sent with an empty custom message; it is non-null, so getData
			// shows an empty text in place of the server message unless the reply contains
			// status=4000.
			btnCommit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText etCode = (EditText) findViewById(R.id.other_destinations_code_input);
					String inputCode = etCode.getText().toString();
					getData(inputCode,"", null);
				}
			});
		}

		// The adapter is bound only when it has items; an empty result leaves the list view
		// without an adapter.
		if (mListAdapter.getmTravelItems() != null && mListAdapter.getmTravelItems().size()>0) {
			final ListView listView = getListView();
			listView.setAdapter(mListAdapter);
			listView.setOnItemClickListener(this);
			listView.setFastScrollEnabled(true);
		}
	}

	/**
	 * Resolves and caches the display intent per item. A failure is logged and returns null
	 * without caching, so the next call tries again.
	 */
	synchronized Intent lookupContext(final TravelItem pTravelItem) {
		Intent ret = mContextMap.get(pTravelItem);
		if (ret == null) {
			try {
				ret = DisplayController.handle(getApplicationContext(), pTravelItem);
				mContextMap.put(pTravelItem, ret);
			} catch (Exception e) {
				Log.e(StartActivity.class.getName(), "failed to show load travelitem context", e);
			}
		}

		return ret;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TravelItem pTravelItem = (TravelItem) parent.getItemAtPosition(position);

			// Header rows created by setSectionItems are skipped; a null category still counts as
			// a normal item.
			if (pTravelItem.getCat() == null || !pTravelItem.getCat().equals(SECTION_ITEM)) {

				// Website values starting with "market" are opened as a view intent for the store
				// link instead of loading a guide.
				if (pTravelItem.getWebsite() != null && pTravelItem.getWebsite().startsWith("market")) {
					
					final Intent _intent = new Intent(Intent.ACTION_VIEW);
					_intent.setData(Uri.parse(pTravelItem.getWebsite()));
					startActivity(_intent);
					
				} else {

						// A guide whose folder already has main.tlc is made the current content
						// and the app restarts from SplashActivity in a cleared task.
						File f = new File(getFilesDir(), pTravelItem.getCode() + "/main.tlc");
						if (f.exists()) {
							/* Reiseführer ist bereits geladen */
							TTG_App.saveProp(this,TTG_App.PROP_CONTENTCODE, pTravelItem.getCode()); 

							Intent intent = new Intent(getApplicationContext(),SplashActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("Reload", getString(R.string.reload_app));
							startActivity(intent);
		
						} else if (pTravelItem.getContentcodes() != null && new File(getFilesDir(), pTravelItem.getContentcodes()[0] + "/main.tlc").exists()) {
							// Otherwise the first of the item's alternative content codes is
							// tried, with the same restart when its main.tlc exists.
							TTG_App.saveProp(this,TTG_App.PROP_CONTENTCODE, pTravelItem.getContentcodes()[0]);
							
							Intent intent = new Intent(getApplicationContext(),SplashActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("Reload", getString(R.string.reload_app));
							startActivity(intent);
	
							
						}else {
							//Im Fall der IAP ueber IAB
							showDestinationDetail(pTravelItem);
						}
					}
			}
	}

	/**
	 * Codes listed in the iap_excludes resource go straight to the code entry dialog; all others
	 * get the detail dialog with buy and code options.
	 */
	private void showDestinationDetail(TravelItem pTravelItem) {
		Log.d(OtherTravelGuidesActivity.class.getName(),"VP showDestinationDetail");

		CharSequence[] noStoreChecks = getResources().getTextArray(R.array.iap_excludes);
		List<CharSequence> noStoreChecksList = Arrays.asList(noStoreChecks);
		if (noStoreChecksList.contains(pTravelItem.getCode())) {
			getCode(pTravelItem);
		} else {
			showDestinationDetailDialog(pTravelItem);
		}
	}

	/**
	 * The dialog is shown before its views are looked up, because findViewById on it works only
	 * after show() has inflated the set view.
	 */
	private void showDestinationDetailDialog(final TravelItem pTravelItem) {
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		LayoutInflater inflater = getLayoutInflater();
		mDialog.setView(inflater.inflate(R.layout.destination_detail, null));
		mDialog.show();

		TextView destination_header = (TextView) mDialog.findViewById(R.id.destination_header);
		destination_header.setText(pTravelItem.getCat());

		TextView destination_language = (TextView) mDialog.findViewById(R.id.destination_language);
		destination_language.setText("deutsch");

		TextView destination_author = (TextView) mDialog.findViewById(R.id.destination_author);
		destination_author.setText(pTravelItem.getContentAuthor());

		TextView destination_apperance = (TextView) mDialog.findViewById(R.id.destination_apperance);
		destination_apperance.setText(pTravelItem.getEventdate());

		TextView destinationheader = (TextView) mDialog.findViewById(R.id.menu_screen_detail_header);
		destinationheader.setText(pTravelItem.getCat());

		// Turns the server's #LB# markers into newlines; this also changes the item itself, so a
		// second opening finds no markers left.
		pTravelItem.setDescription(pTravelItem.getDescription().replace("#LB#", "\n"));

		TextView destinationbody = (TextView) mDialog.findViewById(R.id.menu_screen_detail_text);
		destinationbody.setText(pTravelItem.getDescription());
				
		String language = Locale.getDefault().getLanguage();

		ImageView imgDytext = (ImageView) mDialog.findViewById(R.id.img_cover);
		// The cover is looked up by item code. On a miss the image view is hidden and
		// ImageReceiver fetches the thumbnail from the partner-specific URL, which calls
		// onImageReceived when done.
		Bitmap bmp = getBitmapFromMemCache(pTravelItem.getCode());
		if (bmp !=null){
			imgDytext.setImageBitmap(bmp);
		}else{
			imgDytext.setVisibility(View.GONE);
			String _appPartnerIDwithoutProvider = getString(R.string.app_partner_id).replace("_", "");
	    	String filename = getString(R.string.image_url_destination_thumbnail) + "/" + _appPartnerIDwithoutProvider + "/" + pTravelItem.getCode();
			new ImageReceiver(filename, this, imgDytext, this);
		}

		ImageView imgCode = (ImageView) mDialog.findViewById(R.id.img_code);
		// Items with a booking website use the premium request without a user code; all others ask
		// the user for a code first.
		imgCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pTravelItem.getBookingWebsite() != null) {
					getDataSpecial(pTravelItem);
				} else {
					getCode(pTravelItem);
				}
			}
		});

		ImageView imgBuy = (ImageView) mDialog.findViewById(R.id.img_buy);
		// For two partner ids the buy button is hidden instead of wired; items with a booking
		// website also hide it below.
		if (!getString(R.string.app_partner_id).equalsIgnoreCase("706_GAIA")
				&& !getString(R.string.app_partner_id).equalsIgnoreCase("706_ALDIRELOADED")) {
			imgBuy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					purchaseDestination(pTravelItem);
				}
			});
		} else {
			imgBuy.setVisibility(View.INVISIBLE);
		}
		if (pTravelItem.getBookingWebsite() != null && mDialog != null) {
			imgBuy.setVisibility(View.INVISIBLE);
		}
		
		// Applied last so an owned SKU can rewire the buy button to download instead of purchase.
		switchBuyButton(pTravelItem);
	}

	List<String> mOwnedSkus;

	/**
	 * Does nothing until the inventory query has filled mOwnedSkus or while no detail dialog
	 * exists; an owned SKU relabels the buy button and makes it load the package.
	 */
	public void switchBuyButton(final TravelItem pTravelItem) {
		if (mOwnedSkus != null) {

			// Get the current SKU for the passed item
			String skuName = "";
			// Same derivation as getSKUName. For example, code "12_345" gives
			// "<package>.premium.345"; a code without an underscore gives index 0 and so uses the
			// whole code.
			int sku = pTravelItem.getCode().lastIndexOf("_") + 1;
			skuName = getPackageName() + ".premium." + pTravelItem.getCode().substring(sku);

			// Check the SKUs owned list for this SKU
			if (mOwnedSkus.contains(skuName)) {
				if(mDialog != null){

					TextView destination_buy = (TextView) mDialog.findViewById(R.id.lbl_btn_buy);
				
					destination_buy.setText("Reiseführer");
					destination_buy = (TextView) mDialog.findViewById(R.id.lbl_btn_buy2);
					destination_buy.setText("jetzt laden");

					ImageView imgBuy = (ImageView) mDialog.findViewById(R.id.img_buy);
					imgBuy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadRZPackage(pTravelItem);
					}
					});

				}
			}
		}
	}

	/**
	 * The premium flag is appended to the code value itself, so it reaches the backend as an extra
	 * query parameter; a null custom message keeps the server's error text.
	 */
	public void loadRZPackage(TravelItem item) {
		getData(item.getContentcode()+"&premium=true",null,item);

	}

	private String getSKUName(TravelItem pTravelItem) {
		int sku = pTravelItem.getCode().lastIndexOf("_") + 1;
		String skuName = getPackageName() + ".premium." + pTravelItem.getCode().substring(sku);
		return skuName;
	}

	public void purchaseDestination(TravelItem pTravelItem) {	
		
		Log.e("inapp-kauf","IAP Der Kaufen Button wurde betaetigt fuer folgenden SKUCode: "+getSKUName(pTravelItem));
		requestSkuPurchase(pTravelItem);
	}

	/**
	 * Starts the purchase through the shared helper; the result arrives in the listener below
	 * after onActivityResult forwards the store's reply to the helper.
	 */
	private void requestSkuPurchase(final TravelItem pTravelItem) {

		String skuName = getSKUName(pTravelItem);

		try {

			// The request code and payload string passed here are handed to the helper and are not
			// checked elsewhere in this activity.
			mHelper.launchPurchaseFlow(this, skuName, 10101, new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					

					Log.d("Echt-kauf", "IAP Purchase finished: " + result + ", purchase: " + purchase);
					if (mHelper == null)
						return;

					if (result.isFailure()) {
						Log.d("Echt-kauf", "IAP Fehler beim kauf purchasing: " + result);

						if (result.getResponse() == 7) {
							// Nr 7 bedeutet: item bereits gekauft
							loadRZPackage(pTravelItem);
						}
						return;
					}
					if (!verifyDeveloperPayload(purchase)) {
						Log.d("Echt-kauf", "IAP Error purchasing. Authenticity verification failed.");
						return;
					}

					Log.d("Echt-kauf", "IAP Purchase successful.");

					// After a successful purchase the package is fetched, the dialog button is
					// switched, and the inventory is queried again to refresh mOwnedSkus.
					loadRZPackage(pTravelItem);
					switchBuyButton(pTravelItem);
					getInventory();
				
				}	
			}, "12121");
		} catch (Exception e) {
			// An IllegalStateException from the helper clears its in-progress flag so that a later
			// purchase or query can be started.
			if (e instanceof IllegalStateException) {
				Log.e("IllegalStateException", "IAP " + e.getMessage());
				mHelper.flagEndAsync();
			}
			Log.e("Echt-kauf", "IAP " + e.getMessage());
			
		}
		Log.d("Echt-kauf", "IAP ** requestSkuPurchase abgeschlossen **");
	}

	/**
	 * Creates a new shared helper on each call, replacing any earlier one, then sets it up and
	 * queries owned items; the result is only stored in mOwnedSkus.
	 */
	private void getInventory() {
		Log.i("Inventory", getString(R.string.base64EncodedPublicKey));
		mHelper = new IabHelper(this, getString(R.string.base64EncodedPublicKey));
		
		try {
			// Setup runs asynchronously; a failed setup only logs and leaves mOwnedSkus unchanged.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						@Override
						public void onIabSetupFinished(IabResult result) {
							Log.d("Inventory", "IAP Setup Helper finished.");
							if (!result.isSuccess()) {
								Log.d("Inventory", "IAP onIabSetupFinished error " + result.getMessage());
								return; // Fehler
							}
							// Have we been disposed of in the meantime? If so, quit.
							if (mHelper == null)
								return;

							Log.d("Inventory", "IAP Setup successful. Querying inventory. Bestandsabfrage Start **");
							// The false argument asks for owned items only, without product
							// details.
							mHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
										public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
											Log.d("Inventory", "IAP Query inventory finished.");

											// Have we been disposed of in the meantime? If so, quit.
											if (mHelper == null)
												return;

											// Is it a failure?
											if (result.isFailure()) {
												Log.d("Inventory", "IAP Failed to query inventory: " + result);
												return;
											}

											Log.d("Inventory", "IAP Query inventory was successful.");

											// Used later by switchBuyButton, whose SKU names
											// follow the "<package>.premium.<suffix>" form.
											mOwnedSkus = inventory.getAllOwnedSkus();
											
											for (String string : mOwnedSkus) {
												Log.d("Inventory", "IAP SKUs die wir besitzen: " + string);
											}
											Log.d("Inventory", "IAP Initial inventory query finished; enabling main UI.");
										}
									});
							Log.d("Inventory", "IAP ** Bestandsabfrage abgeschlossen **");
						}
					});
		} catch (Exception e) {
			Log.e("Inventory", e.getMessage());
		}
	}

	private static boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		// The developer payload is not checked; every purchase is accepted.
		return true;
	}

	/**
	 * Builds the code entry dialog around an EditText; an empty entry shows a toast and reopens
	 * the same dialog, until a code is sent or the user cancels.
	 */
	public void getCode(final TravelItem pTravelItem) {
		AlertDialog.Builder alert = new AlertDialog.Builder(OtherTravelGuidesActivity.this);
		alert.setTitle(pTravelItem.getCat());
		alert.setMessage(R.string.code_input_msg);

		// Set an EditText view to get user input
		LinearLayout ll=new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(dpToPx(20), 0, dpToPx(20), dpToPx(20));
		final EditText input = new EditText(this);
		input.setHint(R.string.code_input_hint);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		p.bottomMargin = dpToPx(10);
		input.setLayoutParams(p);
		ll.addView(input);
		
		// Every partner except one also gets the buy-destination subtext under the input.
		if (!getString(R.string.app_partner_id).equalsIgnoreCase("706_PELSABEX")) {
			View subtextView = LayoutInflater.from(this).inflate(R.layout.buy_destination_subtext ,  null);
			ll.addView(subtextView);
		}
		
		alert.setView(ll);

		alert.setPositiveButton(R.string.my_guide_send_ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String inputuserCode = input.getText().toString();
				// checkCode rejects only null or empty input; any other text goes to the backend,
				// with a null custom message so the server text is kept.
				if(checkCode(inputuserCode)){
					getData(inputuserCode,null,pTravelItem);
				} else {
					getCode(pTravelItem); //call method recursive
				}
			}
		});
		alert.setNegativeButton(R.string.my_guide_send_cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});
		AlertDialog dialog = alert.show();
		// Opens the soft keyboard together with the dialog so the code can be typed at once.
		dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Scales by horizontal dpi over the default 160. For example, xdpi 320 turns 20 dp into 40 px.
	 */
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return px;
	}

	/**
	 * Shows the error toast itself, so callers only decide what happens next.
	 */
	boolean checkCode(String _code) {
		if (_code == null || _code.length() == 0) {
			Toast.makeText(OtherTravelGuidesActivity.this, R.string.code_input_error_msg, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * get the current version code for this app
	 */
	private int getAppVersion() {
		// The own package is always installed, so the lookup failure is rethrown as a
		// RuntimeException rather than handled.
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Asks the backend for the download URL of a code on a worker thread; results go into shared
	 * fields, and dismissing the wait dialog hands control to onDismiss.
	 */
	private void getData(final String pCode, final String pCustomMessage, final TravelItem pTravelItem) {
		mDownLoadCode = pCode;

		String _partnerCode = "";

		// The partner id is taken from the item code. For example, "a_b_c" gives "c" and "a_b"
		// gives "b", while any other underscore count also takes the second part; without an
		// underscore the whole code is used.
		if(pTravelItem != null && pTravelItem.getCode()!=null){
			if(pTravelItem.getCode().indexOf("_")!=-1){
				if( pTravelItem.getCode().split("_").length==3){
					_partnerCode = pTravelItem.getCode().split("_")[2];
				}else{
					_partnerCode = pTravelItem.getCode().split("_")[1];
				}
			}else{
				_partnerCode = pTravelItem.getCode();
			}

		}
		final String _appPartnerId = getString(R.string.app_partner_id);
		final String ca = _partnerCode;
		/* Nachdem Nutzer eine REiseführer-Code angegeben hat loadStart in PrgBarr, dann onDismiss() */
		dialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
		// This activity is the dismiss listener, so onDismiss runs as soon as the worker thread
		// dismisses the dialog.
		dialog.setOnDismissListener(this);
		
		
		Thread thread = new Thread() {
			public void run() {
				try {
					// The user code is inserted into the URL as typed, with no encoding.
					String requestUrl = getString(R.string.url_destinations_backend) + URL_DATA + "&code=" + pCode + "&app_version=" + getAppVersion() + "&did=" + ca + "&pid=" + _appPartnerId + "&device_id=" + TTG_App.loadProp(getApplicationContext(),TTG_App.PROP_DEVICE_CODE);
					Log.e("Wellatix", "URL: " + requestUrl);
					String response = callUrl(requestUrl);
					// callUrl returns this exact value after any failure, having already shown a
					// toast, so no flag is changed and onDismiss acts on whatever flags were set
					// before.
					if(response.equals("status=7000")){
						//offline
					}else{
						if (response.indexOf("status=") != -1){
							
							// An error reply is read as "status=...&message=..."; the second
							// field, stripped of its "message=" prefix, becomes the dialog text.
							String errorMessageStatus = response.split("&")[1];
							
							errorMessage = errorMessageStatus.replaceAll("message=", "");
							// The caller's custom text replaces the server message unless the
							// reply contains status=4000.
							if(response.indexOf("status=4000")==-1 && pCustomMessage!=null)
								errorMessage = pCustomMessage;
							noValidCode = true;
						} else {

							// A success reply is "url&contentCode" with an optional third field; a
							// reply without "&" sets no flag.
							if (response.indexOf("&") != -1){
								String[] buffers = response.split("&");
								contentURL = buffers[0];					
								// The download URL is switched from http to https before use.
								contentURL = contentURL.replace("http:", "https:");
								contentCode = response.split("&")[1];
								if (contentURL != null && contentCode != null) {
									noValidCode = false;
									errorMessage = null;
									startLoadingZip = true;
									// A third field is stored as custom info only when it contains
									// a fixed marker text.
									if (buffers.length > 2 && buffers[2]!=null && buffers[2].indexOf("ALDI") != -1) {
										TTG_App.saveProp(getApplicationContext(), TTG_App.PROP_CUSTOM_INFO, buffers[2]);
									}
								}	
							}
						}
					}
				} catch (Exception e) {
					errorMessage = getString(R.string.error_occurred);
					Log.e("tag", "VP " + e.getMessage());
				}
				// Reached on both success and failure, so onDismiss always runs after a request.
				dialog.dismiss();
			}
		};
		thread.start();
	}
	/**
	 * Same flow as getData for items with a booking website: the request carries the premium flag
	 * and app version but no device or partner ids, and the URL is used without the https rewrite.
	 */
	private void getDataSpecial(final TravelItem item) {
		mDownLoadCode = item.getContentcode();
		/* Nachdem Nutzer eine REiseführer-Code angegeben hat loadStart in PrgBarr, dann onDismiss() */
		dialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
		dialog.setOnDismissListener(this);
		Thread thread = new Thread() {
			public void run() {
				try {
					String requestUrl = getString(R.string.url_destinations_backend) + URL_DATA + "&code=" + item.getContentcode() + "&premium=true" + "&app_version=" + getAppVersion();
					Log.e("Wellatix", "URL: " + requestUrl);
					String response = callUrl(requestUrl);
					if(response.equals("status=7000")){	
					}else{
						if (response.indexOf("status=") != -1){	
							String errorMessageStatus = response.split("&")[1];
							
							errorMessage = errorMessageStatus.replaceAll("message=", "");
							noValidCode = true;
						} else {

							if (response.indexOf("&") != -1){
								String[] buffers = response.split("&");
								contentURL = buffers[0];
								contentCode = response.split("&")[1];
								if (contentURL != null && contentCode != null) {
									noValidCode = false;
									errorMessage = null;
									startLoadingZip = true;
									if (buffers.length > 2 && buffers[2]!=null && buffers[2].indexOf("ALDI") != -1) {
										TTG_App.saveProp(getApplicationContext(), TTG_App.PROP_CUSTOM_INFO, buffers[2]);
									}
								}	
							}
						}
					}
						
				} catch (Exception e) {
					errorMessage = getString(R.string.error_occurred);
					Log.e("tag", "VP " + e.getMessage());
				}
				dialog.dismiss();
			}
		};
		thread.start();
	}

	@Override
	public void onClick(View v) {
		// Handles clicks on the intro header text and expander by opening the intro item's display
		// activity.
		Toast.makeText(this, "onClick", Toast.LENGTH_SHORT).show();
		Intent networkStateIntent;
		try {
			// If lookupContext returned null, the next call throws and the catch returns without
			// opening anything.
			networkStateIntent = lookupContext(mIntroItem);
			if (networkStateIntent.getExtras() != null
					&& networkStateIntent.getExtras().getSerializable("tlc.travelitem") != null) {
				networkStateIntent.putExtra("tlc.title", mTitle);
			} else {
				networkStateIntent.putExtra("tlc.title", mIntroItem.getCat());
			}
		} catch (Exception e) {
			return;
		}
		try {
			startActivity(networkStateIntent);
		} catch (Exception e) {
			// Fallback: resolve the activity class inside this package
			try {
				String simple = networkStateIntent.getComponent().getClassName()
				.substring(networkStateIntent.getComponent().getClassName().lastIndexOf("."));
				networkStateIntent.setClassName(getPackageName(), getPackageName() + simple);
				startActivity(networkStateIntent);
			} catch (Exception e2) {
				// Fallback: resolve the activity class inside the sibling "ttg" package
				try {
					String simple = networkStateIntent.getComponent().getClassName()
					.substring(networkStateIntent.getComponent().getClassName().lastIndexOf("."));

					// For example, with package "com.x.app" and target class "com.y.Foo", the
					// first fallback tries "com.x.app.Foo" and this one tries "com.x.ttg.Foo".
					networkStateIntent.setClassName(getPackageName(), getPackageName().substring(0, getPackageName().lastIndexOf('.') + 1)
					+ "ttg" + simple);

					startActivity(networkStateIntent);
				} catch (Exception e3) {

					try {
						Log.e(this.getClass().getName(), "failed" ,e3);
					} catch (Exception e4) {
					}
				}

			}
		}
	}

	//DialogInterface.OnDismissListener
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		
		// Checks run in a fixed order: code error, broken zip, finished unzip, pending zip
		// download, then a general error. Every alert here uses this activity as its button
		// listener, so its answer goes to onClick(DialogInterface, int).
		if (noValidCode) { // Fehler Nachricht nach der Verbinung zum Server
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(errorMessage).setCancelable(false).setPositiveButton("Ok", this);
			alert = builder.create();
			alert.show(); //go to onClick
		} else if (noValidZip) { // ZIP kaputt oder technischer Fehler
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Technischer Fehler F0Z").setCancelable(false).setPositiveButton("Ok", this);
			alert = builder.create();
			alert.show();
		} else if (finishZip) { // ZipPackage wurde entpackt
			// From here the unpacked guide is made current; the nested checks then cover a
			// cancelled map download, finished maps, failed maps, and maps already present.
			startLoadingZip = false;
			TTG_App.saveProp(this, TTG_App.PROP_CONTENTCODE, contentCode);
			if (userCancel) {
				/* User hat den Download der Offlinemap abgebrochen */
				Intent intent = new Intent(OtherTravelGuidesActivity.this, SplashActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("Reload", "Inhalte werden eingebunden");
				startActivity(intent);
			} else if (finishOffmaps) {
				/* Wenn OfflineMaps fertig geladen wurden */
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.offlinemaps_loaded).setCancelable(false).setPositiveButton("Ok", this);
				alert = builder.create();
				alert.show();

			} else if (noValidFile) {
				/* Laden oder Entpacken der Offlinemaps fehlgeschlagen */
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.error_occurred).setCancelable(false).setNegativeButton("Ok", this);
				alert = builder.create();
				alert.show();
			} else {
				// If the map tiles file is already in the new guide's folder, the app restarts at
				// once instead of offering the map download.
				String filename = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE) + "/offmaps_tiles.tlc";
				File f = new File(getFilesDir(), filename);
				if (f.exists()) {
					Intent intent = new Intent(OtherTravelGuidesActivity.this, SplashActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("Reload", "Inhalte werden eingebunden");
					startActivity(intent);
				} else {
					/* Jetzt wird gefragt, ob das Offlinemap Plugin geladen werden soll */
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.travel_content_loaded).setCancelable(false).setPositiveButton("Ja", this).setNegativeButton("Nein", this);
					alert = builder.create();
					alert.show(); // go to onClick
				}
			}
		} else if (startLoadingZip) { // ZipPaket herunterladen
			// The flag is cleared before the download so the next dismissal, from getContent's
			// progress dialog, is not read as another start.
			startLoadingZip = false;
			getContent();
		} else { // Allgemeine Fehlermeldung
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Allgemeiner Fehler").setCancelable(false).setPositiveButton("Yes", this);
			alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Reads the whole reply into one string with line breaks removed. On any failure it shows a
	 * toast on the UI thread and returns the "status=7000" value that the callers check for.
	 */
	private String callUrl(String pUrl) {		
		Log.d("URL wird aufgerufen", "VP " + pUrl);
		String res = "";
		BufferedReader in = null;
		try {
			URL url = new URL(pUrl);
			URLConnection conn = url.openConnection();
			conn.setReadTimeout(TIMEOUT);
			conn.setConnectTimeout(TIMEOUT);

			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = "";
			while ((line = in.readLine()) != null) {
				// Lines are joined without separators, so a multi-line reply becomes one line
				// before the "&" splitting.
				res += line;
			}
			Log.d("Response: ", "" + res);
		} catch (Exception e) {
			Log.d("Error", "Internet Connection" + e.getClass().toString() + e.getMessage());
			// Called from worker threads, so the toast is shown on the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(OtherTravelGuidesActivity.this, getString(R.string.internet_problem), Toast.LENGTH_LONG).show();
				}
			});
			res ="status=7000";
		} finally {
			closeQuietly(in);
		}
		return res;
	}

	//AlertDialog.onClick
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Handles the buttons of the alerts built in onDismiss; finishOffmaps takes precedence
		// over finishZip because both stay true once maps are done.
		if (finishOffmaps) {
			String filename = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE) + "/offmaps_tiles.tlc";

			// Fix the offlinecontent to work as travelcontent
			List<TravelItem> mTravelItems = mOffmapsTravelContent.getTravelItemsFromCode(new String[]{"1"});
			// The first item found for code "1" gets type "1" before the content is saved; an
			// empty result or a null mOffmapsTravelContent would throw here.
			final TravelItem menu = mTravelItems.get(0);
			menu.setType("1");
			try {
				TravelContentRepository.writeContent(this,"offlinemap", mOffmapsTravelContent);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Intent intent = new Intent(OtherTravelGuidesActivity.this, SplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("Reload", "Inhalte werden eingebunden");
			startActivity(intent);

		} else if (finishZip) {
			// Value -2 is the platform's negative button, which skips offline maps and restarts
			// the app.
			if (which == -2) { // Button "Nein"
				Intent intent = new Intent(OtherTravelGuidesActivity.this, SplashActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("Reload", "Inhalte werden eingebunden");
				startActivity(intent); // Nein
			} else if (checkPermission()) {
				/* Permission granted */
				getOffmaps();
			} else {
				requestPermission();
			}

		}
	}

	/**
	 * Download new content
	 */
	public void getContent() {
		// Without a network the activity shows a toast and closes instead of downloading.
		if (!isOnline()) {
			Toast.makeText(OtherTravelGuidesActivity.this, "Es ist ein Fehler bei der Verbindung aufgetreten.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// set progress bar
		progressDialog = new ProgressDialog(this);
		// The progress dialog shares this activity as dismiss listener, so its dismissal at the
		// end of the download runs onDismiss with finishZip or noValidZip set.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		progressDialog.setOnDismissListener(this);
		progressDialog.show();

		/*
		 * Löscht hotel.tlc und alle Bilder außer den myguide-Bildern
		 */
		Log.d("getContent", "delete hotel.tlc");
		File[] files;
		File rootFile = getFilesDir();
		// Among .tlc files in the files root, only hotel.tlc is deleted; the rest are only logged.
		files = rootFile.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".tlc");
			}
		});
		for (int x = 0; x < files.length; x++) {
			if (files[x].getName() != null) {
				if (files[x].getName().equals("hotel.tlc"))
					files[x].delete();
			}
			Log.d("rootFile ", files[x].getName());
		}

		// Every .jpg in the files root is removed except those whose name contains "img_myguide".
		files = rootFile.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".jpg"); // myguide Images bleiben
			}
		});
		for (int x = 0; x < files.length; x++) {
			if (files[x].getName() != null) {
				if (files[x].getName().indexOf("img_myguide")==-1) {
					files[x].delete();
					Log.d("rootFile ", files[x].getName());
				}
			}
		}

		// The zip is streamed and unpacked in one pass without being saved first; each entry's
		// written size feeds the progress bar.
		new Thread(new Runnable() {
			public void run() {
				ZipInputStream zis = null;
				try {
					URL url = new URL(contentURL);
					Log.d("url aufrufen", " " + url);
					URLConnection con = url.openConnection();
					InputStream is = con.getInputStream();
					zis = new ZipInputStream(is);
					ZipEntry zipEntry = null;
					int total = 0;
					// The content length is the compressed size while totals count unpacked bytes.
					// For example, a length of 2,000,000 with 500,000 bytes written so far shows
					// 25.
					int _full_content_size = con.getContentLength();

					// Temp Deploy
					File tmpDeplyPath = new File(getFilesDir(), contentCode);
					// The target folder is named after the content code, which makes it a guide
					// folder that initAdapter will list later.
					tmpDeplyPath.mkdirs();
					if (!tmpDeplyPath.exists()) {
						throw new Exception("can't rename tmp_zip_dir");
					}

					while ((zipEntry = zis.getNextEntry()) != null) {
						// writeFile wraps any failure in a RuntimeException, which ends the loop
						// and lands in the catch below as a broken zip.
						int _file_size = writeFile(zipEntry, zis);
						total += _file_size;
						mProgressStatus = countProgress(_full_content_size, total);

						mHandler.post(new Runnable() {
							public void run() {
								progressDialog.setProgress(mProgressStatus);
							}
						});
					}
					zis.close();
					finishZip = true;
					noValidZip = false;
				} catch (Exception e) {
					e.printStackTrace();
					noValidZip = true;
				} finally {
					closeQuietly(zis);
				}
				// The download is reported to the backend whether unzipping succeeded or not,
				// before the dialog is closed.
				confirmDownloadCall();
				Log.i("Wellatix", "confirm abgeschlossen, jetzt wird der Dialog geschlossen");
				progressDialog.dismiss();
			}
		}).start();
	}

	/**
	 * Write the file
	 * 
	 * @param pZipEntry
	 * @param pZis
	 * @return size of file
	 */
	public int writeFile(ZipEntry pZipEntry, ZipInputStream pZis) {
		// Copies the current zip entry into the content folder. The read loop ends when
		// ZipInputStream reports the end of this entry, and the return value is the number of
		// bytes written.
		byte buffer[] = new byte[2048];
		int total = 0;
		try {
			String destdir = getApplicationContext().getFilesDir() + "/" + contentCode + "/";
			String filePath = destdir + pZipEntry.getName();

			// Entry names are resolved through resolveZipEntry, so a name leading outside the
			// content folder raises an exception before any file is written.
			File target = resolveZipEntry(destdir, pZipEntry.getName());
			if (pZipEntry.isDirectory()) {
				target.mkdirs();
				return 0;
			}
			target.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(target, false);
			Log.d("TOC", "unzip start: " + filePath);

			int size = 0;
			// A zero-length read is skipped; only -1 ends the entry.
			while ((size = pZis.read(buffer, 0, buffer.length)) != -1) {
				if (size > 0) {
					total += size;
					fos.write(buffer, 0, size);
				}
			}

			Log.d("TOC", "unzip end: " + filePath);

			fos.flush();
			fos.close();
		} catch (Exception e) {
			Log.e("TOC", "Error unzip ");
			e.printStackTrace();
			// Rethrown unchecked so getContent's worker sees the failure and marks the zip as
			// invalid.
			throw new RuntimeException(e);
		}

		return total;
	}

	/**
	 * Canonicalises both paths and accepts the entry only if it is the base itself or lies below
	 * it. For example, base /f/abc with entry "../x" resolves to /f/x and is rejected.
	 */
	private static File resolveZipEntry(String baseDir, String entryName) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(base, entryName).getCanonicalFile();
		// Adding the separator stops a sibling such as /f/abcd from passing the prefix test for
		// /f/abc.
		if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Zip entry outside target directory: " + entryName);
		}
		return target;
	}

	/**
	 * Closes a stream while ignoring null and close errors, so finally blocks can call it on
	 * streams that were never opened or are already closed.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Percentage of already over all, rounded. For example, 1 of 3 gives 33.
	 */
	public int countProgress(int all, int already) {
		return Math.round(((float) already / (float) all) * 100);
	}

	@Override
	public boolean onQueryTextSubmit(final String query) {
		// The submit path waits half a second on a worker thread and then searches on the UI
		// thread; the wait dialog cannot be cancelled meanwhile.
		waitDialog = ProgressDialog.show(this, "", "Bitte warten...", true, false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(500);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!doSearch(query)) {
								// When no category matches, the query is treated as a guide code
								// and sent to the backend with "Kein Suchergebnis" as the error
								// text.
								getData(query, "Kein Suchergebnis", null);
							}
							waitDialog.dismiss();

						}
					});

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Filters as the user types, without the code fallback used on submit.
		doSearch(newText);
		return true;
	}

	/**
	 * Snapshot of the full adapter content taken on the first search, so every search starts from
	 * the complete list.
	 */
	private List<TravelItem> mInitialTravelItems;

	/**
	 * Restores the full list, then removes rows whose category does not contain the text, ignoring
	 * case. It returns whether any row matched. An empty query matches all rows, and header rows
	 * are matched on their marker category.
	 */
	private boolean doSearch(String newText) {
		if (mListAdapter == null) {
			return false;
		}
		if (mInitialTravelItems == null) {
			mInitialTravelItems = new ArrayList<TravelItem>(mListAdapter.getmTravelItems());
		}
		mListAdapter.clear();
		for (int i = 0; i < mInitialTravelItems.size(); i++) {
			mListAdapter.add(mInitialTravelItems.get(i));
		}
		mListAdapter.notifyDataSetChanged();
		Log.d("SearchDebug", "start mListAdapter.getCount() " + mListAdapter.getCount() + " mInitialTravelItems.size() " + mInitialTravelItems.size());
		boolean result = false;
		TravelItem targetItem;
		int cnt = 0;
		int items = mListAdapter.getCount();
		// The index moves forward only for kept rows, because a removal shifts the next row into
		// the current position.
		while (mListAdapter.getCount() > cnt) {
			targetItem = mListAdapter.getItem(cnt);
			if (targetItem.getCat().toLowerCase().contains(newText.toLowerCase())) {
				Log.d("VP", "keep " + cnt + " Name: " + targetItem.getCat());
				result = true;
				cnt++;
			} else {
				Log.d("VP", "remove " + cnt + " Name: " + targetItem.getCat());
				mListAdapter.remove(targetItem);
				items = mListAdapter.getCount();
			}
			Log.d("VP", "mListAdapter.getCount() " + mListAdapter.getCount());
		}
	
		// If nothing matched, the full list is restored so the screen never shows an empty list.
		if (mListAdapter.getCount() == 0) {	
			Log.d("VP", "search VP refill");
			mListAdapter.clear();
			for (int i = 0; i < mInitialTravelItems.size(); i++) {
				mListAdapter.add(mInitialTravelItems.get(i));
			}
		}
		mLastQuery = newText;
		mListAdapter.notifyDataSetChanged();
		return result;
	}
	
	/*
	 * OFFMAPS Beginn
	 */

	public void getOffmaps() {
		// Builds the map archive URL from the map base URL and the current content code, for
		// example "<base><code>/android_map_<code>.zip", and starts the mapsforge download.
		String filename = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE) + "/offmaps_tiles.tlc";

		String Contentcode = TravelContentRepository.getCode(this);

		/* mapsforge */
		String url3 = getString(R.string.url_guide_maps)  + Contentcode + "/" + "android_map_" + TravelContentRepository.getCode(this) + ".zip";
		
		getOffmapsContentMapsforge(url3,Contentcode);
	}

	/*
	 * Lädt und entpackt OSM-Kacheln
	 */
	private void getOffmapsContentTiles(String serverUrl, final String destinationCode) {
		// set progress bar
		final String fileUrl = serverUrl;
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.p_data_load));
		progressDialog.setCancelable(false);
		progressDialog.setOnDismissListener(this);
		userCancel = false;
		progressDialog.setButton(getString(R.string.offlinemaps_download_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				userCancel = true;
			}
		});
		progressDialog.show();
		Log.d("OfflineSettingsActivity", "Offmaps serverUrl " + fileUrl);

		new Thread(new Runnable() {
			public void run() {
				try {
					int fullFileSize;
					URL url = new URL(fileUrl);
					
			    	File sdcard = Environment.getExternalStorageDirectory();
					File file = new File(sdcard.getAbsolutePath() + "/osmdroid/");
					Log.d("OffmapsSetting", "Path " + file.getPath());
					file.mkdirs();

					HttpURLConnection c = (HttpURLConnection) url.openConnection();
					c.setRequestMethod("GET");
					c.setDoOutput(false);
					c.connect();
					
					FileOutputStream fos = new FileOutputStream(new File(file, "android_offmaps_" + destinationCode + ".tmp"));

					InputStream is = c.getInputStream();
			    	fullFileSize=c.getContentLength();
			    	mFullFileSize = fullFileSize;
			    	progressDialog.setMax(fullFileSize / 1000000); // in MB
			    	if (fullFileSize < 1000)
			    		noValidFile=true;
			    	
			    	Log.d("OfflineSettingsActivity", "Offmaps fullsize " + fullFileSize);

					byte[] buffer = new byte[1024];
					int total = 0;
					int readBytes = 0;
					while ((readBytes = is.read(buffer)) > 0) {
						// downloading data
						fos.write(buffer, 0, readBytes);
						total += readBytes;
						if (userCancel) {
							fos.close();
							is.close();
							c.disconnect();
							mProgressStatus = 0;
							File f = new File(file, "android_offmaps_" + destinationCode + ".tmp");
							f.delete();
							return;
						}
						mProgressStatus = total / 1000000;
						mHandler.post(new Runnable() {
							public void run() {
								progressDialog.setProgress(mProgressStatus);
							}
						});
					}
					fos.close();
					Log.d("OfflineSettingsActivity", "Offmaps loaded " + total);
					File oldfile = new File(file, "android_offmaps_" + destinationCode + ".tmp");
					File newfile = new File(file, "android_offmaps_" + destinationCode + ".zip");
					oldfile.renameTo(newfile);
					mHandler.post(new Runnable() {
						public void run() {
							progressDialog.setMessage(getString(R.string.p_data_extract));
						}
					});
			    	unpackZip(progressDialog, file.getPath()+"/", "android_offmaps_" + destinationCode + ".zip", file.getPath()+"/tiles/");
			    	newfile.delete();
				} catch (Exception e) {
					e.printStackTrace();
					noValidFile=true;
					}	
				finishOffmaps = true;
				progressDialog.dismiss();
			}
		}).start();
	}


	/* mapsforge (.map)
	 * Lädt und entpackt die Karte, der Download kann abgebrochen werden
	 */
	
	@SuppressWarnings("deprecation")
	public void getOffmapsContentMapsforge(String serverUrl, final String destinationCode) {
		
		// Downloads the map archive to external storage, unpacks it, and finishes by dismissing
		// the progress dialog, which runs onDismiss again with finishZip still set.
		if (!isOnline()) {
			Toast.makeText(this, "Internet Problem", Toast.LENGTH_LONG).show();
			return;
		}
		final String fileUrl = serverUrl;
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.p_data_load));
		progressDialog.setCancelable(false);
		
		progressDialog.setOnDismissListener(this);
		userCancel = false;
		// Pressing this button dismisses the dialog as well, so onDismiss sees userCancel and
		// restarts the app while the worker stops at its next buffer.
		progressDialog.setButton(getString(R.string.offlinemaps_download_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				userCancel = true;
				}
		});
		progressDialog.show();
		Log.d("OfflineSettingsActivity", "Offmaps serverUrl " + fileUrl);
		new Thread(new Runnable() {
			public void run() {
				try {
				
					// The offline-map travel content is loaded first so the click handler can save
					// it once the maps are done.
					loadOffmapsTlc();
					
					URL url = new URL(fileUrl);


			    	File sdcard = Environment.getExternalStorageDirectory();
					File file = new File(sdcard.getAbsolutePath() + "/"+getString(R.string.map_dir));

					File zipFile = new File(file, "android_map_" + destinationCode + ".zip");
					File mapFile = new File(file, "android_map_" + destinationCode + ".map");
					// The download is skipped when the zip or the unpacked map already exists; a
					// zip left from before is then unpacked without downloading again.
					if (!zipFile.exists() && !mapFile.exists()) {
						Log.d("OffmapsSetting", "Path " + file.getPath());

						boolean boResult = file.mkdirs();
						
						if (!boResult){
							Log.d("OffmapsSetting", "Offmaps DirCreated: " + boResult);
						}

						HttpURLConnection c = (HttpURLConnection) url.openConnection();
						c.setRequestMethod("GET");
						c.setDoOutput(false);
						c.connect();
					
						
						FileOutputStream fos = new FileOutputStream(new File(file, "/android_map_" + destinationCode + ".tmp"));
						InputStream is = null;
						try {
						is = c.getInputStream();
				    	int fullFileSize=c.getContentLength();
				    	mFullFileSize = fullFileSize;
				    	// Progress is counted in whole megabytes. For example, 45,300,000 bytes
				    	// gives a maximum of 45.
				    	progressDialog.setMax(fullFileSize / 1000000); // in MB
				    	if (fullFileSize < 1000)
				    		noValidFile=true;
				    	
				    	Log.d("OfflineSettingsActivity", "Offmaps fullsize " + fullFileSize);

						byte[] buffer = new byte[1024];
						int total = 0;
						int readBytes = 0;
						while ((readBytes = is.read(buffer)) > 0) {
							// downloading data
							fos.write(buffer, 0, readBytes);
							total += readBytes;
							// On cancel, streams are closed, the partial .tmp file is deleted and
							// the thread returns without setting finishOffmaps.
							if (userCancel) {
								fos.close();
								is.close();
								c.disconnect();
								mProgressStatus = 0;
								mProgressStatusBevor = 0;
								File f = new File(file, "android_map_" + destinationCode + ".tmp");
								f.delete();
								return;
							}
							mProgressStatus = total / 1000000;
							// Only a growth in the megabyte count posts a UI update, so about one
							// runnable is queued per megabyte.
							if (mProgressStatus>mProgressStatusBevor){
								mProgressStatusBevor = mProgressStatus;
								mHandler.post(new Runnable() {
									public void run() {
										progressDialog.setProgress(mProgressStatus);
									}
								});
							}
						}
						fos.close();
						Log.d("OfflineSettingsActivity", "Offmaps loaded " + total);
						} finally {
							closeQuietly(fos);
							closeQuietly(is);
						}
						
						File oldfile = new File(file, "android_map_" + destinationCode + ".tmp");
						File newfile = new File(file, "android_map_" + destinationCode + ".zip");
						// The file keeps its .tmp name until the download completes, so a .zip
						// that exists was fully downloaded.
						oldfile.renameTo(newfile);
						mHandler.post(new Runnable() {
							public void run() {
								progressDialog.setMessage(getString(R.string.p_data_extract));
							}
						});
					}	
					// An existing .map file is not overwritten; the zip is deleted either way.
					if (!mapFile.exists())
				    	unpackZip(progressDialog, file.getPath()+"/", "android_map_" + destinationCode + ".zip", file.getPath()+"/");
						
					zipFile.delete();
					// Set only on success; an exception sets noValidFile instead, and onDismiss
					// then shows the error alert.
					finishOffmaps = true;
					
					
				} catch (Exception e) {
					e.printStackTrace();
					noValidFile=true;
				}
				progressDialog.dismiss();
			}
		}).start();
	}


	/**
	 * Utility method to unpack a zip file.
	 * 
	 * @param progress
	 *            the progress dialog of the running download
	 * @param inputPath
	 *            the directory of the zip file, including final '/'
	 * @param inputZipFile
	 *            the file name of the zip file
	 * @param outputPath
	 *            the directory to unpack to, including final '/'
	 * @throws Exception
	 */

	private void unpackZip(final ProgressDialog progress, String inputPath,
			String inputZipFile, String outputPath) throws Exception {
		// Extracts every entry of the given zip below outputPath. Each entry resets the progress
		// maximum to its own size in megabytes, and entry names are checked by resolveZipEntry.
		new File(inputPath).mkdirs();
		ZipInputStream zis;
		FileInputStream fis = new FileInputStream(inputPath + inputZipFile);
		BufferedInputStream bis = new BufferedInputStream(fis);
		zis = new ZipInputStream(bis);
		FileOutputStream fout = null;
		try {
		String filename;
		ZipEntry ze;
		byte[] buffer = new byte[1024];
		int count;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The megabyte counters are reset so the progress gating restarts for the extraction
		// phase.
		mProgressStatusBevor = 0;
		mProgressStatus = 0;
		while ((ze = zis.getNextEntry()) != null) { 
			// The cast binds before the division, so the entry size in bytes becomes whole
			// megabytes. For example, 12,500,000 gives 12.
			final int zeSize = (int) ze.getSize() / 1000000;
			mHandler.post(new Runnable() {
				public void run() {
					progressDialog.setMessage(getString(R.string.p_data_extract));
					progressDialog.setMax(zeSize);
					progressDialog.setProgress(1);
				}
			}); 
			filename = ze.getName();
			// Need to create directories if not exists, or
			// it will generate an Exception...
			if (ze.isDirectory()) {
				// Directory entries only create their folder; file entries do not create missing
				// parent folders.
				File fmd = resolveZipEntry(outputPath, filename);
				fmd.mkdirs();
				continue;
			}
			fout = new FileOutputStream(resolveZipEntry(outputPath, filename));
			int total = 0;
			
			// Each read chunk is copied into a byte buffer and written out; the progress counter
			// restarts at zero for each entry.
			while ((count = zis.read(buffer)) != -1) {
				total += count;
				baos.write(buffer, 0, count);
				byte[] bytes = baos.toByteArray();
				fout.write(bytes);
				baos.reset();
				
				mProgressStatus = total/ 1000000;
				if (mProgressStatus>mProgressStatusBevor){
					mProgressStatusBevor = mProgressStatus;
					mHandler.post(new Runnable() {
						public void run() {
							progressDialog.setProgress(mProgressStatus);
						}
					});
				}				
			}
			
			fout.close();
			zis.closeEntry();
		}
		zis.close();
		baos.close();
		} finally {
			closeQuietly(fout);
			closeQuietly(zis);
		}
	}

	
	/*
	 * Liest die offlinemap auf dem Gerät aus, sonst die mitgelieferte Vorlage
	 */
	private void loadOffmapsTlc() {
		// Reads the device's saved "offlinemap" content; if it is empty, the bundled raw template
		// is used instead and the maps-exists view is hidden on the UI thread.
		try {
			mOffmapsTravelContent = TravelContentRepository.readContent(this, "offlinemap");
			
			if (mOffmapsTravelContent.getTravelItems() == null || mOffmapsTravelContent.getTravelItems().size() == 0) {				
				Log.d("OfflineSettingsActivity", "OfflineMaps loadTlc generic");
				// This runs on the map worker thread, so the view change is posted to the UI
				// thread.
				mOffmapsTravelContent = TravelContentRepository.readContent(getResources(), R.raw.offlinemap, null);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						View mapsExists = findViewById(R.id.maps_exists);
						if (mapsExists != null) {
							mapsExists.setVisibility(View.GONE);
						}
					}
				});
			}
	
			List<TravelItem> _travelitems = mOffmapsTravelContent.getTravelItems();
			// Every item gets the headline "hl". Errors are only printed and can leave
			// mOffmapsTravelContent null.
			for (int i = 0; i<_travelitems.size(); i++){
				_travelitems.get(i).setHeadline("hl");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are offered to the shared billing helper first; only results it does not handle
		// go to the base class.
		Log.d("IAP", "IAP onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		
		} else {
			Log.d("IAP", "IAP onActivityResult handled by IABUtil.");
		}
	}
	
	/**
	 * Reports a finished download for mDownLoadCode to the backend. The reply is only logged and
	 * failures are swallowed, so the unzip result is never affected.
	 */
	private void confirmDownloadCall() {
		String appPartenId = getString(R.string.app_partner_id);
		
		// Uses the same backend base, app version, partner id and device id as getData, with the
		// store_download request id.
		String urlString = " " + getString(R.string.url_destinations_backend) + "provider_v2.php?request_id=store_download&code=" + mDownLoadCode + "&app_version=" + getAppVersion() + "&pid=" + appPartenId + "&device_id=" + TTG_App.loadProp(getApplicationContext(), TTG_App.PROP_DEVICE_CODE);
			
		Log.i("Wellatix", "confirmDownload mit: " + urlString);
		
		String res = "";
		BufferedReader in = null;
		try {
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();
			conn.setReadTimeout(TIMEOUT);
			conn.setConnectTimeout(TIMEOUT);

			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			String line = "";
			while ((line = in.readLine()) != null) {
				res += line;
			}
			
	Log.i("Wellatix", "Response confirmDownload: " + res);
	
	
		} catch (Exception e) {
			Log.d("Error", "Internet Connection" + e.getClass().toString()
					+ e.getMessage());
		} finally {
			closeQuietly(in);
		}
	}

	/* 
	 * Laufzeitberechtigung für den externen Speicher
	 */
	
    private boolean checkPermission() {
        // Checks only the external storage write permission, which the map download needs for its
        // target folder.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestPermission() {
        // The answer comes back in onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // When granted, the map download starts; when denied, the app restarts from SplashActivity
        // with the already unpacked guide.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("value", "Permission Granted, Now you can use local drive .");
                    getOffmaps();
                } else {
                    Log.e("value", "Permission Denied, You cannot use local drive .");
                    Intent intent = new Intent(OtherTravelGuidesActivity.this, SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("Reload", "Inhalte werden eingebunden");
                    startActivity(intent);
                }
                break;
        }
    }

    /*
	 * OFFMAPS Ende
	 */

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

	}

    /**
     * Shows a message whose OK button closes this activity; it is used when the guide list could
     * not be downloaded.
     */
    private void showErrorMessage(String message) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				OtherTravelGuidesActivity.this.finish();
			}
		});
		// When the stored content code is not "0", a second button, also labelled OK, is added
		// with the same closing action.
		if (!TTG_App.loadProp(OtherTravelGuidesActivity.this,TTG_App.PROP_CONTENTCODE).equals("0")) {
			builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					OtherTravelGuidesActivity.this.finish();
				}
			});
		}
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Fetches the server guide list off the UI thread and hands it to initAdapter, or shows the
	 * connection error when the loader returns null.
	 */
	private class DownloadDestinationListTask extends AsyncTask<String, Integer, String> {

		Animation rotation;

		@Override
		protected void onPostExecute(String result) {
			// The title-bar spinner enabled in onPreExecute is hidden before the result is
			// handled.
			setProgressBarIndeterminateVisibility(false);
			if (result != null) {
				initAdapter(result);
			} else {
				showErrorMessage(getString(R.string.no_connection));
			}
		}

		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected String doInBackground(String... url) {
			// The loader gets the application context, so the task holds no reference to the
			// activity's views while it runs.
			String result = DestinationsListLoader.getCurrentDestinationsList(getApplicationContext());
			return result;
		}
	}
}
