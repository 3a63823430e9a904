/*
 * Builds three points around one fix and hands the fix to two list adapters on a Robolectric
 * activity. The test compares headline-plus-distance strings, so a single assertion checks both
 * the order and the distance text. One adapter keeps input order; the other is asked to sort by
 * distance before the fix arrives. The meter formatter's rounding is also pinned.
 */
package com.wellatix.android.guide.menuadapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.location.Location;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.helper.LocationHelper;
import com.wellatix.android.guide.tlc.TravelItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list adapters' distance line and their sorting by distance. */
@RunWith(RobolectricTestRunner.class)
public class DistanceSortTest {

	/**
	 * Sets only the headline and coordinates, which is all the distance line needs.
	 */
	static TravelItem poi(String headline, double latitude, double longitude) {
		TravelItem item = new TravelItem();
		item.setHeadline(headline);
		item.setLatitude(latitude);
		item.setLongitude(longitude);
		return item;
	}

	/**
	 * Joins each row's headline and formatted distance, e.g. "Imperia 13 m", so order and text are
	 * compared in one list.
	 */
	static List<String> order(AbstractLocationAwareAdapter adapter) {
		List<String> order = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			order.add(adapter.getItem(i).getHeadline() + " " + adapter.getItem(i).getDistanceFormatted());
		}
		return order;
	}

	@Test
	public void aFixSortsNearestFirstOnlyWhenAskedAndWritesTheDistances() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		Location here = new Location("gps");
		here.setLatitude(47.6597);
		here.setLongitude(9.1799);
		List<TravelItem> items = Arrays.asList(poi("Münster", 47.6634, 9.1760), poi("Fähre", 47.6840, 9.2100), poi("Imperia", 47.6596, 9.1800));

		// Each adapter gets its own ArrayList copy, so whatever one adapter does to its list does
		// not reach the other.
		AbstractLocationAwareAdapter unsorted = new MenuScreen3Adapter(screen, R.layout.menu_screen_3, new ArrayList<TravelItem>(items));
		unsorted.setCallback(screen);
		unsorted.onLocationChanged(here);
		// Without setSortByDistance the fix fills in the distances but leaves the input order.
		assertEquals(Arrays.asList("Münster 505 m", "Fähre 3.5 km", "Imperia 13 m"), order(unsorted));

		AbstractLocationAwareAdapter sorted = new MenuScreen3Adapter(screen, R.layout.menu_screen_3, new ArrayList<TravelItem>(items));
		sorted.setCallback(screen);
		// Sorting is switched on before the fix, so the one fix both writes the distances and puts
		// the nearest first: 13 m, 505 m, 3.5 km.
		sorted.setSortByDistance(true);
		sorted.onLocationChanged(here);
		assertEquals(Arrays.asList("Imperia 13 m", "Münster 505 m", "Fähre 3.5 km"), order(sorted));

		// 7400 m shows as whole kilometres, while 3.5 km above keeps a decimal; 999.6 m gives "999
		// m", so it is cut, not rounded up to 1000 m.
		assertEquals("7 km", LocationHelper.formatMeters(7400));
		assertEquals("999 m", LocationHelper.formatMeters(999.6f));
	}
}
