// Stand-in for Google Maps Android API v2 class com.google.android.gms.maps.CameraUpdate:
// a camera move made by CameraUpdateFactory (new target, optional zoom, or bounds to fit),
// applied by the stand-in GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	/** New camera target, null when the update fits bounds. */
	final LatLng target;
	/** New zoom level, NaN to keep the current one. */
	final float zoom;
	/** Rectangle to fit into the map view, or null. */
	final LatLngBounds bounds;
	/** Padding in pixels around the bounds. */
	final int padding;
	/** Size in pixels to fit the bounds into, 0 for the map view's size. */
	final int width, height;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding, int width, int height) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		if (bounds != null) {
			return "CameraUpdate{bounds=" + bounds + ", padding=" + padding + "}";
		}
		return "CameraUpdate{target=" + target + ", zoom=" + zoom + "}";
	}
}
