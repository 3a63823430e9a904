// Stand-in for Google Maps Android API v2 class com.google.android.gms.maps.model.Polyline:
// a line on a stand-in GoogleMap that keeps the points, color, width and visibility of its
// PolylineOptions and its z-index; no rendering.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

	private final List<LatLng> points;
	private final int color;
	private final float width;
	private final boolean visible;
	private float zIndex;

	/** Made by GoogleMap.addPolyline. */
	public Polyline(PolylineOptions options) {
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.color = options.getColor();
		this.width = options.getWidth();
		this.visible = options.isVisible();
	}

	public void setZIndex(float zIndex) {
		this.zIndex = zIndex;
	}

	public float getZIndex() {
		return zIndex;
	}

	public List<LatLng> getPoints() {
		return Collections.unmodifiableList(points);
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}

	public boolean isVisible() {
		return visible;
	}
}
