/*
 * Shows a tour as a list of travel items beside an offline map that carries a POI marker overlay
 * and a route line. onCreate reads the title and a serialized DisplayContext from the launching
 * intent, then init sets the layout and starts a background thread. That thread builds the list
 * adapter and fills the per-item intent cache, then posts the map, list, POI, centering and route
 * setup to the UI thread. As the list scrolls, the map re-centres on the matching POI and that
 * POI's marker is swapped for a focused variant. Clicks resolve intents through the cache and
 * retry with rewritten class names when the launch fails.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import de.halfbit.pinnedsection.PinnedSectionListView;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.map.offmaps.MapsforgeOSMTileSource;
import com.wellatix.android.guide.map.offmaps.PoiItemizedTourOverlay;
import com.wellatix.android.guide.map.offmaps.RoutePathOverlay;
import com.wellatix.android.guide.map.offmaps.TileSourceOff;
import com.wellatix.android.guide.map.offmaps.TmMapView;
import com.wellatix.android.guide.menuadapter.AbstractLocationAwareAdapter;
import com.wellatix.android.guide.menuadapter.MenuScreen1Adapter;
import com.wellatix.android.guide.menuadapter.MenuScreenTourAdapter;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;
import com.wellatix.android.guide.tlc.WatchlistRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Acts as its own listener for list item clicks, header clicks, search submission and list
 * scrolling, so the adapter and views call back into this activity.
 */
public class TourActivityOffline extends OpenStreetMapActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		SearchView.OnQueryTextListener, AbsListView.OnScrollListener {

	private static final int MENU_AROUND = Menu.NONE + 3;
	private static final int MENU_LOCATION_CONFIG = Menu.NONE + 2;
	private static final int MENU_SEARCH = Menu.NONE + 1;
	private boolean mFastScrollEnabled;
	private boolean mSearchEnabled;
	private PinnedSectionListView mListView;
	protected AbstractLocationAwareAdapter mListAdapter;
	private MyLocationOverlay mMyLocation;
	private WatchlistRepository mWatchlistHandler;
	/**
	 * Maps each travel item to its resolved intent. initAdapter fills it on the background thread
	 * and the click handlers read it on the UI thread, so access goes through the synchronized
	 * lookupContext.
	 */
	private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();
	private boolean mLocationEnabled;
	private double[] bounds = { 1.694, 104.241, 1.032, 103.429 };
	/**
	 * Default zoom range. isOffmap overwrites it from content data before the tile source is
	 * built, and zoomToAll uses minZoom as its limit.
	 */
	private int maxZoom = 17;
	private int minZoom = 10;
	/**
	 * Lock held while initPois and initRoute add overlays to the map view's overlay list.
	 */
	private Object Monitor = new Object();
	/**
	 * Used to build the marker drawable name "pinn_" + mCategory and the category passed to the
	 * map screen. It is not assigned anywhere in the shown code.
	 */
	String mCategory;
	/**
	 * Index of the POI overlay item the map is centred on; this is the list position divided by
	 * two.
	 */
	int currentcenteredmap = 0;
	/**
	 * List position of the focused section header, which is always an even position in the doubled
	 * tour list.
	 */
	int currentFocusedSectionIndex = 0;
	/**
	 * When true, the next focus change resets the step-number icons of all visible rows, whichever
	 * way the list moved.
	 */
	boolean dirtyList = false;
	protected TravelItem mIntroItem;
	public DisplayContext mDisplayContext;
	protected String mTitle;
	protected String mSubTitle;
	/**
	 * Set only when the built POI overlay has at least one item. While it is null, showPoiLocation
	 * and zoomToAll do nothing.
	 */
	private PoiItemizedTourOverlay mPoiLocation;
	private TmMapView aMapView;
	BitmapTileSourceBase aOffmapSource;

	View mListheader;
	private LinearLayout slidingPanel;
	private RelativeLayout headerPanel;
	private RelativeLayout menuPanel;
	FrameLayout.LayoutParams slidingPanelParameters;
	LinearLayout.LayoutParams headerPanelParameters;
	FrameLayout.LayoutParams menuPanelParameters;
	LinearLayout.LayoutParams listViewParameters;
	private ImageView menuViewButton;
	private int panelWidth;
	private boolean isExpanded;

	private DisplayMetrics metrics;

	/**
	 * Called when the activity is first created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, which happens later in init, so the
		// title and progress features are requested first.
		super.onCreate(savedInstanceState);
		// hide activity title if hidden in strings.xml
		if (getString(R.string.hide_title).equals("yes")) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		Intent filterintent = getIntent();
		Bundle aBundle = filterintent.getExtras();

		// The launching intent must carry extras that include "tlc.displaycontext"; without them
		// the reads below throw and the activity fails to start.
		mTitle = aBundle.getString("tlc.title");
		// mSubTitle is always null on a new instance, so it always receives this placeholder.
		if (mSubTitle == null) {
			mSubTitle = "Subtitle";
		}
		mDisplayContext = (DisplayContext) aBundle.getSerializable("tlc.displaycontext");
		mIntroItem = mDisplayContext.getIntroItem();
		mLocationEnabled = mDisplayContext.isLocationEnabled();
		// Fast scroll defaults to off and search defaults to on when the extras omit them.
		mFastScrollEnabled = aBundle.getBoolean("fastscroll.enabled", false);
		mSearchEnabled = aBundle.getBoolean("search.enabled", true);
		// Needed so that init can show the indeterminate progress spinner while content loads.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.setTitle(mTitle);

		// The action bar can be absent, for example when the title feature was removed above.
		if (this.getActionBar() != null) {
			this.getActionBar().setHomeButtonEnabled(true);
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		init();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	public void toggleSort(View v) {
	}

	/**
	 * Creates the map view and its my-location overlay, picks a tile source, and adds the view to
	 * map_layout. init calls it on the UI thread before any overlay is added.
	 */
	void initMap() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.map_layout);

		aMapView = new TmMapView(this, getClass().getName());

		// This zoom is overridden later in the method, so 12 is the level the map starts at.
		aMapView.getController().setZoom(17);

		mMyLocation = new MyLocationOverlay(this, aMapView);

		aMapView.getOverlays().add(mMyLocation);
		mMyLocation.enableMyLocation();
		mMyLocation.enableCompass();

		String basedir = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);
		String offmapFileName = basedir + "/" + "offmaps_tiles.tlc";
		File offmapFile = new File(getFilesDir(), offmapFileName);
		// A prepackaged tile file in internal storage wins. Otherwise a mapsforge vector file on
		// external storage is used, named after the content code.
		if (offmapFile.exists()) {
			// Called before the tile source is built because it may replace minZoom and maxZoom,
			// which the tile source and the custom zoom levels then use.
			isOffmap();
			// Tiles are 256 pixels square and stored as .png.
			aOffmapSource = new TileSourceOff("Mapnik", ResourceProxy.string.mapnik, minZoom, maxZoom, 256, ".png");
			aMapView.setTileSource(aOffmapSource);
			aMapView.setCustomZoomLevels(minZoom, maxZoom);
		} else { // our mapsforge maps
			File sdCard = Environment.getExternalStorageDirectory();
			File mapDir = new File(sdCard.getAbsolutePath() + "/" + getString(R.string.map_dir));
			// The map file name is built from the content code, for example code "abc" gives
			// "android_map_abc.map".
			File mapFile = new File(mapDir, "android_map_" + TravelContentRepository.getCode(this) + ".map");
			Log.d("PoiMapActivityOffline", "Offline: mapFile " + mapFile.getAbsolutePath() + ", "
					+ mapFile.exists());
			String textsize = TTG_App.loadProp(this, TTG_App.PROP_OFFMAP_TEXTSIZE);
			MapsforgeOSMTileSource tileSource = new MapsforgeOSMTileSource("Guide-Mapsforge");
			tileSource.setMapFile(mapFile.getAbsolutePath());
			aMapView.setTileSource(tileSource);
		}
		// check in menu to view online maps
		ImageView onlinemap = (ImageView) findViewById(R.id.btn_online_map);
		// The online-map button is hidden because this screen shows offline tiles only.
		if (null != onlinemap) {
			onlinemap.setVisibility(View.GONE);
		}

		aMapView.setBuiltInZoomControls(true);

		aMapView.getController().setZoom(12);

		aMapView.setMultiTouchControls(true);
		linearLayout.addView(aMapView, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

	}

	/**
	 * Builds a synthetic TravelItem for the current category with screen type menu_screen_map,
	 * loads its content, and opens PoiMapActivity with it.
	 */
	void startMapView() {
		String tmpcat = mCategory;
		// The "top" category maps to the "top_items" content id.
		if (tmpcat.equals("top")) {
			tmpcat = "top_items";
		}
		Log.d("HC", "HC startMapView " + tmpcat);
		TravelItem mapAbstractTravelItem = new TravelItem();
		mapAbstractTravelItem.setContents(new String[] { tmpcat });
		mapAbstractTravelItem.setScreentype(ScreenType.menu_screen_map.name());
		DisplayContext mapAbstractDisplayContext = new DisplayContext(
				mapAbstractTravelItem);
		// If loading fails, the map activity is still started with the item as built so far.
		try {
			mapAbstractDisplayContext.loadContent(this);
		} catch (Exception e) {
		}

		Intent mapActivityIntent = new Intent(this, PoiMapActivity.class);
		mapActivityIntent.putExtra("tlc.title", mapAbstractTravelItem.getHeadline());
		mapActivityIntent.putExtra("tlc.travelitem", mapAbstractTravelItem);
		startActivity(mapActivityIntent);
	}

	void initListHeader() {

		initMap();

	}

	/**
	 * Runs on the background thread started by init. It fills the intent cache and creates
	 * mListAdapter according to the screen type.
	 */
	public void initAdapter() {
		try {
			mWatchlistHandler = new WatchlistRepository(this);
			List<TravelItem> tlcs = mDisplayContext.getMoreItems();
			for (TravelItem item : tlcs) {

				mWatchlistHandler.contains(item);
				// Resolving every intent here keeps DisplayController work off the UI thread when
				// a row is later clicked.
				lookupContext(item); // fill the intent cache
			}

			{
				// every item is added twice: once as section header, once as unit
				List<TravelItem> sectionizedItems = new ArrayList<TravelItem>(tlcs.size() * 2);
				// For items A and B this gives A, A, B, B: positions 0 and 2 are headers, 1 and 3
				// are units, and position p always holds tlcs[p / 2].
				for (TravelItem item : tlcs) {

					sectionizedItems.add(item);
					sectionizedItems.add(item);
				}

				Log.d("Neue List erstellt: ", "" + sectionizedItems.size());

				switch (mDisplayContext.getScreenType()) {
				case menu_screen_1:
					// The plain menu screen uses the undoubled list, so the position arithmetic in
					// centerMapToTourPoint does not apply to it.
					mListAdapter = new MenuScreen1Adapter(this, R.layout.menu_screen_1, tlcs);
					break;
				case menu_screen_tour:

					mListAdapter = new MenuScreenTourAdapter(this, R.layout.menu_screen_2, sectionizedItems, mDisplayContext
							.getmSourceTravelItem().getIcon());
					mListAdapter.setCallback(this);
					break;
				// For any other screen type mListAdapter stays null.
				default:
					break;
				}
			}
		} catch (Exception e) {
			// Any failure leaves mListAdapter null or only partly set up.
			Log.e(TourActivityOffline.class.getName(), "failed to init tlc list adapter", e);
		}
	}

	/**
	 * Starts the adapter's location handling. It is called from the loading thread only when
	 * location is enabled.
	 */
	void initLocation() {

		final LocationManager aLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		if (mListAdapter != null) {
			mListAdapter.init(aLocationManager);
		}
	}

	/**
	 * Without an adapter, when initAdapter failed, the "no content" message is shown.
	 */
	void initList() {
		mListView = (PinnedSectionListView) findViewById(android.R.id.list);
		mListView.setAdapter(mListAdapter);

		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);

		// Lists longer than 100 rows get fast scrolling whatever the intent extra said.
		if (mListAdapter != null && mListAdapter.getCount() > 100) {
			mFastScrollEnabled = true;
		}
		mListView.setFastScrollEnabled(mFastScrollEnabled);
		Log.d("Icon", "ListAdapter Count " + (mListAdapter != null ? mListAdapter.getCount() : 0));
		// With no rows, the spinner is hidden and the progress text becomes the "no content"
		// message.
		if (mListAdapter == null || mListAdapter.getCount() == 0) {
			((ProgressBar) findViewById(android.R.id.progress)).setVisibility(View.GONE);
			TextView contentNone = (TextView) findViewById(R.id.progresstext);
			contentNone.setPadding(10, 10, 10, 10);
			contentNone.setBackgroundResource(R.drawable.view_item_bg);
			contentNone.setText(R.string.content_none);
		} else {
			findViewById(android.R.id.empty).setVisibility(View.GONE);
		}

	}

	/**
	 * Synchronized on the activity, the same lock used by initPois, initRoute and showPoiLocation.
	 * A failed resolution returns null and caches nothing, so the next call tries again.
	 */
	protected synchronized Intent lookupContext(TravelItem item) {
		Intent intent = mContextMap.get(item); // search in cache
		if (intent == null) {
			try {
				Log.d("package name", getPackageName());
				intent = DisplayController.handle(this, getApplicationContext(), item);

				mContextMap.put(item, intent);
			} catch (Exception e) {
				Log.e(StartActivity.class.getName(), "failed to show load travelitem context", e);
			}
		}
		return intent;
	}

	/**
	 * Hands the launching intent back as RESULT_OK with force_finish set to "true", so the caller
	 * can tell the user backed out of this screen.
	 */
	@Override
	public void onBackPressed() {

		Intent result = getIntent();
		result.putExtra("force_finish", "true");

		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * A null intent from lookupContext causes an exception that the outer catch swallows, so the
	 * click then does nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		TravelItem travelItem = (TravelItem) parent.getItemAtPosition(position);
		if (travelItem == null) {
			return;
		}

		Intent intent;
		try {

			intent = lookupContext(travelItem);

			// Search-type items open the search UI instead of starting an activity.
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				onSearchRequested();
				return;
			}

			//so that the activityname will be displayed
			if (intent.getExtras() == null || intent.getExtras().getSerializable("tlc.travelitem") == null) {
				intent.putExtra("tlc.title", travelItem.getHeadline());
			} else {
				intent.putExtra("tlc.title", mTitle);
			}

			try {
				startActivityForResult(intent, 1);
			} catch (Exception e) {
				// Retries with the same simple class name under this app's package. For package
				// "a.b.guide" and class "x.y.Foo", the suffix ".Foo" gives "a.b.guide.Foo".
				try {// Versuche den package Namen zu berichtigen
					String toBeReplaced = intent.getComponent().getClassName()
							.substring(intent.getComponent().getClassName().lastIndexOf("."));
					intent.setClassName(getPackageName(), getPackageName() + toBeReplaced);
					startActivityForResult(intent, 1);
				} catch (Exception e2) {
					try {
						// Last retry uses the sibling "ttg" package: "a.b.guide" with ".Foo"
						// becomes "a.b.ttg.Foo". This launch does not request a result.
						String toBeReplaced = intent.getComponent().getClassName()
								.substring(intent.getComponent().getClassName().lastIndexOf("."));
						intent.setClassName(getPackageName(), getPackageName()
								.substring(0, getPackageName().lastIndexOf('.') + 1) + "ttg" + toBeReplaced);
						startActivity(intent);
					} catch (Exception e3) {
						try {
							Log.e(getClass().getName(), "failed", e3);
						} catch (Exception e4) {
						}
					}
				}

			}

		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Opens the intro item when the header is clicked. It uses the same fallback chain as
	 * onItemClick, but the title comes from the intro item's category.
	 */
	@Override
	public void onClick(View v) { // show travelitem when clicked on header

		Intent intent;
		try {
			intent = lookupContext(mIntroItem);
			if (intent.getExtras() == null || intent.getExtras().getSerializable("tlc.travelitem") == null) {
				intent.putExtra("tlc.title", mIntroItem.getCat());
			} else {
				intent.putExtra("tlc.title", mTitle);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "failed to show next travel item", e);
			return;
		}

		try {
			startActivityForResult(intent, 1);
			return;
		} catch (Exception e) {
			try {// Versuche den package Namen zu berichtigen
				String toBeReplaced = intent.getComponent().getClassName()
						.substring(intent.getComponent().getClassName().lastIndexOf("."));
				intent.setClassName(getPackageName(), getPackageName() + toBeReplaced);
				startActivityForResult(intent, 1);
				return;
			} catch (Exception e2) {
				try {
					String toBeReplaced = intent.getComponent().getClassName()
							.substring(intent.getComponent().getClassName().lastIndexOf("."));
					intent.setClassName(getPackageName(), getPackageName()
							.substring(0, getPackageName().lastIndexOf('.') + 1) + "ttg" + toBeReplaced);
					startActivity(intent);
					return;
				} catch (Exception e3) {
					try {
						Log.e(getClass().getName(), "failed", e3);
						return;
					} catch (Exception e4) {
						Log.e(getClass().getName(), "failed to show next travel item", e4);
					}
				}
			}

		}
	}

	/**
	 * Sets the layout and shows the spinner, then does the loading on a worker thread.
	 */
	void init() {
		setContentView(R.layout.main_with_map_offline);
		this.setProgressBarIndeterminateVisibility(true);

		new Thread(new Runnable() {
			public void run() {
				initAdapter();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Order matters: initListHeader creates aMapView, which initPois and
						// initRoute need, and initPois sets mPoiLocation before showPoiLocation
						// reads it.
						initListHeader();
						initList();

						initPois();
						showPoiLocation();
						initRoute();

						TourActivityOffline.this.setProgressBarIndeterminateVisibility(false);
					}
				});
				// This runs on the worker thread right after posting, so it may run before the UI
				// setup above has finished.
				if (mLocationEnabled)
					initLocation();
			}
		}, "Loading and calculate").start();
	}

	/**
	 * Inflates the map footer into footer_stub, sets its text to the title, and lets FooterHelper
	 * adapt it. A ViewStub can be inflated only once.
	 */
	void initFooter() {
		ViewStub stub = (ViewStub) findViewById(R.id.footer_stub);
		stub.setLayoutResource(R.layout.footer_map);

		View view = stub.inflate();
		((TextView) view.findViewById(R.id.footer_text)).setText(mTitle);

		FooterHelper.adaptMap(this, view, mDisplayContext);
	}

	/**
	 * Location updates are switched off through a handler post on the main looper, so they stop
	 * after onPause returns.
	 */
	@Override
	protected void onPause() {
		if (mMyLocation != null)
			mMyLocation.disableMyLocation();
		super.onPause();
		if (mLocationEnabled && mListAdapter != null) {
			final Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					mListAdapter.disableLocationUpdates();
				}
			});
		}
	}

	/**
	 * Mirrors onPause: the my-location overlay and the adapter's location updates are turned back
	 * on, the latter in a posted runnable.
	 */
	@Override
	protected void onResume() {
		if (mMyLocation != null && mListAdapter != null) {
			mMyLocation.enableMyLocation();
		}
		super.onResume();
		if (mLocationEnabled && mListAdapter != null) {
			this.setTitle(mTitle);
			final Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					mListAdapter.enableLocationUpdates();
					if (mMyLocation != null && mListAdapter != null) {
						mMyLocation.enableMyLocation();
					}
				}
			});
		}
	}

	/**
	 * Builds the POI overlay from the geo items. Its marker is the "pinn_" + category drawable,
	 * else the "marker" drawable, else the preloaded default. Alpha 200 of 255 makes markers
	 * slightly translucent.
	 */
	synchronized void initPois() {
		synchronized (Monitor) {

			Resources resource = getResources();
			int defaultdrawable = R.drawable.marker;
			Drawable defaultMarker = resource.getDrawable(defaultdrawable);
			defaultMarker.setDither(true);
			defaultMarker.setAlpha(200);
			List<TravelItem> items = mDisplayContext.getGeoItems();
			int imgClusterIcon = getApplicationContext().getResources().getIdentifier("pinn_" + mCategory, "drawable",
					getPackageName());
			if (imgClusterIcon == 0) {
				imgClusterIcon = getApplicationContext().getResources().getIdentifier("marker", "drawable",
						getPackageName());
			}
			PoiItemizedTourOverlay overlay;
			if (imgClusterIcon != 0) {
				Drawable marker_default = getApplicationContext().getResources().getDrawable(imgClusterIcon);
				marker_default.setDither(true);
				marker_default.setAlpha(200);
				overlay = new PoiItemizedTourOverlay(this, marker_default, aMapView, items, mResourceProxy);
			} else {
				overlay = new PoiItemizedTourOverlay(this, defaultMarker, aMapView, items, mResourceProxy);
			}
			// The overlay is always added to the map, but it is kept as mPoiLocation only when it
			// has items.
			if (overlay.size() > 0) {
				Log.d("TOUR", "mPoiLocation " + mPoiLocation);
				mPoiLocation = overlay;
			}
			aMapView.getOverlays().add(overlay);

		}
	}

	/**
	 * Reads the route from the intro item's filename field, given as "lat,lon#lat,lon...". For
	 * example "48.1,11.5#48.2,11.6" yields two points. Each segment must hold two numbers, or
	 * parsing throws on the UI thread.
	 */
	synchronized void initRoute() {
		synchronized (Monitor) {
			String filename = mDisplayContext.getIntroItem().getFilename();
			String[] coordslist = null;
			if (filename != null && !filename.isEmpty()) {
				coordslist = filename.split("#");
			}

			List<GeoPoint> extent = new ArrayList<GeoPoint>(10);
			if (coordslist != null) {
				for (int i = 0; i < coordslist.length; i++) {
					String[] latlan = coordslist[i].split(",");
					// Degrees are stored as integer microdegrees, so 48.1 becomes 48100000.
					GeoPoint geoPoint = new GeoPoint((int) (new Double(latlan[0]) * 1e6),
							(int) (new Double(latlan[1]) * 1e6));
					extent.add(geoPoint);

				}

				int mLineColor = getResources().getColor(R.color.path_color);
				RoutePathOverlay routeOVL = new RoutePathOverlay(mLineColor, this);

				// Route points are added in string order, and that order decides how the path is
				// drawn.
				for (int i = 0; i < coordslist.length; i++) {
					String[] latlan = coordslist[i].split(",");
					GeoPoint aGeoPoint = new GeoPoint((int) (new Double(latlan[0]) * 1e6),
							(int) (new Double(latlan[1]) * 1e6));
					extent.add(aGeoPoint);
					routeOVL.addPoint(aGeoPoint);

				}
				aMapView.getOverlays().add(routeOVL);
			}
		}
	}

	/**
	 * Centres the map on the first POI. It does nothing when no non-empty POI overlay was built.
	 */
	synchronized void showPoiLocation() {
		if (mPoiLocation == null) {
			return;
		}
		final OverlayItem item = mPoiLocation.getItem(0);

		if (item != null) {
			GeoPoint point = item.getPoint();
			if (point != null) {
				showPoint(point);
			}
		}
	}

	void showPoint(GeoPoint point) {

		aMapView.getController().setCenter(point);
	}

	void zoomToAll() {
		if (mPoiLocation != null) {
			mPoiLocation.zoomToAll(minZoom);
		}
	}

	/**
	 * Centres on the current fix. With no fix yet, it zooms to show all POIs instead.
	 */
	void showMyLocation() {
		if (mMyLocation != null) {
			GeoPoint point = mMyLocation.getMyLocation();
			if (point != null) {
				showPoint(point);
			} else {
				zoomToAll();
			}
		}
	}

	/**
	 * Besides disabling the overlay, removes it as a listener from the location manager so it
	 * stops receiving updates after the activity ends.
	 */
	@Override
	protected void onDestroy() {
		if (mMyLocation != null) {
			mMyLocation.disableMyLocation();
			mMyLocation.disableCompass();
		}
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (locationManager != null && mMyLocation != null) {
			locationManager.removeUpdates(mMyLocation);
		}
		super.onDestroy();
	}

	public void updateTitle(Location location) {

	}

	public static List<TravelItem> mFooterItems;

	/**
	 * Loads tabbar_menu once into a static cache shared by all instances. It returns the first
	 * item whose screentype names the requested type, or null. ScreenType.valueOf throws on an
	 * unknown name.
	 */
	public static TravelItem getFooterItem(Resources res, ScreenType type) {

		TravelContent cntnt = null;
		if (mFooterItems == null) {
			try {
				cntnt = TravelContentRepository.readContent(res, R.raw.tabbar_menu, null);
				if (cntnt != null && cntnt.getTravelItems().size() > 0) {
					mFooterItems = cntnt.getTravelItems();
				}
			} catch (Exception localException) {
				Log.e(FooterHelper.class.getName(), "failed to read tlc file: " + R.raw.tabbar_menu, localException);
			}
		}
		for (TravelItem travelItem : mFooterItems) {
			if (type == ScreenType.valueOf(travelItem.getScreentype())) {
				return travelItem;
			}
		}
		return null;
	}

	/**
	 * Opens AroundRadiusActivity with the "near me" footer item. A failed launch is retried once
	 * under this app's package name.
	 */
	public void showAround() {

		TravelItem aroundTravelItem = getFooterItem(getResources(), ScreenType.menu_screen_nearme);

		Intent intent = new Intent(this, AroundRadiusActivity.class);
		intent.putExtra("tlc.travelitem", aroundTravelItem);
		try {
			startActivity(intent);
		} catch (Exception e) {
			String toBeReplaced = intent.getComponent().getClassName()
					.substring(intent.getComponent().getClassName().lastIndexOf("."));
			intent.setClassName(getPackageName(), getPackageName() + toBeReplaced);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("Jonas", "resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (MenuActionsHelper.onSelect(this, item)) {
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	/**
	 * Returning false leaves the SearchView free to run its default handling as well.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		startSearch(query, this);
		return false;
	}

	/**
	 * A null query is ignored. Otherwise SearchActivity is started with the query text and the
	 * flag "action.search".
	 */
	static void startSearch(CharSequence query, Activity activity) {
		if (query == null) {
			return;
		}
		Intent search = new Intent(activity, SearchActivity.class);
		search.putExtra("action.search", true);
		search.putExtra("query", query.toString());
		activity.startActivity(search);
	}

	/**
	 * Any change of the first visible row may move the map focus. centerMapToTourPoint filters out
	 * moves that stay within the same item.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		/**** highlight map icon for the unit current on top ****/
		if (firstVisibleItem != currentFocusedSectionIndex) {
			centerMapToTourPoint(firstVisibleItem);
		}
	}

	/**
	 * An overlay that draws nothing. On touch release it converts the touch to a map point but
	 * does not use it, and returning false lets other overlays handle the event.
	 */
	class MapOverlay extends Overlay {
		public MapOverlay(Context ctx) {
			super(ctx);
		}

		@Override
		protected void draw(Canvas canvas, MapView mapView, boolean shadow) {

		}

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			if (e.getAction() == MotionEvent.ACTION_UP) {
				@SuppressWarnings("unused")
				IGeoPoint p = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
			}
			return false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Maps a list position to its POI: index 5 gives mapindex 2 and listIndex 4, the header of
	 * that pair. Moving from 4 to 5 keeps mapindex 2, so nothing changes. It relies on the doubled
	 * tour list; a row past the last POI, or a tour without POIs, leaves the map as it is.
	 */
	private void centerMapToTourPoint(int index) {
		int mapindex = index / 2;
		int listIndex = index;
		if (index % 2 == 1) {
			listIndex = index - 1;
		}

		if (mapindex != currentcenteredmap) {
			Log.d("Jonas", "Liste von:" + currentFocusedSectionIndex + " nach " + listIndex + " durch index " + index
					+ "Map index von " + currentcenteredmap + " nach " + mapindex);
			// Overlay item order must match the order of the list items for the right POI to be
			// focused.
			OverlayItem movetoitem = mPoiLocation != null && mapindex < mPoiLocation.size() ? mPoiLocation.getItem(mapindex) : null;
			OverlayItem oldItem = movetoitem != null ? mPoiLocation.getItem(currentcenteredmap) : null;

			if (movetoitem != null) {
				GeoPoint point = movetoitem.getPoint();
				if (point != null) {
					showPoint(point);
				}
				TravelItem itemTravel = (TravelItem) this.mListView.getItemAtPosition(listIndex);
				TravelItem oldItemTravel = (TravelItem) this.mListView.getItemAtPosition(currentFocusedSectionIndex);
				if (itemTravel.getFilename() != null) {
					Log.d("OverlayItem", "OverlayItemTour f_pinn_" + itemTravel.getFilename());
					Context context = aMapView.getContext();
					// the marker drawable is looked up by the item's filename; without one the marker stays
					int focusedPin = context.getResources().getIdentifier("f_pinn_" + itemTravel.getFilename(), "drawable",
							context.getPackageName());
					if (focusedPin != 0) {
						Drawable poiMarker = context.getResources().getDrawable(focusedPin);
						// Anchors the marker's bottom centre on the point: a 40x60 image gets bounds
						// (-20, -60, 20, 0).
						poiMarker.setBounds((0 - (poiMarker.getIntrinsicWidth() / 2)), (0 - poiMarker.getIntrinsicHeight()),
								(poiMarker.getIntrinsicWidth() / 2), 0);
						movetoitem.setMarker(poiMarker);
					}
				}
				if (oldItemTravel.getFilename() != null) {
					Log.d("OverlayItem", "OverlayItem pinn_" + oldItemTravel.getFilename());
					Context context = aMapView.getContext();
					// the marker drawable is looked up by the item's filename; without one the marker stays
					int pin = context.getResources().getIdentifier("pinn_" + oldItemTravel.getFilename(), "drawable",
							context.getPackageName());
					if (pin != 0) {
						Drawable poiMarker = context.getResources().getDrawable(pin);
						poiMarker.setBounds((0 - (poiMarker.getIntrinsicWidth() / 2)), (0 - poiMarker.getIntrinsicHeight()),
								(poiMarker.getIntrinsicWidth() / 2), 0);
						oldItem.setMarker(poiMarker);
					}
				}
				if (mListAdapter instanceof MenuScreenTourAdapter) {
					((MenuScreenTourAdapter) mListAdapter).setFocusedItem(listIndex);
				}
				// Scrolling upward, or a dirty list, resets the visible rows to show the plain
				// step number instead of the focused one. Child 0 is skipped.
				if (listIndex < currentFocusedSectionIndex || dirtyList) {
					// it was dragged downwards| delete former step number and let step number for next
					for (int i = 1; i < this.mListView.getChildCount(); i++) {
						View childView = this.mListView.getChildAt(i);
						if (childView.findViewById(R.id.menu_screen_tour_numbericon) != null) {
							((ImageView) childView.findViewById(R.id.menu_screen_tour_numbericon))
									.setVisibility(View.VISIBLE);
						}
						if (childView.findViewById(R.id.menu_screen_tour_numbericon_focus) != null) {
							((ImageView) childView.findViewById(R.id.menu_screen_tour_numbericon_focus))
									.setVisibility(View.GONE);

						}

					}
				}

				currentcenteredmap = mapindex;
			}

			// The header index is updated even when the target POI is missing, while
			// currentcenteredmap keeps its old value.
			currentFocusedSectionIndex = listIndex;
		}
	}

	/**
	 * Reads the "isOffmap" content and takes its zoom range from the last of the first three items
	 * that has a type, falling back to item 0. Contact data "10#17" sets minZoom 10 and maxZoom
	 * 17.
	 */
	private boolean isOffmap() {
		try {
			String id = "isOffmap";
			TravelContent aTlc = TravelContentRepository.readContent(this, id);
			if (aTlc != null && aTlc.getTravelItems() != null && aTlc.getTravelItems().size() != 0) { // offmap TLC
				TravelItem travelItem = aTlc.getTravelItems().get(0);
				if (aTlc.getTravelItems().size() > 1 && aTlc.getTravelItems().get(1).getType() != null) {
					travelItem = aTlc.getTravelItems().get(1);
				}
				if (aTlc.getTravelItems().size() > 2 && aTlc.getTravelItems().get(2).getType() != null) {
					travelItem = aTlc.getTravelItems().get(2);
				}
				if (travelItem != null) {
					String zoomlevel = travelItem.getContactData();
					String[] zoomsplit = zoomlevel.split("#");
					// If maxZoom fails to parse, minZoom has already been changed, and the catch
					// below returns false.
					minZoom = Integer.parseInt(zoomsplit[0]);
					maxZoom = Integer.parseInt(zoomsplit[1]);
					Log.d("PoiMapActivityOffline", "Offmap ZoomLevels: " + minZoom + "-" + maxZoom);
				} else {
					Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show();
				}
				// Returns true whenever the content has items, even if the chosen item was null
				// and only the error toast was shown.
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
}
