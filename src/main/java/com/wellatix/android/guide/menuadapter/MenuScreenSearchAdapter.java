/*
 * List adapter for search results: each TravelItem becomes a menu_screen_search row with its
 * headline and category, and getGeoTravelItems returns the subset that has a location. Items
 * arrive only through addItems, which appends and refreshes the list. highlightFirstItem turns on
 * a focus color for row 0, and getView gives every other row the layout's own background back,
 * using a state saved from the first inflated row.
 */
package com.wellatix.android.guide.menuadapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.List;

public class MenuScreenSearchAdapter extends BaseAdapter {

	private final LayoutInflater  mInflater;
	
	/**
	 * getTravelItems returns this live list, not a copy; it starts empty and grows only by
	 * appends.
	 */
	private List<TravelItem> mTravelItems = new ArrayList<TravelItem>();

	            
	private Context context;
	
	private boolean highlightFirstItem;

	/**
	 * Kept as a ConstantState so each row gets its own Drawable from newDrawable instead of
	 * several views sharing one instance; if no inflated row had a background it stays null and
	 * rows are cleared to no background.
	 */
	private Drawable.ConstantState mDefaultBackground;
	 
	public List<TravelItem> getTravelItems() {
		return mTravelItems;
	}
	
	/**
	 * Extracts only the travel items with geo data set
	 */
	public List<TravelItem> getGeoTravelItems() {
		// Capacity 10 is only a starting size; the result is a new list in adapter order, empty
		// when no item has a location.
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

	@Override
	public TravelItem getItem(int i) {
		return mTravelItems.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	public MenuScreenSearchAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		 if (v==null) {
			v = mInflater.inflate(R.layout.menu_screen_search, parent, false);
			if (mDefaultBackground == null && v.getBackground() != null) {
				mDefaultBackground = v.getBackground().getConstantState();
			}
		 }
		 // Recycled views get the layout's original background back when they are not highlighted.
		 if (position == 0 && highlightFirstItem == true) {
			 v.setBackgroundColor(context.getResources().getColor(R.color.list_focus));
		 } else {
			 v.setBackgroundDrawable(mDefaultBackground != null ? mDefaultBackground.newDrawable() : null);
		 }
		 // get the Travelitem
		 TravelItem item = getItem(position);
		 // set Headline
		 ((TextView)v.findViewById(R.id.menu_screen_search_header)).setText(item.getHeadline()); 
		 ((TextView)v.findViewById(R.id.menu_screen_search_cat)).setText(item.getCat());
		 return v;
	}
	
	public void addItems(List<TravelItem> more) {
        // Null or empty input changes nothing and does not refresh the view.
        if (more != null && !more.isEmpty()) {
            mTravelItems.addAll(more);
            notifyDataSetChanged();
        }
	}
	
	/**
	 * Only stores the flag; rows pick it up on their next getView, since no refresh is triggered
	 * here.
	 */
	public void highlightFirstItem(boolean highlightItem)
	{
	  highlightFirstItem = highlightItem;
	}
}
