package com.wellatix.android.guide;

import android.util.Log;

import com.wellatix.android.guide.menuadapter.MenuScreen2Adapter;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List screen for menu_screen_2_date: the items are ordered by their event date, the "date"
 * attribute "startEpochSec#endEpochSec" (as read in TravelDetailActivity.addEventToCalendar).
 * Items without a readable date go to the end, in their original order.
 */
public class TravelMenuDateActivity extends TravelMenuActivity {

	@Override
	public void initAdapter() {
		try {
			List<TravelItem> items = new ArrayList<TravelItem>();
			if (mDisplayContext.getAllItems() != null) {
				items.addAll(mDisplayContext.getAllItems());
			}
			// A stable sort, so items with the same start keep their order.
			Collections.sort(items, new Comparator<TravelItem>() {
				public int compare(TravelItem itm1, TravelItem itm2) {
					long start1 = getStartTime(itm1);
					long start2 = getStartTime(itm2);
					return start1 < start2 ? -1 : (start1 == start2 ? 0 : 1);
				}
			});

			for (TravelItem item : items) {
				lookupContext(item);
			}

			mListAdapter = new MenuScreen2Adapter(this, R.layout.menu_screen_2, items, this, mDisplayContext
					.getmSourceTravelItem().getIcon());
			mListAdapter.setCallback(this);
		} catch (Exception e) {
			Log.e(TravelMenuDateActivity.class.getName(), "failed to init tlc list adapter", e);
		}
	}

	/**
	 * Start of the event in epoch seconds, or Long.MAX_VALUE when the item has no readable date.
	 */
	static long getStartTime(TravelItem item) {
		if (item.getEventdate() != null) {
			String eventdate[] = item.getEventdate().split("#");
			if (eventdate.length == 2) {
				try {
					return Long.parseLong(eventdate[0].trim());
				} catch (NumberFormatException e) {
					// no readable date
				}
			}
		}
		return Long.MAX_VALUE;
	}
}
