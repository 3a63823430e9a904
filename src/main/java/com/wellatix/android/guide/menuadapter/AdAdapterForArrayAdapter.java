/*
 * Wraps a detail adapter and shows one 300 dp banner at row positionOfAd. The rows after the
 * banner are shifted down by one so they reach the delegate. getView, getItem and getCount use the
 * same mapping, and the choice to show ads is read once from AdHelper when the wrapper is built.
 * An empty delegate produces no banner row.
 */
package com.wellatix.android.guide.menuadapter;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.smartadserver.android.library.SASBannerView;
import com.wellatix.android.guide.content.Detail;
import com.wellatix.android.guide.helper.AdHelper;

import java.util.List;

public class AdAdapterForArrayAdapter extends ArrayAdapter<Detail> {

    //Detail Adapter
    Activity activity;
    SASBannerView mBannerView;
    ArrayAdapter<Detail> delegate;

    /**
     * Captured once in the constructor, so a later change in AdHelper does not affect this
     * instance.
     */
    boolean showAds = false;

    int positionOfAd = 1;

    public AdAdapterForArrayAdapter(Context context, int resource, List<Detail> list, ArrayAdapter<Detail> delegate) {
        super(context, resource, list);
        this.delegate = delegate;
        // The context must be an Activity, or this cast throws.
        activity = (Activity)context;
        showAds = AdHelper.isShowAds(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!showAds)
            return delegate.getView(position, convertView, parent);

        // A recycled banner must not be passed to the delegate as its own row.
        if (convertView instanceof SASBannerView)
            convertView = null;

        if (position == positionOfAd) {
            // A new banner is built on each bind of the ad row; it fills the width and is 300 dp
            // tall.
            mBannerView = new SASBannerView(activity);
            int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, activity.getResources().getDisplayMetrics());
            mBannerView.setLayoutParams(new AbsListView.LayoutParams(-1, height));
            mBannerView.loadAd(65079, "YOUR_PAGE_ID", 26098, true, "");
            return mBannerView;
        }else {
            // Example with positionOfAd 1: row 0 maps to delegate 0, row 1 is the banner, and row
            // 2 maps to delegate 1.
            if (position < positionOfAd)
                return delegate.getView(position, convertView, parent);
            else
                return delegate.getView(position - 1, convertView, parent);
        }
    }

    @Override
    public Detail getItem(int position) {
        // Like getView, this shifts for the banner row; the banner row itself has no item.
        if (showAds && delegate.getCount() > 0) {
            if (position == positionOfAd)
                return null;
            if (position > positionOfAd)
                position--;
        }
        return delegate.getItem(position);
    }

    @Override
    public int getCount() {
        if (!showAds || delegate.getCount() == 0)
            return delegate.getCount();

        // One extra row is counted for the single banner; an empty detail counts none.
        return delegate.getCount() + 1;
    }
}
