/*
 * Lets the user pick a point on a Google map and hands it back to the caller as "lat" and "lon"
 * string extras. onCreate only builds the layout and asks for the map asynchronously. onMapReady
 * then seeds the point from the intent extras, else from the first geo item of "lage.tlc", else
 * from the first item of the raw lage resource, centres the camera and draws the marker. Each map
 * tap replaces the point and redraws the marker. The lat and lng fields carry the point between
 * these callbacks and the confirm button, which returns them with RESULT_OK.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;

public class SetLocationActivity extends Activity implements OnMapReadyCallback, GoogleMap.OnMapClickListener {

    /**
     * Both fields at 0 mean "no point yet" to onMapReady, so a real point at exactly 0,0 would be
     * replaced by the fallbacks.
     */
    private double lat = 0D;
    private double lng = 0D;
    private GoogleMap aMap;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.setTitle(R.string.m_desc_maps);

        // Maps activity layout
        setContentView(R.layout.setlocation_main);
        // The centre button is not used with the Google map, so it is removed from the layout.
        findViewById(R.id.btn_map_center).setVisibility(View.GONE);
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.mapview);
        // aMap stays null until onMapReady runs; the click listener is registered there, so
        // onMapClick and showMarker never run before it is set.
        mapFragment.getMapAsync(this);
    }

    private void showMarker() {

        MarkerOptions mark = new MarkerOptions().position(new LatLng(lat, lng));
        mark.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_blue));
        aMap.addMarker(mark);
    }

    public void onConfirmClick(View v) {
        // Set Result
        Intent i = getIntent();
        // Stored as strings in the same form onMapReady parses on entry, so a returned result can
        // be passed straight back in; 51.8166 becomes "51.8166".
        i.putExtra("lat", "" + lat);
        i.putExtra("lon", "" + lng);
        setResult(Activity.RESULT_OK, i);
        finish();
    }


    public void onCancelClick(View v) {
        // Close
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.aMap = map;
        try {
            // The Maps API throws a SecurityException here when location permission is missing;
            // catching it keeps the map usable without the own-position dot.
            aMap.setMyLocationEnabled(true); // Show my current location
        } catch (Exception e) {
            e.printStackTrace();
        }
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.getUiSettings().setMapToolbarEnabled(false); // Hide the open in Maps or Direction icon
        aMap.setOnMapClickListener(this);

        // Extras only count when both are strings longer than one character; otherwise lat and lng
        // stay 0 and the fallbacks below run.
        Bundle extras = getIntent().getExtras();
        // set start location
        if (extras != null && extras.get("lon") != null
                && ((String) extras.get("lon")).length() > 1
                && extras.get("lat") != null
                && ((String) extras.get("lat")).length() > 1) {
            lat = Double.parseDouble((String) extras.get("lat"));
            lng = Double.parseDouble((String) extras.get("lon"));
        }
        // fetch all item geopoint
        if (lat == 0D && lng == 0D) {
            try {
                TravelContent content = TravelContentRepository.readContent(
                        getApplicationContext(), "lage.tlc");
                List<TravelItem> items = content.getGeoTravelItems();
                lat = items.get(0).getLatitude();
                lng = items.get(0).getLongitude();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }// set location from raw resource ?
        // Second fallback from the bundled raw resource; if this also fails the camera centres on
        // 0,0 with the marker there.
        if (lat == 0D && lng == 0D) {
            try {
                TravelContent content = TravelContentRepository.readContent(
                        getResources(), R.raw.lage, null);
                TravelItem item = content.getTravelItems().get(0);
                lat = item.getLatitude();
                lng = item.getLongitude();
                Log.d("SetLocation", "SetLocation from Lage");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Move the camera to the location
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng),
                10F));
        //	Async tasks
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        showMarker();
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        }, "Loading and calculate").start();

    }

    @Override
    public void onMapClick(LatLng point) {
        lat = point.latitude;
        lng = point.longitude;
        // Clearing first keeps exactly one marker on the map, the latest tapped point.
        aMap.clear();
        showMarker();
    }
}
