package com.wellatix.android.guide.menuadapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;

/**
 * Weather list adapter: a row per item with a weather icon, a text and optional minimum and
 * maximum temperatures in degrees Celsius.
 */
public class MenuScreenWetterAdapter extends AbstractLocationAwareAdapter {
	

	public MenuScreenWetterAdapter(Context context,
			int textViewResourceId, List<TravelItem> users) {
		super(context, textViewResourceId, users);
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v==null) {
			v = LayoutInflater.from(getContext()).inflate(R.layout.menu_screen_wetter, parent, false);
		}
		// Get the data item for this position
		ImageView iconView = (ImageView)v.findViewById(R.id.menu_screen_wetter_icon);

		TravelItem item = getItem(position);

		int drawable_id = findImageResource(item);
		if (drawable_id != 0)
		{
			iconView.setImageResource(drawable_id);
		} else {
			// Clears the icon so a recycled row does not keep the image of an earlier item.
			iconView.setImageDrawable(null);
		}

		((TextView)v.findViewById(R.id.menu_screen_wetter_cat)).setText(item.getCat().replace("\\n", "")); 
		((TextView)v.findViewById(R.id.menu_screen_wetter_description)).setText(item.getDescription().replace("\\r\\n", ""));

		// Expects at least two entries: index 0 is the minimum and index 1 the maximum
		// temperature.
		String[] types = item.getTypes();
		// A null entry clears the field's text so a recycled row does not keep an earlier value.
		if (types[0] != null) {
			TextView view = (TextView)v.findViewById(R.id.menu_screen_wetter_type2);
			view.setText("Min. "+types[0] + "\u00B0C");
			view.setVisibility(View.VISIBLE);
		} else {
			((TextView)v.findViewById(R.id.menu_screen_wetter_type2)).setText("");
		}

		if (types[1] != null) {
			TextView view = (TextView)v.findViewById(R.id.menu_screen_wetter_type1);
			view.setText("Max. "+types[1].replace("\\n", "") + "\u00B0C");
			view.setVisibility(View.VISIBLE);
		} else {
			((TextView)v.findViewById(R.id.menu_screen_wetter_type1)).setText("");
		}

		return v;
	}
	
	@Override
	public TravelItem getItem(int pos) {
		return  super.getItem(pos);
	}

	private int findImageResource(TravelItem item)
	{
		// First tries "w_" plus the headline without the literal backslash n, then falls back to
		// the icon name.
		int res_id =  decodeDrawableName("w_",item.getHeadline().replace("\\n", ""));

		if(res_id == 0 && item.getIcon() !=null)
		{
			res_id = getContext().getResources().getIdentifier(item.getIcon(), "drawable", getContext().getPackageName());
		}
		return res_id;
	}

	/** 
	 * Dynamically finds the drawable.
	 * 
	 * @param prefix prefix such as "w_", may be null
	 * @param name name as given in xml without the prefix.
	 */
	private int decodeDrawableName(String prefix, String name) {
		int rc = getContext().getResources().getIdentifier((prefix == null ? "" : prefix) + name, "drawable", getContext().getPackageName());

		// not necessarily worth an error message.. in this case we'll just use the default..
		if (rc == 0) {
			Log.w(getClass().getName(), "failed to load drawable resource: " + name);
		}

		return rc;
	}
}
