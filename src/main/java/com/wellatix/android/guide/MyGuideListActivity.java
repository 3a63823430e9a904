/*
 * Shows a list of "myguide" travel items and can keep them updated with the device location.
 * onCreate reads the title, display context and flags from the launching intent. Every onResume
 * rebuilds the layout: a background thread builds the adapter, then the UI thread binds it to the
 * list. Each item's target Intent is resolved once through DisplayController and cached in
 * mContextMap. A click launches that Intent and retries with rewritten class names when the launch
 * fails, while location updates are switched on in onResume and off in onPause through the
 * adapter.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.HeaderHelper;
import com.wellatix.android.guide.helper.LocationHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.helper.MenuHelper;
import com.wellatix.android.guide.menuadapter.AbstractLocationAwareAdapter;
import com.wellatix.android.guide.menuadapter.MenuScreenMyGuideAdapter;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;
import com.pelsabex.mygovistare.StartActivityGrid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyGuideListActivity extends ImageActivity
		implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Option menu ids handled in onOptionsItemSelected; any other id goes to MenuActionsHelper and
	 * then to the superclass.
	 */
	private static final int MENU_SEARCH = 1;
	private static final int MENU_LOCATION_CONFIG = 2;

	/**
	 * Cache of resolved launch intents keyed by TravelItem, so lookups depend on TravelItem's
	 * equals and hashCode; it is filled from the loader thread and read on clicks, which is why
	 * lookupContext is synchronized.
	 */
	private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();
	public DisplayContext mDisplayContext;

	protected TravelItem mIntroItem;
	protected AbstractLocationAwareAdapter mListAdapter;
	protected String mTitle;
	protected boolean mFastScrollEnabled;
	private boolean mLocationEnabled;
	private boolean mSearchEnabled;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The title bar is hidden only when the hide_title string is exactly "yes"; window
		// features must be requested before a content view is set, which init does later in
		// onResume.
		if (!"yes".equals(getString(R.string.hide_title))) {
			if (getActionBar() != null) {
				getActionBar().setHomeButtonEnabled(true);
				getActionBar().setDisplayHomeAsUpEnabled(true);

			}
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// Extras are required here: a launch without extras or without a "tlc.displaycontext"
		// entry fails at this point. Search defaults to on and fast scroll defaults to off.
		final Bundle extras = getIntent().getExtras();
		mTitle = extras.getString("tlc.title");
		mDisplayContext = (DisplayContext) extras
				.getSerializable("tlc.displaycontext");
		mIntroItem = mDisplayContext.getIntroItem();
		mLocationEnabled = mDisplayContext.isLocationEnabled();
		mFastScrollEnabled = extras.getBoolean("fastscroll.enabled", false);
		mSearchEnabled = extras.getBoolean("search.enabled", true);

		setTitle(mTitle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		case MENU_SEARCH:
			onSearchRequested();
			return true;
		case MENU_LOCATION_CONFIG:
			// Opens the system location source settings so the user can turn on a location
			// provider.
			startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			return true;
		}
		if (MenuActionsHelper.onSelect(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {

		// Home/up goes to the start activity named by MenuHelper, moved into this app's package:
		// "a.b.StartActivity" gives the suffix ".StartActivity" (the dot is kept), which becomes
		// "<package>.StartActivity". If that launch throws, StartActivityGrid opens instead; the
		// item still reaches the superclass afterwards.
		if (item.getItemId() == android.R.id.home) {

			Intent intent = new Intent(this, MenuHelper.getStartActivity(this));
			String part = intent.getComponent().getClassName()
					.substring(intent.getComponent().getClassName().lastIndexOf("."));
			intent.setClassName(this.getPackageName(), this.getPackageName() + part);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				startActivity(intent);
			} catch (Exception e) {
				Intent newItem = new Intent(this, StartActivityGrid.class);
				startActivity(newItem);
			}

		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onSearchRequested() {
		if (mSearchEnabled) {
			return super.onSearchRequested();
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Posting to a Handler runs the switch-off after this callback returns; the null check
		// covers a pause that comes before the loader thread has built any adapter.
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
		Log.d("onResume", "onResume myguide list");
		// The whole list is rebuilt on every resume, so the stored myguide content is re-read each
		// time the screen comes back.
		init();
		// At this point mListAdapter may still be the adapter from the previous resume, because
		// init replaces it later on the loader thread.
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
			String r_accuracy = getString(R.string.location_accuracy);
			setTitle(mTitle + " / " + r_accuracy + " "
					+ LocationHelper.formatMeters(location.getAccuracy()));
		}
	}

	/**
	 * The adapter is built off the UI thread, and the list is bound only inside runOnUiThread.
	 * Location starts after the bind has been queued, and the progress spinner stays visible until
	 * the bind has run.
	 */
	void init() {
		setContentView(R.layout.main);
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

	void initFooter() {
		ViewStub stub = (ViewStub) findViewById(R.id.footer_stub);
		stub.setLayoutResource(R.layout.footer_text);
		View inflated = stub.inflate();
		TextView footerText = (TextView) inflated.findViewById(R.id.footer_text);
		footerText.setText(mTitle);
		FooterHelper.adaptHome(this, inflated);
	}

	public void initAdapter() {
		try {
			// Stored "myguide" content comes first; the display context's items are used when that
			// content has no item list.
			List<TravelItem> tlcList = TravelContentRepository.readContent(this, "myguide")
					.getTravelItems();
			if (tlcList == null) {
				tlcList = mDisplayContext.getAllItems();
			}
			// A filler item with "-" in every text field is appended, so the list always ends with
			// one extra row; the adapter's count includes it.
			TravelItem travelItem = new TravelItem();
			travelItem.setDescription("-");
			travelItem.setCat("-");
			travelItem.setHeadline("-");
			tlcList.add(travelItem); // patch last entry with "-"
			// Resolving every intent here, on the loader thread, means clicks are normally served
			// from the cache.
			for (TravelItem item : tlcList) {
				lookupContext(item);
			}

			final AbstractLocationAwareAdapter previousAdapter = mListAdapter;
			mListAdapter = new MenuScreenMyGuideAdapter(this, R.layout.menu_screen_2, tlcList, this,
					mDisplayContext.getmSourceTravelItem().getIcon(), tlcList.size(), this);
			mListAdapter.setCallback(this);
			if (mLocationEnabled && previousAdapter != null) {
				runOnUiThread(new Runnable() {
					public void run() {
						previousAdapter.disableLocationUpdates();
					}
				});
			}

		} catch (Exception e) {
			Log.e(MyGuideListActivity.class.getName(), "failed to init tlc list adapter", e);
		}
	}

	void initLocation() {
		// initAdapter only logs a failure, so there may be no adapter to track the location.
		if (mListAdapter == null) {
			return;
		}
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mListAdapter.init(lm);
	}

	void initList() {
		if (mIntroItem != null) {
			HeaderHelper headerHelper = new HeaderHelper(this);
			headerHelper.setupHeader(mIntroItem);
		}
		final ListView lv = getListView();
		lv.setAdapter(mListAdapter);

		lv.setOnItemClickListener(this);
		lv.setFastScrollEnabled(mFastScrollEnabled);
	}

	/**
	 * Returns the cached Intent or asks DisplayController for one. A failed resolve is logged,
	 * nothing is cached and null is returned, so the next call tries again.
	 */
	protected synchronized Intent lookupContext(final TravelItem item) {
		Intent result = mContextMap.get(item);
		if (result == null) {
			try {
				result = DisplayController.handle(getApplicationContext(), item);
				mContextMap.put(item, result);
			} catch (Exception e1) {
				Log.e(StartActivity.class.getName(), "failed to show load travelitem context", e1);
			}
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
		Log.d("hier", "Bts");
		final TravelItem parentItem = (TravelItem) parent.getItemAtPosition(position);
		Intent intent;
		try {
			intent = lookupContext(parentItem);
			// The cached Intent itself is changed here, so these extras stay on it for later
			// clicks. A null intent throws at this check and the click is ignored.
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
					Log.d("TOC", "TOC comment set poi item " + poiItem);
					intent.putExtra("tlc.travelitem", poiItem);
					intent.putExtra("tlc.title", poiItem.getHeadline());
				}
			}
		} catch (Exception e) {
			// no usable context for this item
			return;
		}
		// The launch is retried twice. First the class is moved into this app's package, so
		// "x.y.Detail" becomes "<package>.Detail". Then it is moved into a sibling "ttg" package,
		// so package "com.a.app" gives "com.a.ttg.Detail". Only the last failure is logged.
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

	@Override
	public void onClick(View v) {
		// Any view routed here opens MyGuideNewActivity; the Button cast throws for other view
		// types, and the catch only logs that.
		try {
			Button b = (Button) v;
			Intent myguideIntent = new Intent(this, MyGuideNewActivity.class);
			startActivity(myguideIntent);
		} catch (Exception e) {
			Log.e(getClass().getName(), "failed to show new My Guide Activity", e);
		}
	}

}
