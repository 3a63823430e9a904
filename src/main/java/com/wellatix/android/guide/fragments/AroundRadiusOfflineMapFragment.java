/*
 * Shows an offline map of points of interest around a place, built from a map file on external
 * storage with one marker overlay per content category. The Intent must be set through newInstance
 * or setIntent before onCreate, which reads the category descriptor and an optional item list from
 * its extras. onViewCreated calls init, which posts initMap, initPOIs and showPoiLocation to the
 * UI thread in that order, because the later two need the aMapView that initMap creates. The
 * filter dialog edits _selections, and its OK button rebuilds the markers through initRefresh and
 * initPoisRefresh. A marker tap records clickedItem and reveals the detail menu item, which swaps
 * a detail fragment into the detailview container.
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
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.StartActivity;
import com.wellatix.android.guide.dialogs.OfflineVectorMapsforgeSettingsActivity_Dialog;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.map.offmaps.BalloonItemizedOverlay;
import com.wellatix.android.guide.map.offmaps.MapsforgeOSMTileSource;
import com.wellatix.android.guide.map.offmaps.PoiItemizedOverlay;
import com.wellatix.android.guide.map.offmaps.RoutePathOverlay;
import com.wellatix.android.guide.map.offmaps.TmMapView;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.DisplayController;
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
 * The fragment is its own listener for the filter button, for the filter dialog's single-choice
 * items, for its multi-choice items and for its OK button, so each onClick overload tells these
 * sources apart by its signature.
 */
public class AroundRadiusOfflineMapFragment extends Fragment implements DialogInterface.OnMultiChoiceClickListener, View.OnClickListener, DialogInterface.OnClickListener {

    private static final int MENU_MYLOCATION = 1;
    private static final int MENU_POILOCATION = 2;
    private MapView aMapView;
    /**
     * Category descriptor: each entry of getContents() names a content source, and a first type of
     * "single" switches the filter to single choice.
     */
    private TravelItem mPoiContent;
    private MyLocationOverlay mMyLocation;
    private MyPoiItemizedOverlay mPoiLocation;
    /**
     * Items passed in the extras when "all" is false; initPOIs loads its own list when this stays
     * empty.
     */
    private List<TravelItem> mList;
    private int maxToShow;
    /**
     * One flag per filter entry, read and written in place by the filter dialog; a false flag
     * hides the category mapped to it through selectionMapping.
     */
    boolean[] _selections;
    private int singleChoiceChoosed;
    /**
     * The position of a category index in this vector is that category's slot in _selections; a
     * category index not in the vector is always shown.
     */
    private Vector<Integer> selectionMapping;
    /**
     * Per-category item lists built by initPOIs, in the same order as mPoiContent.getContents().
     */
    List<TravelItem> aPois[];
    PathOverlay aPathOverlay;
    TravelItem itemToZoom;
    BitmapTileSourceBase aOffmapSource;
    protected ResourceProxy mResourceProxy;
    MenuItem menu_detail;
    private MenuItem menu_filter;
    TravelItem clickedItem;
    Intent intent;
    /**
     * Every marker overlay added so far; showBallon(TravelItem) searches them for an item by
     * headline.
     */
    ArrayList<MyPoiItemizedOverlay> mpoiList = new ArrayList<MyPoiItemizedOverlay>();
    Vector<String> sorts;
    boolean singleSelect = false;
    /**
     * Lock shared by initRoute, initRouteRefresh and initPoisRefresh around overlay changes, taken
     * in addition to the fragment's own monitor.
     */
    private Object Monitor = new Object();
    /**
     * Replaced by isOffmap with the value read from the "isOffmap" content; minZoom is what
     * zoomToAll passes on.
     */
    private int maxZoom = 18;
    private int minZoom = 12;
    boolean showAll = true;
    

    /**
     * The Intent is stored here because onCreate reads its extras, and the preselected item lets
     * the detail menu entry open it before any marker is tapped.
     */
    public static AroundRadiusOfflineMapFragment newInstance(Intent aIntent, TravelItem anselectedItem) {

        AroundRadiusOfflineMapFragment mapfragment = new AroundRadiusOfflineMapFragment();
        mapfragment.setIntent(aIntent);
        mapfragment.clickedItem = anselectedItem;

        return mapfragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        // The Intent must have been set and must carry extras; otherwise this line throws.
        Bundle extras = this.intent.getExtras();
        mPoiContent = (TravelItem) extras.get("tlc.travelitem");
        mList = new ArrayList<TravelItem>();
        // "Anzahl" is the count of items stored under the keys "List0" up to "List" plus count
        // minus one, e.g. 3 means List0, List1 and List2.
        maxToShow = extras.getInt("Anzahl");

        // Bundle.getBoolean gives false for a missing key, so without "all" the item list is read
        // from the extras.
        showAll = extras.getBoolean("all");
        if (showAll == false) {
            for (int a = 0; a < maxToShow; a++) {
                mList.add((TravelItem) extras.get("List" + a));
            }
        }
        
        mResourceProxy = new DefaultResourceProxyImpl(getActivity().getApplicationContext());

        // Each step guards the next, so a null or empty types array, or a null first type, simply
        // leaves multi-choice filtering on.
        if(mPoiContent.getTypes() != null && mPoiContent.getTypes().length > 0 && mPoiContent.getTypes()[0] != null && mPoiContent.getTypes()[0].equals("single")) {
			singleSelect = true;
		}
        
        Log.d("PoiMapActivityOffline", "Offmap activity onCreate-ende");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs only once the view exists, because initMap looks up the map container through
        // the activity.
        init();
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);

		// The detail entry stays hidden until a marker tap or list selection sets clickedItem.
		inflater.inflate(R.menu.menu_around, menu);
		menu.findItem(R.id.menu_map_settings).setIcon(getResources().getDrawable(R.drawable.map_offline));
		menu_detail = menu.findItem(R.id.menu_detailansicht);
		menu_detail.setVisible(false);
		menu_filter = menu.findItem(R.id.menu_filter);
		// Assumes the list pane with id listview is an AroundRadiusList_Fragment; its filter icon
		// is refreshed each time this menu is built.
		AroundRadiusList_Fragment listFragment = (AroundRadiusList_Fragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
		listFragment.changeFilterIcon();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_map_settings) {

        	Intent i = new Intent(getActivity(), OfflineVectorMapsforgeSettingsActivity_Dialog.class);

    		startActivity(i);
		}else if(item.getItemId() == R.id.menu_filter){
			AroundRadiusList_Fragment listFragment = (AroundRadiusList_Fragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
			listFragment.showFilterDialog();
		}else if(item.getItemId() == R.id.menu_detailansicht){

			// Nothing opens until a marker tap or newInstance has set clickedItem.
			if(clickedItem != null) {
				
				// lookupContext returns null when DisplayController fails, and that null is passed
				// on to the detail fragment.
				TravelMenuDetailFragment detailDialog = TravelMenuDetailFragment.newInstance(lookupContext(clickedItem), null ,true	) ;
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.detailview, detailDialog);
				transaction.commit();
				AroundRadiusList_Fragment listFragment = (AroundRadiusList_Fragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
                 // Clears the list fragment's isMapView flag after the detail container has been
                 // swapped.
                 listFragment.isMapView = false;
			}

		}
		else if(item.getItemId() == R.id.menu_zoom_to_all){
			zoomToAll();
		}

        // Every item, handled or not, is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_main_off, container, false);
    }

    /**
     * The worker thread only posts back to the UI thread, so all map building runs there. If the
     * fragment is already detached, the thread returns and nothing is built.
     */
    void init() {
        Log.d("PoiMapActivityOffline", "Offmap activity init-start");
        getActivity().setProgressBarIndeterminateVisibility(true);

        Log.d("PoiMapActivityOffline", "Offmap activity init-start-thread");
        new Thread(new Runnable() {

            public void run() {
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The order matters: initMap creates aMapView, initPOIs adds markers to
                        // it, and showPoiLocation centers on the last marker overlay.
                        initMap();
                        initPOIs();
                        showPoiLocation();
                        getActivity().setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        }, "Loading and calculate").start();
        Log.d("PoiMapActivityOffline", "Offmap activity init-ende");
    }

    /**
     * Balloons are hidden first so that none stays open for an overlay about to be removed. All
     * overlays are then dropped and only the location overlay is put back before the markers are
     * rebuilt on the UI thread.
     */
    void initRefresh() {
        for (Overlay overlay : aMapView.getOverlays()) {
            if (overlay instanceof BalloonItemizedOverlay<?>) {
                ((BalloonItemizedOverlay<OverlayItem>) overlay).hideBalloon();
            }
        }

        aMapView.getOverlays().clear();

        aMapView.getOverlays().add(mMyLocation);

        getActivity().setProgressBarIndeterminateVisibility(true);
        new Thread(new Runnable() {

            public void run() {
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        initPoisRefresh();
                        getActivity().setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        }, "Loading and calculate").start();
    }

    

    /**
     * Each route string is "lat,lon" in degrees and is scaled by 1E6 into integer micro-degrees,
     * e.g. "48.2,16.37" becomes 48200000, 16370000. The path overlay is then placed above the
     * overlays already on the map.
     */
    synchronized void initRoute() {
        synchronized (Monitor) {
            String[] theRoute = RoutePathRepository.getFullRoute(getResources());
            List<GeoPoint> tiles = new ArrayList<GeoPoint>(10);
            aPathOverlay = new RoutePathOverlay((getResources().getColor(R.color.path_color)), getActivity());

            for (int i = 0; i < theRoute.length; i++) {
                String[] latLong = theRoute[i].split(",");
                GeoPoint geoPoint = new GeoPoint((int) (new Double(latLong[0]) * 1E6), (int) (new Double(latLong[1]) * 1E6));
                tiles.add(geoPoint);
                aPathOverlay.addPoint(geoPoint);
            }

            aMapView.getOverlays().add(aPathOverlay);
        }
    }

    /**
     * Re-adds the path built by initRoute, so initRoute must have run first.
     */
    synchronized void initRouteRefresh() {
        synchronized (Monitor) {
            aMapView.getOverlays().add(aPathOverlay);
        }
    }

    /**
     * Builds the map view on a tile source read from a map file, hides the online, offline and
     * center buttons, and attaches a location-and-compass overlay before any markers.
     */
    void initMap() {

        LinearLayout mapContainer = (LinearLayout) getActivity().findViewById(R.id.map_layout);

        final TmMapView mapView = new TmMapView(getActivity(), getClass().getName());

        Log.d("PoiMapActivityOffline", "Offmap isOffline Tile Source MapsforgeOSMTileSource");
        // The path is external storage, then the map_dir string, then "android_map_" plus the
        // content code and ".map"; for a code X that gives .../android_map_X.map.
        File OSMMapFile = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.map_dir) + "/android_map_" + TravelContentRepository.getCode(getActivity()) + ".map");

        TTG_App.loadProp(getActivity(), TTG_App.PROP_OFFMAP_TEXTSIZE);

        MapsforgeOSMTileSource mapTileSource = new MapsforgeOSMTileSource("Wellatix-Mapsforge");
        mapTileSource.setMapFile(OSMMapFile.getAbsolutePath());

        mapView.setTileSource(mapTileSource);

        getActivity().findViewById(R.id.btn_offline_map).setVisibility(View.GONE);
        getActivity().findViewById(R.id.btn_online_map).setVisibility(View.GONE);
        getActivity().findViewById(R.id.btn_map_center).setVisibility(View.GONE);

        mapView.setBuiltInZoomControls(true);

        // Starting zoom of 14; the maxZoom read by isOffmap on the next lines is not applied to
        // the view here.
        mapView.getController().setZoom(14);

        mapView.setMultiTouchControls(true);

		// Only its side effect on maxZoom is used; the returned flag is ignored.
		isOffmap();

        mMyLocation = new MyLocationOverlay(getActivity(), mapView);
        mapView.getOverlays().add(mMyLocation);
        mMyLocation.enableMyLocation();
        mMyLocation.enableCompass();

        Log.d("Offmap activity", "initalize mapView");
        // This is the only place aMapView is set, and every later overlay and camera call depends
        // on it.
        aMapView = mapView;

        mapContainer.addView(mapView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
    }

    /**
     * Groups the items by source and adds one pin overlay per non-empty category, using the pin
     * image named after that source.
     */
    private void initPOIs() {

        Drawable marker = getResources().getDrawable(R.drawable.marker);
        marker.setDither(true);
        marker.setAlpha(200);

        // Without items from the extras, every around-flagged item of every source is loaded
        // instead.
        if (mList == null || mList.size() == 0) {
            mList = loadAllWithLocation(getResources());
        }

        aPois = (List<TravelItem>[]) new List[mPoiContent.getContents().length];
        String[] theContent = mPoiContent.getContents();
        for (int i = 0; i < mPoiContent.getContents().length; i++) {
            // Each entry must contain '%'; the text before the first one is the source name, e.g.
            // "Museum%center.tlc" gives "Museum", and an entry without '%' makes substring throw.
            String theFrom = theContent[i].substring(0, theContent[i].indexOf("%"));
            aPois[i] = new ArrayList<TravelItem>();

            // An item is matched by the source tag set in loadAllWithLocation or carried in the
            // extras; an item matching no entry gets no marker.
            for (TravelItem next : mList) {
                if (next.getFromForPinn().equals(theFrom)) {
                    aPois[i].add(next);
                }
            }
        }

        for (int i = 0; i < mPoiContent.getContents().length; i++) {

            // Empty categories get no overlay at all.
            if (aPois[i].size() > 0) {
                // Lookup order: "pinn_" plus the source, then with "_" plus the device language
                // removed, then with "_de" removed, e.g. "hotel_en" on an English device tries
                // pinn_hotel_en and then pinn_hotel. replace removes every occurrence, not just a
                // trailing one.
                int theId = getActivity().getApplicationContext().getResources().getIdentifier("pinn_" + aPois[i].get(0).getFromForPinn(), "drawable", getActivity().getPackageName());
                Log.d("pinn", "pinn_" + aPois[i].get(0).getFromForPinn());
                //fall back to the pin name without the current language suffix
                if (theId == 0) {
                    String lang = Locale.getDefault().getLanguage();
                    theId = getActivity().getApplicationContext().getResources().getIdentifier("pinn_" + aPois[i].get(0).getFromForPinn().replace("_" + lang, ""), "drawable", getActivity().getPackageName());
                    Log.d("pinn", "pinn_" + aPois[i].get(0).getFromForPinn().replace("_" + lang, ""));
                }
                //fall back to the pin name without the "de" suffix
                if (theId == 0) {
                    String lang = "de";
                    theId = getActivity().getApplicationContext().getResources().getIdentifier("pinn_" + aPois[i].get(0).getFromForPinn().replace("_" + lang, ""), "drawable", getActivity().getPackageName());
                    Log.d("pinn", "pinn_" + aPois[i].get(0).getFromForPinn().replace("_" + lang, ""));

                }
                if(theId == 0){
                    Log.e("VectorMaps","pinn not found pinn_off_" + aPois[i].get(0).getFromForPinn());
                    theId = R.drawable.marker;
                }
                // If all lookups gave 0, the generic marker is used instead.
                Drawable pinn = getActivity().getApplicationContext().getResources().getDrawable(theId);
                pinn.setDither(true);
                pinn.setAlpha(200);
                MyPoiItemizedOverlay pois = new MyPoiItemizedOverlay(getActivity(), pinn, aMapView, aPois[i], mResourceProxy);

                // The balloon offset comes from the generic marker's bounds, not from the category
                // pin.
                pois.setBalloonBottomOffset(marker.getBounds().height());

                // After the loop, mPoiLocation holds the last non-empty category, which is the one
                // showPoiLocation, zoomToAll and showBallon(int) use.
                mPoiLocation = pois;
                mpoiList.add(mPoiLocation);
                aMapView.getOverlays().add(pois);

            }
        }
    }

    

    /**
     * Rebuilds the markers from freshly loaded categories after initRefresh has cleared the map.
     * _selections and selectionMapping must already be set, or the filter test throws.
     */
    synchronized void initPoisRefresh() {

        synchronized (Monitor) {

            mpoiList.clear();
            Drawable marker = getResources().getDrawable(R.drawable.marker);
            marker.setDither(true);
            marker.setAlpha(200);

            List<TravelItem>[] lists = loadAllWithLocationRefresh(getResources());
            Log.d("mf_PoiMapFragment", "Anzahl Kategorien: " + lists.length);
			for(int i = 0; i < lists.length; i++){
				Log.d("mf_PoiMapFragment", "Anzahl Items: " + lists[i].size());
				for(int j = 0; j < lists[i].size(); j++) {
					Log.d("mf_PoiMapFragment", lists[i].get(j).getHeadline());
				}
			}

            for (int i = 0; i < lists.length; i++) {

                MyPoiItemizedOverlay pois = null;
                int theId = 0;
                // A category is skipped only if it is mapped and its flag is off, e.g. mapping
                // [0,2] with flags [true,false] hides category 2 and still shows 0 and 1.
                if(selectionMapping.indexOf(new Integer(i)) != -1 && !_selections[selectionMapping.indexOf(new Integer(i))]){
					//dont show it
				}else {
                    // The icon name comes from the first item, set to "pinn_off_" plus its source
                    // during loading; an empty category or an unknown name falls back to the
                    // "marker" drawable.
                    if (lists[i].size() > 0) theId = getActivity().getApplicationContext().getResources().getIdentifier(lists[i].get(0).getIcon(), "drawable", getActivity().getPackageName());
                    if (theId == 0) theId = getActivity().getApplicationContext().getResources().getIdentifier("marker", "drawable", getActivity().getPackageName());

                    if (theId != 0) {
                        Drawable pinn = getActivity().getApplicationContext().getResources().getDrawable(theId);
                        pinn.setDither(true);
                        pinn.setAlpha(200);
                        pois = new MyPoiItemizedOverlay(getActivity(), pinn, aMapView, lists[i], mResourceProxy);
                    } else {
                        // Reached only if even the "marker" name lookup returns 0; the marker
                        // drawable loaded above is used directly.
                        pois = new MyPoiItemizedOverlay(getActivity(), marker, aMapView, lists[i], mResourceProxy);
                    }

                    pois.setBalloonBottomOffset(marker.getBounds().height());

                    // Unlike initPOIs, empty categories still get an overlay here, but they never
                    // become mPoiLocation.
                    if (pois.size() > 0) {
                        mPoiLocation = pois;
                    }

                    mpoiList.add(pois);
                    aMapView.getOverlays().add(pois);
                }
            }
        }
    }

    /**
     * Does nothing until the location overlay has a fix.
     */
    void showMyLocation() {
        GeoPoint myLoc = mMyLocation.getMyLocation();
        if (myLoc != null) showPoint(myLoc);
    }

    /**
     * Without a usable marker, the map centers on the first item of the raw lage content, and any
     * failure there is only printed. Otherwise a pending itemToZoom gets its balloon first, and
     * then the map still animates to the first item of mPoiLocation.
     */
    synchronized void showPoiLocation() {

	    if(mPoiLocation == null || mPoiLocation.size() == 0 || mPoiLocation.getItem(0).getPoint() == null){
		    Log.d("showPoiLocation","showPoiLocation mPoiLocation is empty, use lage");
			try {
				TravelContent content = TravelContentRepository.readContent(getResources(), R.raw.lage, null);
				TravelItem item = content.getTravelItems().get(0);
				// Degrees are scaled by 1E6 and truncated to the integer micro-degrees that this
				// GeoPoint constructor takes.
				GeoPoint pos = new GeoPoint((int) (item.getLatitude() * 1E6), (int) (item.getLongitude() * 1E6));
				showPoint(pos);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
	    }

        if (itemToZoom != null) showBallon(itemToZoom);

        OverlayItem anItem = mPoiLocation.getItem(0);
        if (anItem != null) {
            GeoPoint center = anItem.getPoint();
            if (center != null) {
                showPoint(center);
            }
        }
    }

    /**
     * A pending itemToZoom takes precedence over fitting all markers.
     */
    void zoomToAll() {
        if (itemToZoom != null) {
			Log.d("zoomToAlL","itemToZoom != null");
            showBallon(itemToZoom);
        } else {
            // mPoiLocation is null when no category had items, and then there is nothing to zoom to.
            if (mPoiLocation != null) mPoiLocation.zoomToAll(minZoom);
        }
    }

    /**
     * Only pans the map; the zoom level is kept.
     */
    public void showPoint(GeoPoint somePoint) {
        Log.d("OfflineMaps", "Offmaps navigate to: " + somePoint.getLatitudeE6() + " " + somePoint.getLongitudeE6());
        aMapView.getController().animateTo(somePoint);
    }

    public void showPoint(TravelItem someItem) {
        // Uses the degree-based GeoPoint constructor directly, unlike the micro-degree conversions
        // elsewhere.
        aMapView.getController().animateTo(new GeoPoint(someItem.getLatitude(), someItem.getLongitude()));
        showBallon(someItem);
    }

    /**
     * Each entry has the form "from%where.ext", e.g. "Hotels%city.tlc" gives source "Hotels" and
     * filter "city". Only sources with a resource id are read, from "<source in lower case>.tlc",
     * and only items flagged around are kept, each tagged with its source for pin matching. An
     * exception stops at that entry but keeps what was collected so far.
     */
    private List<TravelItem> loadAllWithLocation(Resources resources) {
        List<TravelItem> someItems = new ArrayList<TravelItem>();
        TravelContent content = null;
        try {
            for (int i = 0; i < mPoiContent.getContents().length; i++) {
                String theFrom = mPoiContent.getContents()[i].substring(0, mPoiContent.getContents()[i].indexOf("%"));
                String theWhere = mPoiContent.getContents()[i].substring(mPoiContent.getContents()[i].indexOf("%") + 1, mPoiContent.getContents()[i].lastIndexOf("."));
                if (SearchItems.getResourceIdentifier(resources, theFrom, getActivity().getPackageName()) != 0) {
					content = TravelContentRepository.readContent(getActivity().getApplicationContext(), theFrom.toLowerCase() + ".tlc", theWhere);
                    List<TravelItem> travelItems = content.getTravelItems();
                    for (TravelItem travelItem : travelItems) {
                        if (travelItem.isAround()) {
                            travelItem.setFromForPinn(theFrom);
                            someItems.add(travelItem);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "failed to load around resources", e);
        }
        return someItems;
    }

    /**
     * Here each entry is used whole as the source name, unlike loadAllWithLocation. The method
     * returns one list per entry with the located items, each given the icon "pinn_off_" plus that
     * entry. Any exception discards everything and yields a single empty category.
     */
    private synchronized List<TravelItem>[] loadAllWithLocationRefresh(Resources resources) {
        List<TravelItem> holdItems = null;
        TravelContent content = null;
        try {
            if (mPoiContent.getContents() != null) {
                List<TravelItem> aPois[] = (List<TravelItem>[]) new List[mPoiContent.getContents().length];
                for (int i = 0; i < mPoiContent.getContents().length; i++) {
                    String theFrom = mPoiContent.getContents()[i];
                    aPois[i] = Collections.synchronizedList(new ArrayList<TravelItem>());
                    if (SearchItems.getResourceIdentifier(resources, theFrom, getActivity().getPackageName()) != 0) {
                        content = TravelContentRepository.readContent(getActivity().getApplicationContext(), theFrom.toLowerCase() + ".tlc");
                        if (content.getTravelItems() != null) {
                            // The loop reads the content's own items, so setIcon changes those
                            // objects, not copies.
                            holdItems = Collections.synchronizedList(content.getTravelItems());
                            for (TravelItem next : holdItems) {
                                if (next.hasLocation()) {
                                    next.setIcon("pinn_off_" + theFrom);
                                    aPois[i].add(next);
                                }
                            }
                        }
                    }
                }
                return aPois;
            } else {
                List<TravelItem> aPois[] = (List<TravelItem>[]) new List[1];
                aPois[0] = new ArrayList<TravelItem>();
                if (mPoiContent.hasLocation()) {
                    // With no contents, the single item is its own category. The "pinn_off_"
                    // prefix is added to the existing icon only once, so repeated calls do not
                    // stack it.
                    if (mPoiContent.getIcon() == null || !mPoiContent.getIcon().startsWith("pinn_off_"))
                        mPoiContent.setIcon("pinn_off_" + mPoiContent.getIcon());
                    aPois[0].add(mPoiContent);
                }
                return aPois;
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "failed to load around resources", e);
        }
        List<TravelItem> emptyPois[] = (List<TravelItem>[]) new List[1];
        emptyPois[0] = new ArrayList<TravelItem>();
        return emptyPois;
    }


    /**
     * True only when the overlay exists and already has a fix.
     */
    boolean isMyLocationAvailable() {
        boolean locFound = false;
        if (mMyLocation != null && mMyLocation.getMyLocation() != null) {
            locFound = true;
        }
        return locFound;
    }

    /**
     * Opens the filter dialog over the sorts labels. In single-choice mode the first set flag is
     * preselected, or entry 0 if none is set; in multi-choice mode the dialog writes its checks
     * straight into _selections.
     */
    @Override
    public void onClick(View v) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.filter));
        String[] sortings = new String[2];
        sortings = sorts.toArray(sortings);
        if (this.singleSelect) {
            int sel = 0;
            for (int a = 0;a < _selections.length;a++) {
                if (_selections[a]) {
                    sel = a;
                    break;
                }
            }
            b.setSingleChoiceItems(sortings, sel, this);
        } else {
            b.setMultiChoiceItems(sortings, _selections, this);
        }
        // The OK button reaches onClick(DialogInterface, int) with -1, which is
        // DialogInterface.BUTTON_POSITIVE, and that rebuilds the markers.
        b.setPositiveButton("OK", this);
        b.create().show();
    }

    /**
     * Shows the filter button with the filter_on icon in single-choice mode and filter_off
     * otherwise, and sets this fragment as its click handler.
     */
    private void initFilter(Activity anActivity, View anView) {

        View fltButton = anView.findViewById(R.id.button_filter);
        fltButton.setVisibility(View.VISIBLE);
        ImageButton flt = (ImageButton)anView.findViewById(R.id.button_filter);
        int drawable;
        if (singleSelect) {
             drawable = getActivity().getApplicationContext().getResources().getIdentifier("filter_on", "drawable", getActivity().getPackageName());
        } else {
             drawable = getActivity().getApplicationContext().getResources().getIdentifier("filter_off", "drawable", getActivity().getPackageName());
        }

        flt.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(drawable));
        flt.setOnClickListener(this);
        fltButton.setOnClickListener(this);
    }

    /**
     * The icon is "on" when any flag is false, meaning some category is hidden, e.g.
     * [true,false,true] gives filter_on; all true, or no flags at all, gives filter_off.
     */
    private void changeFilterIcon(Activity anActivity, View anView) {
        boolean isOn = false;
        for (int a = 0; a < _selections.length; a++) {
            if (!_selections[a]) {
                isOn = true;
            }
        }
        if (isOn) {
            anView.findViewById(R.id.button_filter).setVisibility(View.VISIBLE);
            ImageButton flt = (ImageButton)anView.findViewById(R.id.button_filter);
            int drawable;
            drawable = getActivity().getApplicationContext().getResources().getIdentifier("filter_on", "drawable", getActivity().getPackageName());
            flt.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(drawable));
        } else {
            anView.findViewById(R.id.button_filter).setVisibility(View.VISIBLE);
            ImageButton flt = (ImageButton)anView.findViewById(R.id.button_filter);
            int drawable;
            drawable = getActivity().getApplicationContext().getResources().getIdentifier("filter_off", "drawable", getActivity().getPackageName());
            flt.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(drawable));
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int select) {
        // Any index of 0 or more comes from a single-choice row and makes that entry the only
        // selected one; the map is not redrawn until OK.
        if (select != -1) {
            this.singleChoiceChoosed = select;
            for (int a = 0;a < _selections.length;a++) {
                this._selections[a] = false;
            }
            this._selections[singleChoiceChoosed] = true;
        } else {
            initRefresh();
        }
    }

    /**
     * Only logs; multi-choice state lives in _selections, which the dialog updates itself.
     */
    @Override
    public void onClick(DialogInterface dialog, int select, boolean myBedcheck) {
        Log.d("mf", "sdf");
    }

    /**
     * Only logs whether a fixed test file exists under /sdcard/osmdroid.
     */
    void checkFiles() {
        File test = new File("/sdcard/osmdroid/" + "sing_test.sqlite");

        if (test.exists()) {
            Log.e("checkFiles", "checkFiles sing_test.sqlite exists");
        } else {
            Log.e("checkFiles", "checkFiles sing_test.sqlite NOT exists");
        }
    }

    /**
     * Reads the "isOffmap" content and uses the last of its first three items whose type is set,
     * with item 0 taken by default. The second '#'-separated part of that item's contact data
     * becomes maxZoom, e.g. "zoom#17" gives 17. It returns false for missing content, for no
     * items, or for any exception such as a missing '#' or a non-number.
     */
    private boolean isOffmap() {
		try {
			TravelContent content = TravelContentRepository.readContent(getActivity(), "isOffmap");
			if (content == null || content.getTravelItems() == null
					|| content.getTravelItems().size() == 0) {
				return false;
			} else {
				TravelItem maxZoomItem = content.getTravelItems().get(0);
				if (content.getTravelItems().size() > 1 && content.getTravelItems().get(1).getType() != null) {
					maxZoomItem = content.getTravelItems().get(1);
				}
				if (content.getTravelItems().size() > 2 && content.getTravelItems().get(2).getType() != null) {
					maxZoomItem = content.getTravelItems().get(2);
				}
				if (maxZoomItem != null) {
					maxZoom = Integer.parseInt(maxZoomItem.getContactData().split("#")[1]);
				} else {
					Toast.makeText(getActivity(),R.string.error_occurred,Toast.LENGTH_LONG).show();
				}
			}

		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
    }

    public void onCenterClick(View v) {
        showPoiLocation();
    }

    /**
     * The index refers to the items of mPoiLocation, the last non-empty category.
     */
    public void showBallon(int index) {
        mPoiLocation.onTap(index);
    }

    /**
     * Finds the item by headline across every overlay in order and opens the first match only; if
     * no headline matches, nothing happens.
     */
    public void showBallon(TravelItem anItem) {
        Log.d("mf_aroundoff","size of over :" + mpoiList.size());
        for(int a = 0;a<mpoiList.size();a++){
            for(int b = 0;b<mpoiList.get(a).getmPois().size();b++){
                if(((TravelItem) mpoiList.get(a).getmPois().get(b)).getHeadline().equals(anItem.getHeadline())){
                    Log.d("mf_mypoi","######");

                    mpoiList.get(a).onTapFromList(b);
                    return;
                }
            }

        }



    }




	/**
	 * Replaces the descriptor that later loads and refreshes read.
	 */
	public void setTravelItem(TravelItem content) {
		this.mPoiContent = content;
	}

    /**
     * Read by showPoiLocation and zoomToAll, which open this item's balloon instead of the default
     * view.
     */
    public void setItemToZoom(TravelItem selectedItem){
        this.itemToZoom = selectedItem;
    }

	@Override
	public void onResume() {
		Log.d("PoiMapActivityOffline", "Offmap activity onResume");
		// mMyLocation is null until initMap has run, and updates stopped in onPause restart here.
		if (mMyLocation != null) {
			mMyLocation.enableMyLocation();
			mMyLocation.enableCompass();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		Log.d("PoiMapActivityOffline", "Offmap activity onDestroy");
		// The tile cache is cleared and the provider detached before the view reference is
		// dropped, skipped when initMap never ran. Location updates are stopped after that, using
		// mMyLocation, which is still held.
		if (aMapView != null) {
		aMapView.getTileProvider().clearTileCache();
		Log.d("PoiMapActivityOffline", "Offmap activity onDestroy - clearTileCache");
        aMapView.getTileProvider().detach();


		if(aPathOverlay!=null) {
			aPathOverlay.clearPath();
			aPathOverlay = null;
		}
		aMapView.getOverlays().clear();
		if(aOffmapSource != null) {
			aOffmapSource= null;
		}
		aMapView = null;
		}
		mResourceProxy = null;
		// Only asks the runtime to collect; it does not force it.
		System.gc();
		if (mMyLocation != null) {
			mMyLocation.disableCompass();
			mMyLocation.disableMyLocation();
			mMyLocation.disableFollowLocation();
		} else {
            Log.d("TOC","mMyLocation is null");
        }
        super.onDestroy();
    }

	@Override
	public void onPause() {
		// Location, compass and follow updates stop while the fragment is paused, to be restarted
		// in onResume.
		if (mMyLocation != null) {
			mMyLocation.disableMyLocation();
			mMyLocation.disableCompass();
			mMyLocation.disableFollowLocation();

		}else
            Log.d("TOC","mMyLocation is null");
		
		super.onPause();
	}

    public void onOnlineClick(View anView) {

    }

    public void onOfflineClick(View anView) {

    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Marker overlay for one category; it keeps its own reference to the item list it was built
     * with, so taps can be mapped back to TravelItems.
     */
    class MyPoiItemizedOverlay extends PoiItemizedOverlay {
        Context context;
        List<TravelItem> pPois;

        public MyPoiItemizedOverlay(Context pContext, Drawable pIcon, MapView mapView, List<TravelItem> aPois, ResourceProxy pResourceProxy) {

            super(pContext, pIcon, mapView, aPois, pResourceProxy);
            context = pContext;
            pPois = aPois;
        }

        public List getmPois() {
            return pPois;
        }

        @Override
        protected boolean onBalloonTap(int index) {


			TravelMenuDetailFragment detailDialog = TravelMenuDetailFragment.newInstance(lookupContext(clickedItem)  , null,true	) ;
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.detailview, detailDialog);
			transaction.commit();
			AroundRadiusList_Fragment listFragment = (AroundRadiusList_Fragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
			listFragment.isMapView = false;
			return true;
        }

        @Override
        public boolean onTap(int index) {
        	// menu_detail exists only after onCreateOptionsMenu, so a tap before the menu is built
        	// would throw. The list selection is cleared so the list and the map do not both show
        	// a choice.
        	menu_detail.setVisible(true);
        	clickedItem = pPois.get(index);
			Log.d("onTap","clickedItem =" + pPois.get(index).getHeadline());
			AroundRadiusList_Fragment listFragment = (AroundRadiusList_Fragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
			listFragment.clearListSelections();
			return super.onTap(index);
        }

        /**
         * Same as onTap but keeps the list selection, since the list started this tap.
         */
        public boolean onTapFromList(int aIndex) {
            menu_detail.setVisible(true);
            clickedItem = mPois.get(aIndex);
            return super.onTap(aIndex);
        }
    }

	/**
	 * Returns the Intent that DisplayController builds for the item, or null when it throws.
	 */
	protected synchronized Intent lookupContext(TravelItem travelItem) {
        Intent aReturn=null;
        try {
           aReturn = DisplayController.handle(getActivity().getApplicationContext(), travelItem);
        } catch (Exception e) {
            Log.e(StartActivity.class.getName(), "failed to show load travelitem context", e);
        }
        return aReturn;
    }

	/**
	 * menu_filter is set in onCreateOptionsMenu, so these two setters need the menu to be built
	 * first.
	 */
	void changeActionBarFilterIconON(){
		menu_filter.setIcon(getResources().getDrawable(R.drawable.filter_on));
	}

	void changeActionBarFilterIconOFF(){
		menu_filter.setIcon(getResources().getDrawable(R.drawable.filter_off));
	}

	/**
	 * Always false.
	 */
	protected boolean isRouteDisplayed() {
        return false;
    }
}
