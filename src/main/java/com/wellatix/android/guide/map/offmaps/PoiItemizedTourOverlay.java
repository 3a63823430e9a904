/*
 * Turns a list of TravelItem points of interest into osmdroid overlay items, one per list entry,
 * each placed at the entry's coordinates. The constructor stores the list and calls populate(),
 * which has the base class call size() and createItem for each index. createItem picks a per-item
 * marker drawable by resource name, builds the title from the headline and an optional distance,
 * and converts degrees to microdegrees. boundToHotspot anchors each marker's bounds to its point.
 * zoomToAll centres the map on the bounding box of all items at a given zoom, and snapping to
 * items is turned off.
 */
package com.wellatix.android.guide.map.offmaps;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapController;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class PoiItemizedTourOverlay extends ItemizedOverlay<OverlayItem>{
	
	/**
	 * Backing list read by index in size() and createItem, so it must be set before populate()
	 * runs.
	 */
	protected List<TravelItem> mPois;

	/**
	 * Map controller taken from the view at construction and used only by zoomToAll.
	 */
	final IMapController mc;

	/**
	 * Taken from the map view rather than the constructor's context argument; used to look up
	 * marker drawables by name.
	 */
	private Context context;

	 
	public PoiItemizedTourOverlay(Context context, Drawable drawable, MapView mapview, List<TravelItem> pois, ResourceProxy resourceProxy) {
		
		super(drawable, resourceProxy);
		mc = mapview.getController();
		this.context = mapview.getContext();
		
		this.mPois = pois;
		// Must follow the mPois assignment, because populate() calls size() and createItem() to
		// build the items.
		populate();
	}
	 
	@Override
	protected synchronized Drawable boundToHotspot(Drawable marker, OverlayItem.HotspotPlace hotspot) {
	    Rect bounds = new Rect();
	    int markerWidth = marker.getIntrinsicWidth();
	    int markerHeight = marker.getIntrinsicHeight();
	    // Bounds start as (0,0)-(w,h) around the point, then the offset below moves them so the
	    // chosen hotspot lands on the point.
	    bounds.set(0, 0, (0 + markerWidth), (0 + markerHeight));
	    if (hotspot == null)
	        hotspot = OverlayItem.HotspotPlace.BOTTOM_CENTER; // defaults to bottom/center

	    // Example: a 20x30 marker with BOTTOM_CENTER is offset by (-10,-30), giving bounds
	    // (-10,-30)-(10,0) so its bottom middle touches the point; halves use integer division, so
	    // an odd width 21 shifts by -10.
	    switch (hotspot) {
	    case NONE:
	        break;
	    case CENTER:
	        bounds.offset(-markerWidth / 2, -markerHeight / 2);
	        break;
	    case BOTTOM_CENTER:
	        bounds.offset(-markerWidth / 2, -markerHeight);
	        break;
	    case RIGHT_CENTER:
	        bounds.offset(-markerWidth, -markerHeight / 2);
	        break;
	    case LEFT_CENTER:
	        bounds.offset(0, -markerHeight / 2);
	        break;
	    case UPPER_RIGHT_CORNER:
	        bounds.offset(-markerWidth, 0);
	        break;
	    case LOWER_RIGHT_CORNER:
	        bounds.offset(-markerWidth, -markerHeight);
	        break;
	    case UPPER_LEFT_CORNER:
	        bounds.offset(0, 0);
	        break;
	    case LOWER_LEFT_CORNER:
	        bounds.offset(0, -markerHeight);
	        break;
	    case TOP_CENTER:
	    	bounds.offset(-markerWidth / 2, 0);
	    	break;

	    }
    	marker.setBounds(bounds);
	    return marker;
	}

	@Override
	protected OverlayItem createItem(int aIndex) {
		TravelItem item = mPois.get(aIndex);
		
		// The category becomes the snippet, but any category containing "_intro" yields an empty
		// snippet.
		String snippet = item.getCat();
		if(snippet!=null){
			if(snippet.indexOf("_intro")!=-1){
				
				snippet = "";
			}
		}
		Drawable marker = null;
		if(item.getFilename()!=null){
			
			// Looks for a drawable named "pinn_off_" plus the filename first, then "pinn_" plus
			// the filename; getIdentifier returns 0 when no such resource exists.
			int icon_resource = context.getResources().getIdentifier("pinn_off_"+
					item.getFilename(), "drawable", context.getPackageName());
			
			if(icon_resource == -1 || icon_resource == 0) icon_resource = context.getResources().getIdentifier("pinn_"+
					item.getFilename(), "drawable", context.getPackageName());
			
			// If neither name resolves, icon_resource stays 0 and the default marker is kept.
			if(icon_resource != 0) marker = context.getResources().getDrawable(icon_resource);
		}
		
		// Degrees are scaled to microdegrees and truncated, e.g. 48.1372 becomes 48137200.
		GeoPoint geopoint = new GeoPoint((int) (item.getLatitude() * 1E6), (int) (item.getLongitude() * 1E6 ));
		// The formatted distance is appended after a tab only when it exists and the metre value
		// is non-zero; otherwise the title is the headline alone.
		if(item.getDistanceFormatted()!=null && item.getDistanceInMetre()!=0){
			OverlayItem overlayItem = new OverlayItem (item.getHeadline()+"\t"+item.getDistanceFormatted(), snippet, geopoint);
			if(marker!=null) overlayItem.setMarker(marker);
			return overlayItem;
		}else{
			OverlayItem overlayItem = new OverlayItem (item.getHeadline(), snippet, geopoint);
			if(marker!=null) overlayItem.setMarker(marker);
			return overlayItem;
		}
	}


	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		// Returning false means the overlay never snaps to an item.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.osmdroid.views.overlay.ItemizedOverlay#size()
	 */
	@Override
	public int size() {
		// A null list counts as zero items, so populate() and zoomToAll see an empty overlay.
		if(mPois!=null) return mPois.size();
		return 0;
	}
	
	/**
	 * Centres on the midpoint of the items' latitude and longitude ranges; the zoom comes from the
	 * argument, not from the size of that range.
	 */
	public void zoomToAll(int Zoomlevel) {
	    int minLatitude  = Integer.MAX_VALUE;
	    int maxLatitude  = Integer.MIN_VALUE;
	    int minLongitude = Integer.MAX_VALUE;
	    int maxLongitude = Integer.MIN_VALUE;
        // Find the boundaries of the item set
	    for (int index = 0; index < size(); index++) {
	        // createItem builds a fresh OverlayItem, including its marker lookup, for each index
	        // just to read its point.
	        OverlayItem item = createItem(index);
	        int lat = item.getPoint().getLatitudeE6();
	        int lon = item.getPoint().getLongitudeE6();

	        maxLatitude = Math.max(lat, maxLatitude);
	        minLatitude = Math.min(lat, minLatitude);
	        maxLongitude = Math.max(lon, maxLongitude);
	        minLongitude = Math.min(lon, minLongitude);
	    }
	    // A zero or negative zoom level falls back to 8.
	    if(Zoomlevel<=0) Zoomlevel = 8;
        mc.setZoom(Zoomlevel);
	    // Example: latitudes 48000000 and 49000000 give a centre latitude of 48500000.
	    mc.setCenter(new GeoPoint( (maxLatitude + minLatitude) / 2,
	                               (maxLongitude + minLongitude) / 2));
	    
	    
	}



}
