/*
 * Builds the rows of a list from TravelItem entries, inflating menu_screen_main only when no
 * recycled row is handed in and then choosing which child views show. An item with neither content
 * nor screen type becomes a blank row with all five text and image views hidden. For any other
 * item the icon name is looked up as a drawable through resolveIdentifier. A found icon gives the
 * first style (icon, main text, separator, list_bg); no icon gives the second style (arrow, second
 * text, list_bg_second). resolveIdentifier is public and static, so it can be called without an
 * adapter.
 */
package com.wellatix.android.guide.content;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;

public class StartAdapter extends ArrayAdapter<TravelItem> {

	public StartAdapter(Context context, int resource, List<TravelItem> items) {
		super(context, resource, items);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row may still carry the visibilities of another item, so each branch below
		// sets the visibility of all five child views again rather than only the ones it needs.
		View v = convertView;

		if (v == null) {
			LayoutInflater vi;
			vi = LayoutInflater.from(getContext());
			// Passing parent with attachToRoot false lets the layout parameters from the XML apply
			// while the list itself adds the row.
			v = vi.inflate(R.layout.menu_screen_main, parent, false);
		}
		TravelItem item = getItem(position);
		
		// The row is blanked only when both values are null; if either one is set, the item gets
		// one of the two visible styles.
		if (item.getContent()==null&&item.getScreentype()==null) {
			((TextView)v.findViewById(R.id.menu_screen_main_text)).setVisibility(View.GONE);
			((TextView)v.findViewById(R.id.menu_screen_main_text_second)).setVisibility(View.GONE);
			((TextView)v.findViewById(R.id.menu_screen_main_text_headline)).setVisibility(View.GONE);
			((ImageView)v.findViewById(R.id.menu_screen_main_icon)).setVisibility(View.GONE);					
			((ImageView)v.findViewById(R.id.menu_screen_main_trennstrich)).setVisibility(View.GONE);
		} else {
			ImageView image = (ImageView)v.findViewById(R.id.menu_screen_main_icon);
			// resId stays 0 when the item has no icon name, and 0 is what selects the arrow style
			// below.
			int resId = 0;
			if (item.getIcon()!=null) {
				resId = StartAdapter.resolveIdentifier(getContext().getResources(), item.getIcon(), getContext().getPackageName());			
			}
			if (resId!=0) {
				image.setImageResource(resId);
				((TextView)v.findViewById(R.id.menu_screen_main_text)).setVisibility(View.VISIBLE);
				((TextView)v.findViewById(R.id.menu_screen_main_text_second)).setVisibility(View.GONE);
				((TextView)v.findViewById(R.id.menu_screen_main_text_headline)).setVisibility(View.GONE);
				((ImageView)v.findViewById(R.id.menu_screen_main_icon)).setVisibility(View.VISIBLE);				
				((ImageView)v.findViewById(R.id.menu_screen_main_trennstrich)).setVisibility(View.VISIBLE);	
				((TextView)v.findViewById(R.id.menu_screen_main_text)).setText(item.getHeadline());
				// The separator is looked up by name at run time; getIdentifier gives 0 when no
				// drawable of that name exists in the package.
				int imageResource = getContext().getResources().getIdentifier("trennstrich", "drawable", getContext().getPackageName());
				((ImageView)v.findViewById(R.id.menu_screen_main_trennstrich)).setImageResource(imageResource);
				((LinearLayout)v.findViewById(R.id.menu_screen_main_list_item)).setBackgroundResource(R.drawable.list_bg);
				
			} else {
				// For example, an item whose icon is "museum" with neither img_museum nor museum
				// among the drawables reaches this branch with resId 0.
				image.setImageResource(R.drawable.menu_arrow);
				((TextView)v.findViewById(R.id.menu_screen_main_text)).setVisibility(View.GONE);
				((TextView)v.findViewById(R.id.menu_screen_main_text_second)).setVisibility(View.VISIBLE);
				((TextView)v.findViewById(R.id.menu_screen_main_text_headline)).setVisibility(View.GONE);
				((ImageView)v.findViewById(R.id.menu_screen_main_icon)).setVisibility(View.VISIBLE);					
				((ImageView)v.findViewById(R.id.menu_screen_main_trennstrich)).setVisibility(View.GONE);	
				((TextView)v.findViewById(R.id.menu_screen_main_text_second)).setText(item.getHeadline());			
				((LinearLayout)v.findViewById(R.id.menu_screen_main_list_item)).setBackgroundResource(R.drawable.list_bg_second);			
			}
		}
		
		return v;
	}

	/**
	 * Only forwards to ArrayAdapter.getItem, which already returns TravelItem through the generic
	 * type.
	 */
	@Override
	public TravelItem getItem(int position) {
		return super.getItem(position);
	}


    /**
     * Resolves a drawable by name, trying the img_ prefix first.
     */
    static public int resolveIdentifier(Resources resources, String imageName, String packageName) {
        try {
            // For imageName "museum" this first asks for drawable img_museum and, only if that
            // gives 0, for museum; 0 from both means no icon.
            int resId = resources.getIdentifier("img_" + imageName, "drawable", packageName);
            if (resId == 0) {
                // fall back to the name without img_ prefix
                resId = resources.getIdentifier(imageName, "drawable", packageName);
            }
            return resId;
        } catch (Resources.NotFoundException e) {
        	// The exception is logged with the name and turned into 0, the same value callers
        	// already read as no icon.
        	Log.e(StartAdapter.class.getName(), "failed to load icon: " + imageName, e);
            return 0;
        }		
    }
}
