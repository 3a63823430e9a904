// Stand-in for Google Maps Android API v2 class com.google.android.gms.maps.model.BitmapDescriptor:
// holds what the marker image was made from (a drawable resource id, or the default marker);
// nothing is decoded or drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;
	private final boolean defaultMarker;

	BitmapDescriptor(int resourceId, boolean defaultMarker) {
		this.resourceId = resourceId;
		this.defaultMarker = defaultMarker;
	}

	/** Inspection point of the stand-in: the drawable id it was made from, 0 for the default marker. */
	public int getResourceId() {
		return resourceId;
	}

	/** Inspection point of the stand-in: true when made by BitmapDescriptorFactory.defaultMarker(). */
	public boolean isDefaultMarker() {
		return defaultMarker;
	}

	@Override
	public String toString() {
		return defaultMarker ? "BitmapDescriptor{defaultMarker}" : "BitmapDescriptor{resource=" + resourceId + "}";
	}
}
