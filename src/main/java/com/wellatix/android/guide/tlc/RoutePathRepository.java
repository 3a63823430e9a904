/*
 * Loads the route once from the raw route_tracks resource and caches it in a static array shared
 * by every caller.
 */
package com.wellatix.android.guide.tlc;

import android.content.res.Resources;

import com.wellatix.android.guide.R;

public class RoutePathRepository {
	
	private static String[] ROUTE_FULL;

	public static String[] getFullRoute(Resources resources) {
		if (ROUTE_FULL == null) {
			// load travel content
			TravelContent travelcontent = null;
			try {
				travelcontent = TravelContentRepository.readContent(resources, R.raw.route_tracks, null);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			if (travelcontent != null && travelcontent.getTravelItems() != null) {
				// Splits the first item's description on '#', so a description of "a,b#c,d" yields
				// two entries, "a,b" and "c,d".
				ROUTE_FULL = travelcontent.getTravelItems().get(0).getDescription().split("#");
			} else
				ROUTE_FULL = new String[] { ","};
		}
		
		return ROUTE_FULL;
	}
	
}
