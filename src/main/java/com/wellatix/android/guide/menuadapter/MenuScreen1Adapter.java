/*
 * Fills the first menu screen with one headline row per travel item, using the location-aware base
 * adapter. mEnabled is set to false, and each row's text height is reduced by a fixed amount.
 */
package com.wellatix.android.guide.menuadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;

/**
 * Adapter class for menu entries on first screen
 */
public class MenuScreen1Adapter extends AbstractLocationAwareAdapter {

    public static final int SIZE_DECREASE = 10;

    /**
     * Shared by all instances; -1 means no height has been recorded yet.
     */
    private static int mDefaultHeight = -1;

    public MenuScreen1Adapter(Context context, int resource, List<TravelItem> objects) {
        super(context, resource, objects);
        // Turns off the enabled flag that the base class sets to true.
        mEnabled = false;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView != null) {
            view = convertView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.menu_screen_1, parent, false);
        }

        TravelItem item = getItem(position);
        TextView menuText = (TextView) view.findViewById(R.id.menu_screen_1_text);
        menuText.setText(item.getHeadline());

        overrideLayoutHeight(menuText);
        return view;
    }


    public TravelItem getItem(int position) {
        return super.getItem(position);
    }

    public static void overrideLayoutHeight(TextView textView) {
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        // The first TextView seen stores its layout height, and every later call subtracts from
        // that stored value. Recycled rows therefore do not shrink again: a height of 60 becomes
        // 50 every time.
        if (mDefaultHeight == -1) {
            mDefaultHeight = params.height;
        }
        params.height = mDefaultHeight - SIZE_DECREASE;
    }

}
