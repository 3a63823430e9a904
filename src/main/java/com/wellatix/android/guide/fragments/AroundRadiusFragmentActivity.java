package com.wellatix.android.guide.fragments;

import com.wellatix.android.guide.R;

/**
 * Tablet host of the near-me list (menu_screen_nearme, extra "tlc.travelitem"); the list fragment
 * fills R.id.detailview itself with the around map or a detail. Action bar and results as in the
 * watchlist's host.
 */
public class AroundRadiusFragmentActivity extends WatchlistFragmentActivity {

	@Override
	void init() {
		setContentView(R.layout.tabletsplitview);
		AroundRadiusList_Fragment fragment = AroundRadiusList_Fragment.newInstance();
		getSupportFragmentManager().beginTransaction().replace(R.id.listview, fragment).commit();
	}
}
