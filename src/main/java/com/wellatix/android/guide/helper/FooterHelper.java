/*
 * Wires click listeners onto the footer buttons of a screen's panel and starts the matching
 * screens: home, around-radius, impressions, POI maps, near-me maps, author info and items from
 * the tab bar menu file. Each adapt method picks a set of init methods for one kind of screen. The
 * init methods find a button by id, set its visibility and attach a listener that calls a show
 * method. Footer items read from R.raw.tabbar_menu are cached in one static list shared by
 * getFooterItem, initAllInTLC and showfromTravelItemContext. Most launches retry a failed start
 * with the same simple class name moved into the app's own package.
 */
package com.wellatix.android.guide.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.wellatix.android.guide.AroundRadiusActivity;
import com.wellatix.android.guide.ImpressionOverviewActivity;
import com.wellatix.android.guide.NearMeMapActivity;
import com.wellatix.android.guide.NearMeMapActivityOffline;
import com.wellatix.android.guide.PoiMapActivity;
import com.wellatix.android.guide.PoiMapActivityOffline;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.ScreenType;
import com.wellatix.android.guide.StartActivity;
import com.wellatix.android.guide.TravelDetailActivity;
import com.wellatix.android.guide.fragments.AroundRadiusOfflineMapFragment;
import com.wellatix.android.guide.fragments.AroundRadiusOnlineMapFragment;
import com.wellatix.android.guide.menuadapter.AbstractLocationAwareAdapter;
import com.wellatix.android.guide.menuadapter.MenuScreenSearchLocationAdapter;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;
import java.util.Vector;

/**
 * Holds only static members; its one piece of state is the footer item cache, which lives for the
 * whole process and is shared by every activity that uses these helpers.
 */
public class FooterHelper {
	/**
	 * Null until a read of R.raw.tabbar_menu returns at least one item. A failed or empty read
	 * leaves it null, so the next caller reads again. Positions 0 to 3 match the buttons set up in
	 * initAllInTLC and the index that showfromTravelItemContext receives.
	 */
	private static List<TravelItem> mFooterItems = null;

	/**
	 * shows back button to home screen only
	 * 
	 * @param pActivity
	 * @param pPanel
	 */
	public static void adaptHome(final Activity pActivity, View pPanel) {
		initHome(pActivity, pPanel);
	}

	/**
	 * shows back button to home screen only
	 * 
	 * @param pActivity
	 * @param pPanel
	 * @param pOnClickListener 
	 */
	public static void adaptHomeFilter(final Activity pActivity, View pPanel, OnClickListener pOnClickListener) {
		initHome(pActivity, pPanel);
	}

	/**
	 * visible in all areas, used on content screen
	 * 
	 * @param pActivity
	 * @param pPanel
	 */
	public static void adaptAll(final Activity pActivity, View pPanel) {
		// The panel must contain the around, impression, maps and info buttons, because only
		// initHome checks its button for null.
		initAround(pActivity, pPanel);
		initImpression(pActivity, pPanel);
		// With no item given, the maps button is always made visible and a click falls back to the
		// map footer item.
		initPoiMap(pActivity, pPanel);
		initInfo(pActivity, pPanel);
	}

	/**
	 * visible apply search text filter, used on list and map screen
	 * 
	 * @param pActivity
	 * @param pPanel
	 */
	public static void adaptMap(final Activity pActivity, View pPanel) {
		initHome(pActivity, pPanel);
		initPoiMap(pActivity, pPanel);
	}
	
	/**
	 * visible apply search text filter, used on list and map screen
	 * @param pActivity
	 * @param pPanel
	 * @param pSearchResultsAdapter
	 */
	public static void adaptMap(final Activity pActivity, View pPanel, final MenuScreenSearchLocationAdapter pSearchResultsAdapter) {
		initHome(pActivity, pPanel);
		// The maps button is shown only when the adapter has geo items.
		initSearchResultPoiMapList(pActivity, pPanel, pSearchResultsAdapter);
	}

	/**
	 * visible apply search text filter, used on list and map screen
	 * 
	 * @param pActivity
	 * @param pPanel
	 * @param pDisplayContext
	 */
	public static void adaptMap(final Activity pActivity, View pPanel, final DisplayContext pDisplayContext) {
		initHome(pActivity, pPanel);
		// The maps button is shown only when the display context has geo items.
		initPoiMapList(pActivity, pPanel, pDisplayContext);
	}
	
	/**
	 * visible apply search text filter, used on list and map screen
	 * 
	 * @param pActivity
	 * @param pPanel
	 * @param pTravelItem
	 */
	public static void adaptMap(final Activity pActivity, View pPanel, final TravelItem pTravelItem) {
		initHome(pActivity, pPanel);
		// Hides the maps button when this item has no location.
		initPoiMap(pActivity, pPanel, pTravelItem);
	}
	
	public static void adaptNearMeMap(final Activity pActivity, View pPanel) {
		// Only the home button is wired here; the maps button for this screen is set up through
		// initNearMeMap.
		initHome(pActivity, pPanel);
	}

	/**
	 * visible on all screens
	 * 
	 * @param pActivity
	 * @param pPanel
	 */
	private static void initHome(final Activity pActivity, View pPanel) {
		View view = pPanel.findViewById(R.id.button_home);
		// The home button may be absent from a layout; in that case the panel is left unchanged.
		if (view != null) {
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showHome(pActivity);
				}
			});
		}
	}

	/**
	 * visible on all Poi list screens
	 * 
	 * @param pActivity
	 * @param pPanel
	 */
	private static void initAround(final Activity pActivity, View pPanel) {
		View view = pPanel.findViewById(R.id.button_around);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAround(pActivity);
			}
		});
	}
	
	private static void initImpression(final Activity pActivity, View pPanel) {
		View view = pPanel.findViewById(R.id.button_impression);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showImpression(pActivity);
			}
		});
	}

	/**
	 * visible on all screens
	 * @param pActivity
	 * @param pPanel
	 */
	private static void initPoiMap(final Activity pActivity, View pPanel) {
		// Passing null keeps the button visible and makes showPoiMap look up the map footer item
		// at click time.
		initPoiMap(pActivity, pPanel, null);
	}
	
	/**
	 * visible on all screens, hidden if the given item has no location
	 * @param pActivity
	 * @param pPanel
	 * @param pTravelItem
	 */
	private static void initPoiMap(final Activity pActivity, View pPanel, final TravelItem pTravelItem) {
		View view = pPanel.findViewById(R.id.button_maps);
		
		// Only a non-null item without a location hides the button; a null item keeps it visible.
		if (pTravelItem != null && !pTravelItem.hasLocation()) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
		
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPoiMap(pActivity, pTravelItem);
			}
		});
	}
	
	/**
	 * only visible if gps locations in TL-file
	 * 
	 * @param pActivity
	 * @param pPanel
	 * @param pDisplayContext
	 */
	private static void initPoiMapList(final Activity pActivity, View pPanel, final DisplayContext pDisplayContext) {
		View view = pPanel.findViewById(R.id.button_maps);
		// A null or empty geo list hides the button; the listener is still attached below.
		List<TravelItem> travelItems = pDisplayContext.getGeoItems();
		if (travelItems != null && travelItems.size() > 0) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The context is passed rather than its geo list, so the map screen is keyed on
				// the context's source item.
				showPoiMap(pActivity, pDisplayContext);
			}
		});
	}
	
	/**
	 * only visible if gps locations in TL-file
	 * 
	 * @param pActivity
	 * @param pPanel
	 * @param pSearchResultsAdapter
	 */
	private static void initSearchResultPoiMapList(final Activity pActivity, View pPanel, final MenuScreenSearchLocationAdapter pSearchResultsAdapter) {
		View view = pPanel.findViewById(R.id.button_maps);
		// Visibility follows the adapter's geo items at wiring time; the click reads them again
		// when it fires.
		List<TravelItem> travelItems = pSearchResultsAdapter.getGeoTravelItems();
		if (travelItems != null && travelItems.size() > 0) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPoiMap(pActivity, pSearchResultsAdapter);
			}
		});
	}

	/**
	 * Leaves visibility unchanged. The array and vector are captured by reference (final only
	 * fixes the reference), so filter changes made after wiring are seen when the button is
	 * clicked.
	 */
	public static void initNearMeMap(final Activity pActivity, View pPanel, final TravelItem pTravelItem, final AbstractLocationAwareAdapter mListAdapter,
			final boolean all, final boolean[] filterSet, final Vector<Integer> selectMapping) {
		View view = pPanel.findViewById(R.id.button_maps);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calls the six-argument variant, which always starts an activity and never uses
				// the tablet fragment path.
				showNearMeMap(pActivity, pTravelItem, mListAdapter, all, filterSet, selectMapping);
			}
		});
	}

	private static void initInfo(final Activity pActivity, View pPanel) {
		View view = pPanel.findViewById(R.id.button_wellatix);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showWellatixInfo(pActivity);
			}
		});
	}

	/**
	 * back to start screen for user
	 * 
	 * @param pActivity
	 */
	static public void showHome(final Activity pActivity) {
		Intent intent = new Intent(pActivity.getApplicationContext(), MenuHelper.getStartActivity(pActivity));
		// If the start activity is already in the task, the activities above it are finished and
		// it comes to the front instead of a new copy being stacked on top.
		intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			pActivity.startActivity(intent);
		} catch (Exception e) {
			// Retry after a failed start: keep the simple class name with its leading dot and
			// place it in the app's package. For example, class "a.b.StartActivity" in app package
			// "x.y" becomes "x.y.StartActivity". A second failure is thrown to the caller.
			String clsname = intent.getComponent().getClassName();
			clsname = clsname.substring(clsname.lastIndexOf("."));
			intent.setClassName(pActivity.getPackageName(), pActivity.getPackageName() + clsname);
			pActivity.startActivity(intent);
		}
	}

	static public void showAround(final Activity pActivity) {
		TravelItem travelItem = null;

		// If no footer item has the near-me screen type, null is put into the extra.
		travelItem = getFooterItem(pActivity.getResources(), ScreenType.menu_screen_nearme);
		Intent intent = new Intent(pActivity.getApplicationContext(), AroundRadiusActivity.class);
		intent.putExtra("tlc.travelitem", travelItem);
		try {
			pActivity.startActivity(intent);
		} catch (Exception e) {
			String clsname = intent.getComponent().getClassName();
			clsname = clsname.substring(clsname.lastIndexOf("."));
			intent.setClassName(pActivity.getPackageName(), pActivity.getPackageName() + clsname);
			pActivity.startActivity(intent);
		}
	}
	
	static public void showImpression(final Activity pActivity) {
		// Starts the impressions screen with no extras; on failure it uses the same
		// package-rewrite retry.
		Intent intent = new Intent(pActivity.getApplicationContext(), ImpressionOverviewActivity.class);
		
		try {
			pActivity.startActivity(intent);
		} catch (Exception e) {
			String clsname = intent.getComponent().getClassName();
			clsname = clsname.substring(clsname.lastIndexOf("."));
			intent.setClassName(pActivity.getPackageName(), pActivity.getPackageName() + clsname);
			pActivity.startActivity(intent);
		}
	}
	
	/**
	 * display map with all pois
	 * 
	 * @param pActivity
	 */
	static public void showPoiMap(final Activity pActivity, TravelItem pTravelItem) {
		if (pTravelItem == null) {
			// Falls back to the footer item whose screen type is menu_screen_map.
			pTravelItem = getFooterItem(pActivity.getResources(), ScreenType.menu_screen_map);
		}
		
		Intent intent = new Intent(pActivity.getApplicationContext(), PoiMapActivity.class);
		// The offline class is used when map_type is "offline", or when it is "online" and
		// isOffmap returns true. Any other value keeps the online class. Because of
		// short-circuiting, isOffmap only reads its content for "online".
		if (pActivity.getString(R.string.map_type).equals("offline") || (pActivity.getString(R.string.map_type).equals("online") && isOffmap(pActivity))) {
			intent = new Intent(pActivity.getApplicationContext(), PoiMapActivityOffline.class);
		}
		intent.putExtra("tlc.travelitem", pTravelItem);
		// Only a launch from the start screen asks the map to show its filter.
		if (pActivity instanceof StartActivity) {
			intent.putExtra("show_filter", true);
		}
		try {
			pActivity.startActivity(intent);
		} catch (Exception e) {
			String clsname = intent.getComponent().getClassName();
			clsname = clsname.substring(clsname.lastIndexOf("."));
			intent.setClassName(pActivity.getPackageName(), pActivity.getPackageName() + clsname);
			pActivity.startActivity(intent);
		}
	}

	/**
	 * display map with all pois
	 * 
	 * @param pActivity
	 */
	static public void showPoiMap(final Activity pActivity, DisplayContext pDisplayContext) {
		// Uses the context's source item, or the map footer item when there is none; unlike the
		// item overload, no show_filter extra is set.
		TravelItem SearchItem = pDisplayContext.getmSourceTravelItem();
		if (SearchItem == null) {
			SearchItem = getFooterItem(pActivity.getResources(), ScreenType.menu_screen_map);
		}
		Intent intent = new Intent(pActivity.getApplicationContext(), PoiMapActivity.class);
		if (pActivity.getString(R.string.map_type).equals("offline") || (pActivity.getString(R.string.map_type).equals("online") && isOffmap(pActivity))) {
			intent = new Intent(pActivity.getApplicationContext(), PoiMapActivityOffline.class);
		}
		intent.putExtra("tlc.travelitem", SearchItem);
		try {
			pActivity.startActivity(intent);
		} catch (Exception e) {
			String clsname = intent.getComponent().getClassName();
			clsname = clsname.substring(clsname.lastIndexOf("."));
			intent.setClassName(pActivity.getPackageName(), pActivity.getPackageName() + clsname);
			pActivity.startActivity(intent);
		}
	}
	
	static public void showPoiMap(final Activity pActivity, MenuScreenSearchLocationAdapter pSearchResultsAdapter) {
		Log.d("showPoiMap","showPoiMap showPoiMap(Activity pActivity, MenuScreenSearchAdapter pSearchResultsAdapter)");
		TravelItem travelItem = null;
		// The extra item is always the near-me footer item; the search results travel only as the
		// numbered list extras below.
		travelItem = getFooterItem(pActivity.getResources(), ScreenType.menu_screen_nearme);
		
		Intent intent = new Intent(pActivity.getApplicationContext(), NearMeMapActivity.class);
		
		if (pActivity.getString(R.string.map_type).equals("offline") || (pActivity.getString(R.string.map_type).equals("online") && isOffmap(pActivity))) {
			intent = new Intent(pActivity.getApplicationContext(), NearMeMapActivityOffline.class);
		}
		Log.d("showPoiMap", "showPoiMap " + travelItem.getContent());
		intent.putExtra("tlc.travelitem", travelItem);
		// The count under "Anzahl" tells how many numbered keys follow. For example, three geo
		// items give Anzahl 3 and keys List0, List1 and List2, with "all" set to false.
		intent.putExtra("Anzahl", pSearchResultsAdapter.getGeoTravelItems().size());
		int count = 0;
		intent.putExtra("all", false);
		for (TravelItem p : pSearchResultsAdapter.getGeoTravelItems()) {
			Log.d("uebergabe", "List" + count + ":" + p.getHeadline());
			intent.putExtra("List" + count, p);
			count++;
		}
		
		try {
			pActivity.startActivity(intent);
		} catch (Exception e) {
			String clsname = intent.getComponent().getClassName();
			clsname = clsname.substring(clsname.lastIndexOf("."));
			intent.setClassName(pActivity.getPackageName(), pActivity.getPackageName() + clsname);
			pActivity.startActivity(intent);
		}
	}
	
	/**
	 * display map with all pois
	 * 
	 * @param pActivity
	 */
	static public void showNearMeMap(final Activity pActivity, TravelItem pTravelItem, final AbstractLocationAwareAdapter pAdapter, final boolean all,
			final boolean[] filterSet, final Vector<Integer> selectMapping) {
		if (pTravelItem == null) {
			// Falls back to the near-me footer item.
			pTravelItem = getFooterItem(pActivity.getResources(), ScreenType.menu_screen_nearme);
		}
		Intent intent = new Intent(pActivity.getApplicationContext(), NearMeMapActivity.class);
		if (pActivity.getString(R.string.map_type).equals("offline") || (pActivity.getString(R.string.map_type).equals("online") && isOffmap(pActivity))) {
			intent = new Intent(pActivity.getApplicationContext(), NearMeMapActivityOffline.class);
		}

		// Filtering is applied to the clone through setContents, so pTravelItem's own contents are
		// not replaced.
		TravelItem tmpTravelItem = pTravelItem.clone();
		Vector<String> tmpContentVector = new Vector<String>();
		for (int i = 0; i < pTravelItem.getContents().length; i++) {
			// Content indices missing from selectMapping are always kept; a mapped index is kept
			// only if filterSet is true at its mapping position. For example, contents [a,b,c],
			// selectMapping [2,0] and filterSet [false,true] keep a (position 1 is true) and b
			// (unmapped) but drop c (position 0 is false). Every position must be within
			// filterSet.
			if ((selectMapping.indexOf(i) == -1) || filterSet[selectMapping.indexOf(i)]) {
				tmpContentVector.add(pTravelItem.getContents()[i]);
			}
		}
		// With no kept entries toArray fills the one-element array and returns it holding a single
		// null, which the map screens read as no filter; with three entries it is a fresh array of three.
		tmpTravelItem.setContents(tmpContentVector.toArray(new String[1]));

		intent.putExtra("tlc.travelitem", tmpTravelItem);
		// Holds the adapter's full count even when "all" is true and no numbered items are
		// written.
		intent.putExtra("Anzahl", pAdapter.getmTravelItems().size());
		intent.putExtra("all", all);
		// With "all" true, only the filtered item is sent and the per-item extras are skipped.
		if (!all) {
			int count = 0;
			for (TravelItem p : pAdapter.getmTravelItems()) {
				Log.d("uebergabe", "List" + count + ":" + p.getHeadline());
				intent.putExtra("List" + count, p);
				count++;
			}
		}
		try {
			pActivity.startActivity(intent);
		} catch (Exception e) {
			String clsname = intent.getComponent().getClassName();
			clsname = clsname.substring(clsname.lastIndexOf("."));
			intent.setClassName(pActivity.getPackageName(), pActivity.getPackageName() + clsname);
			pActivity.startActivity(intent);
		}
	}

	static public void showNearMeMap(final Activity pActivity, TravelItem pTravelItem, final AbstractLocationAwareAdapter pAdapter, final boolean all,
			final boolean[] filterSet, final Vector<Integer> selectMapping, TravelItem showDetailsTravelItem) {
		if (pTravelItem == null) {
			pTravelItem = getFooterItem(pActivity.getResources(), ScreenType.menu_screen_nearme);
		}
		
		Intent intent = new Intent(pActivity.getApplicationContext(), NearMeMapActivity.class);
		// Records the offline choice so the tablet branch can pick the matching fragment class.
		boolean offlineable=false;
		if (pActivity.getString(R.string.map_type).equals("offline") || (pActivity.getString(R.string.map_type).equals("online") && isOffmap(pActivity))) {
			intent = new Intent(pActivity.getApplicationContext(), NearMeMapActivityOffline.class);
			offlineable=true;
		}

		TravelItem tmpTravelItem = pTravelItem.clone();
		Vector<String> tmpContentVector = new Vector<String>();
		for (int i = 0; i < pTravelItem.getContents().length; i++) {
			if ((selectMapping.indexOf(i) == -1) || filterSet[selectMapping.indexOf(i)]) {
				tmpContentVector.add(pTravelItem.getContents()[i]);
			}
		}
		tmpTravelItem.setContents(tmpContentVector.toArray(new String[1]));

		intent.putExtra("tlc.travelitem", tmpTravelItem);
		intent.putExtra("Anzahl", pAdapter.getmTravelItems().size());
		intent.putExtra("all", all);
		if (!all) {
			int count = 0;
			for (TravelItem p : pAdapter.getmTravelItems()) {
				Log.d("uebergabe", "List" + count + ":" + p.getHeadline());
				intent.putExtra("List" + count, p);
				count++;
			}
		}
		try {
			// On tablets no activity is started: a map fragment built from the intent replaces the
			// content of R.id.detailview. This needs a FragmentActivity with that container. Any
			// exception here falls through to the catch, which starts the rewritten activity
			// instead.
			if (TabletHelper.isTablet(pActivity.getApplicationContext())) {
				if (offlineable){
					AroundRadiusOfflineMapFragment aroundRadiusMapfragment = AroundRadiusOfflineMapFragment.newInstance(intent, showDetailsTravelItem);
					aroundRadiusMapfragment.setIntent(intent);
					((FragmentActivity) pActivity).getSupportFragmentManager().beginTransaction()
					.replace(R.id.detailview, aroundRadiusMapfragment).commit();
				}else{
					AroundRadiusOnlineMapFragment aroundRadiusMapfragment = AroundRadiusOnlineMapFragment.newInstance(intent, showDetailsTravelItem);
				
					((FragmentActivity) pActivity).getSupportFragmentManager().beginTransaction()
					.replace(R.id.detailview, aroundRadiusMapfragment, "map").commit();
				}
			} else {
				pActivity.startActivity(intent);
			}
		} catch (Exception e) {
			String clsname = intent.getComponent().getClassName();
			clsname = clsname.substring(clsname.lastIndexOf("."));
			intent.setClassName(pActivity.getPackageName(), pActivity.getPackageName() + clsname);
			pActivity.startActivity(intent);
		}
	}

	static public void showWellatixInfo(final Activity pActivity) {
		try {
			// Any exception, including a failed retry below, is caught and logged, so a click then
			// does nothing visible. An empty author file also starts nothing.
			TravelContent travelContent = TravelContentRepository.readContent(pActivity.getResources(), R.raw.author, null);
			if (travelContent != null && travelContent.getTravelItems().size() > 0) {
				// Only the first item of the author file is shown, under the title string from
				// resources.
				TravelItem travelItem = travelContent.getTravelItems().get(0);
				Intent intent = new Intent(pActivity.getApplicationContext(), TravelDetailActivity.class);
				intent.putExtra("tlc.travelitem", travelItem);
				intent.putExtra("tlc.title", pActivity.getResources().getString(R.string.m_desc_wellatix));

				try {
					pActivity.startActivity(intent);
				} catch (Exception e) {
					String clsname = intent.getComponent().getClassName();
					clsname = clsname.substring(clsname.lastIndexOf("."));
					intent.setClassName(pActivity.getPackageName(), pActivity.getPackageName() + clsname);
					pActivity.startActivity(intent);
				}
			}
		} catch (Exception e) {
			Log.e(FooterHelper.class.getName(), "failed to read tlc file: " + R.raw.author, e);
		}
	}

	/**
	 * returns the footer TravelItem of the given screen type, reading the tabbar tlc file on first use
	 * 
	 * @param pResources
	 * @param pScreenType 
	 */
	static private TravelItem getFooterItem(Resources pResources, ScreenType pScreenType) {
		TravelItem footerItem = null;

		// Lazy load shared with initAllInTLC; whichever runs first fills the cache for both.
		if (mFooterItems == null) {
			try {
				TravelContent travelContent = TravelContentRepository.readContent(pResources, R.raw.tabbar_menu, null);
				if (travelContent != null && travelContent.getTravelItems().size() > 0) {
					mFooterItems = travelContent.getTravelItems();
				}
			} catch (Exception e) {
				Log.e(FooterHelper.class.getName(), "failed to read tlc file: " + R.raw.tabbar_menu, e);
			}
		}
		
		for (TravelItem travelItem : mFooterItems) {
			// The first item whose screentype string names pScreenType wins, and null is returned
			// if none matches. ScreenType.valueOf throws IllegalArgumentException for a string
			// that is not a constant name, so every item checked before the match must name a
			// constant.
			if (pScreenType == ScreenType.valueOf(travelItem.getScreentype())) {
				footerItem = travelItem;
				break;
			}
		}
		return footerItem;
	}
	
	public static void initAllInTLC(final Activity pActivity, View pPanel) {
		if (mFooterItems == null) {
			try {
				TravelContent travelContent = TravelContentRepository.readContent(pActivity.getResources(), R.raw.tabbar_menu, null);
				if (travelContent != null && travelContent.getTravelItems().size() > 0) {
					mFooterItems = travelContent.getTravelItems();
				}
			} catch (Exception e) {
				Log.e(FooterHelper.class.getName(), "failed to read tlc file: " + R.raw.tabbar_menu, e);
			}
		}
		// Item positions count from 1 and map to button_1 through button_4, with click index count
		// minus 1. A fifth or later item matches no case and is skipped.
		int count = 1;
		for (TravelItem travelItem : mFooterItems) {
		switch (count) {
		case 1:
			ImageButton myButton1 = (ImageButton)pPanel.findViewById(R.id.button_1);
			Log.d("icon", " "+ travelItem.getImage());
			// getIdentifier returns 0 when no drawable has the item's icon name, and
			// getDrawable(0) then throws Resources.NotFoundException.
			int iconID1 = pActivity.getApplicationContext().getResources().getIdentifier(travelItem.getIcon(), "drawable", pActivity.getPackageName());
			myButton1.setImageDrawable(pActivity.getApplicationContext().getResources().getDrawable(iconID1));
			myButton1.setOnClickListener(new OnClickListener(){
				public void onClick(View pView){
					// The index is fixed when the listener is wired, but the item is read from the
					// cache only when the button is clicked.
					showfromTravelItemContext( pActivity, 0);
				}
			});
			break;
		case 2:
			ImageButton myButton2 = (ImageButton)pPanel.findViewById(R.id.button_2);
			int iconID2 = pActivity.getApplicationContext().getResources().getIdentifier(travelItem.getIcon(), "drawable", pActivity.getPackageName());
			myButton2.setImageDrawable(pActivity.getApplicationContext().getResources().getDrawable(iconID2));
			myButton2.setOnClickListener(new OnClickListener(){
				public void onClick(View pView){
					showfromTravelItemContext( pActivity, 1);
				}
			});
			break;
		case 3:
			ImageButton myButton3 = (ImageButton)pPanel.findViewById(R.id.button_3);
			int iconID3 = pActivity.getApplicationContext().getResources().getIdentifier(travelItem.getIcon(), "drawable", pActivity.getPackageName());
			myButton3.setImageDrawable(pActivity.getApplicationContext().getResources().getDrawable(iconID3));
			myButton3.setOnClickListener(new OnClickListener(){
				public void onClick(View pView){
					showfromTravelItemContext( pActivity, 2);
				}
			});
			break;
		case 4:
			ImageButton myButton4 = (ImageButton)pPanel.findViewById(R.id.button_4);
			int iconID4 = pActivity.getApplicationContext().getResources().getIdentifier(travelItem.getIcon(), "drawable", pActivity.getPackageName());
			myButton4.setImageDrawable(pActivity.getApplicationContext().getResources().getDrawable(iconID4));
			myButton4.setOnClickListener(new OnClickListener(){
				public void onClick(View pView){
					showfromTravelItemContext( pActivity, 3);
				}
			});
		}
		count = count +1;
		}
	}
	
	static public void showfromTravelItemContext(final Activity pActivity, int pMenupunktIndex) {
		// Near-me items open the around-radius screen with the item itself; every other screen
		// type is handed to DisplayController.handle to build the intent. The cache must already
		// be loaded and the index must be in range.
		if (ScreenType.valueOf(mFooterItems.get(pMenupunktIndex).getScreentype()) == ScreenType.valueOf("menu_screen_nearme")) {
			Intent intent = new Intent(pActivity.getApplicationContext(), AroundRadiusActivity.class);
			// The item needs at least one content entry, because entry 0 is read here for the log.
			Log.d("test", " "+(mFooterItems.get(pMenupunktIndex)).getContents()[0]);
			intent.putExtra("tlc.travelitem", mFooterItems.get(pMenupunktIndex));
			
			try {
				pActivity.startActivity(intent);
			} catch (Exception e) {
				String clsname = intent.getComponent().getClassName();
				clsname = clsname.substring(clsname.lastIndexOf("."));
				intent.setClassName(pActivity.getPackageName(), pActivity.getPackageName() + clsname);
				pActivity.startActivity(intent);
			}
		} else {
			try {
				// Any exception from building or starting the intent ends in printStackTrace and
				// is not passed to the caller.
				Intent intent = DisplayController.handle(pActivity.getApplicationContext(), mFooterItems.get(pMenupunktIndex));
				
				try {
					pActivity.startActivity(intent);
				} catch (Exception e) {
					try {
						// Second attempt: the same simple class name placed in the app's own
						// package, as in the other show methods.
						String clsnameh = intent.getComponent().getClassName();
						clsnameh = clsnameh.substring(clsnameh.lastIndexOf("."));
						intent.setClassName(pActivity.getPackageName(), pActivity.getPackageName() + clsnameh);
						pActivity.startActivity(intent);
					} catch (Exception e2) {
						try {
							// last resort: same activity class in the sibling "ttg" package
							String clsnameh = intent.getComponent().getClassName();
							clsnameh = clsnameh.substring(clsnameh.lastIndexOf("."));
							// The app package is cut after its last dot and "ttg" is appended. For
							// example, package "x.y.app" and class "a.b.Foo" become "x.y.ttg.Foo".
							intent.setClassName(pActivity.getPackageName(), pActivity.getPackageName().substring(0, (pActivity.getPackageName()
									.lastIndexOf('.') + 1))
									+ "ttg" + clsnameh);
							pActivity.startActivity(intent);
						} catch (Exception e3) {
							try {
								// Logged under the calling activity's class name once all three
								// launch attempts have failed.
								Log.e(pActivity.getClass().getName(), "failed", e3);
							} catch (Exception e4) {
								e4.printStackTrace();
							}
						}
					}
				}
				
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static boolean isOffmap(final Activity pActivity){
		try {
			// Reads content named "isOffmap" on every call, with no caching. The result is true
			// only when at least one item is present; a failed read prints its stack trace and
			// counts as false.
			TravelContent offmapContent = TravelContentRepository.readContent(pActivity, "isOffmap");
			if (offmapContent==null || offmapContent.getTravelItems() == null || offmapContent.getTravelItems().size() == 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
