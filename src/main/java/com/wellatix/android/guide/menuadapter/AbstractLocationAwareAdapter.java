/*
 * Wraps a list of travel items in an ArrayAdapter that follows the device location and keeps each
 * item's distance current. init stores the LocationManager and calls updateBestProvider, which
 * picks an enabled provider, applies its last known fix and registers this adapter as listener on
 * the UI thread. Each fix goes through updateLocation, which on the UI thread updates the hosting
 * activity's title, passes the items and the fix to LocationHelper.calculateDistance, sorts by
 * distance when asked and notifies observers. setCallback must be called before init, since
 * provider selection and location handling both do nothing without the activity.
 */
package com.wellatix.android.guide.menuadapter;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.wellatix.android.guide.TravelMenuActivity;
import com.wellatix.android.guide.helper.LocationHelper;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

abstract public class AbstractLocationAwareAdapter extends ArrayAdapter<TravelItem> implements LocationListener, Serializable {

	/**
	 * Minimum distance in metres between updates, passed to requestLocationUpdates.
	 */
	private static final float UPDATE_DISTANCE = 50.0f;
	/**
	 * Minimum time in milliseconds between updates, passed to requestLocationUpdates.
	 */
	private static final long UPDATE_TIME = 10000;

	private LocationManager mLocationManager;
	/**
	 * Name of the provider chosen by updateBestProvider; null when no provider is enabled.
	 */
	private String mBestProvider;

	private Activity mTravelActivity;
	/**
	 * Set to true once a location has been applied; subclasses read it.
	 */
	protected boolean mShowDistance;
	protected boolean mSortByDistance = false;
	protected boolean mEnabled = true;
    protected boolean highlightFirstItem = false;


	/**
	 * The same list that is handed to the ArrayAdapter constructor; getCount reads its size.
	 */
	protected List<TravelItem> mTravelItems;


    public List<TravelItem> getmTravelItems() {
        return mTravelItems;
    }

    public void setmTravelItems(List<TravelItem> mTravelItems) {
        this.mTravelItems = mTravelItems;
    }

    public AbstractLocationAwareAdapter(Context context, int resource, List<TravelItem> items) {
		super(context, resource, items);
		mTravelItems = items;
	}

	public void setSortByDistance(boolean pSortByDistance) {
		mSortByDistance = pSortByDistance;
	}

	/**
	 * The activity is used to post work to the UI thread and, for a TravelMenuActivity, to update
	 * its title.
	 */
	public void setCallback(Activity pActivity) {
		mTravelActivity = pActivity;
	}

	/**
	 * If setCallback has not been called yet, updateBestProvider returns without choosing a
	 * provider or registering.
	 */
	public void init(LocationManager pLocationManager) {
		mLocationManager = pLocationManager;
		updateBestProvider();
	}


	public void enableLocationUpdates() {
		updateBestProvider();
	}

	public void disableLocationUpdates() {
		// The null check lets this run before init without failing.
		if (mLocationManager != null)
				mLocationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		updateLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Only a loss of the current provider matters: updates are removed, then another enabled
		// provider is chosen and registered.
		if (provider.equals(mBestProvider)) {
			disableLocationUpdates();
			updateBestProvider();
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		updateBestProvider();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	void requestLocationUpdates() {
		if (mLocationManager != null) {
			// Removing first drops any registration for a provider chosen earlier, so only
			// mBestProvider keeps delivering fixes.
			mLocationManager.removeUpdates(this);
			mLocationManager.requestLocationUpdates(mBestProvider, UPDATE_TIME, UPDATE_DISTANCE, this);
		}
	}

	public void updateBestProvider() {
		if (mLocationManager != null && mTravelActivity != null) {
			Criteria locationCritera = new Criteria();
			// An empty Criteria sets no requirements, and enabledOnly=true makes the result null
			// when every provider is off, which skips all of the registration below.
			mBestProvider = mLocationManager.getBestProvider(locationCritera, true);
			if (mBestProvider != null) {
				// Applying the cached fix right away lets distances show before the first new
				// update arrives.
				Location location = mLocationManager.getLastKnownLocation(mBestProvider);
				if (location != null) {
					mShowDistance = true;
					updateLocation(location);
				}

				// Registering update in UI Thread
				mTravelActivity.runOnUiThread(new Runnable() {
					public void run() {
						requestLocationUpdates();
					}
				});
			}
		}
	}

	void updateLocation(final Location pNewLocation) {
		if (pNewLocation != null && mTravelActivity != null) {
			// The update is posted because notifyDataSetChanged and the title change touch views
			// owned by the UI thread.
			mTravelActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (mTravelActivity instanceof TravelMenuActivity) {
						((TravelMenuActivity) mTravelActivity).updateTitle(pNewLocation);
					}
					mShowDistance = true;
					LocationHelper.calculateDistance(mTravelItems, pNewLocation);
					// Sorting happens after distances are recalculated, so the order reflects the
					// new location.
					if (mSortByDistance)
						sortByDistance();
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Sorts the items of the adapter by distance, using the sort
	 * function of the base class.
	 */
	protected void sortByDistance() {
		super.sort(new Comparator<TravelItem>() {
			public int compare(TravelItem itm1, TravelItem itm2) {
				// Items are ordered in ascending order of distance in metres, and
				// Integer.compareTo is used instead of subtracting the two values.
				return Integer.valueOf(itm1.getDistanceInMetre()).compareTo(Integer.valueOf(itm2.getDistanceInMetre()));
			}
		});
	}


    @Override
    public int getCount() {
        // The count comes from mTravelItems, not from the ArrayAdapter's own storage.
        return mTravelItems.size();
    }

    public void highlightFirstItem(boolean highlight) {
        highlightFirstItem = highlight;
    }

	public void addAll(TravelItem... items) {
		// On API levels 13 and below, each item is added one at a time through add.
		if (Build.VERSION.SDK_INT > 13) {
			super.addAll(items);
		} else {
			for (int i = 0; i < items.length; i++) {
				super.add(items[i]);
			}
		}
	}

	public void addAll(Collection<? extends TravelItem> collection) {
		if (Build.VERSION.SDK_INT > 13) {
			super.addAll(collection);
		} else {
			for (TravelItem item : collection) {
				super.add(item);
			}
		}
	}

    public AbstractLocationAwareAdapter getOriginAdapter() {
        // A plain adapter wraps nothing; the ad wrapper overrides this to return its delegate.
        return null;
    }



}
