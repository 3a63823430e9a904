package com.wellatix.android.guide.menuadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;
import java.util.Map;

/**
 * Adapter for list items.
 * 
 */
public class MenuScreen1ExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Top level items.
     */
    private final List<TravelItem> mTopItems;
    /**
     * Child items.
     */
    private final Map<String, List<TravelItem>> mChildItems;
    /**
     * Layout inflater.
     */
    private final LayoutInflater mInflater;

    /**
     * Creates the adapter.
     * 
     * @param context
     *            the context.
     * @param items
     *            top level items.
     * @param extraItems
     *            child items.
     */
    public MenuScreen1ExpandableAdapter(final Context context,
            final List<TravelItem> items,
            final Map<String, List<TravelItem>> extraItems) {
        // The list and map are kept as given, not copied, so changes made by the caller show up
        // here once the list is refreshed.
        this.mTopItems = items;
        this.mChildItems = extraItems;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TravelItem getChild(final int groupPosition,
            final int childPosition) {
        return getChildTravelItem(groupPosition, childPosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        // The child id is its position inside its group, so children of different groups share
        // ids; only the group position tells them apart.
        return childPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getChildrenCount(final int groupPosition) {
        // A top item whose category has no entry in the map counts as having no children rather
        // than failing.
        final List<TravelItem> childList = this.getChildList(groupPosition);
        return childList != null ? childList.size() : 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getChildView(final int groupPosition,
            final int childPosition, final boolean isLastChild,
            final View convertView, final ViewGroup parent) {
        // Child rows use the same layout and binding as group rows; only the group flag differs,
        // and getView does not read it.
        return this.getView(this.getChild(groupPosition, childPosition),
                convertView, parent, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TravelItem getGroup(final int groupPosition) {
        return getTopTravelItem(groupPosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getGroupCount() {
        return this.mTopItems.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getGroupId(final int groupPosition) {
        // Group ids are positions, so with stable ids declared, reordering the top items changes
        // which item an id names.
        return groupPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getGroupView(final int groupPosition,
            final boolean isExpanded, final View convertView,
            final ViewGroup parent) {
        return this.getView(this.getGroup(groupPosition), convertView, parent, true);
    }

    /**
     * Returns a travel item as view.
     * 
     * @param item
     *            a travel item.
     * @param convertView
     *            the view to re-use.
     * @param parent
     *            the parent view.
     * @param group
     *            <code>true</code> for a group row, <code>false</code> for a child row.
     * @return the view to display.
     */
    public View getView(final TravelItem item, final View convertView,
            final ViewGroup parent, boolean group) {
        View view;
        if (convertView == null) {
            // fill new view.
        	view = this.mInflater.inflate(R.layout.menu_screen_1_expgroup,
                                                                parent,
                                                                false);
        } else {
            // use existing view.
            view = convertView;
        }
        // Group and child rows share one layout, so a recycled view of either kind has this text
        // view.
        TextView text = (TextView) view.findViewById(R.id.menu_screen_1_text);
        text.setText(item.getCat());
        // The item is stored as the tag so that click handlers can read it back from the row.
        view.setTag(item);
        // The height override runs after the text is set, so it acts on the final content.
        MenuScreen1Adapter.overrideLayoutHeight(text);
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isChildSelectable(final int groupPosition,
            final int childPosition) {
        return true;
    }

    /**
     * Returns a top level travel item.
     * 
     * @param groupPosition
     *            the top item position
     * @return a top level travel item.
     */
    private TravelItem getTopTravelItem(final int groupPosition) {
        return mTopItems.get(groupPosition);
    }

    /**
     * Returns the list of sub items for the top item at the given position.
     * 
     * @param groupPosition
     *            the top item position.
     * @return the list of sub items of the top item at the given position.
     */
    private List<TravelItem> getChildList(final int groupPosition) {
        final TravelItem topTravelItem = getTopTravelItem(groupPosition);
        // Children are looked up by the top item's category text, so two top items with the same
        // category share one child list.
        return mChildItems.get(topTravelItem.getCat());
    }

    /**
     * Returns a sub item of a top item.
     * 
     * @param groupPosition
     *            the top item position.
     * @param childPosition
     *            the sub item position
     * @return a sub item of a top item.
     */
    private TravelItem getChildTravelItem(final int groupPosition,
            final int childPosition) {
        final List<TravelItem> childList = getChildList(groupPosition);
        // An empty or missing list gives null instead of an index error; getChildrenCount reports
        // zero in that case, so the list view should not ask for such a child.
        if (childList == null || childList.isEmpty()) {
            return null;
        }
        return childList.get(childPosition);
    }    
}
