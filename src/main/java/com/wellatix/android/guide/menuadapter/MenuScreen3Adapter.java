package com.wellatix.android.guide.menuadapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;

/**
 * Adapter for list items, they are re-used to display items.
 * 
 */
public class MenuScreen3Adapter extends AbstractLocationAwareAdapter {

    /**
     * Creates the adapter.
     * 
     * @param context
     *            the context.
     * @param resource
     *            the layout to use.
     * @param items
     *            the items to display.
     */
    public MenuScreen3Adapter(final Context context, final int resource,
            final List<TravelItem> items) {
        super(context, resource, items);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {
        View v;
        // Rows are recycled here, since this layout holds no images.
        if (convertView == null) {
            // fill new view.
            v = LayoutInflater.from(getContext())
                    .inflate(R.layout.menu_screen_3, parent, false);
            v.setTag(R.id.menu_screen_3_header, v.getBackground());
        } else {
            // use existing view.
            v = convertView;
        }
        
        // highlight first item
        if (position == 0 && highlightFirstItem) {
        	// The layout's own background is restored for other positions, so a recycled view
        	// does not keep the highlight.
        	v.setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.list_focus)));
        } else {
        	v.setBackgroundDrawable((Drawable) v.getTag(R.id.menu_screen_3_header));
        }
        
        final TravelItem item = getItem(position);
        TextView headline = (TextView) v.findViewById(R.id.menu_screen_3_header);
        headline.setText(item.getHeadline());
        TextView cat = (TextView) v.findViewById(R.id.menu_screen_3_cat);
        cat.setText(item.getCat());        

        if (mShowDistance) {
            TextView distance = (TextView) v
                    .findViewById(R.id.menu_screen_3_distance);
            // Items without a latitude hide the distance field, so a recycled row does not show a
            // stale value.
            if (item.getLatitude() != null) {
                distance.setText(item.getDistanceFormatted());
                distance.setVisibility(View.VISIBLE);
            } else {
                distance.setVisibility(View.GONE);
            }
        }
        return v;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TravelItem getItem(int position) {
        return super.getItem(position);
    }
}
