/*
 * Shows travel points of interest as markers on a Google map. onCreate reads the base item and an
 * optional list of items from the intent, sets the layout and asks for the map asynchronously.
 * Once onMapReady stores the map, it sets up the info windows and click handling, then posts
 * initPois to the UI thread. initPois groups items into aPois by the key before '%' in each filter
 * string, adds one marker per item and frames the camera with zoomToAll. aPois is shared state:
 * the info window adapter and the click listener read it to turn a tapped marker back into its
 * item by matching the headline.
 */
package com.wellatix.android.guide;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.map.RouteFullPathOverlay;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class NearMeMapActivity extends Activity implements OnMapReadyCallback {

    private static final int MENU_MYLOCATION = 1;
    private static final int MENU_POILOCATION = MENU_MYLOCATION + 1;

    private GoogleMap aMap;
    /**
     * One list per filter string of mPoiContent.getContents(), at the same index; it stays null
     * until initPois runs.
     */
    private List<TravelItem> aPois[];
    /**
     * Item passed under "tlc.travelitem"; its contents are filter strings shaped like
     * key%type.ext, which drive grouping, loading and icons.
     */
    private TravelItem mPoiContent;
    /**
     * Candidate items: filled from the extras when showAll is false, and replaced by
     * loadAllWithLocation when it is true.
     */
    private List<TravelItem> mList;

    private Vector<String> sorts;
    // Filters
    boolean[] _selections;
    private Vector<Integer> selectionMapping;
    // Footer view reference
    View footerView;
    /**
     * Lock held while initPois rebuilds aPois and adds markers.
     */
    private Object Monitor = new Object();
    RouteFullPathOverlay mPathOverlay;
    private int maxToShow;
    /**
     * Read from the extra "all"; getBoolean gives false when it is missing, so a missing extra
     * means the passed list is used.
     */
    boolean showAll = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        mPoiContent = (TravelItem) extras.get("tlc.travelitem");
        mList = new ArrayList<TravelItem>();
        // getInt gives 0 when "Anzahl" is absent, and then the loop below adds nothing.
        maxToShow = extras.getInt("Anzahl");
        showAll = extras.getBoolean("all");
        if (showAll == false) {
            for (int i = 0; i < maxToShow; i++) {
                // Items must sit under consecutive keys, e.g. maxToShow 3 reads "List0", "List1"
                // and "List2".
                mList.add((TravelItem) extras.get("List" + i));

                Log.d("hakf", mList.get(i).getHeadline());
            }
        }

        // Must run before setContentView, which init calls below; it enables the title-bar spinner
        // that onMapReady toggles.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle(R.string.m_desc_maps);
        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        init();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu1) {
        // inflate base menu
        getMenuInflater().inflate(R.menu.actionbar, menu1);
        MenuActionsHelper.createMenu(this, menu1, R.menu.actionbar);
        return super.onCreateOptionsMenu(menu1);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The helper gets the first chance; anything it leaves unhandled goes to the framework.
        if (MenuActionsHelper.onSelect(this, item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void init() {
        setContentView(R.layout.map_main);
        initMap();
    }

    void initFooter() {
        // initialize the footer view
        ViewStub footerStub = (ViewStub) findViewById(R.id.footer_stub);
        View footerView = null;
        // The filter footer is used only when the first filter string resolves to a non-zero
        // resource id; every other case gets the plain text footer.
        if (mPoiContent.getContents() != null) {
            int filterStringId = SearchItems.getResourceIdentifier(getResources(), mPoiContent.getContents()[0],
                    getPackageName());
            if (filterStringId != 0) {
                footerStub.setLayoutResource(R.layout.footer_map_filter);
                footerView = footerStub.inflate();
            } else {
                footerStub.setLayoutResource(R.layout.footer_text);
                footerView = footerStub.inflate();
            }
        } else {
            footerStub.setLayoutResource(R.layout.footer_text);
            footerView = footerStub.inflate();
        }
        TextView text = (TextView) footerView.findViewById(R.id.footer_text);
        // The footer shows the activity title set in onCreate.
        text.setText(getTitle());
        FooterHelper.adaptHome(this, footerView);
        this.footerView = footerView;
    }

    void initMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapview);
        // onMapReady is called later, so aMap is null until then and nothing that uses it may run
        // earlier.
        mapFragment.getMapAsync(this);
        // initialize offline/online toggle
        if (getString(R.string.map_type_offline).equals("no")) {
            ImageView toggleOfflineButton = (ImageView) findViewById(R.id.btn_offline_map);
            toggleOfflineButton.setVisibility(View.GONE);
        }

        // All three overlay buttons end up hidden, so the visible location control is the map's
        // own my-location button, which onMapReady enables.
        findViewById(R.id.btn_location_center).setVisibility(View.GONE);
        findViewById(R.id.btn_map_center).setVisibility(View.GONE);
        findViewById(R.id.btn_offline_map).setVisibility(View.GONE);

    }

    /**
     * Runs on the UI thread, posted from onMapReady, and holds both this object and Monitor.
     */
    synchronized void initPois() {

        synchronized (Monitor) {
            if (showAll) {
                // In this mode the list passed in the intent is ignored and every "around" item of
                // every filter resource is used instead.
                mList = loadAllWithLocation(getResources());
            }


            Drawable marker = getResources().getDrawable(R.drawable.marker);
            marker.setDither(true);
            marker.setAlpha(200);

            aPois = new ArrayList[mPoiContent.getContents().length];
            String[] filter = mPoiContent.getContents();
            String f = filter[0];
            // A null first filter means no grouping: no markers are added and the camera goes
            // straight to zoomToAll.
            if (f == null){
                zoomToAll();
                return;
            }
            for (int i = 0; i < mPoiContent.getContents().length; i++) {
                f = filter[i];
                // The key is the text before the first '%', so "museum%xml.tlc" gives "museum";
                // every filter must contain '%', or substring gets -1 and throws.
                String real = filter[i].substring(0, f.indexOf("%"));
                aPois[i] = new ArrayList<TravelItem>();
                for (TravelItem item : mList) {
                    // Grouping relies on fromForPinn, which loadAllWithLocation sets to this same
                    // key; items passed through the extras must already carry it.
                    if (item.getFromForPinn().equals(real)) {
                        aPois[i].add(item);
                    }
                }
            }

            for (int i = 0; i < mPoiContent.getContents().length; i++) {
                if (aPois[i].size() > 0) {
                    // The icon is the drawable "pinn_<key>", looked up from the first item of the
                    // group.
                    int markerId = getApplicationContext().getResources().getIdentifier(
                            "pinn_" + aPois[i].get(0).getFromForPinn(), "drawable", getPackageName());
                    // On a miss, "_<language>" is removed and the lookup is tried again: under a
                    // German locale "museum_de" becomes "pinn_museum".
                    if (markerId == 0) {
                        String lang = Locale.getDefault().getLanguage();
                        markerId = getApplicationContext().getResources().getIdentifier(
                                "pinn_" + aPois[i].get(0).getFromForPinn().replace("_" + lang, ""), "drawable",
                                getPackageName());
                    }
                    if (markerId == 0) {
                        markerId = R.drawable.marker;
                    }
                    Drawable marker2 = getApplicationContext().getResources().getDrawable(markerId);
                    marker2.setDither(true);
                    marker2.setAlpha(200);
                    // One descriptor is shared by every marker in the group.
                    BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(markerId);
                    for (int j = 0; j < aPois[i].size(); j++) {

                        // The anchor puts the bottom centre of the pin on the coordinate; the
                        // headline title is what the listeners later use to find the item again.
                        MarkerOptions mark = new MarkerOptions().anchor(0.5f, 1.0f)
                                .position(new LatLng(aPois[i].get(j).getLatitude(), aPois[i].get(j).getLongitude()))
                                .title(aPois[i].get(j).getHeadline()).icon(bitmap).snippet(aPois[i].get(j).getCat());
                        aMap.addMarker(mark);
                    }

                }
            }
        }

        zoomToAll();
    }

    /**
     * True when every group is empty; with no groups at all the loop does not run and the result
     * is also true.
     */
    private boolean arePoisEmpty() {

        for (int i = 0; i < aPois.length; i++) {
            if (aPois[i] != null && aPois[i].size() != 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Picks one of three camera moves: the first "lage.tlc" item at zoom 10 when nothing was
     * grouped, bounds around all valid items, or a zoom-13 close-up when there is exactly one
     * group holding one item.
     */
    private void zoomToAll() {
        if (aPois == null || arePoisEmpty()) {

            TravelItem item;
            try {
                item = TravelContentRepository.readContent(this, "lage.tlc").getTravelItems().get(0);
            } catch (Exception e) {
                e.printStackTrace();
                item = null;
            }
            if (item == null) {
                return;
            }
            LatLng desti = new LatLng(item.getLatitude(), item.getLongitude());

            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(desti.latitude, desti.longitude), 10);

            aMap.animateCamera(center);

        } else {
            // Boxed extremes, so the first valid coordinate replaces them; if any of them is still
            // at its extreme after the loop, no coordinate was usable.
            Double minLat = Double.MAX_VALUE;
            Double maxLat = -Double.MAX_VALUE;
            Double minLon = Double.MAX_VALUE;
            Double maxLon = -Double.MAX_VALUE;

            for (int i = 0; i < aPois.length; i++) {
                // Coordinates that are null or exactly 0 are skipped, so an item lying on the
                // equator or the prime meridian is left out of the bounds.
                for (int j = 0; j < aPois[i].size(); j++)
                    if (aPois[i].get(j).getLatitude() != null && aPois[i].get(j).getLongitude() != null
                            && aPois[i].get(j).getLatitude() != 0f && aPois[i].get(j).getLongitude() != 0f) {
                        minLat = Math.min(minLat, aPois[i].get(j).getLatitude());
                        minLon = Math.min(minLon, aPois[i].get(j).getLongitude());
                        maxLat = Math.max(maxLat, aPois[i].get(j).getLatitude());
                        maxLon = Math.max(maxLon, aPois[i].get(j).getLongitude());
                    }
            }
            // Bounds are built only when at least one coordinate counted; 50 is the padding in
            // pixels and 1500 the animation time in milliseconds.
            if ((minLat != Double.MAX_VALUE && minLon != Double.MAX_VALUE && maxLat != -Double.MAX_VALUE && maxLon != -Double.MAX_VALUE)) {
                LatLngBounds bounds = new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));

                CameraUpdate center = CameraUpdateFactory.newLatLngBounds(bounds, 50);
                aMap.animateCamera(center, 1500, null);

            }

            // A single item would give a zero-size bounds box, so a fixed zoom is issued after the
            // bounds animation.
            if (aPois.length == 1
                    && aPois[0].size() == 1
                    && !(minLat == Double.MAX_VALUE || minLon == Double.MAX_VALUE || maxLat == -Double.MAX_VALUE || maxLon == -Double.MAX_VALUE)) {

                // With one item the minimum equals the maximum, so this is the item's own
                // position.
                LatLng desti = new LatLng((minLat), (minLon));

                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(desti.latitude, desti.longitude), 13);

                aMap.animateCamera(center);
            }
        }
    }

    /*
     * Centers the map on the user's current location
     */
    void showMyLocation() {
        // if we have a current location, center map and set zoom level

        if (aMap.isMyLocationEnabled() && aMap.getMyLocation() != null) {
            // The zoom is raised to 12 when the map is farther out; otherwise only the centre
            // moves and the current zoom is kept. This needs the my-location layer, which
            // onMapReady enables only with permission.
            if (aMap.getCameraPosition().zoom < 12) {

                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(aMap.getMyLocation().getLatitude(),
                        aMap.getMyLocation().getLongitude()), 12);

                aMap.animateCamera(center);
            } else {
                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(aMap.getMyLocation().getLatitude(),
                        aMap.getMyLocation().getLongitude()), aMap.getCameraPosition().zoom);
                aMap.animateCamera(center);
            }
        }
    }

    synchronized void showPoiLocation() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 46545 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && aMap != null) {
            aMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Reads every filter's resource and keeps only "around" items. An exception anywhere stops the
     * loop and returns the items collected so far.
     */
    private List<TravelItem> loadAllWithLocation(Resources r) {
        List<TravelItem> items = new ArrayList<TravelItem>();
        try {
            String[] filters = mPoiContent.getContents();
            for (int f = 0; f < filters.length; f++) {

                String f1 = filters[f];
                String realKey = filters[f].substring(0, f1.indexOf("%"));
                // The type is the text between '%' and the last '.', e.g. "museum%xml.tlc" gives
                // "xml", and it tells readContent how to parse the resource.
                String dateityp = filters[f].substring(f1.indexOf("%") + 1, f1.lastIndexOf("."));
                int resIdentifier = SearchItems.getResourceIdentifier(r, realKey, getPackageName());
                // Filters whose key resolves to no resource (id 0) are skipped without error.
                if (resIdentifier != 0) {
                    for (TravelItem item : TravelContentRepository.readContent(r, resIdentifier, dateityp)
                            .getTravelItems()) {
                        if (item.isAround()) {
                            // Tags the item with its filter key so that initPois can put it into
                            // the right group.
                            item.setFromForPinn(realKey);
                            items.add(item);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "failed to load around resources", e);
        }
        return items;
    }

    // EVENT HANDLERS

    public void onOfflineClick(View button) {
        startActivity(new Intent(this, OfflineSettingsActivity.class));
    }

    public void onCenterClick(View button) {
        showPoiLocation();
    }


    public void onLocationCenterClick(View button) {
        showMyLocation();
    }

    // GOOGLE MAP

    /*
     * Sets up location display, map UI settings, marker info windows and
     * loads the POIs once the map is available
     */
    @Override
    public void onMapReady(GoogleMap map) {
        // Stored first; every later step, and initPois, uses this field.
        aMap = map;
        // The my-location layer is switched on here only when fine or coarse permission is already
        // granted; otherwise fine location is requested and the layer stays off in this method.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 46545);
        } else {
            aMap.setMyLocationEnabled(true);
        }
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.getUiSettings().setMapToolbarEnabled(false);

        aMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker maker) {

                // A null return lets the map draw its default window for untitled markers.
                if (maker.getTitle() == null) {
                    return null;
                }
                View v = getLayoutInflater().inflate(R.layout.balloon_map_overlay, null);
                TextView title = (TextView) v.findViewById(R.id.balloon_item_title);
                TextView desc = (TextView) v.findViewById(R.id.balloon_item_snippet);
                // Markers are matched to items by headline and the first match wins; when nothing
                // matches, the balloon is returned with its texts unset.
                for (int i = 0; i < aPois.length; i++) {
                    for (int j = 0; j < aPois[i].size(); j++) {
                        if (aPois[i].get(j).getHeadline().equals(maker.getTitle())) {
                            TravelItem item = aPois[i].get(j);
                            Log.d("ballon", "Item: " + item.getIcon());
                            Log.d("ballon", "Image: " + item.getImage());
                            title.setText(aPois[i].get(j).getHeadline());
                            desc.setText(aPois[i].get(j).getCat());
                            return v;
                        }
                    }

                }
                return v;
            }

            @Override
            public View getInfoContents(Marker arg0) {
                // The map consults this only when getInfoWindow returns null, which here happens
                // only for untitled markers.
                return null;
            }
        });
        aMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker arg0) {
                TravelItem item = null;
                // There is no break, so with duplicate headlines the last match is opened, while
                // the info window shows the first.
                for (int i = 0; i < aPois.length; i++) {
                    for (int j = 0; j < aPois[i].size(); j++) {
                        if (aPois[i].get(j).getHeadline().equals(arg0.getTitle())) {
                            item = aPois[i].get(j);
                        }
                    }
                }
                if (item != null) {
                    forwardToDetail(item);
                }

            }
        });

        // The spinner stays visible until the posted task finishes. The thread only posts back to
        // the UI thread, so initPois and every addMarker call run on the main thread.
        setProgressBarIndeterminateVisibility(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initPois();
                        setProgressBarIndeterminateVisibility(false);
                    }
                });

            }
        }, "Loading and calculate").start();
    }

    /**
     * DisplayController chooses the detail Intent for the item; the headline goes along as
     * "tlc.title", and a failing startActivity is only logged.
     */
    private void forwardToDetail(TravelItem item) {
        // Forward to detail
        Intent myIntent = null;
        try {
            myIntent = DisplayController.handle(this, item);
        } catch (Exception e) {
            // no Intent reference
            Log.e("Wellatix", "Failed to build detail intent", e);
        }
        if (myIntent == null) {
            return;
        }
        myIntent.putExtra("tlc.title", item.getHeadline());
        // check if Intent can be opened
        try {
            startActivity(myIntent);
        } catch (Exception e) {
            Log.e("Wellatix", "Failed to shoe Detail", e);
        }
    }
}
