/*
 * Puts banner ad rows into a list that is backed by another location-aware adapter. Each position
 * the list asks for is either a banner, placed every loopItemDistance rows or once at
 * positionOfAd, or it is shifted down to the matching delegate position for getItem and getView.
 * Location handling, sorting, the item list and removal are all forwarded to the delegate. A data
 * set observer on the delegate passes its changes on to this wrapper's observers. When AdHelper
 * reports that ads are off, every call goes straight to the delegate.
 */
package com.wellatix.android.guide.menuadapter;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.smartadserver.android.library.SASBannerView;
import com.wellatix.android.guide.helper.AdHelper;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;

public class AdAdapterForAbstractLocationAwareAdapter extends AbstractLocationAwareAdapter {

    Activity activity;
    AbstractLocationAwareAdapter delegate;
    SASBannerView mBannerView;

    /**
     * Switches between repeating ads (true) and a single ad at positionOfAd (false).
     */
    boolean loopAd = true;
    /**
     * In loop mode, row positions that are multiples of this value hold a banner.
     */
    int loopItemDistance = 10;

    int positionOfAd = 5;




    public AdAdapterForAbstractLocationAwareAdapter(Context context, int resource, List<TravelItem> items, AbstractLocationAwareAdapter delegate) {
        super(context, resource, items);
        this.delegate = delegate;
        // The context must be an Activity; any other context fails with a ClassCastException here.
        activity = (Activity)context;
        // The delegate holds the real data, so its changes (for example after a location update)
        // must refresh any list bound to this wrapper.
        delegate.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        // An empty wrapped list counts no banner, so the list shows its empty view.
        if (!AdHelper.isShowAds(activity) || delegate.getCount() == 0)
            return delegate.getCount();

        // In loop mode each block of loopItemDistance rows holds one ad and loopItemDistance - 1
        // items, so one ad is counted per started block of items. Example: 25 items gives ads at
        // 0, 10 and 20, so the count is 28.
        if (loopAd) {
            int numberWithAdds = delegate.getCount();
            for (int i = 0; i < delegate.getCount(); i += loopItemDistance - 1) {
                numberWithAdds ++;
            }
            return numberWithAdds;
        } else {
            // In single mode exactly one banner row is added.
            return  delegate.getCount() + 1;
        }

    }

    @Override
    public TravelItem getItem(int position) {
        if (!AdHelper.isShowAds(activity))
            return delegate.getItem(position);

        // Banner rows have no item, so callers get null for them.
        if (showAd(position))
            return null;

        if (loopAd) {
            // Integer division already rounds down, so ceil changes nothing; the banners at or
            // before this row are removed. Example: position 11 gives 11 - 1 - 1 = 9, and position
            // 1 gives 0.
            position -= (int)Math.ceil(position / loopItemDistance) ;
            position --;
        } else {
            // Rows after the single banner move up by one to reach their delegate index.
            if (position >= positionOfAd) {
                position --;
            }
        }

        return delegate.getItem(position);

    }

    @Override
    public long getItemId(int position) {
        return delegate.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!AdHelper.isShowAds(activity))
            return delegate.getView(position, convertView, parent);

        if (showAd(position)) {
            // A new banner view is created each time an ad row is bound; it fills the width (-1)
            // and is 50 dp tall.
            mBannerView = new SASBannerView(activity);
            int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics());
            mBannerView.setLayoutParams(new AbsListView.LayoutParams(-1, height));
            mBannerView.loadAd(65079, "YOUR_PAGE_ID", 12290, true, "");


            return mBannerView;
        }else {
            if (loopAd) {
                position = position - ((int) Math.ceil(position / loopItemDistance)) - 1;
            } else {
                if (position >= positionOfAd)
                    position--;
            }

            // A recycled banner is never handed to the delegate, which expects its own row layout.
            return delegate.getView(position, convertView instanceof SASBannerView ? null : convertView, parent);
        }


    }


    private boolean showAd(int position) {
        if (!AdHelper.isShowAds(activity))
            return false;

        if (loopAd) {
            // With a distance of 10, rows 0, 10, 20 and so on are banners.
            if (position % loopItemDistance == 0)
                return true;
        } else {
            if (position == positionOfAd)
                return true;
        }

        return false;
    }


    @Override
    public AbstractLocationAwareAdapter getOriginAdapter() {
        // Gives callers the wrapped adapter so they can reach the real item list.
        return delegate;
    }



    /*
    Methods that simply delegate to original abstractlocationawareadapter
     */

    @Override
    public List<TravelItem> getmTravelItems() {
        // The location state and item list live in the delegate, so this and the following
        // overrides forward to it instead of using the wrapper's own fields.
        return delegate.getmTravelItems();
    }

    @Override
    public void setmTravelItems(List<TravelItem> mTravelItems) {
        delegate.setmTravelItems(mTravelItems);
    }

    @Override
    public void setSortByDistance(boolean pSortByDistance) {
        delegate.setSortByDistance(pSortByDistance);
    }

    @Override
    public void setCallback(Activity pActivity) {
        delegate.setCallback(pActivity);
    }

    @Override
    public void init(LocationManager pLocationManager) {
        delegate.init(pLocationManager);
    }

    @Override
    public void enableLocationUpdates() {
        delegate.enableLocationUpdates();
    }

    @Override
    public void disableLocationUpdates() {
        delegate.disableLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        delegate.onLocationChanged(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        delegate.onProviderDisabled(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        delegate.onProviderEnabled(provider);
    }

    @Override
    void requestLocationUpdates() {
        delegate.requestLocationUpdates();
    }

    @Override
    public void updateBestProvider() {
        delegate.updateBestProvider();
    }

    @Override
    void updateLocation(Location pNewLocation) {
        delegate.updateLocation(pNewLocation);
    }

    @Override
    protected void sortByDistance() {
        delegate.sortByDistance();
    }

    @Override
    public void remove(TravelItem object) {
        // The delegate's change notice then reaches this wrapper through the observer registered
        // in the constructor.
        delegate.remove(object);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


}
