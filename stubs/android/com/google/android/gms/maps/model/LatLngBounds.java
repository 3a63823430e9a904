// Stand-in for Google Maps Android API v2 class com.google.android.gms.maps.model.LatLngBounds:
// an immutable rectangle of southwest and northeast corner (it may cross the 180th meridian),
// with a Builder that grows it to include points; value equality.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (southwest == null || northeast == null) {
			throw new NullPointerException("null corner");
		}
		if (northeast.latitude < southwest.latitude) {
			throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
					+ southwest.latitude + " > " + northeast.latitude + ")");
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
				&& containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
	}

	/**
	 * The middle of the rectangle; across the 180th meridian the longitude is taken the short way.
	 */
	public LatLng getCenter() {
		double lat = (southwest.latitude + northeast.latitude) / 2d;
		double west = southwest.longitude;
		double east = northeast.longitude;
		double lng;
		if (west <= east) {
			lng = (west + east) / 2d;
		} else {
			lng = (west + east + 360d) / 2d;
		}
		return new LatLng(lat, lng);
	}

	static boolean containsLongitude(double west, double east, double lng) {
		if (west <= east) {
			return west <= lng && lng <= east;
		}
		return west <= lng || lng <= east;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LatLngBounds)) {
			return false;
		}
		LatLngBounds other = (LatLngBounds) o;
		return southwest.equals(other.southwest) && northeast.equals(other.northeast);
	}

	@Override
	public int hashCode() {
		return 31 * southwest.hashCode() + northeast.hashCode();
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	public static final class Builder {

		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN;
		private double east = Double.NaN;

		public Builder() {
		}

		/**
		 * Grows the rectangle to take in point; a longitude outside is reached by extending
		 * whichever side, west or east, needs the smaller step.
		 */
		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			double lng = point.longitude;
			if (Double.isNaN(west)) {
				west = lng;
				east = lng;
			} else if (!containsLongitude(west, east, lng)) {
				double toWest = ((west - lng) % 360d + 360d) % 360d;
				double toEast = ((lng - east) % 360d + 360d) % 360d;
				if (toWest < toEast) {
					west = lng;
				} else {
					east = lng;
				}
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(west)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
