/*
 * Shows travel items as tappable markers on an osmdroid map inside a fragment, optionally drawing
 * tiles from a local Mapsforge map file. After the view exists, init hands initMap, initPois and
 * showPoiLocation to the UI thread in that order, because each needs what the previous one built
 * (aMapView, then mPoiLocation). initPois takes its items from travelItemList, from the "myguide"
 * content, or from .tlc resources via loadAllWithLocation, which also fills the filter state
 * sorts, selectionMapping and _selections. The filter dialog edits _selections, and its OK button
 * rebuilds the markers through initRefresh and initPoisRefresh. Marker taps go through the inner
 * MyPoiItemizedOverlay into selectedItem, menu_detail and whichever list fragment sits in
 * R.id.listview.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.dialogs.OfflineVectorMapsforgeSettingsActivity_Dialog;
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
 * Fragment used when Offline Map is used
 *
 */
public class TravelMenuOfflineMap_Fragment extends Fragment implements View.OnClickListener, DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnClickListener {

    private static final int MENU_MYLOCATION = 1;
    private static final int MENU_POILOCATION = 2;
    /**
     * When non-null and non-empty, replaces resource loading in initPois; each item with a
     * matching "pinn_" drawable then gets its own overlay.
     */
    private List<TravelItem> travelItemList;


    /**
     * Assigned only at the end of initMap and set back to null in onDestroy; most map methods
     * dereference it without a check.
     */
    private MapView aMapView;
    BitmapTileSourceBase aOffmapSource;
    /**
     * When non-null, zoomToAll centres on this item and opens its balloon, and the detail menu
     * entry starts visible.
     */
    TravelItem itemToZoom;


    /**
     * One list per content group; when loaded from resources, index i matches contents[i], which
     * is what selectionMapping refers to.
     */
    List<TravelItem>[] aPois;

    /**
     * Its getContents() names the .tlc resources to load, and a first type of "single" switches
     * the filter to single choice.
     */
    private TravelItem mPoiContent;

    PathOverlay aPathOverlay;
    private MyLocationOverlay mMyLocation;
    /**
     * The overlay used for centring and zoomToAll: the last non-empty group built, or the combined
     * overlay of all shown items.
     */
    private MyPoiItemizedOverlay mPoiLocation;
    /**
     * Assigned in onCreateOptionsMenu; onTap and onTapFromList make it visible, so the menu must
     * exist before a marker is tapped.
     */
    private MenuItem menu_detail;
    private boolean singleSelect = false;
    private int singleChoiceChoosed;
    /**
     * Last item tapped on the map or selected through showBallon; the detail menu entry opens it.
     */
    TravelItem selectedItem;
    /**
     * For each filter label, the index of the content group it belongs to; parallel to sorts and
     * _selections.
     */
    private Vector<Integer> selectionMapping;
    /**
     * Checked state per filter label, same length and order as sorts.
     */
    boolean[] _selections;
    private Vector<String> sorts;
    /**
     * Values are stored in fields, not an argument Bundle, so a fragment recreated through the
     * no-argument constructor starts with them null; onCreate then reads mPoiContent from the
     * activity intent, while travelItemList and itemToZoom stay null.
     */
    public static TravelMenuOfflineMap_Fragment newInstance(TravelItem mPoiContent, List<TravelItem> travelItemList, TravelItem itemToZoom) {
        TravelMenuOfflineMap_Fragment travelMenuOfflineMapFragment = new TravelMenuOfflineMap_Fragment();

        travelMenuOfflineMapFragment.mPoiContent = mPoiContent;
        travelMenuOfflineMapFragment.travelItemList = travelItemList;
        travelMenuOfflineMapFragment.itemToZoom = itemToZoom;
        return travelMenuOfflineMapFragment;
    }

    @Override
    public void onResume() {
        // Turns location and compass back on after onPause; mMyLocation is null until initMap has
        // run. Follow mode switched off in onPause is not turned back on here.
        Log.d("PoiMapActivityOffline", "Offmap activity onResume");
        if (mMyLocation != null) {
            mMyLocation.enableMyLocation();
            mMyLocation.enableCompass();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.d("PoiMapActivityOffline", "Offmap activity onDestroy");
        // aMapView is still null when the fragment is destroyed before initMap() ran on the UI
        // thread, and the map cleanup is skipped then.
        if (aMapView != null) {
        // The tile cache is cleared and the provider detached before the overlays are dropped and
        // aMapView released.
        aMapView.getTileProvider().clearTileCache();
        Log.d("PoiMapActivityOffline", "Offmap activity onDestroy - clearTileCache");
        aMapView.getTileProvider().detach();
        if (aPathOverlay != null) {
            aPathOverlay.clearPath();
            aPathOverlay = null;
        }

        aMapView.getOverlays().clear();
        if (aOffmapSource != null)
            aOffmapSource = null;
        aMapView = null;
        }
        // Only asks the VM for a collection after the map references are released.
        System.gc();
        //Stop compass and mylocation
        if (mMyLocation != null) {
            // Location and compass are stopped here as well, in case the fragment is destroyed
            // without the onPause path having cleared them.
            mMyLocation.disableCompass();
            mMyLocation.disableMyLocation();
            mMyLocation.disableFollowLocation();
        } else
            Log.d("TOC", "mMyLocation is null");

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops location updates and the compass while the fragment is not in the foreground;
        // onResume restarts the first two.
        if (mMyLocation != null) {
            mMyLocation.disableMyLocation();
            mMyLocation.disableCompass();
            mMyLocation.disableFollowLocation();
        } else
            Log.d("TOC", "mMyLocation is null");
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
        // When mPoiContent was not supplied, the activity intent must carry extras with a
        // TravelItem under "tlc.travelitem".
        Bundle bundle = getActivity().getIntent().getExtras();
        if (mPoiContent == null)
        mPoiContent = (TravelItem) bundle.get("tlc.travelitem");
        // Created once here and passed to every POI overlay built later.
        mResourceProxy = new DefaultResourceProxyImpl(getActivity().getApplicationContext());
        // Any exception, such as an empty types array, is swallowed, and singleSelect then stays
        // false.
        try {
            if (mPoiContent.getTypes() != null && mPoiContent.getTypes()[0] != null && mPoiContent.getTypes()[0].equals("single"))
                this.singleSelect = true;
        } catch (Exception e) {

        }
        Log.d("PoiMapActivityOffline", "Offmap activity onCreate-ende");

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init runs only after the layout is inflated, because initMap looks up map_layout and the
        // buttons.
        init();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_mapfragment, menu);
        menu.findItem(R.id.menu_map_settings).setIcon(getResources().getDrawable(
                R.drawable.map_online));
        menu_detail = menu.findItem(R.id.menu_detailansicht);
        // The detail entry stays hidden until there is an item to zoom to or a marker is tapped.
        if (itemToZoom == null)
            menu_detail.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Tries the list fragment in R.id.listview as TravelMenuList_Fragment,
        // MyGuideListFragment, Watchlist_Fragment, then SearchResultList, moving on when a cast
        // fails. Only this branch can return true; result is never changed, so the other branches
        // return false.
        if (item.getItemId() == R.id.menu_detailansicht) {
            if (selectedItem != null) {
                try {
                    TravelMenuList_Fragment fragment = ((TravelMenuList_Fragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview));
                    fragment.showDetail(selectedItem);
                } catch (ClassCastException clx) {
                    try {
                        MyGuideListFragment fragment = (MyGuideListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
                        fragment.showDetail(selectedItem);
                    } catch (Exception ex) {
                        try {
                            Watchlist_Fragment fragment = (Watchlist_Fragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
                            fragment.showDetail(selectedItem);
                        } catch (Exception xx) {
                            SearchResultList fragment = (SearchResultList) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
                            fragment.showDetail(selectedItem);
                        }
                    }
                }
                return true;
            } else
                return false;
        } else if (item.getItemId() == R.id.menu_map_settings) {
            Intent intent = new Intent(getActivity(),
                    OfflineVectorMapsforgeSettingsActivity_Dialog.class);
            getActivity().startActivity(intent);
        } else if (item.getItemId() == R.id.menu_zoom_to_all) {
            zoomToAll();
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initMap later looks up map_layout, btn_map_center, btn_online_map and btn_offline_map
        // through the activity.
        return inflater.inflate(R.layout.map_main_off, container, false);
    }

    /**
     * The worker thread does no loading itself; it only posts the three steps to the UI thread,
     * where they run in order: initPois needs aMapView from initMap, and showPoiLocation needs
     * mPoiLocation from initPois. The progress indicator is switched off after the last step.
     */
    void init() {

        Log.d("PoiMapActivityOffline", "Offmap activity init-start");
        getActivity().setProgressBarIndeterminateVisibility(true);
        Log.d("PoiMapActivityOffline", "Offmap activity init-start-thread");
        // getActivity() is called from the worker thread when it starts. If the fragment detaches
        // before then, it returns null and nothing is posted or loaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null)
                            return;
                        initMap();
                        initPois();
                        showPoiLocation();
                        getActivity().setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        }, "Loading and calculate").start();
        Log.d("PoiMapActivityOffline", "Offmap activity init-ende");
    }

    /**
     * Open balloons are hidden first, then every overlay, including any route, is removed, and
     * only the my-location overlay is put back before the groups are rebuilt on the UI thread.
     * myPoiItemizedOverlays is not cleared, so showBallon keeps searching the overlays built by
     * initPois.
     */
    void initRefresh() {


        for (Overlay overlay : aMapView.getOverlays()) {
            if (overlay instanceof BalloonItemizedOverlay) {
                ((BalloonItemizedOverlay) overlay).hideBalloon();
            }
        }
        aMapView.getOverlays().clear();
        aMapView.getOverlays().add(mMyLocation);
        getActivity().setProgressBarIndeterminateVisibility(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (activity == null)
                    return;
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
     * Lock shared by initRoute, initRouteRefresh, initPois and initPoisRefresh; those methods also
     * synchronize on the fragment itself.
     */
    private Object Monitor = new Object();

    /**
     * Each route string is "lat,lon" in degrees and becomes a GeoPoint in microdegrees, for
     * example "48.1,11.5" becomes 48100000, 11500000. The path overlay is added after the existing
     * overlays, so it draws on top of them.
     */
    synchronized void initRoute() {
        synchronized (Monitor) {
            String[] list_points = RoutePathRepository.getFullRoute(getResources());
            List<GeoPoint> route_points = new ArrayList<GeoPoint>(10);
            aPathOverlay = new RoutePathOverlay(getResources().getColor(R.color.path_color), getActivity());

            for (int i = 0; i < list_points.length; i++) {
                String[] point = list_points[i].split(",");
                GeoPoint next_point = new GeoPoint((int) (new Double(point[0]) * 1000000), (int) (new Double(point[1]) * 1000000));
                route_points.add(next_point);
                aPathOverlay.addPoint(next_point);
            }
            aMapView.getOverlays().add(aPathOverlay);
        }
    }

    /**
     * Re-adds the path built by initRoute after the overlays were cleared; aPathOverlay must
     * already exist.
     */
    synchronized void initRouteRefresh() {
        synchronized (Monitor) {
            aMapView.getOverlays().add(aPathOverlay);
        }
    }


    /**
     * Builds the map view, wires the centre button to zoomToAll and, when isOffmap reports a map
     * description, switches to a Mapsforge tile source and hides the online and offline buttons.
     * aMapView is assigned only after the map is configured and before it is added to map_layout.
     */
    void initMap() {
        LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.map_layout);

        TmMapView mapView = new TmMapView(getActivity(), getClass().getName());

        ((ImageView) getActivity().findViewById(R.id.btn_map_center)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                         zoomToAll();
            }
        });

        //Checking Map Source and file
        if (isOffmap()) {
        File contour = null;

            Log.d("PoiMapActivityOffline", "Offmap isOffline Tile Source MapsforgeOSMTileSource");


            // Path is external storage, then the map_dir string, then "android_map_" plus the
            // content code plus ".map", for code "abc" ending in "android_map_abc.map"; whether
            // the file exists is not checked here.
            contour = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.map_dir) + "/android_map_" + TravelContentRepository.getCode(getActivity()) + ".map");

            TTG_App.loadProp(getActivity(), TTG_App.PROP_OFFMAP_TEXTSIZE);
            MapsforgeOSMTileSource aPreloadedTileSource = new MapsforgeOSMTileSource("Wellatix-Mapsforge");
            aPreloadedTileSource.setMapFile(contour.getAbsolutePath());
            mapView.setTileSource(aPreloadedTileSource);


            ((ImageView) getActivity().findViewById(R.id.btn_online_map)).setVisibility(View.GONE);
            ((ImageView) getActivity().findViewById(R.id.btn_offline_map)).setVisibility(View.GONE);
        }

        mapView.setBuiltInZoomControls(true);
        // Start zoom; later animateTo calls move the centre and keep this level.
        mapView.getController().setZoom(14);
        mapView.setMultiTouchControls(true);


        // The my-location overlay is added before any POI overlay, and initRefresh also puts it
        // back first.
        this.mMyLocation = new MyLocationOverlay(getActivity(), mapView);
        mapView.getOverlays().add(this.mMyLocation);

        mMyLocation.enableMyLocation();
        mMyLocation.enableCompass();

        Log.d("Offmap activity", "initalize mapView");
        aMapView = mapView;
        ll.addView(mapView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

    }


    /**
     * isOffmap overwrites maxZoom from the map item's contact data; minZoom is passed to the
     * overlay's zoomToAll.
     */
    private int maxZoom = 18;
    private int minZoom = 12;
    protected ResourceProxy mResourceProxy;
    /**
     * Filled only by initPois, and searched by showBallon to open a balloon for a given item.
     */
    List<MyPoiItemizedOverlay> myPoiItemizedOverlays = new ArrayList<>();

    /**
     * Chooses the item source, then builds overlays either per item (travelItemList) or per group
     * (aPois) and picks mPoiLocation for showPoiLocation.
     */
    synchronized void initPois() {
        synchronized (Monitor) {

            // Default marker at alpha 200 of 255; also supplies the balloon offset for every group
            // overlay.
            Drawable marker = getResources().getDrawable(R.drawable.marker);
            marker.setDither(true);
            marker.setAlpha(200);

            if (travelItemList != null && travelItemList.size() > 0) {
                this.aPois = new List[1];
                this.aPois[0] = new ArrayList<>();
                for (TravelItem item : travelItemList) {
                    this.aPois[0].add(item);
                }
            }


            // Resources are read only when neither travelItemList nor setAPois has already filled
            // aPois.
            if (this.aPois == null)
                this.aPois = loadAllWithLocation(getActivity().getResources());
            // In the MyGuide activity group 0 is replaced by the stored "myguide" geo items; on
            // failure the previous group 0 is kept.
            if (getActivity() instanceof MyGuideListFragmentActivity) {
                try {
                    TravelContent myGuideTravelContent = TravelContentRepository.readContent(this.getActivity(), "myguide");
                    this.aPois[0] = myGuideTravelContent.getGeoTravelItems();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // With travelItemList present, each pass walks that list and aPois is not read;
            // otherwise each group becomes one overlay.
            for (int i = 0; i < aPois.length; i++) {
                if (travelItemList != null) {
                    List<TravelItem> shown = new ArrayList<>();
                    for (int x = 0; x < travelItemList.size(); x++) {
                        // Icons "pinn_11" and "11" become "hotel", so the lookup below asks for
                        // "pinn_hotel". An item whose "pinn_" name has no drawable gets no overlay
                        // and is left out of shown.
                        if (travelItemList.get(x).getIcon().equals("pinn_11") || travelItemList.get(x).getIcon().equals("11"))
                            travelItemList.get(x).setIcon("hotel");
                        int custom_icon_id = getActivity().getApplicationContext().getResources().getIdentifier("pinn_" + travelItemList.get(x).getIcon(), "drawable", getActivity().getPackageName());
                        if (custom_icon_id != 0) {
                            Drawable myDrawable = getActivity().getApplicationContext().getResources().getDrawable(custom_icon_id);
                            myDrawable.setDither(true);
                            myDrawable.setAlpha(200);

                            List<TravelItem> items = new ArrayList<>();
                            items.add(travelItemList.get(x));
                            MyPoiItemizedOverlay poiMyLocation = new MyPoiItemizedOverlay(getActivity(), myDrawable, aMapView, items, mResourceProxy);
                            shown.add(travelItemList.get(x));

                            myPoiItemizedOverlays.add(poiMyLocation);
                            aMapView.getOverlays().add(poiMyLocation);
                        }
                    }
                    // mPoiLocation holds all items shown, so showPoiLocation and zoomToAll take
                    // every one of them; it only positions the map and is not drawn.
                    if (!shown.isEmpty())
                        this.mPoiLocation = new MyPoiItemizedOverlay(getActivity(), marker, aMapView, shown, mResourceProxy);
                } else {
                    // Lookup order for a group's icon, taken from its first item: the name as is,
                    // "pinn_" plus the name, the name without "_de", the name without "_en", then
                    // "marker".
                    int custom_icon_id=0;
                    if (aPois[i].size() > 0 && aPois[i].get(0).getIcon() != null) {
                        custom_icon_id = getActivity().getApplicationContext().getResources().getIdentifier(aPois[i].get(0).getIcon(), "drawable", getActivity().getPackageName());
                    }

                    // The later fallbacks are skipped for an empty group, which gets the "marker"
                    // drawable. A null icon throws NullPointerException from
                    // replace.
                    if (custom_icon_id == 0 && aPois[i].size() > 0)
                        custom_icon_id = getActivity().getApplicationContext().getResources().getIdentifier("pinn_" + aPois[i].get(0).getIcon(), "drawable", getActivity().getPackageName());

                    // Example: loadAllWithLocation gives icon "pinn_museum_de"; when only
                    // "pinn_museum" exists, the first two lookups fail and stripping "_de" finds
                    // it.
                    if (custom_icon_id == 0 && aPois[i].size() > 0)
                        custom_icon_id = getActivity().getApplicationContext().getResources().getIdentifier(aPois[i].get(0).getIcon().replace("_de",""), "drawable", getActivity().getPackageName());

                    if (custom_icon_id == 0 && aPois[i].size() > 0)
                        custom_icon_id = getActivity().getApplicationContext().getResources().getIdentifier(aPois[i].get(0).getIcon().replace("_en",""), "drawable", getActivity().getPackageName());
                    if (custom_icon_id == 0)
                        custom_icon_id = getActivity().getApplicationContext().getResources().getIdentifier("marker", "drawable", getActivity().getPackageName());
                    MyPoiItemizedOverlay poi;
                    if (custom_icon_id != 0) {
                        Drawable myDrawable = getActivity().getApplicationContext().getResources().getDrawable(custom_icon_id);
                        myDrawable.setDither(true);
                        myDrawable.setAlpha(200);

                        poi = new MyPoiItemizedOverlay(getActivity(), myDrawable, aMapView, aPois[i], mResourceProxy);
                    } else
                        poi = new MyPoiItemizedOverlay(getActivity(), marker, aMapView, aPois[i], mResourceProxy);

                    // The offset uses the default marker's bounds even when a custom icon was
                    // chosen.
                    poi.setBalloonBottomOffset(marker.getBounds().height());
                    // Empty groups still get an overlay but never become mPoiLocation, so
                    // mPoiLocation ends as the last non-empty group.
                    if (poi.size() > 0)
                        this.mPoiLocation = poi;
                    aMapView.getOverlays().add(poi);
                    myPoiItemizedOverlays.add(poi);
                }
            }
        }
    }

    /**
     * Rebuilds the group overlays after the filter changes. Group i is shown when it has no filter
     * label or its label is checked; with selectionMapping [0, 2] and _selections [true, false],
     * groups 0 and 1 are shown and group 2 is hidden. Relies on selectionMapping and _selections
     * from loadAllWithLocation.
     */
    synchronized void initPoisRefresh() {
        synchronized (Monitor) {
            Drawable marker = getResources().getDrawable(R.drawable.marker);
            marker.setDither(true);
            marker.setAlpha(200);

            List<TravelItem>[] pois = loadAllWithLocationRefresh(getResources());
            for (int i = 0; i < pois.length; i++) {
                if (selectionMapping.indexOf(new Integer(i)) == -1 || _selections[selectionMapping.indexOf(new Integer(i))]) {
                    int custom_icon_id = 0;
                    // Only the icon name and "marker" are tried here, not the "pinn_" and language
                    // variants used by initPois.
                    if (pois[i].size() > 0)
                        custom_icon_id = getActivity().getApplicationContext().getResources().getIdentifier(pois[i].get(0).getIcon(), "drawable", getActivity().getPackageName());
                    if (custom_icon_id == 0)
                        custom_icon_id = getActivity().getApplicationContext().getResources().getIdentifier("marker", "drawable", getActivity().getPackageName());
                    MyPoiItemizedOverlay poi;
                    if (custom_icon_id != 0) {
                        Drawable myDrawable = getActivity().getApplicationContext().getResources().getDrawable(custom_icon_id);
                        myDrawable.setDither(true);
                        myDrawable.setAlpha(200);

                        poi = new MyPoiItemizedOverlay(getActivity(), myDrawable, aMapView, pois[i], mResourceProxy);
                    } else
                        poi = new MyPoiItemizedOverlay(getActivity(), marker, aMapView, pois[i], mResourceProxy);
                    poi.setBalloonBottomOffset(marker.getBounds().height());
                    // When every shown group is empty, mPoiLocation keeps the overlay from the
                    // previous build.
                    if (poi.size() > 0)
                        this.mPoiLocation = poi;
                    // These overlays are not added to myPoiItemizedOverlays.
                    aMapView.getOverlays().add(poi);
                }
            }
        }
    }


    /**
     * Does nothing while the overlay has no location fix.
     */
    void showMyLocation() {


        GeoPoint pos = this.mMyLocation.getMyLocation();
        if (pos != null) {
            showPoint(pos);
        }
    }

    /**
     * Without a positioned POI the map centres on the first item of the raw "lage" content;
     * several POIs are fitted with zoomToAll, and a single one is centred.
     */
    synchronized void showPoiLocation() {
        if (mPoiLocation == null || mPoiLocation.size() == 0 || mPoiLocation.getItem(0).getPoint() == null) {
            Log.d("showPoiLocation", "showPoiLocation mPoiLocation is empty, use lage");
            try {
                TravelContent travelContent = TravelContentRepository.readContent(this.getResources(), R.raw.lage, null);
                TravelItem item = travelContent.getTravelItems().get(0);
                // Degrees to microdegrees, for example 47.5 becomes 47500000.
                GeoPoint pos = new GeoPoint((int) (item.getLatitude().doubleValue() * 1E6), (int) (item.getLongitude().doubleValue() * 1E6));
                showPoint(pos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mPoiLocation.size()>1)
                zoomToAll();
            else {
                OverlayItem focus_item = mPoiLocation.getItem(0);
                if (focus_item != null) {
                    GeoPoint poi_position = focus_item.getPoint();
                    if (poi_position != null) {
                        showPoint(poi_position);
                    }
                }
            }
        }
    }

    void zoomToAll() {

        // Nothing is fitted when no POI overlay was built, because mPoiLocation is
        // still null. The minZoom of 12 is passed to the overlay's zoomToAll.
        if (mPoiLocation != null)
            mPoiLocation.zoomToAll(minZoom);
        // Runs after the fit, so when itemToZoom is set the map ends centred on it with its
        // balloon open.
        if (itemToZoom!=null) {
            showPoint(new GeoPoint(itemToZoom.getLatitude(), itemToZoom.getLongitude()));
            showBallon(itemToZoom);
        }

    }

    /**
     * Moves the center to GeoPoint
     *
     * @param geopoint
     */
    public void showPoint(GeoPoint geopoint) {
        // Requires aMapView; animateTo moves the centre and keeps the current zoom.
        Log.d("OfflineMaps", "Offmaps navigate to: " + geopoint.getLatitudeE6() + " " + geopoint.getLongitudeE6());
        aMapView.getController().animateTo(geopoint);
    }

    /**
     * Centres on the item's degree coordinates and opens its balloon through showBallon, which
     * matches by headline.
     */
    public void showPoint(TravelItem poi) {
        GeoPoint geopoint = new GeoPoint(poi.getLatitude(), poi.getLongitude());
        aMapView.getController().animateTo(geopoint);
        showBallon(poi);
    }


    /**
     * Builds one group per content name and the filter labels. Only contents[0] is checked for a
     * language variant: with no resource "museum" and a French locale it tries "museum_en" (every
     * language but "de" maps to "en") and, if that exists, rewrites contents[0] in place so later
     * loads use it.
     */
    private synchronized List<TravelItem>[] loadAllWithLocation(Resources res) {

        try {
            Log.d("debug_map", "mPoiContent=null:" + (mPoiContent == null));
            if (mPoiContent.getContents() != null) {
                //Checking for files which are relating to mPoiContent
                int res_id = SearchItems.getResourceIdentifier(getActivity().getResources(), mPoiContent.getContents()[0], getActivity().getPackageName());
                if (res_id == 0) {
                    String language = java.util.Locale.getDefault().getLanguage();
                    if (!language.equals("de")) {
                        language = "en";
                    }

                    res_id = SearchItems.getResourceIdentifier(getResources(), mPoiContent.getContents()[0] + "_" + language, getActivity().getPackageName());
                    if (res_id != 0) {
                        mPoiContent.getContents()[0] = mPoiContent.getContents()[0] + "_" + language;
                    }
                }
            }
            // Without resolvable content the single fallback group holds mPoiContent itself, and
            // sorts, selectionMapping and _selections are left as they were.
            if(mPoiContent.getContents() != null  && SearchItems.getResourceIdentifier(getActivity().getResources(), mPoiContent.getContents()[0], getActivity().getPackageName())!=0) {
                String[] contents = mPoiContent.getContents();
                List<TravelItem>[] res_poi = new List[contents.length];
                List<TravelItem> items;
                sorts = new Vector<String>();
                selectionMapping = new Vector<Integer>();
                for (int i = 0; i < contents.length; i++) {
                    String tlc_resId = contents[i];
                    // Every content name gets a list, even an unresolved one, so group indexes
                    // stay equal to content indexes.
                    res_poi[i] = Collections.synchronizedList(new ArrayList<TravelItem>());
                    if (SearchItems.getResourceIdentifier(res, tlc_resId, getActivity().getPackageName()) != 0) {
                        TravelContent before;

                        // The resource name is lower-cased and ".tlc" appended, so "Museum_de" is
                        // read as "museum_de.tlc".
                        before = TravelContentRepository.readContent(getActivity().getApplicationContext(), tlc_resId.toLowerCase() + ".tlc", null);

                        items = Collections.synchronizedList(before.getTravelItems());
                        TravelItem intro = before.getIntroItem();
                        if (intro != null) {
                            // A filter label comes from the intro's first type, falling back to
                            // its headline. selectionMapping records the group index only when a
                            // label was added, so sorts and selectionMapping stay the same length.
                            if (intro.getTypes() != null && intro.getTypes().length > 0)
                                this.sorts.add(intro.getTypes()[0]);
                            else
                            if (intro.getHeadline() != null)
                                this.sorts.add(intro.getHeadline());
                            if (this.sorts.size() > this.selectionMapping.size())
                                this.selectionMapping.add(i);
                        }

                        for (TravelItem item : items) {
                            if (item.hasLocation()) {
                                // The icon becomes "pinn_" plus the resource name, which initPois
                                // then resolves to a drawable.
                                item.setIcon("pinn_" + tlc_resId);
                                res_poi[i].add(item);
                            }
                        }
                    }
                }
                // All labels start checked in multi-choice mode; in single-choice mode only the
                // first is checked.
                _selections = new boolean[sorts.size()];
                for (int x = 0; x < this._selections.length; x++) {
                    if (!this.singleSelect)
                        _selections[x] = true;
                    else
                    if (x==0)
                        _selections[x] = true;
                    else
                        _selections[x] = false;
                }
                return res_poi;
            } else {
                List<TravelItem>[] res_poi = new List[1];
                res_poi[0] = new ArrayList<TravelItem>();
                if (mPoiContent.hasLocation()) {
                    mPoiContent.setIcon("pinn_" + mPoiContent.getIcon());
                    res_poi[0].add(mPoiContent);
                }
                return res_poi;

            }
        } catch (Exception e) {
            // Any failure is logged and one empty group returned; the filter state may then be
            // partly filled.
            Log.e(getClass().getName(), "failed to load around resources", e);
        }
        List<TravelItem>[] res_poi = new List[1];
        res_poi[0] = new ArrayList<TravelItem>();
        return res_poi;
    }


    /**
     * Reloads the same groups as loadAllWithLocation without building filter data or checking
     * language variants; it relies on contents[0] having been rewritten already, so group indexes
     * still match selectionMapping.
     */
    private synchronized List<TravelItem>[] loadAllWithLocationRefresh(Resources res) {

        try {
            if (mPoiContent.getContents() != null) {
                String[] contents = mPoiContent.getContents();
                List<TravelItem>[] res_poi = new List[contents.length];
                List<TravelItem> items;
                for (int i = 0; i < contents.length; i++) {
                    String tlc_resId = contents[i];
                    res_poi[i] = Collections.synchronizedList(new ArrayList<TravelItem>());
                    if (SearchItems.getResourceIdentifier(res, tlc_resId, getActivity().getPackageName()) != 0) {
                        TravelContent before;

                        before = TravelContentRepository.readContent(getActivity().getApplicationContext(), tlc_resId.toLowerCase() + ".tlc", null);

                        items = Collections.synchronizedList(before.getTravelItems());


                        for (TravelItem item : items) {
                            if (item.hasLocation()) {
                                item.setIcon("pinn_" + tlc_resId);
                                res_poi[i].add(item);
                            }
                        }
                    }
                }
                return res_poi;
            } else {
                List<TravelItem>[] res_poi = new List[1];
                res_poi[0] = new ArrayList<TravelItem>();
                if (mPoiContent.hasLocation()) {
                    mPoiContent.setIcon("pinn_" + mPoiContent.getIcon());
                    res_poi[0].add(mPoiContent);
                }
                return res_poi;

            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "failed to load around resources", e);
        }
        List<TravelItem>[] res_poi = new List[1];
        res_poi[0] = new ArrayList<TravelItem>();
        return res_poi;
    }


    /**
     * True only when the overlay exists and currently has a fix.
     */
    boolean isMyLocationAvailable() {
        if (this.mMyLocation != null && this.mMyLocation.getMyLocation() != null)
            return true;
        else
            return false;
    }

    /**
     * Opens the filter dialog with the labels from sorts. Single-choice mode preselects the first
     * checked label (0 if none); multi-choice mode hands the _selections array to the dialog as
     * its checked state. Requires sorts to be set by loadAllWithLocation.
     */
    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.filter));
        String[] arr = sorts.toArray(new String[0]);
        if (this.singleSelect) {
            int selected = 0;
            for (int i = 0; i < this._selections.length; i++) {
                if (this._selections[i]) {
                    selected = i;
                    break;
                }
            }
            builder.setSingleChoiceItems(arr, selected, this);
        } else
            builder.setMultiChoiceItems(arr, this._selections, this);
        // The OK button reaches onClick(dialog, which) with which -1, which triggers the rebuild.
        builder.setPositiveButton("OK", this);
        builder.create().show();
    }

    /**
     * The filter button shows "filter_on" in single-choice mode and "filter_off" otherwise; the
     * view and the button are the same R.id.button_filter view, so the listener is set twice on
     * it.
     */
    private void initFilter(Activity activity, View view) {
        View filterView = view.findViewById(R.id.button_filter);
        filterView.setVisibility(View.VISIBLE);
        ImageButton filterButton = (ImageButton) view.findViewById(R.id.button_filter);
        int filter_icon_id = this.singleSelect
                ? getActivity().getApplicationContext().getResources().getIdentifier("filter_on", "drawable", getActivity().getPackageName())
                : getActivity().getApplicationContext().getResources().getIdentifier("filter_off", "drawable", getActivity().getPackageName());
        filterButton.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(filter_icon_id));
        filterButton.setOnClickListener(this);
        filterView.setOnClickListener(this);
    }

    private void changeFilterIcon(Activity activity, View view) {
        // the filter counts as active as soon as one sort is deselected
        boolean filtered = false;
        for (int i = 0; i < this._selections.length; i++) {
            if (!this._selections[i])
                filtered = true;
        }
        // The button is made visible in both branches; only its icon differs.
        if (filtered) {
            view.findViewById(R.id.button_filter).setVisibility(View.VISIBLE);
            ImageButton filterButton = (ImageButton) view.findViewById(R.id.button_filter);
            int filter_icon_id = getActivity().getApplicationContext().getResources().getIdentifier("filter_on", "drawable", getActivity().getPackageName());
            filterButton.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(filter_icon_id));
        } else {
            view.findViewById(R.id.button_filter).setVisibility(View.VISIBLE);
            ImageButton filterButton = (ImageButton) view.findViewById(R.id.button_filter);
            int filter_icon_id = getActivity().getApplicationContext().getResources().getIdentifier("filter_off", "drawable", getActivity().getPackageName());
            filterButton.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(filter_icon_id));
        }
    }


    /**
     * Inner class, so marker taps can set selectedItem and menu_detail and reach the list fragment
     * of the activity.
     */
    class MyPoiItemizedOverlay extends PoiItemizedOverlay {


        public MyPoiItemizedOverlay(Context context, Drawable marker, MapView mapView, List<TravelItem> pois, ResourceProxy resourceProxy) {
            super(context, marker, mapView, pois, resourceProxy);
        }

        /**
         * Exposes the base overlay's item list so showBallon can match items by headline.
         */
        public List<TravelItem> getmPois() {
            return this.mPois;
        }

        @Override
        protected boolean onBalloonTap(int index) {
            try {
                TravelMenuList_Fragment fragment = ((TravelMenuList_Fragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview));
                fragment.showDetail(mPois.get(index));
            } catch (ClassCastException clx) {
                try {
                    MyGuideListFragment fragment = (MyGuideListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
                    fragment.showDetail(mPois.get(index));
                } catch (Exception ex) {
                    try {
                        Watchlist_Fragment fragment = (Watchlist_Fragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
                        fragment.showDetail(mPois.get(index));
                    } catch (Exception xx) {
                        SearchResultList fragment = (SearchResultList) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
                        fragment.showDetail(mPois.get(index));
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e, MapView mapView) {

            boolean b = super.onSingleTapUp(e, mapView);
            return b;

        }

        @Override
        public boolean onTap(int i) {



            Log.d("debug_b2", "onTap " + i);
            selectedItem = mPois.get(i);

            menu_detail.setVisible(true);

            try {
                TravelMenuList_Fragment fragment = ((TravelMenuList_Fragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview));
                fragment.clearListSelections();
            } catch (ClassCastException clx) {
                try {
                    MyGuideListFragment fragment = (MyGuideListFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
                    fragment.clearListSelections();
                } catch (Exception ex) {
                    try {
                        Watchlist_Fragment fragment = (Watchlist_Fragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
                        fragment.clearListSelections();
                    } catch (Exception xx) {
                        SearchResultList fragment = (SearchResultList) getActivity().getSupportFragmentManager().findFragmentById(R.id.listview);
                        fragment.clearListSelections();
                    }
                }
            }

            return super.onTap(i);
        }

        /**
         * Same selection as onTap without clearing the list selection; showBallon uses it when an
         * item is chosen outside the map.
         */
        public boolean onTapFromList(int index) {
            selectedItem = mPois.get(index);
            menu_detail.setVisible(true);
            return super.onTap(index);
        }

    }

    /**
     * Multi-choice row clicks are not handled here.
     */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which != -1) {
            singleChoiceChoosed = which;
            for (int i = 0; i < _selections.length; i++) {
                _selections[i] = false;
            }
            _selections[singleChoiceChoosed] = true;
        } else {
            initRefresh();
        }
    }

    /**
     * Logs at error level, in both cases, whether a fixed sqlite file exists under
     * /sdcard/osmdroid.
     */
    void checkFiles() {
        String tmp = "sing_test.sqlite";
        String file = "/sdcard/osmdroid/" + tmp;
        File contour = new File(file);
        if (contour.exists()) {
            Log.e("checkFiles", "checkFiles " + tmp + " exists");
        } else {
            Log.e("checkFiles", "checkFiles " + tmp + " NOT exists");
        }
    }

    /**
     * Returns false when the "isOffmap" content is missing, empty or throws. Among its first three
     * items, the last one with a non-null type is used, falling back to item 0, and the second '#'
     * field of its contact data becomes maxZoom, so "x#17" gives 17.
     */
    private boolean isOffmap() {
        try {
            TravelContent first = TravelContentRepository.readContent(this.getActivity(), "isOffmap");
            if (first == null || first.getTravelItems() == null || first.getTravelItems().size() == 0)
                return false;
            TravelItem firstItem = first.getTravelItems().get(0);
            if (first.getTravelItems().size() > 1)
                if (first.getTravelItems().get(1).getType() != null)
                    firstItem = first.getTravelItems().get(1);
            if (first.getTravelItems().size() > 2)
                if (first.getTravelItems().get(2).getType() != null)
                    firstItem = first.getTravelItems().get(2);


            if (firstItem != null)
                this.maxZoom = Integer.parseInt(firstItem.getContactData().split("#")[1]);
            else
                Toast.makeText(getActivity(), R.string.error_occurred, Toast.LENGTH_LONG).show();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The online and offline handlers both open the same map settings activity.
     */
    public void onOnlineClick(View view) {
        Intent intent = new Intent(getActivity(), OfflineVectorMapsforgeSettingsActivity_Dialog.class);
        startActivity(intent);
    }

    public void onOfflineClick(View view) {
        Intent intent = new Intent(getActivity(), OfflineVectorMapsforgeSettingsActivity_Dialog.class);
        startActivity(intent);
    }

    /**
     * Recentres through showPoiLocation, whereas the centre button wired in initMap calls
     * zoomToAll.
     */
    public void onCenterClick(View view) {
        showPoiLocation();
    }

    /**
     * Compares headlines across every overlay built by initPois and taps each match, so with
     * duplicates the last match's balloon stays open; every stored item and the argument need a
     * non-null headline.
     */
    public void showBallon(TravelItem item) {
        for (MyPoiItemizedOverlay overlay : myPoiItemizedOverlays) {
            for (int x=0;x<overlay.getmPois().size();x++) {
                Log.d("TravelMenuOfflineMap", overlay.getmPois().get(x).getHeadline()+" - "+item.getHeadline());
                if (overlay.getmPois().get(x).getHeadline().equals(item.getHeadline()))
                    overlay.onTapFromList(x);
            }
            }
        }

    /**
     * Called before initPois runs, this skips loadAllWithLocation unless travelItemList replaces
     * the groups, so the filter state is not built.
     */
    public void setAPois(List<TravelItem>[] aPois) {
        this.aPois = aPois;
    }
    /**
     * Always reports that no route is displayed.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }


}
