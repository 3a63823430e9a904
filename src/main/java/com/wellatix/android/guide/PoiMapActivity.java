/*
 * Shows travel items that have coordinates as markers on a Google map and lets the user filter
 * them by category. onCreate reads a TravelItem and a filter flag from the intent and installs the
 * map layout. When the map arrives in onMapReady, initPois loads one list per category named in
 * the item's contents through loadAllWithLocation, which also builds the filter state in sorts,
 * selectionMapping and _selections; it then adds a marker per item and frames them with zoomToAll.
 * The filter dialog edits _selections, and its OK button runs initRefresh, which clears the map
 * and redraws from a freshly loaded list under the same filter. Tapping a marker's info window
 * finds the item by headline and opens its detail screen.
 */
package com.wellatix.android.guide;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ImageButton;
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
import com.wellatix.android.guide.map.PoiItemizedOverlay;
import com.wellatix.android.guide.provider.SearchItems;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * One instance is the listener for the footer filter button, for both kinds of filter-dialog click
 * and for the asynchronous map callback, so all of these share the fields below.
 */
public class PoiMapActivity extends Activity implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener, OnMapReadyCallback {

    /**
     * Both ids are offsets from Menu.FIRST and are checked in onOptionsItemSelected before the
     * home, helper and filter actions.
     */
    private static final int MENU_MYLOCATION = Menu.FIRST;
    private static final int MENU_POILOCATION = Menu.FIRST + 1;

    /**
     * Item passed under "tlc.travelitem"; its contents array names the categories to load, and the
     * first entry of its types may be "single".
     */
    private TravelItem mPoiContent;
    /**
     * One list per entry of mPoiContent's contents, so index a matches the contents index; only
     * initPois assigns it, so zoomToAll and the info-window lookup keep using the first load even
     * after a refresh.
     */
    private List<TravelItem> mPoiContentList[];
    private PoiItemizedOverlay mPoiLocation;
    /**
     * True when the item's first type is "single"; the filter dialog then becomes single-choice
     * and only the first label starts checked.
     */
    private boolean singleSelect = false;

    /**
     * Null until onMapReady, so every method that touches the map must run after that callback.
     */
    private GoogleMap aMapView;
    /**
     * Lock held while markers are built in initPois and initPoisRefresh.
     */
    private Object Monitor = new Object();
    /**
     * Read from the "show_filter" extra; decides whether the filter menu item is made visible.
     */
    private boolean showFilter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Everything below reads mPoiContent, so the intent must carry it.
        mPoiContent = (TravelItem) extras.get("tlc.travelitem");
        showFilter = extras.getBoolean("show_filter");

        // Window features must be requested before setContentView, which init calls further down,
        // so this line has to stay ahead of init().
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setTitle(R.string.m_desc_maps);

        // Only the first type is checked; any other value, or a null types array, keeps
        // multi-select.
        if(mPoiContent.getTypes() != null && mPoiContent.getTypes().length > 0 && mPoiContent.getTypes()[0] != null && mPoiContent.getTypes()[0].equals("single")) {
            singleSelect = true;
        }

        // The action bar can be absent under some themes; the up arrow enabled here is handled as
        // finish() in onOptionsItemSelected.
        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        init();



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar, menu);
        // The menu item is remembered only when filtering is on; changeFilterIcon later sets its
        // icon.
        if (showFilter) {
            filter_menuItem = menu.findItem(R.id.menu_filter);
            filter_menuItem.setVisible(true);
        }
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

        // Home ends this screen instead of navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (MenuActionsHelper.onSelect(this, item)) {
            return true;
        } else if (item.getItemId() == R.id.menu_filter) {
            showFilterDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    void init() {
        // The layout must exist before initMap looks up the map fragment inside it.
        setContentView(R.layout.map_main);

        initMap();
    }

    @Override
    public void onStart() {
        super.onStart();
        getTitle();

    }


    /**
     * Redraws after the filter dialog's OK: removes every marker, updates the filter icon from
     * _selections, then rebuilds markers from a fresh load.
     */
    void initRefresh() {
        aMapView.clear();

        changeFilterIcon(this, footerView);

        setProgressBarIndeterminateVisibility(true);

        // The worker thread only posts a Runnable back, so initPoisRefresh and zoomToAll run on
        // the main thread as map calls require; the spinner is hidden once they finish.
        new Thread(new Runnable() {
            public void run() {
                PoiMapActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        initPoisRefresh();
                        zoomToAll();
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        }, "Loading and calculate").start();

    }


    /**
     * Set at the end of initFooter and passed to changeFilterIcon on each refresh.
     */
    View footerView;

    /**
     * Picks the footer layout: the filter footer only when the first contents entry resolves to a
     * resource id and there are more than two entries. For example, three categories whose first
     * resolves give the filter footer with its button; two categories give the plain text footer.
     */
    void initFooter() {

        ViewStub footerStub = (ViewStub) findViewById(R.id.footer_stub);
        // Local that shadows the field; it is copied into the field once inflated.
        View footerView;

        if(mPoiContent.getContents() != null) {

            String cat0 = mPoiContent.getContents()[0];
            int id = SearchItems.getResourceIdentifier(getResources(), cat0, getPackageName());

            Log.d("dsf", "fsda" + mPoiContent.getContents().length);

            // A zero id is treated as no matching resource.
            if (id != 0 && mPoiContent.getContents().length > 2) {
                footerStub.setLayoutResource(R.layout.footer_map_filter);
                footerView = footerStub.inflate();
                initFilter(this, footerView);
            } else {
                footerStub.setLayoutResource(R.layout.footer_text);
                footerView = footerStub.inflate();
            }

        } else {
            footerStub.setLayoutResource(R.layout.footer_text);
            footerView = footerStub.inflate();
        }

        TextView footerTextView = (TextView) footerView.findViewById(R.id.footer_text);
        // The footer shows the title that onCreate set.
        footerTextView.setText(getTitle());

        FooterHelper.adaptHome(this, footerView);

        this.footerView = footerView;
    }

    void initMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapview);

        // The map is delivered later to onMapReady; until then aMapView stays null.
        mapFragment.getMapAsync(this);

        String map_offline = getString(R.string.map_type_offline);
        // A string resource of exactly "no" hides the offline-map button.
        if (map_offline.equals("no")) {
            ImageView btn_offline = (ImageView) findViewById(R.id.btn_offline_map);
            btn_offline.setVisibility(View.GONE);
        }

    }


    /**
     * Filter labels shown in the dialog, one per category that has an intro item.
     */
    private Vector<String> sorts;
    /**
     * Maps a category index a to its position in sorts and _selections; a category absent from it
     * has no filter entry and is always drawn.
     */
    private Vector<Integer> selectionMapping;
    /**
     * Checked state per label; the multi-choice dialog is given this same array and flips its
     * entries directly.
     */
    boolean[] _selections;

    /**
     * Loads all lists into mPoiContentList, chooses a marker icon per category, adds one marker
     * per item and then frames them with zoomToAll.
     */
    synchronized void initPois() {
        synchronized (Monitor) {

            Drawable dr = getResources().getDrawable(R.drawable.marker);
            dr.setDither(true);
            dr.setAlpha(200);
            // In the multi-category path this also rebuilds sorts, selectionMapping and
            // _selections before the loop reads them.
            this.mPoiContentList = loadAllWithLocation(getResources());





            for (int a = 0; a < this.mPoiContentList.length; a++) {
                int markerId = 0;
                // A category is drawn when the map holds exactly one item, or it has no filter
                // entry, or its entry is checked. Example: selectionMapping [0, 2] with
                // _selections [true, false] draws category 0, draws 1 because indexOf(1) is -1,
                // and hides 2 because indexOf(2) is 1 and _selections[1] is false.
                if (mPoiContentList.length == 1 && mPoiContentList[0].size() == 1 || selectionMapping == null || selectionMapping.indexOf(new Integer(a)) == -1 || _selections[selectionMapping.indexOf(new Integer(a))]) {
                    // The icon comes from the first item of the category, whose icon
                    // loadAllWithLocation set to "pinn_" plus the category name; the attempts
                    // below run in order until one resolves.
                    if (mPoiContentList[a].size() > 0 && mPoiContentList[a].get(0).getIcon() != null) {
                        markerId = getApplicationContext().getResources().getIdentifier(mPoiContentList[a].get(0).getIcon(), "drawable", getPackageName());
                        if (markerId == 0) {
                            // Retries without the "_" plus language suffix; with language "de",
                            // "pinn_museum_de" becomes "pinn_museum".
                            String locale = Locale.getDefault().getLanguage();
                            if (mPoiContentList[a].get(0).getIcon() != null) {
                                markerId = getApplicationContext().getResources().getIdentifier(mPoiContentList[a].get(0).getIcon().replace("_" + locale, ""), "drawable", getPackageName());
                            }
                        }
                        // Next tries "pinn_" plus the item's file, then its filename without the
                        // language suffix, then the icon with "menu_" removed.
                        if (markerId == 0 && (mPoiContentList[a] != null && mPoiContentList[a].get(0) != null && mPoiContentList[a].get(0).getFilename() != null)) {
                            markerId = getApplicationContext().getResources().getIdentifier("pinn_" + mPoiContentList[a].get(0).getFile(), "drawable", getPackageName());
                        }
                        if (markerId == 0) {
                            String locale = Locale.getDefault().getLanguage();
                            if (mPoiContentList[a].get(0).getFilename() != null) {
                                markerId = getApplicationContext().getResources().getIdentifier("pinn_" + mPoiContentList[a].get(0).getFilename().replace("_" + locale, ""), "drawable", getPackageName());
                            }
                        }
                        if (markerId == 0) {
                            String locale = Locale.getDefault().getLanguage();
                            if (mPoiContentList[a].get(0).getIcon() != null) {
                                markerId = getApplicationContext().getResources().getIdentifier(mPoiContentList[a].get(0).getIcon().replace("menu_", ""), "drawable", getPackageName());
                            }
                        }
                    }

                    // Every failed lookup ends at the shared pinn_default drawable.
                    if (markerId == 0) {
                        markerId = getApplicationContext().getResources().getIdentifier("pinn_default", "drawable", getPackageName());
                    }

                    // One descriptor is built per category and shared by all of its markers.
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(markerId);

                    for (int i = 0; i < mPoiContentList[a].size(); i++) {



                        // <i> Create a marker for each travel item </i>
                        MarkerOptions marker = new MarkerOptions()
                                .anchor(0.5f, 1f)
                                .position(new LatLng(mPoiContentList[a].get(i).getLatitude(), mPoiContentList[a].get(i).getLongitude()))
                                .title(mPoiContentList[a].get(i).getHeadline())
                                .icon(icon)
                                .snippet(mPoiContentList[a].get(i).getCat());
                        aMapView.addMarker(marker);


                    }
                }
            }



        }
        // Runs after the lock is released and frames whichever categories the filter left visible.
        zoomToAll();
    }


    /**
     * Redraws like initPois but loads into a local array, leaving mPoiContentList and the filter
     * state untouched so the user's choices survive. Its icon chain differs: icon, icon without
     * the language suffix, "marker" plus the content, that name without the suffix, then
     * pinn_default.
     */
    synchronized void initPoisRefresh() {
        synchronized (Monitor) {

            Drawable dr = getResources().getDrawable(R.drawable.marker);
            dr.setDither(true);
            dr.setAlpha(200);
            List<TravelItem> mPoiContentList[] = this.loadAllWithLocationRefresh(getResources());

            for (int a = 0; a < mPoiContentList.length; a++) {
                int markerId = 0;
                // Unlike initPois there is no single-item shortcut; visibility depends only on the
                // filter.
                if (selectionMapping.indexOf(new Integer(a)) == -1 || _selections[selectionMapping.indexOf(new Integer(a))]) {
                    if (mPoiContentList[a].size() > 0) {

                        markerId = getApplicationContext().getResources().getIdentifier(mPoiContentList[a].get(0).getIcon(), "drawable", getPackageName());
                        if (markerId == 0) {
                            String locale = Locale.getDefault().getLanguage();
                            markerId = getApplicationContext().getResources().getIdentifier(mPoiContentList[a].get(0).getIcon().replace("_" + locale, ""), "drawable", getPackageName());
                        }
                        if (markerId == 0) {
                            if (mPoiContentList[a] != null && mPoiContentList[a].get(0) != null && mPoiContentList[a].get(0).getContent() != null) {
                                markerId = getApplicationContext().getResources().getIdentifier("marker" + mPoiContentList[a].get(0).getContent(), "drawable", getPackageName());
                            }
                        }
                        if (markerId == 0 && mPoiContentList[a].get(0).getContent() != null) {
                            String locale = Locale.getDefault().getLanguage();
                            markerId = getApplicationContext().getResources().getIdentifier("marker" + mPoiContentList[a].get(0).getContent().replace("_" + locale, ""), "drawable", getPackageName());
                        }
                    }

                    if (markerId == 0) {
                        markerId = getApplicationContext().getResources().getIdentifier("pinn_default", "drawable", getPackageName());
                    }

                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(markerId);

                    for (int i = 0; i < mPoiContentList[a].size(); i++) {



                        // <i> Create a marker for each travel item </i>
                        MarkerOptions marker = new MarkerOptions()
                                .anchor(0.5f, 1f)
                                .position(new LatLng(mPoiContentList[a].get(i).getLatitude(), mPoiContentList[a].get(i).getLongitude()))
                                .title(mPoiContentList[a].get(i).getHeadline())
                                .icon(icon)
                                .snippet(mPoiContentList[a].get(i).getCat());
                        aMapView.addMarker(marker);


                    }
                }
            }

            Log.d("Wellatix", "For durch");

        }

    }

    /**
     * Flies to the device position at zoom 13 when the location layer is on and has a fix;
     * otherwise frames the POIs. The layer is only enabled once location permission has been
     * granted.
     */
    void showMyLocation() {

        if (aMapView.isMyLocationEnabled() && aMapView.getMyLocation() != null) {

            aMapView.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            new LatLng(aMapView.getMyLocation().getLatitude(), aMapView.getMyLocation().getLongitude()), 13));
        } else {
            zoomToAll();
        }



    }


    synchronized void showPoiLocation() {
        zoomToAll();
    }

    /**
     * Moves the camera to fit the visible items. Before any load, and when no item has usable
     * coordinates, it centers on the first item of lage.tlc at zoom 10. A lone item gets zoom 14;
     * otherwise the camera fits the bounding box with 50 px padding over 1500 ms.
     */
    private void zoomToAll() {

        if (this.mPoiContentList == null) {
            TravelItem defaultLocation = null;
            try {
                defaultLocation = TravelContentRepository.readContent(this, "lage.tlc").getTravelItems().get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            LatLng center = new LatLng(defaultLocation.getLatitude(), defaultLocation.getLongitude());

            aMapView.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            new LatLng(center.latitude, center.longitude), 10));
            return;
        }

        // Min starts at MAX_VALUE and max at -MAX_VALUE so the first counted point replaces both;
        // a minimum still at MAX_VALUE after the loops means no point counted.
        Double mLatitudeMin = Double.MAX_VALUE;
        Double mLongitudeMin = Double.MAX_VALUE;

        Double mLatitudeMax = -Double.MAX_VALUE;
        Double mLongitudeMax = -Double.MAX_VALUE;

        // With a single category the filter is ignored and all its items count.
        if (this.mPoiContentList.length == 1) {

            for (int i = 0; i < this.mPoiContentList[0].size(); i++) {

                // A coordinate of exactly 0.0 is treated as missing, so an item at latitude 48.1,
                // longitude 0.0 is left out of the bounds.
                if (this.mPoiContentList[0].get(i).getLatitude() != null && this.mPoiContentList[0].get(i).getLongitude() != null
                        && this.mPoiContentList[0].get(i).getLatitude() != 0.0 && this.mPoiContentList[0].get(i).getLongitude() != 0.0) {

                    mLatitudeMin = Math.min(mLatitudeMin, this.mPoiContentList[0].get(i).getLatitude());
                    mLongitudeMin = Math.min(mLongitudeMin, this.mPoiContentList[0].get(i).getLongitude());
                    mLatitudeMax = Math.max(mLatitudeMax, this.mPoiContentList[0].get(i).getLatitude());
                    mLongitudeMax = Math.max(mLongitudeMax, this.mPoiContentList[0].get(i).getLongitude());
                }
            }
        } else {

            for (int a = 0; a < this.mPoiContentList.length; a++) {

                // Same visibility test as the drawing loops, so hidden categories do not widen the
                // frame.
                if (selectionMapping.indexOf(new Integer(a)) == -1 || _selections[selectionMapping.indexOf(new Integer(a))]) {

                    for (int i = 0; i < this.mPoiContentList[a].size(); i++) {

                        if (this.mPoiContentList[a].get(i).getLatitude() != null && this.mPoiContentList[a].get(i).getLongitude() != null
                                && this.mPoiContentList[a].get(i).getLatitude() != 0.0 && this.mPoiContentList[a].get(i).getLongitude() != 0.0) {

                            mLatitudeMin = Math.min(mLatitudeMin, this.mPoiContentList[a].get(i).getLatitude());
                            mLongitudeMin = Math.min(mLongitudeMin, this.mPoiContentList[a].get(i).getLongitude());

                            mLatitudeMax = Math.max(mLatitudeMax, this.mPoiContentList[a].get(i).getLatitude());
                            mLongitudeMax = Math.max(mLongitudeMax, this.mPoiContentList[a].get(i).getLongitude());
                        }
                    }

                }
            }
        }

        if (mLatitudeMin == Double.MAX_VALUE) {
            TravelItem defaultLocation = null;
            try {
                defaultLocation = TravelContentRepository.readContent(this, "lage.tlc").getTravelItems().get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LatLng center = new LatLng(defaultLocation.getLatitude(), defaultLocation.getLongitude());

            aMapView.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            new LatLng(center.latitude, center.longitude), 10));
            return;
        }

        // All four bounds are updated together, so once the latitude minimum is set this test
        // passes.
        if (mLatitudeMin != Double.MAX_VALUE && mLongitudeMin != Double.MAX_VALUE && mLatitudeMax != -Double.MAX_VALUE && mLongitudeMax != -Double.MAX_VALUE) {

            CameraUpdate camera;

            // One category with one item gives a box with no extent, so a fixed zoom on that point
            // is used instead.
            if(mPoiContentList.length == 1 && mPoiContentList[0].size() == 1) {
                camera = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(mLatitudeMin, mLongitudeMin), 14);
            } else {
                // A bounds update with padding needs the map view to have been laid out already.
                camera = CameraUpdateFactory.newLatLngBounds(
                        new LatLngBounds(
                                new LatLng(mLatitudeMin, mLongitudeMin),
                                new LatLng(mLatitudeMax, mLongitudeMax)
                        ),
                        50
                );
            }

            aMapView.animateCamera(camera, 1500, null);
        }
    }

    /**
     * Three paths. Without contents, or when the first contents entry resolves to no resource, it
     * returns one list holding mPoiContent itself if it has a location, with "pinn_" prefixed to
     * its icon. Otherwise it reads one "<category in lower case>.tlc" file per entry, keeps the
     * located items with icon "pinn_" plus the category, and rebuilds the filter state.
     */
    private synchronized List<TravelItem>[] loadAllWithLocation(final Resources aResources) {
        try {
            if (mPoiContent.getContents() == null) {
                List<TravelItem> arg[] = (List<TravelItem>[]) new List[1];
                arg[0] = new ArrayList<TravelItem>();
                if (mPoiContent.hasLocation()) {

                    // setIcon changes the shared item, so the prefix persists in mPoiContent after
                    // this call.
                    mPoiContent.setIcon("pinn_" + mPoiContent.getIcon());

                    arg[0].add(mPoiContent);
                }
                return arg;
            } else {

                final String[] activeContent = mPoiContent.getContents();
                // Sized to the contents so each list's index matches its category's position in
                // contents.
                List<TravelItem> arg[] = (List<TravelItem>[]) new List[activeContent.length];


                int resource = 0;
                resource = SearchItems.getResourceIdentifier(getResources(), activeContent[0], getPackageName());
                if (resource == 0) {
                    arg = (List<TravelItem>[]) new List[1];
                    arg[0] = new ArrayList<TravelItem>();
                    if (mPoiContent.hasLocation()) {

                        mPoiContent.setIcon("pinn_" + mPoiContent.getIcon());

                        arg[0].add(mPoiContent);
                    }
                    return arg;
                }


                // Recreated here so the labels and mapping reflect only this load.
                sorts = new Vector<>();
                selectionMapping = new Vector<>();

                for (int i = 0; i < activeContent.length; i++) {
                    String cat = activeContent[i];
                    Log.d("VP", "GAIA "+cat);
                    arg[i] = Collections.synchronizedList(new ArrayList<TravelItem>());
                    // A category that resolves to no resource keeps an empty list in its slot,
                    // keeping the indices aligned.
                    if (SearchItems.getResourceIdentifier(aResources, cat, getPackageName()) != 0) {
                        TravelContent readContent = TravelContentRepository.readContent(getApplicationContext(), cat.toLowerCase() + ".tlc", null);
                        List<TravelItem> items = Collections.synchronizedList(readContent.getTravelItems());

                        TravelItem introItem = readContent.getIntroItem();
                        // Only categories with an intro item get a filter entry; its label is the
                        // first type, else the headline.
                        if (introItem != null) {
                            if (introItem.getTypes() != null && introItem.getTypes().length > 0) {
                                sorts.add(introItem.getTypes()[0]);
                            } else if (introItem.getHeadline() != null){
                                sorts.add(introItem.getHeadline());
                            }
                            if (sorts.size() > selectionMapping.size())
                                selectionMapping.add(i);
                        }



                        for (TravelItem travelItem : items) {

                            if (travelItem.hasLocation()) {

                                travelItem.setIcon("pinn_" + cat);

                                arg[i].add(travelItem);

                            }
                        }
                    }
                }

                // Initial filter: every label checked, or, when singleSelect, only the first;
                // three labels in single mode give [true, false, false].
                _selections = new boolean[sorts.size()];
                for (int b = 0; b < _selections.length; b++) {
                    if(!singleSelect) {
                        _selections[b] = true;
                    } else {
                        if(b==0){
                            _selections[b] = true;
                        } else {
                            _selections[b] = false;
                        }
                    }
                }

                return arg;
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "failed to load around resources", e);
        }
        // On any failure the caller still gets one empty list to iterate, and zoomToAll then falls
        // back to the default location.
        return new List[] { (List<TravelItem>) new ArrayList<TravelItem>() };
    }

    /**
     * Same loading as loadAllWithLocation, but it neither checks the first category's resource up
     * front nor touches sorts, selectionMapping or _selections.
     */
    private synchronized List<TravelItem>[] loadAllWithLocationRefresh(final Resources aResources) {
        try {
            if (mPoiContent.getContents() == null) {
                List<TravelItem> arg[] = (List<TravelItem>[]) new List[1];
                arg[0] = new ArrayList<TravelItem>();
                if (mPoiContent.hasLocation()) {

                    mPoiContent.setIcon("pinn_" + mPoiContent.getIcon());

                    arg[0].add(mPoiContent);
                }
                return arg;
            } else {

                final String[] activeContent = mPoiContent.getContents();
                List<TravelItem> arg[] = (List<TravelItem>[]) new List[activeContent.length];

                for (int i = 0; i < activeContent.length; i++) {
                    String cat = activeContent[i];
                    arg[i] = Collections.synchronizedList(new ArrayList<TravelItem>());
                    if (SearchItems.getResourceIdentifier(aResources, cat, getPackageName()) != 0) {
                        TravelContent readContent = TravelContentRepository.readContent(getApplicationContext(), cat.toLowerCase() + ".tlc", null);
                        List<TravelItem> items = Collections.synchronizedList(readContent.getTravelItems());

                        for (TravelItem travelItem : items) {

                            if (travelItem.hasLocation()) {

                                travelItem.setIcon("pinn_" + cat);

                                arg[i].add(travelItem);

                            }
                        }
                    }
                }
                return arg;
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "failed to load around resources", e);
        }
        return new List[] { (List<TravelItem>) new ArrayList<TravelItem>() };
    }

    /**
     * Footer filter button; builds the same dialog as showFilterDialog.
     */
    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.filter));

        // toArray fills the supplied array, which is sized to the number of labels.
        String[] sort = sorts.toArray(new String[sorts.size()]);
        int choice = 0;

        // Single-choice mode preselects the first checked label, or index 0 when none is checked.
        if(singleSelect) {

            for(int i=0; i < _selections.length; i++) {
                if(_selections[i]) {
                    choice = i;
                    break;
                }
            }

            builder.setSingleChoiceItems(sort, choice, this);
        } else {
            builder.setMultiChoiceItems(sort, _selections, this);
        }

        // OK arrives as BUTTON_POSITIVE in onClick(DialogInterface, int), which triggers
        // initRefresh.
        builder.setPositiveButton("OK", this);

        AlertDialog dialog = builder.create();
        dialog.show();

    }


    /**
     * Assigned in onCreateOptionsMenu only when showFilter is set.
     */
    private MenuItem filter_menuItem;

    /**
     * Makes the footer filter button visible and routes its clicks to onClick(View); its icon is
     * filter_on in single-select mode and filter_off otherwise.
     */
    private void initFilter(Activity act, View view){
        View button_filter = view.findViewById(R.id.button_filter);

        button_filter.setVisibility(View.VISIBLE);

        ImageButton b = (ImageButton) view.findViewById(R.id.button_filter);

        int drawable;

        if(singleSelect) {
            drawable = getApplicationContext().getResources().getIdentifier("filter_on", "drawable", getPackageName());
        } else {
            drawable = getApplicationContext().getResources().getIdentifier("filter_off", "drawable", getPackageName());
        }

        Log.d("Identifier", " " + drawable);

        b.setImageDrawable(getApplicationContext().getResources().getDrawable(drawable));

        b.setOnClickListener(this);
        button_filter.setOnClickListener(this);

    }

    /**
     * Shows filter_on on the menu item when any label is unchecked and filter_off when all are
     * checked; [true, false] gives filter_on.
     */
    private void changeFilterIcon(Activity act, View view){

        int drawable;
        boolean filteringON = false;

        for(int i=0; i < _selections.length; i++) {
            if(!_selections[i]) {
                filteringON = true;
            }
        }

        if(filteringON) {

            drawable = getApplicationContext().getResources().getIdentifier("filter_on", "drawable", getPackageName());
            Log.d("Identifier", " " + drawable);

            filter_menuItem.setIcon(getApplicationContext().getResources().getDrawable(drawable));

        } else {

            drawable = getApplicationContext().getResources().getIdentifier("filter_off", "drawable", getPackageName());
            Log.d("Identifier", " " + drawable);

            filter_menuItem.setIcon(getApplicationContext().getResources().getDrawable(drawable));

        }
    }

    /**
     * Index of the last single-choice pick.
     */
    private int singleChoiceChoosed;

    @Override
    public void onClick(DialogInterface dialog, int which) {

        Log.d("which", " " + which);

        if(which == DialogInterface.BUTTON_POSITIVE) {
            initRefresh();
        } else {
            singleChoiceChoosed = which;

            for(int i=0; i < _selections.length; i++) {
                _selections[i] = false;
            }

            _selections[singleChoiceChoosed] = true;

        }

    }

    /**
     * Public handlers taking a View, the signature android:onClick expects.
     */
    public void onOfflineClick(View view) {
        Intent intentOfflineSettings = new Intent(this, OfflineSettingsActivity.class);
        startActivity(intentOfflineSettings);
    }

    public void onCenterClick(View view) {
        showPoiLocation();
    }

    public void onLocationCenterClick(View view) {
        showMyLocation();
    }

    public void showFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.filter));

        String[] sort = sorts.toArray(new String[sorts.size()]);
        int choice = 0;

        if(singleSelect) {

            for(int i=0; i < _selections.length; i++) {
                if(_selections[i]) {
                    choice = i;
                    break;
                }
            }

            builder.setSingleChoiceItems(sort, choice, this);
        } else {
            builder.setMultiChoiceItems(sort, _selections, this);
        }

        builder.setPositiveButton("OK", this);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Left empty because the multi-choice dialog already writes each toggle into _selections.
     */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

    }







    /**
     * Matched in onRequestPermissionsResult to recognize the answer to this screen's request.
     */
    private int locationRequestCode = 445;

    @Override
    public void onMapReady(GoogleMap map) {
        aMapView = map;

        // Only when neither fine nor coarse location is granted is fine location requested;
        // otherwise the layer is enabled at once.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }, locationRequestCode);
        } else {
            aMapView.setMyLocationEnabled(true);
        }

        // The built-in location button and map toolbar are turned off; the activity's own handlers
        // serve those roles.
        aMapView.getUiSettings().setMyLocationButtonEnabled(false);
        aMapView.getUiSettings().setMapToolbarEnabled(false);

        aMapView.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                if (marker.getTitle() == null) {
                    return null;
                }
                View view = getLayoutInflater().inflate(R.layout.balloon_map_overlay, null);

                TextView titleTextView = (TextView) view.findViewById(R.id.balloon_item_title);
                titleTextView.setText(marker.getTitle());

                TextView snippetTextView = (TextView) view.findViewById(R.id.balloon_item_snippet);
                snippetTextView.setText(marker.getSnippet());

                return view;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        aMapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Markers are matched to their travel item by headline
                for (int a = 0; a < mPoiContentList.length; a++) {
                    for (int i = 0; i < mPoiContentList[a].size(); i++) {
                        // Every item whose headline equals the marker title opens a detail screen,
                        // so items sharing a headline each start one.
                        if (mPoiContentList[a].get(i).getHeadline().equals(marker.getTitle())) {
                            forwardToDetail(mPoiContentList[a].get(i));
                        }
                    }
                }
            }
        });

        // As in initRefresh, the thread posts initPois back to the main thread; the spinner clears
        // when drawing ends.
        setProgressBarIndeterminateVisibility(true);

        new Thread(new Runnable() {
            public void run() {
                PoiMapActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        initPois();
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        }, "Loading and calculate").start();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The layer is enabled only when fine location was granted.
        if (requestCode == this.locationRequestCode) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                aMapView.setMyLocationEnabled(true);
            }
        }
    }

    /**
     * DisplayController builds the detail intent for the item; the headline is added as
     * "tlc.title", and a failure to start the activity is only logged.
     */
    private void forwardToDetail(TravelItem item) {
        Intent intent = null;
        try {
            intent = DisplayController.handle(this, item);
        } catch (Exception e) {
            Log.e("Wellatix", "Failed to show Detail", e);
            return;
        }

        intent.putExtra("tlc.title", item.getHeadline());
        try {
            startActivity(intent); // show Detail:
        } catch (Exception e) {
            Log.e("Wellatix", "Failed to show Detail", e);
        }
    }
}
