/*
 * Shows a detail pane with an image, a headline and a description, and offers a map action that
 * swaps the detail area for a map. All inputs come from newInstance and live only in plain fields,
 * not in fragment arguments. onCreate reads the current travel item from the intent extras and
 * turns on the options menu only when the display context has location enabled.
 * onCreateOptionsMenu shows the map entry only if some listed item has a location.
 * onOptionsItemSelected builds an offline or online map fragment, puts it in the detail view and
 * marks the list pane as being in map view.
 */
package com.wellatix.android.guide.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.List;

public class TravelMenuFragmentDescription extends Fragment {

	private DisplayContext mDisplayContext;
	CharSequence desc;
	String headline;
	Drawable image;
	Intent mIntent;
	private List<TravelItem> travelItemList;
	protected TravelItem mTravelItem;

	/**
	 * Stores each argument directly in a field, so these values are present only when the fragment
	 * is built through this factory.
	 */
	public static TravelMenuFragmentDescription newInstance(DisplayContext displayContext,
			String title, String description, Drawable drawable,
			Intent mIntent, List<TravelItem> travelItemList) {
		TravelMenuFragmentDescription f = new TravelMenuFragmentDescription();
		f.mDisplayContext = displayContext;
		f.headline = title;
		f.desc = description;
		f.image = drawable;
		f.mIntent = mIntent;
		f.travelItemList = travelItemList;

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent or its extras may be null; then mTravelItem stays null and is passed on as
		// null to the map fragments later.
		if (mIntent != null && mIntent.getExtras() != null) {
			mTravelItem = (TravelItem) mIntent.getExtras().get("tlc.travelitem");
		}

		// With no display context, or with location disabled, no options menu is shown, so the map
		// action cannot be reached.
		if (mDisplayContext != null && mDisplayContext.isLocationEnabled()) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.travelmenufragmentdescription,
				container, false);

		((ImageView) v.findViewById(R.id.imageView1)).setImageDrawable(image);
		((TextView) v.findViewById(R.id.textView2)).setText(desc);
		TextView headlineTV = ((TextView) v.findViewById(R.id.textView1));
		// When no title was given, the activity title is used and also written back into the
		// field.
		if(headline == null){
			headline = (String) getActivity().getTitle();
		}
		headlineTV.setText(headline);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_detail, menu);
		MenuItem menuFav = menu.findItem(R.id.action_bar_fav);
		// The shared detail menu carries a favourite action, which this pane always hides.
		menuFav.setVisible(false);
		MenuItem mapsMenuItem = menu.findItem(R.id.menu_kartenansicht);
		if (null != mapsMenuItem) {
			// The map entry is visible if at least one item has a location, e.g. a list of three
			// where only the second has one makes it visible, while a null or empty list hides it.
			boolean hasLoc = false;
			if (travelItemList != null) {
				for (TravelItem tempItem : travelItemList) {
					if (tempItem.hasLocation()) {
						hasLoc = true;
					}
				}
			}
			if(!hasLoc){
				mapsMenuItem.setVisible(false);
			}else{
				mapsMenuItem.setVisible(true);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {

		case R.id.menu_kartenansicht:

			// The offline and online branches pick their source items the same way and differ only
			// in which map fragment they build.
			if (TabletHelper.isOffline(getActivity())) {

				Fragment offline_map_frag_tablet = null;

				// For the guide-list activity, or when there is no display context, the current
				// item is used with the given list. If no list was given, a one-element list
				// holding the current item is built, and that item may be null. Otherwise only the
				// context's source item is passed, with no list.
				if (getActivity() instanceof MyGuideListFragmentActivity
						|| null == mDisplayContext) {
					if (travelItemList == null) {
						travelItemList = new ArrayList<TravelItem>();
						travelItemList.add(mTravelItem);
					}
					offline_map_frag_tablet = TravelMenuOfflineMap_Fragment
							.newInstance(mTravelItem, travelItemList, null);
				} else {

					if (mDisplayContext.getmSourceTravelItem() != null)
						offline_map_frag_tablet = TravelMenuOfflineMap_Fragment
								.newInstance(
										mDisplayContext.getmSourceTravelItem(),
										null, null);
				}
				// If no map fragment could be built, the switch is left without a transaction, and
				// the method still returns true.
				if (offline_map_frag_tablet == null)
					break;
				FragmentManager offline_map_fragManger = getActivity()
						.getSupportFragmentManager();
				offline_map_fragManger
						.beginTransaction()
						.setCustomAnimations(android.R.anim.slide_in_left,
								android.R.anim.slide_out_right)
						.replace(R.id.detailview, offline_map_frag_tablet)
						.commit();

				// The fragment at R.id.listview may be one of three list types. Each cast is tried
				// in turn, a ClassCastException moves on to the next type, and the first match
				// gets isMapView set.
				try {
					TravelMenuList_Fragment listFrag = (TravelMenuList_Fragment) getActivity()
							.getSupportFragmentManager()
							.findFragmentById(R.id.listview);
					listFrag.isMapView = true;
				} catch (ClassCastException cce) {
					try {
						MyGuideListFragment listFrag = (MyGuideListFragment) getActivity()
								.getSupportFragmentManager().findFragmentById(
										R.id.listview);
						listFrag.isMapView = true;
					} catch (ClassCastException cce2) {
						Watchlist_Fragment listFrag = (Watchlist_Fragment) getActivity()
								.getSupportFragmentManager().findFragmentById(
										R.id.listview);
						listFrag.isMapView = true;
					}
				}
			} else {
				// Uses the same source selection as the offline branch, but builds the online map
				// fragment.
				Fragment map_frag_tablet = null;

				if (getActivity() instanceof MyGuideListFragmentActivity
						|| null == mDisplayContext) {
					if (travelItemList == null) {
						travelItemList = new ArrayList<TravelItem>();
						travelItemList.add(mTravelItem);
					}
					map_frag_tablet = TravelMenuOnlineMap_Fragment
							.newInstance(mTravelItem, travelItemList, null);
				} else {
					if (mDisplayContext.getmSourceTravelItem() != null) {
						map_frag_tablet = TravelMenuOnlineMap_Fragment
								.newInstance(
										mDisplayContext.getmSourceTravelItem(),
										null, null);
					}
				}
				if (map_frag_tablet == null)
					break;
				FragmentManager map_fragManger = getActivity()
						.getSupportFragmentManager();
				map_fragManger
						.beginTransaction()
						.setCustomAnimations(android.R.anim.slide_in_left,
								android.R.anim.slide_out_right)
						.replace(R.id.detailview, map_frag_tablet).commit();

				try {
					TravelMenuList_Fragment listFrag = (TravelMenuList_Fragment) getActivity()
							.getSupportFragmentManager()
							.findFragmentById(R.id.listview);
					listFrag.isMapView = true;
				} catch (ClassCastException cce) {
					try {
						MyGuideListFragment listFrag = (MyGuideListFragment) getActivity()
								.getSupportFragmentManager().findFragmentById(
										R.id.listview);
						listFrag.isMapView = true;
					} catch (ClassCastException cce2) {
						Watchlist_Fragment listFrag = (Watchlist_Fragment) getActivity()
								.getSupportFragmentManager().findFragmentById(
										R.id.listview);
						listFrag.isMapView = true;
					}
				}
			}
			break;

		default:
			break;
		}
		// Reports the item as handled for every id, including ids this method does not act on.
		return true;
	}
}
