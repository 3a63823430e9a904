/*
 * Offline map screen for measuring a distance along a fixed route. onCreate centers on a point
 * taken from the "lat"/"lon" string extras or on built-in defaults. When the "isOffmap" content
 * supplies zoom limits, it switches to an offline tile source, then init builds the overlays. Map
 * taps move point p and pass it to the route overlay, whose start/end states onStepClick advances
 * and updateStatus shows. onConfirmClick returns the last point as lat/lon strings with RESULT_OK.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.map.offmaps.RoutePathMessungOverlay;
import com.wellatix.android.guide.map.offmaps.TileSourceOff;
import com.wellatix.android.guide.tlc.RoutePathRepository;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;
import org.osmdroid.views.overlay.Overlay;

public class MessungActivityOffline extends OpenStreetMapActivity {
	/**
	 * Lock held while the route overlay is built; initRoute also synchronizes on the activity
	 * itself.
	 */
	private Object Monitor = new Object();
	private MapView aMapView;
	RoutePathMessungOverlay aPathOverlay;
	BitmapTileSourceBase aOffmapSource;
	GeoPoint p;
	MapOverlay mapOverlay;
	MyLocationOverlay myLocationOverlay;
	List<Overlay> listOfOverlays;
	private double bounds[] = { 1.694, 104.241, 1.032, 103.429 };
	/**
	 * Zoom limits used for the offline tile source unless isOffmap overwrites them from content.
	 */
	private int maxZoom = 16;
	private int minZoom = 10;

	/**
	 * Default center, used unless the extras supply both lat and lon.
	 */
	String coordinates[] = { "51.8166", "8.6500" };

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		this.setTitle(R.string.m_desc_maps);
		this.setContentView(R.layout.messung_main_off);
		final MapView mapView = (MapView) this.findViewById(R.id.mapview);
		aMapView = mapView;
		aMapView.setBuiltInZoomControls(true);
		aMapView.getController().setZoom(10);
		aMapView.setMultiTouchControls(true);


		double dlat = Double.parseDouble(coordinates[0]);
		double dlong = Double.parseDouble(coordinates[1]);
		final Bundle extras = this.getIntent().getExtras();
		// Both extras must be non-null strings longer than one character, or both defaults stay; a
		// non-numeric string makes parseDouble throw.
		if (extras != null) {
			if (extras.get("lon") != null) {
				if (((String) extras.get("lon")).length() > 1) {
					if (extras.get("lat") != null) {
						if (((String) extras.get("lat")).length() > 1) {
							dlat = Double.parseDouble((String) extras.get("lat"));
							dlong = Double.parseDouble((String) extras.get("lon"));
						}
					}
				}
			}
		}
		
		// GeoPoint takes microdegrees: 51.8166 becomes 51816600, and the int cast drops any
		// fraction.
		p = new GeoPoint(((int) (dlat * 1E6)), ((int) (dlong * 1E6)));

		// isOffmap must run before TileSourceOff is built, since it sets the minZoom and maxZoom
		// passed to the constructor.
		if (isOffmap()) {
			Log.d("PoiMapActivityOffline", "Offmap isOffline");
			aOffmapSource = new TileSourceOff(
				"Mapnik", 
				ResourceProxy.string.mapnik,
				minZoom,
				maxZoom,
				256,
				".png");
			mapView.setTileSource(aOffmapSource);
		}
		this.init();
	}

	synchronized void initRoute() {
		synchronized (Monitor) {
			final MapView mapView = (MapView) this.findViewById(R.id.mapview);
			// Each route entry is a "lat,lng" string; only its first two fields are parsed, each
			// converted to microdegrees like the center point.
			String[] route = RoutePathRepository.getFullRoute(getResources());
			aPathOverlay = new RoutePathMessungOverlay(
					 getResources().getColor(R.color.path_color), this);
			String[] latlngArr;
			for (int m = 0; m < route.length; m++) {
				latlngArr = route[m].split(",");
				final Double dlat = new Double(latlngArr[0]);
				final Double dlng = new Double(latlngArr[1]);
				final GeoPoint point = new GeoPoint((int) (dlat * 1E6),
						(int) (dlng * 1E6));
				aPathOverlay.addPoint(point);
			}
			// first and last point
			aPathOverlay.setMarkerStart(BitmapFactory.decodeResource(
					getResources(), R.drawable.marker_blue));
			aPathOverlay.setMarkerEnd(BitmapFactory.decodeResource(
					getResources(), R.drawable.marker_red));

			// Added after init has placed the tap overlay and the location overlay in the list.
			mapView.getOverlays().add(aPathOverlay);
		}
	}

	@Override
	protected void onDestroy() {
		Log.d("PoiMapActivityOffline", "Offmap activity onDestroy");
		// The tile cache is cleared and the provider detached before the overlays and references
		// are dropped.
		aMapView.getTileProvider().clearTileCache();
		Log.d("PoiMapActivityOffline",
				"Offmap activity onDestroy - clearTileCache");
		aMapView.getTileProvider().detach();
		if (myLocationOverlay != null) {
			myLocationOverlay.disableMyLocation();
			myLocationOverlay.disableCompass();
			myLocationOverlay = null;
		}
		aMapView.getOverlays().clear();
		if (aOffmapSource != null) {
			aOffmapSource = null;
		}

		// Skipped if onDestroy runs before the posted initRoute has created the overlay.
		if (aPathOverlay != null) {
			aPathOverlay.clearPath();
		}
		aPathOverlay = null;
		aMapView = null;

		System.gc();
		super.onDestroy();
	}

	void init() {
		final MyLocationOverlay aMyLocationOverlay = new MyLocationOverlay(this,
				aMapView);
		aMyLocationOverlay.enableMyLocation();
		aMyLocationOverlay.enableCompass();
		myLocationOverlay = aMyLocationOverlay;
		mapOverlay = new MapOverlay(this);
		setProgressBarIndeterminateVisibility(true);
		// The worker thread only posts back to the UI thread, because the map's overlays are
		// changed there; the spinner stays on until that posted block ends.
		final Runnable r = new Runnable() {
			public void run() {
				MessungActivityOffline.this.runOnUiThread(new Runnable() {
					public void run() {
						listOfOverlays = aMapView.getOverlays();
						// The list is emptied first so that only the tap overlay, the location
						// overlay and the route overlay remain.
						listOfOverlays.clear();
						listOfOverlays.add(mapOverlay);
						listOfOverlays.add(aMyLocationOverlay);
						initRoute();
						showPoiLocation();
						setProgressBarIndeterminateVisibility(false);
					}
				});
			}
		};
		new Thread(r, "Loading and calculate").start();
	}

	public void onConfirmClick(final View view) {

		final Intent intent = this.getIntent();
		// Microdegrees go back as decimal strings, e.g. 51816600 becomes "51.8166".
		intent.putExtra("lat", p.getLatitudeE6() / 1E6 + "");
		intent.putExtra("lon", p.getLongitudeE6() / 1E6 + "");
		this.setResult(Activity.RESULT_OK, intent);
		finish();

	}

	public void onStepClick(final View view) {
		Button bt = (Button) findViewById(R.id.messung_button);
		TextView tv = (TextView) findViewById(R.id.messung_status);
		// Steps through the states: 0 → choose start, start → choose end, end → reset and choose
		// start again. Each step hides the button until updateStatus shows it again.
		int status = aPathOverlay.getStatus();
		if (status == 0) {
			bt.setVisibility(View.INVISIBLE);
			tv.setText(R.string.messung_start_description);
			aPathOverlay.setMessungStatus(RoutePathMessungOverlay.STATUS_SET_START);
		} else if (status == RoutePathMessungOverlay.STATUS_SET_START) {
			tv.setText(R.string.messung_end_description);
			aPathOverlay.setMessungStatus(RoutePathMessungOverlay.STATUS_SET_END);
			bt.setVisibility(View.INVISIBLE);
		} else if (status == RoutePathMessungOverlay.STATUS_SET_END) {
			aPathOverlay.resetMessung();
			bt.setVisibility(View.INVISIBLE);
			tv.setText(R.string.messung_start_description);
			aPathOverlay.setMessungStatus(RoutePathMessungOverlay.STATUS_SET_START);
		}
	}

	public void updateStatus() {
		String status_new, status_txt;
		Button bt = (Button) findViewById(R.id.messung_button);
		TextView tv = (TextView) findViewById(R.id.messung_status);
		int status = aPathOverlay.getStatus();

		// The button appears only once the overlay holds a point for the current state.
		if (status == RoutePathMessungOverlay.STATUS_SET_START
				&& aPathOverlay.getpStart() != null) {
			Log.d("Messung", "Status Messung STATUS_SET_START");
			bt.setText(R.string.messung_next);
			bt.setVisibility(View.VISIBLE);
		} else if (status == RoutePathMessungOverlay.STATUS_SET_END
				&& aPathOverlay.getpEnd() != null) {
			bt.setText(R.string.messung_new);
			bt.setVisibility(View.VISIBLE);
			status_txt = getString(R.string.messung_calculate);
			// A distance of 0 keeps the "calculate" text; otherwise the result is shown in metres
			// or kilometres.
			if (aPathOverlay.getRouteDistance() != 0) {
				status_new = "";
				final int length = aPathOverlay.getRouteDistance();
				// Above 1000 m the value is shown in km with one decimal, e.g. 2345 →
				// round(23.45)=23 → "2.3 km"; exactly 1000 shows "1000 m".
				if (length > 1000) {
					final float reminder = ((float) Math.round(length / 1000f
							* 10.0f)) / 10.0f;
					status_new = status_new + reminder + " km";
				} else {
					status_new = status_new + length + " m";
				}
				status_txt = getString(R.string.messung_result) + " " + status_new;
			}
			tv.setText(status_txt);
		}

	}

	public void onCenterClick(final View view) {
		this.showPoiLocation();
	}

	// centers the map on the current location point
	synchronized void showPoiLocation() {
		final MapController mapController = aMapView.getController();
		// After any tap, p is the last tapped point, so this centers on that point rather than the
		// start value; zoom is reset to 10.
		mapController.animateTo(p);
		mapController.setZoom(10);
	}

	// check minZoom + maxZoom from isOffmap
	private boolean isOffmap() {
		try {
			// Item 0 is used by default, then replaced by item 1 and then by item 2 whenever that
			// item's type is non-null. Its contact data holds "min#max", e.g. "10#16". Any
			// exception returns false, so the default tiles stay.
			final TravelContent tContent = TravelContentRepository.readContent(this,
					"isOffmap");
			if (tContent == null || tContent.getTravelItems() == null
					|| tContent.getTravelItems().size() == 0) {
				return false;
			}

			TravelItem tItem = tContent.getTravelItems().get(0);
			if (tContent.getTravelItems().size() > 1) {
				if (tContent.getTravelItems().get(1).getType() != null) {
					tItem = tContent.getTravelItems().get(1);
				}
			}
			if (tContent.getTravelItems().size() > 2) {
				if (tContent.getTravelItems().get(2).getType() != null) {
					tItem = tContent.getTravelItems().get(2);
				}
			}
			// isOffmap.tlc Zoomlevel
			if (tItem != null) {
				String coordinates[] = tItem.getContactData().split("#");
				minZoom = Integer.parseInt(coordinates[0]);
				maxZoom = Integer.parseInt(coordinates[1]);
				Log.d("PoiMapActivityOffline", "Offmap ZoomLevels: " + minZoom
						+ "-" + maxZoom);
			} else {
				Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG)
						.show();
			}

		} catch (final Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	class MapOverlay extends Overlay {
		public MapOverlay(Context applicationContext) {
			super(applicationContext);
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent event,
				final MapView mapView) {
			Log.d("tag", "SetLocation  Tap");
			final IGeoPoint point = aMapView.getProjection().fromPixels(
					(int) event.getX(), (int) event.getY());
			// Taps that are part of a two-finger move gesture are ignored, so zooming does not set
			// a point.
			if (isPinch) {
				return false;
			}
			if (p != null) {
				listOfOverlays = mapView.getOverlays();
				final int lat = point.getLatitudeE6();
				final int lng = point.getLongitudeE6();
				// The tapped position replaces p, and the route overlay decides from its state
				// whether the point becomes the start or the end.
				p = new GeoPoint(lat, lng);

				aPathOverlay.setMessungPointTouch(p);
				aMapView.invalidate();
				return true;
			}
			return false;
		}

		private boolean isPinch = false;

		@Override
		public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
			Log.d("tag", "SetLocation  onTouchEvent");
			final int pc = event.getPointerCount();
			// isPinch is cleared on each new touch-down and set by any move made with exactly two
			// pointers.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				isPinch = false;
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE && pc == 2) {
				isPinch = true;
			}
			// Passing the event on lets the map keep its own panning and zoom handling.
			return super.onTouchEvent(event, mapView);
		}

		@Override
		protected void draw(final Canvas canvas, final MapView mapView,
				final boolean shadow) {
			final Point screenPts = new Point();
			mapView.getProjection().toPixels(p, screenPts);
		}
	}
}
