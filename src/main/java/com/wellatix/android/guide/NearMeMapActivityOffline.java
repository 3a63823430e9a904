/*
 * Shows the POIs of one travel item's categories on an offline map, with the user's position
 * overlaid. onCreate reads the intent extras: either the "all" flag, or a count plus items
 * "List0", "List1" and so on. init builds the map view, choosing between a tile archive in app
 * storage and a Mapsforge file on external storage. It then hands initPois and showPoiLocation to
 * the UI thread, which group the items into one pin overlay per category and frame them. The
 * Monitor lock and the mPoiLocation field tie these steps together, and onPause and onDestroy
 * release location updates and tiles.
 */
package com.wellatix.android.guide;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.map.offmaps.MapsforgeOSMTileSource;
import com.wellatix.android.guide.map.offmaps.PoiItemizedOverlay;
import com.wellatix.android.guide.map.offmaps.RoutePathOverlay;
import com.wellatix.android.guide.map.offmaps.TileSourceOff;
import com.wellatix.android.guide.map.offmaps.TmMapView;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.RoutePathRepository;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Shows the POIs around the user on an offline map.
 */
public class NearMeMapActivityOffline extends OpenStreetMapActivity {
	private static final int MENU_MYLOCATION = Menu.FIRST;
	private static final int MENU_POILOCATION = Menu.FIRST + 1;
	/**
	 * Lock held by initPois, initRoute and initRouteRefresh while they change the map's overlay
	 * list; those methods also synchronize on the activity itself.
	 */
	private Object Monitor = new Object();

	private MyLocationOverlay mMyLocation;
	/**
	 * Holds the last non-empty category overlay that initPois added, so showPoiLocation and
	 * zoomToAll act only on that category's items.
	 */
	private PoiItemizedOverlay mPoiLocation;
	private TravelItem mPoiContent;
	/**
	 * Items to pin: filled from the extras when showAll is false, replaced by loadAllWithLocation
	 * when it is true.
	 */
	private List<TravelItem> mList;

	
	View footerView;
	private MapView aMapView;
	BitmapTileSourceBase aOffmapSource;
	/**
	 * Checked by isInBounds only while isOffline is true, which initMap always sets.
	 */
	private double[] bounds = {1.694,104.241, 1.032,103.429};
	/**
	 * isOffmap can raise minZoom and replace maxZoom from content; minZoom is also the zoom that
	 * showPoint and zoomToAll use.
	 */
	private int maxZoom = 15;
	private int minZoom = 10;
	boolean isOffline = false;


	private Vector<String> sorts;
	private Vector<Integer> selectionMapping;
	boolean[] _selections;
	private int maxToShow;
	boolean showAll = true;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getString(R.string.hide_title).equals("yes"))
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		Bundle extras = getIntent().getExtras();

		// The extras must carry "tlc.travelitem"; its getContents() entries define the categories
		// that initPois and loadAllWithLocation use.
		mPoiContent = (TravelItem) extras.get("tlc.travelitem");
		mList = new ArrayList<TravelItem>();
		// getInt returns 0 when "Anzahl" is missing, so the loop below then adds nothing.
		maxToShow = extras.getInt("Anzahl");
		showAll = extras.getBoolean("all");
		Log.d("NearMe","NearMe showAll "+showAll);
		if(!showAll){
			// Reads keys "List0" to "List(n-1)"; with Anzahl 3 it reads List0, List1 and List2.
			// Each must be present, because its headline is read at once.
			for(int i = 0;i<maxToShow;i++){
				mList.add((TravelItem) extras.get("List"+i));
				Log.d("NearMe","NearMe item bekommen: "+mList.get(i).getHeadline());
			}
		}
		// Window features must be requested before setContentView, which init calls next.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		if (getActionBar() != null) {
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setTitle(R.string.m_desc_maps);

		init();
	}

	@Override
	public void onStart() {
		super.onStart();
		getTitle();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The my-location entry appears only if a fix exists when the menu is built.
		if(isMyLocationAvailable()) menu.add(Menu.NONE, MENU_MYLOCATION,Menu.NONE, R.string.m_desc_mylocation).setIcon(android.R.drawable.ic_menu_mylocation);
		menu.add(Menu.NONE, MENU_POILOCATION,Menu.NONE+1, R.string.m_desc_poilocation).setIcon(android.R.drawable.ic_menu_myplaces);
	

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_MYLOCATION:
			showMyLocation();
			return true;
		case MENU_POILOCATION:
			showPoiLocation();
			return true;
		}

		// Anything that is not a map entry goes to the shared menu helper first, then to the
		// superclass.
		if (MenuActionsHelper.onSelect(this, item)) {
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	/**
	 * setContentView must come before initMap, which looks up map_layout in that layout.
	 */
	void init() {
		setContentView(R.layout.map_main_off);
		initMap();
		
		setProgressBarIndeterminateVisibility(true);
		
		
		// The thread loads the items when showAll is set, then posts a runnable, so initPois and
		// showPoiLocation run on the UI thread; the progress spinner is hidden when they finish.
		Thread t = new Thread (new Runnable (){
			
			@Override
			public void run() {
				final List<TravelItem> loaded = showAll ? loadAllWithLocation(getResources()) : null;
				runOnUiThread (new Runnable() {
					@Override
					public void run() 
					{
						if (aMapView == null) return;
						if (loaded != null) {
							mList = loaded;
							showAll = false;
						}
						initPois();
						showPoiLocation();

						setProgressBarIndeterminateVisibility(false);
					}
				});

			}
		},"Loading and calculate");
		t.start();
	}
	/**
	 * Builds a fresh route overlay from the full route and adds it to the map, replacing the
	 * reference in aPathOverlay.
	 */
	synchronized void initRoute(){
		synchronized (Monitor) {
			
			String[] temp = RoutePathRepository.getFullRoute(getResources());
			
				
			List<GeoPoint> ldm = new ArrayList<GeoPoint>(10);
			GeoPoint tempGeoPoint;
			String[] ttemp;
			aPathOverlay = new RoutePathOverlay(getResources().getColor(R.color.path_color), this);
			for(int j=0;j<temp.length;j++){
				// each route entry is "latitude,longitude"
				ttemp = temp[j].split(",");
				// Degrees become integer microdegrees, truncated: "1.3,103.8" gives 1300000 and
				// 103800000. A malformed entry throws NumberFormatException.
				tempGeoPoint = new GeoPoint((int) (new Double(ttemp[0]).doubleValue()*1E6),(int) (new Double(ttemp[1]).doubleValue()*1E6));
				ldm.add(tempGeoPoint);
				aPathOverlay.addPoint(tempGeoPoint);
					
				}
			aMapView.getOverlays().add(aPathOverlay);
		}
		
	}
	
	PathOverlay aPathOverlay;
	
	/**
	 * Re-adds the existing route overlay; initRoute must have set aPathOverlay first.
	 */
	synchronized void initRouteRefresh(){
		synchronized (Monitor) {
			aMapView.getOverlays().add(aPathOverlay);
		}
	}

	void initFooter()
	{
		ViewStub stub = (ViewStub) findViewById(R.id.footer_stub);

		View footerView;
		// Uses the filter footer only when the first content entry resolves to a resource;
		// otherwise it uses the plain text footer. Both footers show the activity title.
		if(mPoiContent.getContents()!=null && SearchItems.getResourceIdentifier(getResources(), mPoiContent.getContents()[0], getPackageName()) != Resources.ID_NULL)
		{
			stub.setLayoutResource(R.layout.footer_map_filter);
			footerView = stub.inflate();
		}
		else{
			stub.setLayoutResource(R.layout.footer_text);
			footerView = stub.inflate();
		}

		TextView title = (TextView)footerView.findViewById(R.id.footer_text);
		title.setText(getTitle());

		com.wellatix.android.guide.helper.FooterHelper.adaptHome(this, footerView);

		this.footerView = footerView;
	}

	void initMap() {
		 /* Retrieve the MapView from the layout */
		LinearLayout ll = (LinearLayout) findViewById(R.id.map_layout);
		TmMapView mapView = new TmMapView(this, this.getClass().getName());
		mapView.setBuiltInZoomControls(true);
		// Starting zoom; in the archive branch it is later limited by setCustomZoomLevels.
		mapView.getController().setZoom(11);
		isOffline = true;
		// The archive lives in the internal files dir as "<content code>/offmaps_tiles.tlc".
		String mapName = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE) + "/offmaps_tiles.tlc";
		File offmapFile = new File(getFilesDir(), mapName);

		if (offmapFile.exists() )
		{
			// Runs before the tile source is built so that minZoom and maxZoom already hold the
			// content's values.
			isOffmap();
			// Tiles are 256 pixels square and in .png format.
			aOffmapSource = new TileSourceOff("Mapnik", ResourceProxy.string.mapnik, minZoom, maxZoom, 256, ".png");
			mapView.setTileSource(aOffmapSource);
			mapView.setCustomZoomLevels(minZoom, maxZoom);
		}
		else
		{
			
			// use the given map from the offmap folder
			 File mapFile = new File(Environment.getExternalStorageDirectory()+ "/" + getString(R.string.map_dir), "android_map_" + TravelContentRepository.getCode(this) + ".map");
			 
			 Log.d("PoiMapActivityOffline", "Offline: mapFile " + mapFile.getAbsolutePath() + ", " + mapFile.exists());
			 
	        TTG_App.loadProp(this, TTG_App.PROP_OFFMAP_TEXTSIZE);
	        MapsforgeOSMTileSource tileSource = new MapsforgeOSMTileSource("Wellatix-Mapsforge");
	        // The .map file is passed by path; the code only logs whether it exists.
	        tileSource.setMapFile(mapFile.getAbsolutePath());
	        mapView.setTileSource(tileSource);
		}
		
		ImageView y = (ImageView)findViewById(R.id.btn_online_map);
		y.setVisibility(View.GONE);
		mapView.setMultiTouchControls(true);

		// The location overlay is added before the POI overlays, so those draw above it.
		mMyLocation = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(this.mMyLocation);
		mMyLocation.enableMyLocation();
		mMyLocation.enableCompass();
		
		// initPois and later calls reach the map through this field.
		aMapView = mapView;
		ll.addView(mapView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	synchronized void initPois() {

		synchronized (Monitor) 
		{
			if(showAll){
				android.util.Log.d("RouteCheck","NearMe show All loadAllWithLocation start");
				mList = loadAllWithLocation(getResources());
				android.util.Log.d("RouteCheck","NearMe show All  loadAllWithLocation end");

			}

			Drawable drawable = getResources().getDrawable(R.drawable.marker);
			drawable.setDither(true);
			drawable.setAlpha(200);

			// One item list per content entry, with the same index as in contents.
			final List<TravelItem> [] data = new List[mPoiContent.getContents().length];
			// one list per category
			String[] contents = mPoiContent.getContents();


			for (int ii= 0 ; ii < mPoiContent.getContents().length ;ii++)
			{

				String categorie = contents[ii];
				// The category is the text before the first "%": "food%lists/food.xml" gives
				// "food". An entry without "%" makes substring throw.
				categorie = contents[ii].substring(0,categorie.indexOf("%"));
				data[ii] = new ArrayList<TravelItem>();;
				for(TravelItem item : this.mList ){
					// Matches the category tag that loadAllWithLocation sets; items passed through
					// the extras must already carry it.
					if (item.getFromForPinn().equals(categorie)){
						data[ii].add(item);

					}
				}
			}
			for (int ii= 0 ; ii < mPoiContent.getContents().length ;ii++)
			{
				if(data[ii].size()>0){

					// The pin is "pinn_" plus the category, e.g. "pinn_food_en". If that is
					// missing, the language suffix is stripped, so under English it becomes
					// "pinn_food".
					int resId = getApplicationContext().getResources().getIdentifier("pinn_" + data[ii].get(0).getFromForPinn(), "drawable", getPackageName());

					
					if(resId==0){
						// fall back to the pin without the language suffix (en, de, ..)
						String lang = Locale.getDefault().getLanguage();
						
						resId = getApplicationContext().getResources().getIdentifier("pinn_" + data[ii].get(0).getFromForPinn().replace("_"+lang, ""), "drawable", getPackageName());
					}
					
					if (resId == 0)
					{
						android.util.Log.e("VectorMaps", "pinn not found pinn_off_" + data[ii].get(0).getFromForPinn());
						resId = R.drawable.marker;
					}

					// Categories for which both lookups gave 0 get the default marker above.
					Drawable pinDrawable = getApplicationContext().getResources().getDrawable(resId);

					pinDrawable.setDither(true);
					pinDrawable.setAlpha(200);
					PoiItemizedOverlay myOverlay = new PoiItemizedOverlay(this, pinDrawable, aMapView, data[ii], this.mResourceProxy);
					// The balloon offset uses the bounds of the generic marker, not those of the
					// category pin.
					myOverlay.setBalloonBottomOffset(drawable.getBounds().height());
					// Each new overlay overwrites this field, so it ends as the last non-empty
					// category.
					mPoiLocation = myOverlay;
					aMapView.getOverlays().add(myOverlay);
				}
			}
		}
	}

	void showMyLocation()
	{
		Log.d("NearMeOffline","Show my Location");
		if (mMyLocation != null) {
			GeoPoint loc = mMyLocation.getMyLocation();
			// A fix outside the bounds is treated like no fix, and all POIs are framed.
			if (loc != null && isInBounds(loc)) {
				Log.d("Show my Location","Show my Location true");
				showPoint(loc);
			} else {
				// no location available, show all pois
				Log.d("Show my Location","Show my Location false");
				zoomToAll();
			}
		} else {
			// no my location overlay available, show all pois
			Log.d("Show my Location","Show my Location false");
			zoomToAll();
		}
	}

	boolean isInBounds(GeoPoint loc) {
		// With isOffline false every point passes.
		if (!this.isOffline)
			return true;
		else {
			// bounds: {max latitude, max longitude, min latitude, min longitude} in degrees
			double lat = loc.getLatitudeE6() / 1E6;
			double lon = loc.getLongitudeE6() / 1E6;
			// The comparisons are strict, so points exactly on an edge are out of bounds.
			return ( lat < bounds[0] && lat > bounds[2] && lon < bounds[1] && lon > bounds[3]);
		}
	}

	/**
	 * More than one item frames them all; otherwise the map centers on the first item.
	 */
	synchronized void showPoiLocation() {
		if(mPoiLocation == null) return;
		if (mPoiLocation!=null && mPoiLocation.size() > 1) {
			zoomToAll();
		}
		else {
			OverlayItem item = mPoiLocation.getItem(0);
			if(item != null) {
				GeoPoint loc = item.getPoint();
				if(loc != null) {
					showPoint(loc);
				}
			}
		}
	}


	/**
	 * Animates to the point, then sets minZoom, the lowest zoom allowed.
	 */
	void showPoint(GeoPoint loc) {
		aMapView.getController().animateTo(loc);
		aMapView.getController().setZoom(minZoom);
	}

	boolean isMyLocationAvailable() {
		return mMyLocation!=null && mMyLocation.getMyLocation()!=null;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		// Turns location and compass back on after onPause turned them off.
		if (mMyLocation!=null) {
			mMyLocation.enableMyLocation();
			mMyLocation.enableCompass();
		}
		super.onResume();
	}

	/**
	 * Reads each category's content and keeps only items whose isAround is true, tagging each with
	 * its category. An exception ends the loop and returns what was gathered so far.
	 */
	private List<TravelItem> loadAllWithLocation(final Resources resources) {
		List<TravelItem> list = new ArrayList<TravelItem>(); // all filtered items
		try {
			String[] contents = mPoiContent.getContents();
			for (int ii = 0 ; ii < contents.length ;ii++) {
				// entries look like "category%path.ext"
				String categorie = contents[ii];
				categorie = contents[ii].substring(0,categorie.indexOf("%"));
				// The path is the text between "%" and the last dot: "food%lists/food.xml" gives
				// "lists/food".
				String kategoriePfad = contents[ii].substring(contents[ii].indexOf("%")+1,contents[ii].lastIndexOf("."));

				int resId = SearchItems.getResourceIdentifier(resources, categorie, getPackageName());
				
				// Categories with no matching resource are skipped.
				if (resId == Resources.ID_NULL) continue;
				TravelContent categoryContent = TravelContentRepository.readContent(resources, resId, kategoriePfad);
				List<TravelItem> klist = categoryContent.getTravelItems();
				for (TravelItem item : klist ) {
					if (item.isAround()){
						item.setFromForPinn(categorie);
						list.add(item);
					}
				}
			}}
		catch (Exception e) {
			Log.e(getClass().getName(), "failed to load around resources", e);
		}
			return list;
	}
	
	void checkFiles() {
		File f = new File("/sdcard/osmdroid/" + "sing_test.sqlite");
		if (f.exists())
			Log.e("checkFiles","checkFiles sing_test.sqlite exists");
		else
			Log.e("checkFiles","checkFiles sing_test.sqlite NOT exists");
	}

	/**
	 * Logs instead of zooming when initPois has created no overlay.
	 */
	void zoomToAll() {
		if (mPoiLocation!=null)  {
			mPoiLocation.zoomToAll(minZoom);
		} else
			Log.e("VP","Pois not initialized, can not zoom to all Pois");
	}

	/**
	 * Takes the zoom limits from the "isOffmap" content. It uses the first item, or the second or
	 * third if that item has a non-null type; the later one wins. It returns false when the
	 * content is empty or parsing fails.
	 */
	private boolean isOffmap() {

		try
		{
			TravelContent content = TravelContentRepository.readContent(this, "isOffmap");

			if (content == null || content.getTravelItems() == null || content.getTravelItems().size() == 0) return false;

			TravelItem item = content.getTravelItems().get(0);
			
			if (content.getTravelItems().size() > 1 && content.getTravelItems().get(1).getType() != null )
				item = content.getTravelItems().get(1);
			if (content.getTravelItems().size() > 2 && content.getTravelItems().get(2).getType() != null )
				item = content.getTravelItems().get(2);

			if(item != null)
			{
				// contact data holds "minZoom#maxZoom"
				String[] split = item.getContactData().split("#");
				// "8#16" gives minZoom max(10, 8) = 10 and maxZoom 16. If split[1] fails to parse,
				// minZoom has already changed.
				minZoom = Math.max(minZoom, Integer.parseInt(split[0]));
				maxZoom = Integer.parseInt(split[1]);


				Log.d("PoiMapActivityOffline", "Offmap ZoomLevels: " + minZoom + "-" + maxZoom);
			}
			else
			{
				Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show();
			}

			return true;

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}

	}

	/**
	 * Both handlers open the offline settings screen.
	 */
	public void onOnlineClick(View v ) {
		Intent intent = new Intent(this, OfflineSettingsActivity.class);
		startActivity(intent);
	}
	
	public void onOfflineClick(View v ) {
		Intent intent = new Intent(this, OfflineSettingsActivity.class);
		startActivity(intent);
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Recenters on the POIs in the same way as the menu entry.
	 */
	public void onCenterClick(View v) {
		showPoiLocation();
	}

	@Override
	protected void onDestroy() {

		Log.d("VP", "NearMeMapActivityOffline -  Offmap activity onDestroy");

		// Tiles are cleared and the provider detached before the overlays and the map reference
		// are dropped. This relies on initMap having set aMapView in onCreate.
		aMapView.getTileProvider().clearTileCache();
		Log.d("NearMeActivityOffline", "Offmap activity onDestroy - clearTileCache");
		aMapView.getTileProvider().detach();

		if (aPathOverlay != null)
		{
			aPathOverlay.clearPath();
			aPathOverlay = null;
		}
		aMapView.getOverlays().clear();
		if (aOffmapSource != null)
		{
			aOffmapSource = null;
		}

		aMapView = null;
		System.gc();

		if (mMyLocation != null)
		{
			mMyLocation.disableCompass();
			mMyLocation.disableMyLocation();
			mMyLocation.disableFollowLocation();
		}
		else
		{
		Log.d("TOC","mMyLocation is null");
		}

		super.onDestroy();


	}

	@Override
	protected void onPause() {

		// Stops location, compass and follow mode while the activity is not visible.
		if (mMyLocation != null)
		{
			mMyLocation.disableMyLocation();
			mMyLocation.disableCompass();
			mMyLocation.disableFollowLocation();
		}
		else
		{
		Log.d("TOC","mMyLocation is null");
		}
		
		super.onPause();
		
	}


}
