/*
 * Phone list screen for a display context with more than one item; the phone twin of
 * fragments/TravelMenuList_Fragment. onCreate reads the title, display context and flags from the
 * launching intent and sets the layout; a background thread builds the adapter for the screen
 * type, then the UI thread binds it to the list. Each item's target Intent is resolved once
 * through DisplayController and cached in mContextMap. A click launches that Intent and retries
 * with rewritten class names when the launch fails, while location updates are switched on in
 * onResume and off in onPause through the adapter.
 */
package com.wellatix.android.guide;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.HeaderHelper;
import com.wellatix.android.guide.helper.LocationHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.menuadapter.AbstractLocationAwareAdapter;
import com.wellatix.android.guide.menuadapter.AdAdapterForAbstractLocationAwareAdapter;
import com.wellatix.android.guide.menuadapter.MenuScreen1Adapter;
import com.wellatix.android.guide.menuadapter.MenuScreen2Adapter;
import com.wellatix.android.guide.menuadapter.MenuScreen3Adapter;
import com.wellatix.android.guide.menuadapter.MenuScreen4Adapter;
import com.wellatix.android.guide.menuadapter.MenuScreen5Adapter;
import com.wellatix.android.guide.menuadapter.MenuScreenSimpleRouteAdapter;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TravelMenuActivity extends ImageActivity
		implements AdapterView.OnItemClickListener {

	/**
	 * Cache of resolved launch intents keyed by TravelItem; filled from the loader thread and read
	 * on clicks, which is why lookupContext is synchronized.
	 */
	private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();
	public DisplayContext mDisplayContext;

	protected String mTitle;
	protected TravelItem mIntroItem;
	protected AbstractLocationAwareAdapter mListAdapter;
	protected AdAdapterForAbstractLocationAwareAdapter mListAdapterAd;
	/**
	 * Set for menu_screen_2 and menu_screen_3 adapters; shows the map action.
	 */
	protected boolean mMapItem = false;
	protected boolean mFastScrollEnabled;
	private boolean mLocationEnabled;
	private boolean mSearchEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Window features must be requested before setContentView below.
		if (!"yes".equals(getString(R.string.hide_title))) {
			if (getActionBar() != null) {
				getActionBar().setHomeButtonEnabled(true);
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// Extras are required: a launch without a "tlc.displaycontext" entry fails here. Search
		// defaults to on and fast scroll to off.
		final Bundle extras = getIntent().getExtras();
		mTitle = extras.getString("tlc.title");
		mDisplayContext = (DisplayContext) extras.getSerializable("tlc.displaycontext");
		mIntroItem = mDisplayContext.getIntroItem();
		mLocationEnabled = mDisplayContext.isLocationEnabled();
		mFastScrollEnabled = extras.getBoolean("fastscroll.enabled", false);
		mSearchEnabled = extras.getBoolean("search.enabled", true);

		setTitle(mTitle);

		// The layout is set here, so dialog subclasses can find header and title after
		// super.onCreate.
		setContentView(R.layout.main);
		initFooter();
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.travel_menu_actionbar, menu);

		MenuItem item = menu.findItem(R.id.action_bar_search);
		item.setVisible(mSearchEnabled);

		item = menu.findItem(R.id.menu_in_der_naehe);
		item.setVisible(false);

		item = menu.findItem(R.id.menu_buchen);
		item.setVisible(false);

		// The map entry is shown only for screens whose items carry locations.
		item = menu.findItem(R.id.action_bar_map);
		item.setVisible(mMapItem);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_bar_search) {
			onSearchRequested();
			return true;
		} else if (item.getItemId() == R.id.action_bar_map) {
			FooterHelper.showPoiMap(this, mDisplayContext);
			return true;
		}
		// Home is handled here too: the helper starts the start activity and returns false.
		if (MenuActionsHelper.onSelect(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSearchRequested() {
		if (mSearchEnabled) {
			return super.onSearchRequested();
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The null check covers a pause before the loader thread has built the adapter.
		if (mLocationEnabled && mListAdapter != null) {
			new Handler().post(new Runnable() {
				public void run() {
					mListAdapter.disableLocationUpdates();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The title is restored here because updateTitle may have appended the location accuracy.
		if (mLocationEnabled && mListAdapter != null) {
			setTitle(mTitle);
			new Handler().post(new Runnable() {
				public void run() {
					mListAdapter.enableLocationUpdates();
				}
			});
		}
	}

	/**
	 * Appends the fix accuracy to the base title, giving mTitle, " / ", the accuracy label and the
	 * formatted meters; a location without accuracy leaves the title unchanged.
	 */
	public void updateTitle(Location location) {
		Log.i(getClass().getName(), "location accuracy: " + (location != null && location.hasAccuracy()));
		if (location != null && location.hasAccuracy()) {
			setTitle(mTitle + " / " + getString(R.string.location_accuracy) + " "
					+ LocationHelper.formatMeters(location.getAccuracy()));
		}
	}

	/**
	 * The adapter is built off the UI thread, and the list is bound only inside runOnUiThread.
	 */
	void init() {
		setProgressBarIndeterminateVisibility(true);
		final Thread t = new Thread(new Runnable() {
			public void run() {
				initAdapter();
				runOnUiThread(new Runnable() {
					public void run() {
						initList();
						setProgressBarIndeterminateVisibility(false);
					}
				});
				if (mLocationEnabled) {
					initLocation();
				}
			}
		}, "Loading and calculate");
		t.start();
	}

	/**
	 * Inflates the footer stub once; a ViewStub cannot be inflated a second time.
	 */
	protected void initFooter() {
		ViewStub stub = (ViewStub) findViewById(R.id.footer_stub);
		if (stub != null) {
			stub.setLayoutResource(R.layout.footer_map);
			View inflated = stub.inflate();
			TextView footerText = (TextView) inflated.findViewById(R.id.footer_text);
			footerText.setText(mTitle);
			FooterHelper.adaptMap(this, inflated, mDisplayContext);
		}
	}

	public void initAdapter() {
		try {
			List<TravelItem> items = mDisplayContext.getMoreItems();

			// Resolving every intent here, on the loader thread, means clicks are normally served
			// from the cache.
			for (TravelItem item : items) {
				lookupContext(item);
			}

			// Screen types 2, 4 and 5 wrap their adapter in an ad adapter, which initList prefers;
			// screen types not listed leave mListAdapter null.
			switch (mDisplayContext.getScreenType()) {
			case menu_screen_1:
				mListAdapter = new MenuScreen1Adapter(this, R.layout.menu_screen_1, items);
				mListAdapter.setCallback(this);
				break;
			case menu_screen_2:
				mListAdapter = new MenuScreen2Adapter(this, R.layout.menu_screen_2, items, this, mDisplayContext
						.getmSourceTravelItem().getIcon());
				mListAdapterAd = new AdAdapterForAbstractLocationAwareAdapter(this, R.layout.menu_screen_2, items,
						mListAdapter);
				mListAdapterAd.setCallback(this);
				mMapItem = true;
				break;
			case menu_screen_3:
				mListAdapter = new MenuScreen3Adapter(this, R.layout.menu_screen_3, items);
				mListAdapter.setCallback(this);
				mMapItem = true;
				break;
			case menu_screen_4:
				mListAdapter = new MenuScreen4Adapter(this, R.layout.menu_screen_4, items, this, mDisplayContext
						.getmSourceTravelItem().getIcon());
				mListAdapterAd = new AdAdapterForAbstractLocationAwareAdapter(this, R.layout.menu_screen_4, items,
						mListAdapter);
				mListAdapterAd.setCallback(this);
				break;
			case menu_screen_5:
				mListAdapter = new MenuScreen5Adapter(this, R.layout.menu_screen_5, items, this, mDisplayContext
						.getmSourceTravelItem().getIcon());
				mListAdapterAd = new AdAdapterForAbstractLocationAwareAdapter(this, R.layout.menu_screen_4, items,
						mListAdapter);
				mListAdapterAd.setCallback(this);
				break;
			case menu_screen_2_simple_route:
				mListAdapter = new MenuScreenSimpleRouteAdapter(this, R.layout.menu_screen_4, items, this,
						mDisplayContext.getmSourceTravelItem().getIcon());
				mListAdapter.setCallback(this);
				break;
			case menu_screen_tour_list_route_me:
				mListAdapter = new MenuScreen3Adapter(this, R.layout.menu_screen_3, items);
				mListAdapter.setCallback(this);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Log.e(TravelMenuActivity.class.getName(), "failed to init tlc list adapter", e);
		}
	}

	void initLocation() {
		if (mListAdapter != null) {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			mListAdapter.init(lm);
		}
	}

	void initList() {
		// The header must be added before the adapter is set.
		if (mIntroItem != null) {
			HeaderHelper headerHelper = new HeaderHelper(this);
			headerHelper.setupHeader(mIntroItem);
		}
		final ListView lv = getListView();

		// The ad adapter, when present, wraps mListAdapter, so item counts below still come from
		// the inner adapter.
		if (mListAdapterAd != null) {
			setListAdapter(mListAdapterAd);
		} else {
			setListAdapter(mListAdapter);
		}
		lv.setOnItemClickListener(this);

		// long lists always get fast scrolling
		if (mListAdapter != null && mListAdapter.getCount() > 100) {
			mFastScrollEnabled = true;
		}
		lv.setFastScrollEnabled(mFastScrollEnabled);

		// With no items the spinner is hidden and the progress text becomes a "no content" notice.
		if (mListAdapter == null || mListAdapter.getCount() == 0) {
			ProgressBar progressBar = (ProgressBar) findViewById(android.R.id.progress);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			TextView progressText = (TextView) findViewById(R.id.progresstext);
			if (progressText != null) {
				progressText.setPadding(10, 10, 10, 10);
				progressText.setBackgroundResource(R.drawable.view_item_bg);
				progressText.setText(R.string.content_none);
			}
		}
	}

	/**
	 * Returns the cached Intent or asks DisplayController for one. A failed resolve is logged,
	 * nothing is cached and null is returned, so the next call tries again.
	 */
	protected synchronized Intent lookupContext(final TravelItem item) {
		Intent result = mContextMap.get(item);
		if (result == null) {
			try {
				result = DisplayController.handle(this, getApplicationContext(), item);
				mContextMap.put(item, result);
			} catch (Exception e1) {
				Log.e(StartActivity.class.getName(), "failed to show load travelitem context", e1);
			}
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
		final TravelItem parentItem = (TravelItem) parent.getItemAtPosition(position);
		Intent intent;
		try {
			intent = lookupContext(parentItem);
			// A search target opens the activity's search instead of a screen.
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				onSearchRequested();
				return;
			}
			// The cached Intent itself is changed here. A null intent throws at this check and the
			// click is ignored.
			if (intent.getExtras() == null
					|| intent.getExtras().getSerializable("tlc.travelitem") == null) {
				// no travel item extra: use the clicked item's headline as title
				intent.putExtra("tlc.title", parentItem.getHeadline());
			} else {
				intent.putExtra("tlc.title", mTitle);
				if (parentItem.getRefId() != null && parentItem.getRefFile() != null) {
					// The referenced item is read from "<refFile>.tlc" by its refId, and it then
					// replaces both the travel item extra and the title.
					TravelItem poiItem = TravelContentRepository.readContentItem(this,
							parentItem.getRefFile() + ".tlc", parentItem.getRefId());
					intent.putExtra("tlc.travelitem", poiItem);
					intent.putExtra("tlc.title", poiItem.getHeadline());
				}
			}
		} catch (Exception e) {
			// no usable context for this item
			return;
		}
		// The launch is retried twice: first with the class moved into this app's package, then
		// into a sibling "ttg" package. Only the last failure is logged.
		try {
			startActivity(intent);
		} catch (Exception e1) {
			try {
				String part = intent.getComponent().getClassName()
						.substring(intent.getComponent().getClassName().lastIndexOf("."));
				intent.setClassName(this.getPackageName(), this.getPackageName() + part);
				startActivity(intent);
			} catch (Exception e3) {
				try {
					String part = intent.getComponent().getClassName()
							.substring(intent.getComponent().getClassName().lastIndexOf("."));
					intent.setClassName(this.getPackageName(), this.getPackageName().substring(0,
							this.getPackageName().lastIndexOf('.') + 1)
							+ "ttg" + part);
					startActivity(intent);
				} catch (Exception e) {
					Log.e(getClass().getName(), "failed", e);
				}
			}
		}
	}

}
