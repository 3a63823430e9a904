/*
 * A marker for the AR view that also holds the TravelItem it was built from, so the item can be
 * read back from the marker.
 */
package com.wellatix.android.guide.ar;

import com.beyondar.android.world.GeoObject;
import com.wellatix.android.guide.tlc.TravelItem;

public class TravelItemGeoObject extends GeoObject{

	/**
	 * Stays null until setTravelItem is called; the constructor does not set it.
	 */
	private TravelItem mTravelItem;

	/**
	 * DataSourceTIGeoObjects passes the item's 1-based position in its list as the id, so the
	 * first item gets 1.
	 */
	public TravelItemGeoObject(long id) {
		super(id);
	}

	public TravelItem getTravelItem() {
		return mTravelItem;
	}

	public void setTravelItem(TravelItem travelItem) {
		this.mTravelItem = travelItem;
	}

}
