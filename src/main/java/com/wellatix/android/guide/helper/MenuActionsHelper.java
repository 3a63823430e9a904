/*
 * Static handlers for the options menu and home button shared by activities: onSelect maps the
 * selected item id to an action and starts the matching activity or system settings screen. Footer
 * items are read once from the raw tabbar_menu content and cached in a static list, where the item
 * for a screen type is looked up and passed as an extra. The travel dialog helpers load content
 * from a resource id or a path and open its first item in a detail dialog, logging any failure
 * instead of throwing.
 */
package com.wellatix.android.guide.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.wellatix.android.guide.AroundRadiusActivity;
import com.wellatix.android.guide.ImpressionOverviewActivity;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.ScreenType;
import com.wellatix.android.guide.TravelDetailDialog;
import com.wellatix.android.guide.WatchlistActivity;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;
import com.pelsabex.mygovistare.StartActivityGrid;

import java.util.List;

public class MenuActionsHelper {

	/**
	 * Filled by getFooterItem; stays null while reading fails or yields no items, so the read is
	 * retried on each call until it succeeds.
	 */
	static List<TravelItem> mFooterItems;

	public static void createMenu(Activity activity, Menu menu, int ressourceId) {
		activity.getMenuInflater().inflate(ressourceId, menu);
	}

	/**
	 * Returns true for each handled id except home, which starts the start screen but still falls
	 * through to return false.
	 */
	public static boolean onSelect(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.menu_around) {
			showAround(activity);
			return true;
		} else if (item.getItemId() == R.id.menu_impressions) {
			showImpressions(activity);
			return true;
		} else if (item.getItemId() == R.id.menu_watchlist) {
			showWatchlist(activity);
			return true;
		} else if (item.getItemId() == R.id.menu_search) {
			activity.onSearchRequested();
			return true;
		} else if (item.getItemId() == R.id.menu_language) {
			showLocaleSettings(activity);
			return true;
		} else if (item.getItemId() == R.id.menu_legal) {
			showTravelDialog(activity, "impressum.tlc", "m_desc_legal");
			return true;
		} else if (item.getItemId() == R.id.menu_location_config) {
			showLocationConfig(activity);
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			// The class from MenuHelper.getStartActivity is renamed to this app's package plus its
			// simple name, e.g. a class ending ".StartActivity" becomes "<package>.StartActivity".
			Intent intent = new Intent(activity, MenuHelper.getStartActivity(activity));
			String cl = intent.getComponent().getClassName().substring(
					intent.getComponent().getClassName().lastIndexOf("."));
			intent.setClassName(activity.getPackageName(), activity.getPackageName() + cl);
			// CLEAR_TOP finishes the activities above an existing instance of the target instead
			// of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				activity.startActivity(intent);
			} catch (Exception e) {
				// If the renamed class cannot be started, the imported StartActivityGrid is opened
				// instead.
				intent = new Intent(activity, StartActivityGrid.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
			}
		}
		return false;
	}

	static void showLocationConfig(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}

	static void showLocaleSettings(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_LOCALE_SETTINGS));
	}

	static void showAround(Activity activity) {
		// Null when no footer item has this screen type; the extra is then null.
		TravelItem travelItem = getFooterItem(activity.getResources(), ScreenType.menu_screen_nearme);

		Intent intent = new Intent(activity, AroundRadiusActivity.class);
		intent.putExtra("tlc.travelitem", travelItem);

		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			// On failure the same simple class name is retried inside the running app's package.
			String cl = intent.getComponent().getClassName().substring(
					intent.getComponent().getClassName().lastIndexOf("."));
			intent.setClassName(activity.getPackageName(), activity.getPackageName() + cl);
			activity.startActivity(intent);
		}
	}

	private static void showImpressions(Activity activity) {
		activity.startActivity(new Intent(activity, ImpressionOverviewActivity.class));
	}

	private static void showWatchlist(Activity activity) {
		activity.startActivity(new Intent(activity, WatchlistActivity.class));
	}

	/**
	 * Returns the first cached footer item whose screen type matches, or null; an item whose
	 * screen type is not a ScreenType constant makes valueOf throw to the caller.
	 */
	static TravelItem getFooterItem(Resources res, ScreenType type) {
		if (mFooterItems == null) {
			try {

				TravelContent travelContent = TravelContentRepository.readContent(res, R.raw.tabbar_menu, null);

				// An empty result leaves the cache null.
				if (travelContent != null && travelContent.getTravelItems().size() > 0) {
					mFooterItems = travelContent.getTravelItems();
				}
			} catch (Exception e) {
				Log.e(FooterHelper.class.getName(), "failed to read tlc file: " + R.raw.tabbar_menu, e);
			}
		}

		// If reading failed or returned no items, mFooterItems is still null here and no item is
		// found.
		if (mFooterItems == null) {
			return null;
		}
		for (TravelItem footerItem : mFooterItems) {
			if (type == ScreenType.valueOf(footerItem.getScreentype())) {
				return footerItem;
			}
		}

		return null;
	}

	/**
	 * Reads content from a raw resource and shows its first item; any failure, an empty list
	 * included, is only logged.
	 */
	static void showTravelDialog(Activity activity, int resource, String titleRes) {
		try {
			List<TravelItem> travelItems = TravelContentRepository.readContent(activity.getResources(), resource, null).getTravelItems();
			showTravelDialog(activity, travelItems.get(0), titleRes);
		} catch (Exception e) {
			Log.e(StartActivityGrid.class.getName(), "failed to load detail screen", e);
		}
	}

	/**
	 * Same for content given by path, such as "impressum.tlc" from the legal menu entry.
	 */
	static void showTravelDialog(Activity activity, String staticPath, String titleRes) {
		try {
			List<TravelItem> travelItems = TravelContentRepository.readContent(activity, staticPath).getTravelItems();
			showTravelDialog(activity, travelItems.get(0), titleRes);
		} catch (Exception e) {
			Log.e(StartActivityGrid.class.getName(), "failed to load detail screen", e);
		}
	}

	static void showTravelDialog(Activity activity, TravelItem travelItem, String titleRes) {
		try {
			Intent intent = new Intent(activity, TravelDetailDialog.class);
			// The title is passed as a plain string, e.g. "m_desc_legal", under the "tlc.title"
			// key.
			intent.putExtra("tlc.title", titleRes);
			intent.putExtra("tlc.travelitem", travelItem);
			activity.startActivity(intent);
		} catch (Exception e) {
			Log.e(StartActivityGrid.class.getName(), "failed to load detail screen", e);
		}
	}

}
