// Stand-in for Google Maps Android API v2 class com.google.android.gms.maps.model.Marker:
// a marker on a stand-in GoogleMap that keeps what its MarkerOptions gave it (position, title,
// snippet, icon, anchor, visibility) and whether its info window is shown; no rendering.
// Equality is identity, as with the real markers.
package com.google.android.gms.maps.model;

public final class Marker {

	private LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;
	private final float anchorU;
	private final float anchorV;
	private boolean visible;
	private boolean infoWindowShown;

	/** Made by GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("no position in MarkerOptions");
		}
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.icon = options.getIcon();
		this.anchorU = options.getAnchorU();
		this.anchorV = options.getAnchorV();
		this.visible = options.isVisible();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng latlng) {
		if (latlng == null) {
			throw new IllegalArgumentException("latlng cannot be null");
		}
		this.position = latlng;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public boolean isVisible() {
		return visible;
	}

	/** Hiding a marker also closes its info window. */
	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible) {
			infoWindowShown = false;
		}
	}

	/** Only a visible marker opens its info window. */
	public void showInfoWindow() {
		if (visible) {
			infoWindowShown = true;
		}
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	/** Inspection point of the stand-in: the icon given in the options (null = default marker). */
	public BitmapDescriptor getIcon() {
		return icon;
	}

	@Override
	public String toString() {
		return "Marker{title=" + title + ", position=" + position + ", visible=" + visible + "}";
	}
}
