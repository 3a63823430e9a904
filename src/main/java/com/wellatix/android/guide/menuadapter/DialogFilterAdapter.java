package com.wellatix.android.guide.menuadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.wellatix.android.guide.R;

import java.util.List;

/**
 * Adapter for showing CheckBoxes in the filter menu dialog
 */
public class DialogFilterAdapter extends ArrayAdapter<String> {

    /**
     * The height of every checkbox row is reduced by this many pixels.
     */
    public static final int SIZE_DECREASE = 10;

    /**
     * Static, so the first view measured sets the base height for all instances. Keeping the first
     * value stops the height from shrinking again each time a row is recycled.
     */
    private static int mDefaultHeight = -1;
    /**
     * The boolean array contains the information if the checkboxes are checked
     * or not.
     * If <code>filterSet[i]</code> is <code>true</code> the <code>i+1</code> checkbox is checked,
     * else it is not checked.
     */
    private boolean[] filterSet;

    /**
     * Main constructor
     *
     * @param context   the context
     * @param resource  the custom list item layout resource
     * @param objects   a list containing the descriptions for the checkboxes
     * @param _filterSet the boolean array
     */
    public DialogFilterAdapter(Context context, int resource, List<String> objects, boolean[] _filterSet) {
        super(context, resource, objects);
        filterSet = _filterSet;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView != null) {
            view = convertView;
        } else {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.dialog_filter_entry, parent, false);
        }

        String filterpoint = getItem(position);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.dialog_checkbox);
        checkBox.setText(filterpoint);
        // filterSet must have at least as many entries as there are items; the adapter writes back
        // into the caller's own array.
        checkBox.setChecked(filterSet[position]);

        /** onClickListener to change state in filterSet when checkbox is clicked */
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkbox1 = (CheckBox) view;
                // The position is found again from the label text, so duplicate labels would all
                // toggle the first matching entry.
                int pos = getPosition((String) checkbox1.getText());
                filterSet[pos] = !filterSet[pos];

            }
        });

        overrideLayoutHeight(checkBox);
        return view;
    }

    /**
     * Returns String (text description for the checkbox) at the position.
     */
    public String getItem(int position) {
        return super.getItem(position);
    }

    public static void overrideLayoutHeight(TextView textView) {
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        // This only works if the layout gives the row a fixed height; a value of -1 there would
        // clash with the "not yet measured" marker.
        if (mDefaultHeight == -1) {
            mDefaultHeight = params.height;
        }
        params.height = mDefaultHeight - SIZE_DECREASE;
    }

}
