/*
 * A LinearLayout that builds its children from an Adapter instead of scrolling or recycling like a
 * ListView. setAdapter registers an inner observer, and every data change clears the layout and
 * adds one child per adapter item. The old children are handed back in order as convertViews, and
 * invalidation removes all children.
 */
package com.wellatix.android.guide.menuadapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LinearListView extends LinearLayout {

    Adapter adapter;
    Observer observer = new Observer(this);

    public LinearListView(Context context) {
        super(context);

    }

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    /**
     * The adapter must be non-null; the old observer is unregistered so a replaced adapter no
     * longer rebuilds this view.
     */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }

        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        // Calling onChanged directly fills the layout at once instead of waiting for the first
        // data change.
        observer.onChanged();
    }



    private class Observer extends DataSetObserver {

        LinearListView listView;

        public Observer(LinearListView listView) {
            this.listView = listView;
        }

        @Override
        public void onChanged() {
            // The children are copied before removeAllViews so they can still be offered to
            // getView for reuse.
            List<View> recycledViews = new ArrayList<View>(listView.getChildCount());
            for (int i = 0; i < listView.getChildCount(); i++)
                recycledViews.add(listView.getChildAt(i));

            Iterator<View> iterator = recycledViews.iterator();

            listView.removeAllViews();

            // The per-item width is only logged; for an empty adapter it is 0, which avoids
            // dividing by zero.
            int width1Button = listView.adapter.getCount() > 0 ? listView.getWidth() / listView.adapter.getCount() : 0;
            Log.d("Breite ins" + listView.getWidth(), "Breite 1 Element" + width1Button);

            for (int i = 0; i < listView.adapter.getCount(); i++) {
                // Old child i is offered as the convertView for position i; positions beyond the
                // old child count get null and are inflated fresh.
                View view = iterator.hasNext() ? iterator.next() : null;
                listView.addView(listView.adapter.getView(i, view, listView));
            }
            super.onChanged();
        }

        @Override
        public void onInvalidated() {
            listView.removeAllViews();
            super.onInvalidated();
        }
    }
}
