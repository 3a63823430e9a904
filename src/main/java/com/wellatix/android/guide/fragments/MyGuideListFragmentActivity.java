package com.wellatix.android.guide.fragments;

import com.wellatix.android.guide.R;

/**
 * Tablet host of the "My Guide" list (menu_screen_my_guide, extras "tlc.title" and
 * "tlc.displaycontext"); subclasses put another list fragment in init(). Action bar and results as
 * in the watchlist's host.
 */
public class MyGuideListFragmentActivity extends WatchlistFragmentActivity {

	@Override
	void init() {
		setContentView(R.layout.tabletsplitview);
		// The fragment is added only when the list pane is empty, so a recreated activity does not
		// add a second list fragment.
		if (getSupportFragmentManager().findFragmentById(R.id.listview) == null) {
			MyGuideListFragment listFragment = new MyGuideListFragment();
			listFragment.setIntent(getIntent());
			getSupportFragmentManager().beginTransaction().add(R.id.listview, listFragment).commit();
		}
	}
}
