/*
 * Shows points of interest from travel content on a map drawn from a local map file, together with
 * the user's position, a category filter and a zoom-to-all action. onCreate reads the TravelItem
 * from the intent extras and decides between single and multiple selection. onActivityCreated
 * calls init, which builds the map through initMap and then posts initPois and showPoiLocation to
 * the UI thread. loadAllWithLocation returns one item list per content resource and fills sorts,
 * selectionMapping and _selections, which the filter dialog and initPoisRefresh read later. When
 * the filter dialog's OK is pressed, initRefresh rebuilds the overlays from
 * loadAllWithLocationRefresh while keeping the current selections.
 */
package com.wellatix.android.guide.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.dialogs.OfflineVectorMapsforgeSettingsActivity_Dialog;
import com.wellatix.android.guide.dialogs.TravelDetail_Dialog;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.map.offmaps.BalloonItemizedOverlay;
import com.wellatix.android.guide.map.offmaps.MapsforgeOSMTileSource;
import com.wellatix.android.guide.map.offmaps.PoiItemizedOverlay;
import com.wellatix.android.guide.map.offmaps.RoutePathOverlay;
import com.wellatix.android.guide.map.offmaps.TmMapView;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.RoutePathRepository;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Acts as both dialog listeners for the filter dialog. Single-choice rows and the OK button arrive
 * at onClick(di, which). The multi-choice callback does nothing, because the dialog writes
 * checkbox state straight into the _selections array it was given.
 */
public class PoiMapFragmentOffline extends Fragment implements
		DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnClickListener {

	private static final int MENU_MYLOCATION = 1; 
	private static final int MENU_POILOCATION = 2; 

	/**
	 * Holds one flag per filter label in sorts, in the same order. loadAllWithLocation creates it,
	 * and the filter dialog and onClick change it.
	 */
	boolean [] _selections; 
	Bundle aBundle;
	/**
	 * If setIntent is called before onCreate, that intent is used instead of the hosting
	 * activity's intent.
	 */
	Intent intent;

	private MapView aMapView;
	BitmapTileSourceBase aOffmapSource;

	/**
	 * Set by initRoute. onDestroy clears its path and drops the reference.
	 */
	PathOverlay aPathOverlay;	
	private TravelItem mPoiContent;

	private MyLocationOverlay mMyLocation;

	/**
	 * Holds the last overlay built that had at least one item. It stays null if none was built,
	 * and showPoiLocation and zoomToAll read it.
	 */
	private MyPoiItemizedOverlay mPoiLocation;
	
	
	/**
	 * Set to true in onCreate when the item's first type is "single". The filter then uses radio
	 * buttons with only one category on.
	 */
	boolean singleSelect=false;
	protected ResourceProxy mResourceProxy;
	private MenuItem menu_filter;
	/**
	 * Lock shared by the route and POI overlay builders, so they never add overlays at the same
	 * time.
	 */
	private Object Monitor = new Object();
	
	/**
	 * Filter labels, one for each content whose intro item has a type or a headline. It stays null
	 * until the multi-content branch of loadAllWithLocation runs.
	 */
	Vector<String> sorts;
	/**
	 * Position k holds the content index for sorts[k]. Example: for contents A, B, C where B has
	 * no intro item, sorts has two labels and selectionMapping is [0, 2], so _selections[1]
	 * controls content 2.
	 */
	private Vector<Integer> selectionMapping;
	private int singleChoiceChoosed;

	private double[] bounds=new double[]{1.694,104.241,1.032,103.429};
	
	/**
	 * Default zoom limits, replaced by isOffmap when the configuration provides them. minZoom is
	 * passed to zoomToAll.
	 */
	private int maxZoom=17;
	private int minZoom=12;
	
	public void setaBundle(Bundle aBundle) {
		this.aBundle = aBundle;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	@Override
	public void onResume() {
		Log.d("PoiMapActivityOffline","Offmap activity onResume");

		// The location overlay exists only after initMap has run. onPause turns it off, and this
		// turns it back on.
		if (mMyLocation != null) {
			mMyLocation.enableMyLocation();
			mMyLocation.enableCompass();
		}
		
		super.onResume();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mResourceProxy = new DefaultResourceProxyImpl(this.getActivity().getApplicationContext());

		Log.d("PoiMapActivityOffline","Offmap activity onCreate");
		// Hides the activity title when the resource string hide_title is "yes".
		if (getString(R.string.hide_title).equals("yes")) {
			getActivity().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		if (intent==null )
			intent = getActivity().getIntent();

		
		// Everything below depends on the extras, above all the "tlc.travelitem" entry, which
		// becomes mPoiContent.
		this.aBundle = intent.getExtras();
		
		
		mPoiContent = (TravelItem) aBundle.get("tlc.travelitem");
		
		
		getActivity().setTitle(R.string.m_desc_maps);

		// Checks each step in turn, so an item with no types, an empty array or a null first type
		// keeps multiple selection.
		if (mPoiContent.getTypes()!=null && mPoiContent.getTypes().length>0 && mPoiContent.getTypes()[0]!=null && mPoiContent.getTypes()[0].equals("single")){
			singleSelect=true;
		}
		Log.d("PoiMapActivityOffline","Offmap activity onCreate-ende");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_poi_map, menu);
		
		menu.findItem(R.id.menu_map_settings).setIcon(getResources().getDrawable(R.drawable.map_offline));
		// Kept so that changeFilterIcon can swap the filter icon later.
		menu_filter = menu.findItem(R.id.menu_filter);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == R.id.menu_map_settings)){
        	Intent intent =new Intent(getActivity(), OfflineVectorMapsforgeSettingsActivity_Dialog.class);
    		startActivity(intent);
        }
        // sorts is only set once the multi-content load has run, so the filter entry does nothing
        // before that or when a single item is shown.
        if (item.getItemId() == R.id.menu_filter && sorts!=null){
        	AlertDialog.Builder builder = new AlertDialog.Builder(
        			getActivity()).setTitle(getString(R.string.filter));
        	
    		// toArray returns an array of exactly sorts.size() elements.
    		String [] sortsA=sorts.toArray(new String[sorts.size()]); 
        	if (singleSelect){
        		
        		// preselect the first selected category
        		int whichI=0;
        		// Example: for _selections [false, true, false], whichI becomes 1. If no flag is
        		// set, the first row stays preselected.
        		for (int i=0;i<_selections.length;i++){
        			if (_selections[i]) {
        				whichI=i;
        				break;
        			}
        		}
        		builder.setSingleChoiceItems(sortsA, whichI, this);
        	}else{
        		builder.setMultiChoiceItems(sortsA, _selections, this);        		
        	}
        	// OK arrives as BUTTON_POSITIVE in onClick(di, which), which applies the filter
        	// through initRefresh.
        	builder.setPositiveButton("OK", this);
    		
    		AlertDialog create = builder.create();
			create.show();
        }
        
        if (item.getItemId() == R.id.menu_zoom_to_all){
        	zoomToAll();
        }

        // Returns the superclass result even when one of the entries above handled the item.
        return super.onOptionsItemSelected(item);
	}
	

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // init runs here and not in onCreate because initMap looks up views through
            // getActivity().findViewById, and that needs this fragment's layout to be in the
            // activity.
            init();
    }

    @Override
    public void onDestroy() {
		Log.d("PoiMapActivityOffline","Offmap activity onDestroy");
		
		// The tile cache is cleared and the provider detached while aMapView is still referenced,
		// since it is set to null a few steps later.
		aMapView.getTileProvider().clearTileCache();
		Log.d("PoiMapActivityOffline","Offmap activity onDestroy - clearTileCache");
		aMapView.getTileProvider().detach();
		if (aPathOverlay != null) {
			aPathOverlay.clearPath();
			aPathOverlay = null;
		}
		aMapView.getOverlays().clear();
		if (aOffmapSource != null )
			aOffmapSource = null;
		aMapView = null;
		System.gc();
		// Turns off location updates, the compass and following, as onPause also does.
		if (mMyLocation != null) {
			mMyLocation.disableCompass();
			mMyLocation.disableMyLocation();
			mMyLocation.disableFollowLocation();
		} else {
			Log.d("TOC", "mMyLocation is null");
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (mMyLocation != null) {
			mMyLocation.disableMyLocation();
			mMyLocation.disableCompass();
			mMyLocation.disableFollowLocation();
		} else {
			Log.d("TOC", "mMyLocation is null");
		}

		super.onPause();
	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.map_main_off, container, false);
	}
	
	void init() {
		Log.d("PoiMapActivityOffline","Offmap activity init-start");
		
		// The progress spinner stays on until the posted POI work below has finished.
		getActivity().setProgressBarIndeterminateVisibility(true);
		initMap();
		Log.d("PoiMapActivityOffline","Offmap activity init-start-thread");
		
		// The worker thread only posts back to the UI thread, so initPois and showPoiLocation
		// always run on the main thread. Nothing is posted if the fragment is detached before the
		// thread runs.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity == null) return;
				activity.runOnUiThread(new Runnable() {
							public void run() {
								initPois();
								showPoiLocation();
								// Hides the spinner that init turned on.
								getActivity().setProgressBarIndeterminateVisibility(false);
							}
				});
			}
		}, "Loading and calculate").start();

		Log.d("PoiMapActivityOffline","Offmap activity init-ende");
}
	

	void initRefresh() {
		// Balloons are hidden before their overlays are removed, so no balloon is left showing
		// from an overlay that is gone.
		for (Overlay aOl : aMapView.getOverlays() ){
			if ((aOl instanceof BalloonItemizedOverlay<?> )){
				((BalloonItemizedOverlay<?>)aOl).hideBalloon();
			}
		}
		
		// Removes every overlay, including any route overlay, and puts back only the location
		// overlay before the POI overlays are rebuilt.
		aMapView.getOverlays().clear();
		aMapView.getOverlays().add(mMyLocation);
		
		// Updates the menu icon to match the new selection before the overlays are rebuilt.
		changeFilterIcon();
		
		getActivity().setProgressBarIndeterminateVisibility(true);

		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Activity activity = getActivity();
				if (activity == null) return;
				activity.runOnUiThread(new Runnable() {
							public void run() {
								initPoisRefresh();
								getActivity().setProgressBarIndeterminateVisibility(false);
							}
				});
			}
		}, "Loading and calculate").start();
		

	}

	private void changeFilterIcon() {

		// Becomes true if any category is deselected. That shows filter_on, while all categories
		// selected shows filter_off.
		boolean test=false;
		

		for (int i=0;i<_selections.length;i++){
			if (!_selections[i])
				test=true;
		}
		
		if (test){
			menu_filter.setIcon(R.drawable.filter_on);	
		}else{
			menu_filter.setIcon(R.drawable.filter_off);
		}
		
	}


	/**
	 * Reads each route entry as "lat,lon" in degrees and converts it to microdegrees. Example:
	 * "48.1,11.5" gives the points 48100000 and 11500000, and intValue drops any fraction.
	 */
	synchronized void initRoute() {
		
		synchronized (Monitor) {
			String[] fullRoute = RoutePathRepository.getFullRoute(getResources());
			List<GeoPoint> geoPointLatLon = new ArrayList<GeoPoint>(10);
			aPathOverlay = new RoutePathOverlay(
				getResources().getColor(R.color.path_color), getActivity());
			for (int i = 0; i < fullRoute.length; i++) {
				String richtig = fullRoute[i];
				String[] split = richtig.split(",");
				Double first = new Double(split[0]) * 1E6;
				Double second = new Double(split[1]) * 1E6;
	
				GeoPoint point = new GeoPoint(first.intValue(),
						second.intValue());
				geoPointLatLon.add(point);
	
				/*
				 * add path points before adding the overlay itself
				 */
				aPathOverlay.addPoint(point);
				
			}
	
			// The overlay is added only after all points are in it.
			aMapView.getOverlays().add(aPathOverlay);
		}
	}
	
	/**
	 * Adds the overlay built by initRoute again. It needs initRoute to have run first.
	 */
	synchronized void initRouteRefresh(){
		synchronized (Monitor) {
			aMapView.getOverlays().add(aPathOverlay);
		}
	}


	void initMap() {


		LinearLayout mapview = (LinearLayout) getActivity().findViewById(R.id.map_layout);

		// This local variable hides the field. The field is only set once the view is configured,
		// near the end of this method.
		final TmMapView aMapView = new TmMapView(getActivity(), getClass().getName());

		((ImageView) getActivity().findViewById(R.id.btn_map_center)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomToAll();
			}
		});

		Log.d("PoiMapActivityOffline","Offmap isOffline Tile Source MapsforgeOSMTileSource");
		
		// Map file path: <external storage>/<map_dir>/android_map_<content code>.map.
		File folderM = new File(Environment.getExternalStorageDirectory()+"/"+getString(R.string.map_dir));
		File aFileMap = new File(folderM+ "/android_map_"+TravelContentRepository.getCode(getActivity())+".map");
		
        TTG_App.loadProp(getActivity(), TTG_App.PROP_OFFMAP_TEXTSIZE);

		// Tiles are rendered from the local map file instead of being downloaded.
		MapsforgeOSMTileSource aOffmapSource2 =  new MapsforgeOSMTileSource("Wellatix-Mapsforge");
		aOffmapSource2.setMapFile(aFileMap.getAbsolutePath());
		aMapView.setTileSource(aOffmapSource2);
		
		ImageView aBtnOnlineMap=(ImageView) getActivity().findViewById(R.id.btn_online_map);
		aBtnOnlineMap.setVisibility(View.GONE);
		ImageView aBtnOfflineMap=(ImageView) getActivity().findViewById(R.id.btn_offline_map);

		aBtnOfflineMap.setVisibility(View.GONE);

		aMapView.setBuiltInZoomControls(true);
		
		// Starts at zoom 12, which is also the default minZoom.
		aMapView.getController().setZoom(12);
		
		aMapView.setMultiTouchControls(true);
				
		// reads the zoom levels from the configuration
		isOffmap();
		
		// Added before any POI overlay, so it is drawn beneath the markers.
		mMyLocation = new MyLocationOverlay(getActivity(), aMapView);
		aMapView.getOverlays().add(mMyLocation);
		mMyLocation.enableMyLocation();
		mMyLocation.enableCompass();
		
		this.aMapView = aMapView;
		
		mapview.addView(aMapView,
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));

	}

	/**
	 * Builds one marker overlay for each list returned by loadAllWithLocation and skips lists
	 * whose category is deselected. It also sets mPoiLocation for showPoiLocation.
	 */
	synchronized void initPois() {
		synchronized (Monitor) {
		Drawable marker  = getResources().getDrawable(
				R.drawable.marker);
		marker.setDither(true);
		marker.setAlpha(200);
		
			// add marker
			List<TravelItem>[] poiLocations = loadAllWithLocation(getResources());
			for (int i=0;i<poiLocations.length;i++ ){
				int ridP = 0;
				// A list is shown when there is one list with one item, when no mapping exists,
				// when content i has no filter entry, or when its entry is selected. Example: with
				// selectionMapping [0, 2], i=1 is always shown, and i=2 is shown only if
				// _selections[1] is true.
				if ((poiLocations.length==1&&poiLocations[0].size()==1) || (selectionMapping==null || selectionMapping.indexOf(new Integer(i))==-1 ||_selections[selectionMapping.indexOf(new Integer(i))])){


					// The icon is looked up first under its full name, then with "_" plus the
					// device language removed, then with "_de" removed, and finally as "marker".
					// Example: "pinn_hotels_en" on an English device falls back to "pinn_hotels".
					if (poiLocations[i].size()>0 && poiLocations[i].get(0).getIcon() != null) {
						ridP = getActivity().getApplicationContext().getResources().getIdentifier( poiLocations[i].get(0).getIcon(), "drawable", getActivity().getPackageName());
						if (ridP == 0) {
							//look for localized poi-location icon
							String language = Locale.getDefault().getLanguage();
							String iconname = poiLocations[i].get(0).getIcon().replace("_" + language, "");
							ridP = getActivity().getApplicationContext().getResources().getIdentifier(iconname, "drawable", getActivity().getPackageName());
						}
						
						if (ridP == 0) {
							//look for the German poi-location icon
							String language="de";
							String iconname = poiLocations[i].get(0).getIcon().replace("_" + language, "");
							ridP = getActivity().getApplicationContext().getResources().getIdentifier(iconname, "drawable", getActivity().getPackageName());
						}
					}
	
					if (ridP == 0) {
						ridP = getActivity().getApplicationContext().getResources().getIdentifier("marker","drawable", getActivity().getPackageName());
					}
					MyPoiItemizedOverlay aPoiItemizedOverlay;
					// ridP is zero only if not even "marker" is found by name. The marker drawable
					// loaded above is then used.
					if (ridP != 0 ) {
						Drawable pinnIcon  = getActivity().getApplicationContext().getResources().getDrawable(ridP);
						pinnIcon.setDither(true);
						pinnIcon.setAlpha(200);
						aPoiItemizedOverlay = new MyPoiItemizedOverlay(
								getActivity(),pinnIcon, aMapView,poiLocations[i],
								mResourceProxy);
					} else {
						//pin_default
						aPoiItemizedOverlay = new MyPoiItemizedOverlay(
								getActivity(),marker, aMapView,poiLocations[i],
								mResourceProxy);
					}
					// The balloon offset always comes from the default marker's height, whichever
					// pin icon the overlay uses.
					aPoiItemizedOverlay.setBalloonBottomOffset(marker
							.getBounds().height());
	
					// Because the lists are handled in order, mPoiLocation ends up as the last
					// non-empty overlay that was shown.
					if (aPoiItemizedOverlay.size() > 0) {
						mPoiLocation = aPoiItemizedOverlay;
					}
					aMapView.getOverlays().add(aPoiItemizedOverlay);
				}
	
			}
		}
	}
	
	/**
	 * Rebuilds the POI overlays after a filter change. It reuses sorts, selectionMapping and
	 * _selections from the first load without resetting them, so the user's choices are kept.
	 */
	synchronized void initPoisRefresh() {
		synchronized (Monitor) {
		Drawable marker  = getResources().getDrawable(
				R.drawable.marker);
		marker.setDither(true);
		marker.setAlpha(200);
		
			// add marker
			
			List<TravelItem>[] poiLocations = loadAllWithLocationRefresh(getResources());
			for (int i=0;i<poiLocations.length;i++ ){

				if ( selectionMapping.indexOf(new Integer(i))==-1 ||_selections[selectionMapping.indexOf(new Integer(i))]){
				
				int ridP = 0;

				// Unlike initPois, this looks up the first item's icon without checking it for
				// null first.
				if (poiLocations[i].size()>0) {
					ridP = getActivity().getApplicationContext().getResources().getIdentifier( poiLocations[i].get(0).getIcon(), "drawable", getActivity().getPackageName());
					if (ridP == 0) {
						//look for localized poi-location icon
						String language = Locale.getDefault().getLanguage();
						String iconname = poiLocations[i].get(0).getIcon().replace("_" + language, "");
						ridP = getActivity().getApplicationContext().getResources().getIdentifier(iconname, "drawable", getActivity().getPackageName());
					}
					if (ridP == 0) {
						//look for the German poi-location icon
						String language="de";
						String iconname = poiLocations[i].get(0).getIcon().replace("_" + language, "");
						ridP = getActivity().getApplicationContext().getResources().getIdentifier(iconname, "drawable", getActivity().getPackageName());
					}
				}
	
				if (ridP == 0) {
					ridP = getActivity().getApplicationContext().getResources().getIdentifier("marker","drawable", getActivity().getPackageName());
				}
				MyPoiItemizedOverlay aPoiItemizedOverlay;
				if (ridP != 0 ) {
					Drawable pinnIcon  = getActivity().getApplicationContext().getResources().getDrawable(ridP);
					pinnIcon.setDither(true);
					pinnIcon.setAlpha(200);
					aPoiItemizedOverlay = new MyPoiItemizedOverlay(
							getActivity(),pinnIcon, aMapView,poiLocations[i],
							mResourceProxy);
				} else {
					//pin_default
					aPoiItemizedOverlay = new MyPoiItemizedOverlay(
							getActivity(),marker, aMapView,poiLocations[i],
							mResourceProxy);
				}
				aPoiItemizedOverlay.setBalloonBottomOffset(marker
						.getBounds().height());
	
				
				if (aPoiItemizedOverlay.size() > 0) {
					mPoiLocation = aPoiItemizedOverlay;
				}
				aMapView.getOverlays().add(aPoiItemizedOverlay);
				}
			}
		}
	}

	void showMyLocation() {
		// Centers on the last known fix, if there is one. Otherwise nothing happens.
		GeoPoint myLocation = mMyLocation.getMyLocation();
		if (myLocation != null) {
			showPoint(myLocation);
		}		
	}

	/**
	 * Centers on the first item of mPoiLocation. If there is no such item, it centers on the first
	 * item of the raw resource lage instead.
	 */
	synchronized void showPoiLocation() {
		OverlayItem o = null;
		if (mPoiLocation != null && 
				mPoiLocation.size()!=0 &&
				mPoiLocation.getItem(0).getPoint()!=null){
		
			o = mPoiLocation.getItem(0);
			if (o != null) {
				GeoPoint geoPoint = o.getPoint();
				if (geoPoint != null) {
					showPoint(geoPoint);
				}
			}
		}else{
			Log.d("showPoiLocation","showPoiLocation mPoiLocation is empty, use lage");
			
			try { 
				TravelContent tc = TravelContentRepository.readContent(getResources(), R.raw.lage,null);
				List<TravelItem> items = tc.getTravelItems();
				TravelItem aTravelItem = items.get(0);
				// Converts degrees to the microdegree integers that GeoPoint takes.
				GeoPoint x = new GeoPoint((int)(aTravelItem.getLatitude() * 1E6), (int)(aTravelItem.getLongitude() * 1E6));
				showPoint(x);					
	        } catch (Exception e) { 
	            // Any failure to read or parse the fallback location is only logged, and the map
	            // keeps its current center.
	            e.printStackTrace(); 
	        } 					
			
		}
	}
	
	void zoomToAll() {
		// Nothing happens if no overlay with items was built, because mPoiLocation is still null then.
		if (mPoiLocation != null)
			mPoiLocation.zoomToAll(minZoom);
	}
	
	
	/**
	 * Only moves the center. The zoom level stays as it is.
	 */
	void showPoint(GeoPoint p) {
		Log.d("mapview","mapview=null:"+(aMapView==null));
		Log.d("OfflineMaps","Offmaps navigate to: " + p.getLatitudeE6() + " " + p.getLongitudeE6());
		Log.d("mapview","mapview=null:"+(aMapView==null));
		aMapView.getController().setCenter(p);
	}
	
	/**
	 * Uses the multi-content branch when contents is non-null and its first name resolves to a
	 * resource. Each content i is read from "<content lowercased>.tlc", and only items with a
	 * location are kept, each given the icon "pinn_" plus the content name. Otherwise it returns
	 * the single item, or one empty list when that item has no location or an exception occurred.
	 */
	private synchronized List<TravelItem>[] loadAllWithLocation(Resources res) {		
		try {
			String[] contents = mPoiContent.getContents();
			if (contents != null  && SearchItems.getResourceIdentifier(getResources(), mPoiContent.getContents()[0], getActivity().getPackageName())!=0) {
				// Has one entry per content. Content names that do not resolve leave an empty list
				// at their index, so the indexes still match selectionMapping.
				List<TravelItem>[] result = new List[contents.length];
				// Both lists are created again on every call, so labels are not doubled when the
				// method runs again.
				sorts=new Vector<String> ();
				selectionMapping=new Vector<Integer> ();
				//read raw content one by one ...
				for (int i = 0; i < contents.length; i++) {
					String content = contents[i];
					result[i] = Collections.synchronizedList(new ArrayList<TravelItem>());
	
					int rid = SearchItems.getResourceIdentifier(res, content, getActivity().getPackageName());
					if (rid != 0) {
						TravelContent tc = TravelContentRepository.readContent(getActivity().getApplicationContext(),content.toLowerCase() + ".tlc", null);
						List<TravelItem> items = Collections.synchronizedList(tc.getTravelItems());
						TravelItem aTravelItemInto = tc.getIntroItem();
						if (aTravelItemInto!=null){
							if (aTravelItemInto.getTypes()!=null && aTravelItemInto.getTypes().length> 0){
								sorts.add(aTravelItemInto.getTypes()[0]);
							}else if (aTravelItemInto.getHeadline()!=null ){
								sorts.add(aTravelItemInto.getHeadline());
							}
							// The content index is recorded only when a type or headline was
							// added to sorts, so the two lists stay lined up by position.
							if (sorts.size() > selectionMapping.size())
								selectionMapping.add(new Integer(i));
							
						}
						//... to keep poi-categories unchanged 
						for (TravelItem travelItem : items) {
							if (travelItem.hasLocation()) {
								travelItem.setIcon("pinn_" + content);
								result[i].add(travelItem);
							}
						}
					}
				}
				
				// Sized to the number of labels. With single selection only the first category
				// starts on, and otherwise all categories start on.
				_selections=new boolean[sorts.size()];
				// init selection
				for (int i=0;i<_selections.length;i++){
					if (singleSelect){
						if (i==0)
							_selections[i]=true;
						else
							_selections[i]=false;

					}else{
						_selections[i]=true;
					}
				}
				return result;
			} else {
				// The single-item branch leaves sorts, selectionMapping and _selections as they
				// were.
				List<TravelItem>[] result = new ArrayList[1];
				result[0] = new ArrayList<TravelItem>();
				if (mPoiContent.hasLocation()) {
					mPoiContent.setIcon("pinn_" + mPoiContent.getIcon());
					result[0].add(mPoiContent);
					return result;
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "failed to load around resources", e);
		}
		// The fallback is one empty list, so callers loop once and add only an empty overlay.
		ArrayList<TravelItem> itemList[] = (ArrayList<TravelItem>[])new ArrayList[1];
		ArrayList<TravelItem> arrayList = new ArrayList<TravelItem>();
		itemList[0] = arrayList;
		return itemList;
	}
	
	/**
	 * Loads the same lists as loadAllWithLocation, but it does not check that the first content
	 * resolves, and it leaves sorts, selectionMapping and _selections untouched so the filter
	 * state is kept.
	 */
	private synchronized List<TravelItem>[] loadAllWithLocationRefresh(Resources res) {		
		try {
			String[] contents = mPoiContent.getContents();
			if (contents != null ) {
				List<TravelItem>[] result = new List[contents.length];
				
				//read raw content one by one ...
				for (int i = 0; i < contents.length; i++) {

					String content = contents[i];
					result[i] = Collections.synchronizedList(new ArrayList<TravelItem>());
	
					int rid = SearchItems.getResourceIdentifier(res, content, getActivity().getPackageName());
					if (rid != 0) {

						TravelContent tc = TravelContentRepository.readContent(getActivity().getApplicationContext(),content.toLowerCase() + ".tlc", null);
						List<TravelItem> items = Collections.synchronizedList(tc.getTravelItems());
						

						//... to keep poi-categories unchanged 
						for (TravelItem travelItem : items) {
							if (travelItem.hasLocation()) {
								travelItem.setIcon("pinn_" + content);
								result[i].add(travelItem);
							}
						}
					}
				}
				return result;
			} else {
				List<TravelItem>[] result = new ArrayList[1];
				result[0] = new ArrayList<TravelItem>();
				if (mPoiContent.hasLocation()) {
					mPoiContent.setIcon("pinn_" + mPoiContent.getIcon());
					result[0].add(mPoiContent);
					return result;
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "failed to load around resources", e);
		}
		ArrayList<TravelItem> itemList[] = (ArrayList<TravelItem>[])new ArrayList[1];
		ArrayList<TravelItem> arrayList = new ArrayList<TravelItem>();
		itemList[0] = arrayList;
		return itemList;
	}

	boolean isMyLocationAvailable() {
		// True only when the location overlay exists and already has a fix.
		return mMyLocation != null && mMyLocation.getMyLocation() != null;
	}

	/**
	 * Left empty because the dialog itself updates the _selections array passed to
	 * setMultiChoiceItems.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	}

	/**
	 * A marker overlay whose balloon tap opens the detail screen for the tapped item.
	 */
	class MyPoiItemizedOverlay extends PoiItemizedOverlay {
		
		int in=0;

		public MyPoiItemizedOverlay(final Context context,
				final Drawable defaultMarker, MapView mapView,
				List<TravelItem> pois, ResourceProxy resourceProxy) {
				super(context, defaultMarker, mapView, pois, resourceProxy);
		}
		
		@Override
		protected boolean onBalloonTap(int index) {
			Log.d("balloontap","ballontab");

			// The index points into the same list the overlay was built from.
			final TravelItem poiItem = mPois.get(index);

			Intent intent = new Intent(getActivity(), TravelDetail_Dialog.class);
			// Passes the item under the same key that onCreate reads, with the item's category as
			// the title.
			intent.putExtra("tlc.travelitem", poiItem);
			intent.putExtra("tlc.title", poiItem.getCat());
			getActivity().startActivity(intent);		
			return true;
		}

	}


	@Override
	public void onClick(DialogInterface di, int which) {
		Log.d("which", " onclick " +  which);
		// Any value other than OK is taken as a single-choice row index. Example: tapping row 2
		// clears every flag and sets _selections[2], and the overlays stay unchanged until OK is
		// pressed.
		if (which  != DialogInterface.BUTTON_POSITIVE ){
			singleChoiceChoosed=which;
			for (int i=0;i<_selections.length;i++){
				_selections[i]=false;
			}
			_selections[singleChoiceChoosed]=true;
		}else{
			initRefresh();
			
		}
		
	}
	
	void checkFiles(){
		// Only logs whether a file exists at a fixed path. Nothing in the shown code calls it.
		boolean exists = new File("/sdcard/osmdroid/" + "sing_test.sqlite").exists();
		if (exists)
			Log.e("checkFiles","checkFiles sing_test.sqlite exists");
		else
			Log.e("checkFiles","checkFiles sing_test.sqlite NOT exists");
		 
	}
	

	/**
	 * Reads the "isOffmap" configuration and takes item 0, replaced by item 1 and then item 2 when
	 * those exist and have a type. Their contact data "min#max", for example "12#17", sets minZoom
	 * to 12 and maxZoom to 17. It returns false if the configuration is empty or anything fails,
	 * and initMap ignores the return value.
	 */
	private boolean  isOffmap(){
		//load configuration file
		try {
			TravelContent convert =TravelContentRepository.readContent(getActivity(), "isOffmap");
			if (convert==null ||convert.getTravelItems()==null || convert.getTravelItems().size()==0 ){
				return false;
			}
			TravelItem aTravelItem = null;
			aTravelItem = convert.getTravelItems().get(0);
			if (convert.getTravelItems().size()>1 && convert.getTravelItems().get(1).getType()!=null){
				aTravelItem = convert.getTravelItems().get(1);
			}
			if (convert.getTravelItems().size()>2 && convert.getTravelItems().get(2).getType()!=null){
				aTravelItem = convert.getTravelItems().get(2);
			}

			if (aTravelItem!=null){
				String[] bounds_split=aTravelItem.getContactData().split("#");
				minZoom= Integer.parseInt(bounds_split[0]);
				maxZoom= Integer.parseInt(bounds_split[1]);
				Log.d("PoiMapActivityOffline","Offmap ZoomLevels: " + minZoom+"-"+maxZoom);
			}else{
				Toast.makeText(getActivity(), R.string.error_occurred, Toast.LENGTH_LONG).show();
			}
			
			return true;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

    

	public void onOnlineClick(View view) {
		// Opens the same map settings screen as the settings menu entry.
		startActivity(new Intent(getActivity(), OfflineVectorMapsforgeSettingsActivity_Dialog.class));
	}

	public void onCenterClick(View view) {
		// Centers again on the POI location, or on the fallback location.
		showPoiLocation();
	}

	/**
	 * onCreate replaces this value with the intent's "tlc.travelitem" extra, so a value set before
	 * onCreate does not last.
	 */
	public void setmPoiContent(TravelItem mPoiContent) {
		this.mPoiContent = mPoiContent;
	}

	protected boolean isRouteDisplayed() {
    	// Always reports that no route is displayed.
    	return false;
    }
}
