/*
 * Offline counterpart of the Google-map picker, built on an osmdroid TmMapView. onCreate fixes the
 * start point (built-in default, then the first geo item of "lage.tlc", then the intent extras,
 * later ones winning) into the GeoPoint p in micro-degrees. It then picks a tile source when
 * isOffmap succeeds and calls init to install the overlays. MapOverlay moves p on each confirmed
 * tap and draws the marker at p. Confirm converts p back to degrees for the caller. onPause and
 * onResume switch location and compass off and on, and onDestroy releases the tile provider.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.map.offmaps.MapsforgeOSMTileSource;
import com.wellatix.android.guide.map.offmaps.TileSourceOff;
import com.wellatix.android.guide.map.offmaps.TmMapView;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.Overlay;

public class SetLocationActivityOffline extends OpenStreetMapActivity {

    private MapView aMapView;
    private MyLocationOverlay mMyLocation;
    MapOverlay mapOverlay;
    GeoPoint p;
    List<Overlay> listOfOverlays;
    // Default start point
    String coordinates[] = {"51.8166", "8.6500"};

    private double bounds[] = {1.694, 104.241, 1.032, 103.429};
    /**
     * Defaults for TileSourceOff; isOffmap overwrites both from the content before the tile source
     * is built.
     */
    private int maxZoom = 16;
    private int minZoom = 10;
    BitmapTileSourceBase aOffmapSource;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.setTitle(R.string.m_desc_maps);

        // Maps activity layout
        setContentView(R.layout.setlocation_main_off);

        // Set view (inc. full zoom controlls)
        LinearLayout ll = (LinearLayout) findViewById(R.id.map_layout);
        // The class name is handed to the view; the map is added to the layout only at the end of
        // onCreate, after init.
        TmMapView tmMapView = new TmMapView(this, this.getClass().getName());
        aMapView = tmMapView;
        aMapView.setBuiltInZoomControls(true);
        aMapView.getController().setZoom(10);
        aMapView.setMultiTouchControls(true);
        double lat = Double.parseDouble(coordinates[0]);
        double lng = Double.parseDouble(coordinates[1]);
        // get lat + lng
        try {
            TravelContent content = TravelContentRepository.readContent(
                    getApplicationContext(), "lage.tlc");
            List<TravelItem> items = content.getGeoTravelItems();
            lat = items.get(0).getLatitude();
            lng = items.get(0).getLongitude();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // check intent and cnvert point
        Bundle extras = getIntent().getExtras();
        // Checked after the content lookup, so a valid point from the caller overrides the content
        // point.
        if (extras != null && extras.get("lon") != null
                && ((String) extras.get("lon")).length() > 1
                && extras.get("lat") != null
                && ((String) extras.get("lat")).length() > 1) {
            lat = Double.parseDouble((String) extras.get("lat"));
            lng = Double.parseDouble((String) extras.get("lon"));
        }

        // Degrees become micro-degrees with truncation toward zero: 51.8166 gives 51816600 and
        // 8.65 gives 8650000.
        p = new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6));

        // isOffmap must run before TileSourceOff is created, because it sets the minZoom and
        // maxZoom passed to it; when it returns false the view keeps its own tile source.
        if (isOffmap()) {
            // Set the special offmaps source
            String fileName = TTG_App.loadProp(SetLocationActivityOffline.this, TTG_App.PROP_CONTENTCODE) + "/offmaps_tiles.tlc";

            // Check of we have a oline map from travelguide
            if (new File(getFilesDir(),
                    fileName).exists()) {
                //reale Offmap
                aOffmapSource = new TileSourceOff("Mapnik", ResourceProxy.string.mapnik, minZoom, maxZoom, 256, ".png");
                // Tiles come from the offmaps_tiles.tlc file found under the app's files directory
                // for the current content code.
                tmMapView.setTileSource(aOffmapSource);
                tmMapView.setCustomZoomLevels(minZoom, maxZoom);

            } else {
                // Wellatix Mapsforge map
                File mapFile = new File(Environment.getExternalStorageDirectory()
                        + "/" + getString(R.string.map_dir) + "/android_map_"
                        + TravelContentRepository.getCode(this) + ".map");
                Log.d("PoiMapActivityOffline", "Offline: mapFile " + mapFile.getAbsolutePath() + ", " + mapFile.exists());
                TTG_App.loadProp(this, TTG_App.PROP_OFFMAP_TEXTSIZE);
                // Without that file, tiles are rendered from a Mapsforge map file on external
                // storage named after the content code.
                MapsforgeOSMTileSource mO = new MapsforgeOSMTileSource("Wellatix-Mapsforge");
                mO.setMapFile(mapFile.getAbsolutePath());
                tmMapView.setTileSource(mO);
            }
        }
        // init needs aMapView assigned; the overlay list itself is filled later on the UI thread.
        init();

        ll.addView(aMapView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
    }


    @Override
    protected void onDestroy() {

        Log.d("PoiMapActivityOffline", "Offmap activity onDestroy");

        // Clear the tile cache on destroy.
        aMapView.getTileProvider().clearTileCache();
        Log.d("PoiMapActivityOffline", "Offmap activity onDestroy - clearTileCache");

        // Releases the tile provider after its cache is emptied; the view reference is dropped
        // next.
        aMapView.getTileProvider().detach();

        aMapView.getOverlays().clear();

        if (aOffmapSource != null) {
            aOffmapSource = null;
        }
        aMapView = null;

        System.gc();
        // Location updates and compass are switched off here too, in case onPause did not leave
        // them off.
        if (mMyLocation != null) {
            mMyLocation.disableCompass();
            mMyLocation.disableMyLocation();
            mMyLocation.disableFollowLocation();
        } else {
            Log.d("TDG", "mMyLocation is null");
        }

        super.onDestroy();
    }

    // init and show my current position
    void init() {
        // Location and compass are enabled here, disabled in onPause and re-enabled in onResume.
        mMyLocation = new MyLocationOverlay(this, aMapView);
        mMyLocation.enableMyLocation();
        mMyLocation.enableCompass();
        // The tap overlay reads and replaces the activity's p directly.
        mapOverlay = new MapOverlay(this);

        setProgressBarIndeterminateVisibility(true);
        // The worker thread only posts back to the UI thread, so the overlays are installed after
        // onCreate returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The MapOverlay should be first!
                        listOfOverlays = aMapView.getOverlays();
                        // Clearing first drops any overlays the view already had; overlays are
                        // drawn in list order, so the marker layer goes under the own-position
                        // layer.
                        listOfOverlays.clear();
                        listOfOverlays.add(mapOverlay);
                        listOfOverlays.add(mMyLocation);
                        showPoiLocation();
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        }, "Loading and calculate").start();
    }


    @Override
    protected void onPause() {
        // mMyLocation is created in init during onCreate, so the null branch only logs.
        if (mMyLocation != null) {
            // Always disable compass, auto lock and current location
            mMyLocation.disableMyLocation();
            mMyLocation.disableCompass();
            mMyLocation.disableFollowLocation();
        } else {
            Log.d("TOC", "mMyLocation is null");
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMyLocation != null) {
            mMyLocation.enableMyLocation();
            mMyLocation.enableCompass();
        }
    }

    public void onConfirmClick(View v) {
        // Set Result
        Intent i = getIntent();
        // Micro-degrees back to degree strings, the format onCreate parses: 51816600 / 1E6 gives
        // "51.8166".
        i.putExtra("lat", "" + (double) p.getLatitudeE6() / 1E6);
        i.putExtra("lon", "" + (double) p.getLongitudeE6() / 1E6);
        setResult(Activity.RESULT_OK, i);
        finish();
    }


    public void onCancelClick(View v) {
        // Close
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Recentres on p, which after taps is the chosen point, not the start point.
     */
    public void onCenterClick(View v) {
        showPoiLocation();
    }

    synchronized void showPoiLocation() {

        // Zoom is reset to 10 on each call, matching the start zoom set in onCreate.
        MapController aController = aMapView.getController();
        aController.animateTo(p);
        aController.setZoom(10);

    }

    class MapOverlay extends Overlay {

        /**
         * Set during a two-finger move so the tap ending a pinch does not move the point.
         */
        private boolean isPinch = false;

        public MapOverlay(Context ctx) {
            super(ctx);
        }


        @Override
        public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
            Log.d("tag", "SetLocation  Tap");
            // Converts the tap's screen pixels into a map coordinate with the current projection.
            IGeoPoint tappedGeo = aMapView.getProjection().fromPixels(
                    (int) event.getX(), (int) event.getY());

            if (isPinch) {
                // Swallow taps on 2nd finger up
                // TODO and on 1st up after a 2 finger pinch
                return false;
            }

            // p is set in onCreate, so taps always move the point.
            if (p != null) {
                listOfOverlays = mapView.getOverlays();

                int latitude = tappedGeo.getLatitudeE6();
                int longitude = tappedGeo.getLongitudeE6();

                // Replacing p is enough, since draw reads it; invalidate triggers that redraw.
                p = new GeoPoint(latitude, longitude);

                aMapView.invalidate();

                return true;
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
            Log.d("tag", "SetLocation  onTouchEvent");
            int nbPointers = event.getPointerCount();
            // Each new gesture starts as a non-pinch; a move with two pointers marks it as a
            // pinch.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Start of new event
                isPinch = false;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE && nbPointers == 2) {
                isPinch = true;
            }
            // Returning the base result lets the map itself still pan and zoom.
            return super.onTouchEvent(event, mapView);
        }


        @Override
        protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
            final Point screenPts = new Point();
            mapView.getProjection().toPixels(p, screenPts);

            // Example: a 40 by 60 bitmap at screen point (200, 300) is drawn from (180, 240), so
            // its bottom centre sits on the point.
            final Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                    R.drawable.marker_blue);

            // Make the bottom of the marker point to the location
            canvas.drawBitmap(bmp, screenPts.x - (bmp.getWidth() / 2),
                    screenPts.y - bmp.getHeight(), null);

        }

    }


    /**
     * Reads the "isOffmap" content and takes item 0, replaced by item 1 and then item 2 when they
     * have a type, so the last typed item wins. Its contact data holds "min#max": "12#17" sets
     * minZoom 12 and maxZoom 17. Missing or empty content, a read error or malformed zoom text
     * returns false; otherwise true.
     */
    private boolean isOffmap() {

        try {
            TravelContent content = TravelContentRepository.readContent(this, "isOffmap");
            if (content == null || content.getTravelItems() == null || content.getTravelItems().size() == 0) {
                return false;
            }
            TravelItem _item = content.getTravelItems().get(0);

            if (content.getTravelItems().size() > 1 && content.getTravelItems().get(1).getType() != null) {
                _item = content.getTravelItems().get(1);
            }
            if (content.getTravelItems().size() > 2 && content.getTravelItems().get(2).getType() != null) {
                _item = content.getTravelItems().get(2);
            }

            if (_item != null) {

                String[] t = _item.getContactData().split("#");
                minZoom = Integer.parseInt(t[0]);
                maxZoom = Integer.parseInt(t[1]);
                Log.d("PoiMapActivityOffline", "Offmap ZoomLevels: " + minZoom + "-" + maxZoom);

            } else {
                Toast.makeText(SetLocationActivityOffline.this, R.string.error_occurred, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }


    /**
     * This map never shows a route, so it always reports false.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

}
