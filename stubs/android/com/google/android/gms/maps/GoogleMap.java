// Stand-in for Google Maps Android API v2 class com.google.android.gms.maps.GoogleMap:
// keeps the markers, polylines, camera position, my-location flag, UI settings and listeners it
// is given; camera updates are applied at once (an animation ends immediately); no rendering,
// no tiles. getMarkers(), getPolylines() and the listener getters are this stand-in's
// inspection points (they are not part of the real API).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;
	/** Width of one map tile in dp; the world is TILE_SIZE * 2^zoom dp wide. */
	private static final double TILE_SIZE = 256d;

	private final Context mContext;
	/** The view the fragment shows for this map; its size is used to fit bounds. */
	private final View mMapView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0d, 0d), MIN_ZOOM, 0f, 0f);
	private boolean mMyLocationEnabled;

	private InfoWindowAdapter mInfoWindowAdapter;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnMapClickListener mOnMapClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;

	GoogleMap(Context context, View mapView) {
		mContext = context;
		mMapView = mapView;
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public final Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		mPolylines.add(polyline);
		return polyline;
	}

	/** Removes all markers and polylines. */
	public final void clear() {
		mMarkers.clear();
		mPolylines.clear();
	}

	public final void moveCamera(CameraUpdate update) {
		apply(update);
	}

	public final void animateCamera(CameraUpdate update) {
		apply(update);
	}

	/** The camera is at its end position at once; callback.onFinish() follows on the main looper. */
	public final void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		apply(update);
		if (callback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onFinish();
				}
			});
		}
	}

	public final CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public final UiSettings getUiSettings() {
		return mUiSettings;
	}

	public final boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	public final void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	/**
	 * With my-location on: the most recent last known fix of the device's location providers;
	 * null when my-location is off or there is no fix (or no permission to read one).
	 */
	public final Location getMyLocation() {
		if (!mMyLocationEnabled || mContext == null) {
			return null;
		}
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		Location best = null;
		for (String provider : lm.getAllProviders()) {
			Location l;
			try {
				l = lm.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				l = null;
			} catch (IllegalArgumentException e) {
				l = null;
			}
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best;
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public final void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	/** Inspection point of the stand-in: the markers added since the last clear(), in order. */
	public final List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
	}

	/** Inspection point of the stand-in: the polylines added since the last clear(), in order. */
	public final List<Polyline> getPolylines() {
		return Collections.unmodifiableList(new ArrayList<Polyline>(mPolylines));
	}

	/** Inspection point of the stand-in. */
	public final InfoWindowAdapter getInfoWindowAdapter() {
		return mInfoWindowAdapter;
	}

	/** Inspection point of the stand-in. */
	public final OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return mOnInfoWindowClickListener;
	}

	/** Inspection point of the stand-in. */
	public final OnMapClickListener getOnMapClickListener() {
		return mOnMapClickListener;
	}

	/** Inspection point of the stand-in. */
	public final OnMarkerClickListener getOnMarkerClickListener() {
		return mOnMarkerClickListener;
	}

	private void apply(CameraUpdate update) {
		LatLng target;
		float zoom;
		if (update.bounds != null) {
			target = update.bounds.getCenter();
			zoom = zoomToFit(update.bounds, update.padding, update.width, update.height);
		} else {
			target = update.target;
			zoom = Float.isNaN(update.zoom) ? mCameraPosition.zoom : update.zoom;
		}
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		mCameraPosition = new CameraPosition(target, zoom, mCameraPosition.tilt, mCameraPosition.bearing);
	}

	/**
	 * The largest zoom at which bounds fits into the map view less padding on each side (Web
	 * Mercator), or into width x height when they are given. Before the view has a size the screen
	 * size is taken.
	 */
	private float zoomToFit(LatLngBounds bounds, int padding, int width, int height) {
		DisplayMetrics dm = mContext != null ? mContext.getResources().getDisplayMetrics() : null;
		float density = dm != null && dm.density > 0 ? dm.density : 1f;
		if (width <= 0 || height <= 0) {
			width = mMapView != null ? mMapView.getWidth() : 0;
			height = mMapView != null ? mMapView.getHeight() : 0;
		}
		if ((width <= 0 || height <= 0) && dm != null) {
			width = dm.widthPixels;
			height = dm.heightPixels;
		}
		double w = Math.max(1, width - 2 * padding) / density;
		double h = Math.max(1, height - 2 * padding) / density;

		double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
		if (lngSpan < 0) {
			lngSpan += 360d;
		}
		double latSpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);

		double zoom = MAX_ZOOM;
		if (lngSpan > 0) {
			zoom = Math.min(zoom, log2(w * 360d / (TILE_SIZE * lngSpan)));
		}
		if (latSpan > 0) {
			zoom = Math.min(zoom, log2(h * 2d * Math.PI / (TILE_SIZE * latSpan)));
		}
		return (float) zoom;
	}

	private static double mercatorY(double latitude) {
		double lat = Math.max(-85.05112878d, Math.min(85.05112878d, latitude));
		return Math.log(Math.tan(Math.PI / 4d + Math.toRadians(lat) / 2d));
	}

	private static double log2(double v) {
		return Math.log(v) / Math.log(2d);
	}
}
