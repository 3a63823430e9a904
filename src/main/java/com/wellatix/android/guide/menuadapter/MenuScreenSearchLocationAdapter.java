/*
 * Adapter for search results that can show each result's distance, built on the location-aware
 * base adapter whose item list and distance flag it uses. getView fills a menu_screen_search row
 * with the headline and category. When mShowDistance is set, it also shows the formatted distance,
 * or hides that field for items without a latitude. addItems appends, refreshes the list, then
 * calls the inherited updateBestProvider.
 */
package com.wellatix.android.guide.menuadapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.List;

public class MenuScreenSearchLocationAdapter extends AbstractLocationAwareAdapter {
	

	/**
	 * Extracts only the travel items with geo data set
	 */
	public List<TravelItem> getGeoTravelItems() {
		// Same filter as the plain search adapter: items whose hasLocation is true, kept in list
		// order.
		List<TravelItem> out = new ArrayList<TravelItem>(10);
		if (mTravelItems != null) {
			for (TravelItem i : mTravelItems) {
			    if (i.hasLocation()) {
			       out.add(i);
			    }
			}
		}
		return out;
	}
	
	@Override
	public int getCount() {
		return mTravelItems != null ? mTravelItems.size() : 0;
	}

	

	public MenuScreenSearchLocationAdapter(Context context,
			int textViewResourceId, List<TravelItem> users) {
		super(context, textViewResourceId, users);
		
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		View v = convertView;

		LayoutInflater vi = LayoutInflater.from(getContext());

		if (v == null) {
			v = vi.inflate(R.layout.menu_screen_search, parent, false);
		}
		TravelItem item = getItem(position);

		((TextView)v.findViewById(R.id.menu_screen_search_header)).setText(item.getHeadline()); 
		((TextView)v.findViewById(R.id.menu_screen_search_cat)).setText(item.getCat());

		 // display the distance if requested

		 if (mShowDistance) {
			 // With mShowDistance false this whole block is skipped, so the distance view keeps
			 // whatever visibility the layout or a recycled row gave it.
			 TextView distanceView = (TextView)v.findViewById(R.id.menu_screen_search_distance);
			 if (item.getLatitude() != null) {
			    distanceView.setText(item.getDistanceFormatted());
			    distanceView.setVisibility(View.VISIBLE);
			 } else {
			    distanceView.setVisibility(View.GONE);
			 }
		 }

		return v;
	}
	
	public void addItems(List<TravelItem> more) {
       if (more != null && !more.isEmpty()) {
            mTravelItems.addAll(more);
            Log.d("Search", "properties: addItems "+more.size());
            notifyDataSetChanged();
            // Runs only when items were actually added, and only after the list refresh.
            updateBestProvider();
       }
	}
}
