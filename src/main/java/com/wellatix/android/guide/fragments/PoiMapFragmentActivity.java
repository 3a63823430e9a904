package com.wellatix.android.guide.fragments;

import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.helper.TabletHelper;

/**
 * Tablet host of the POI map (menu_screen_map, extra "tlc.travelitem"): the offline map fragment
 * when map_type is "offline", or "online" with offline map data present, otherwise the online one.
 * The map fills a container with the id R.id.mapview, under which the online fragment finds
 * itself. Action bar and results as in the watchlist's host.
 */
public class PoiMapFragmentActivity extends WatchlistFragmentActivity {

	@Override
	void init() {
		FrameLayout mapContainer = new FrameLayout(this);
		mapContainer.setId(R.id.mapview);
		setContentView(mapContainer);

		Fragment map;
		if (TabletHelper.isOffline(this)) {
			PoiMapFragmentOffline offlineMap = new PoiMapFragmentOffline();
			offlineMap.setIntent(getIntent());
			map = offlineMap;
		} else {
			// The online fragment reads "tlc.travelitem" from this activity's intent.
			map = new PoiMapFragmentOnline();
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.mapview, map).commit();
	}
}
