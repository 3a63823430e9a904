package com.wellatix.android.guide.fragments;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.widget.FrameLayout;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.helper.AdHelper;
import com.wellatix.android.guide.helper.MenuHelper;
import com.wellatix.android.guide.helper.TabletHelper;

/**
 * Tablet host of the POI map (menu_screen_map, extra "tlc.travelitem"): the offline map fragment
 * when map_type is "offline", or "online" with offline map data present, otherwise the online one.
 * The map fills a container with the id R.id.mapview, under which the online fragment finds
 * itself.
 */
public class PoiMapFragmentActivity extends FragmentActivity {
	final int RC_REQUEST = 10001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView in init, or requesting the window feature throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_bg)));
		init();
	}

	private void init() {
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, MenuHelper.getStartActivity(this));
			// Keeps only ".ClassName" of the start activity and rebuilds it inside this app's
			// package.
			String className = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
			intent.setClassName(getPackageName(), getPackageName() + className);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				startActivity(intent);
			} catch (Exception e) {
				// If the package-relative name fails, the start activity class is used unchanged.
				try {
					intent = new Intent(this, MenuHelper.getStartActivity(this));
					startActivity(intent);
				} catch (Exception e2) {
					className = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
					Log.e("Package", "classNameFor Intent: " + className);
					intent.setClassName(getPackageName(), getPackageName() + className);
					startActivity(intent);
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RC_REQUEST results are passed on to AdHelper.
		if (requestCode == RC_REQUEST) {
			AdHelper.onResult(requestCode, resultCode, data);
		}
	}
}
