/*
 * Adapter for simple route lists: each TravelItem becomes a menu_screen_2 row with an icon, a
 * headline in the cat_text color, its category and, optionally, its distance. The icon is the
 * drawable named exactly by the item's icon field. The constructor also reads the bundled raw main
 * content and keeps its first item as mainTravelItem.
 */
package com.wellatix.android.guide.menuadapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.helper.ImageReceivedCallback;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;

public class MenuScreenSimpleRouteAdapter extends AbstractLocationAwareAdapter {
	
	/**
	 * In this class the icon source is only written to the debug log.
	 */
	protected String iconSource;
	
	protected TravelItem mainTravelItem;
	

	public MenuScreenSimpleRouteAdapter(Context context,
			int textViewResourceId, List<TravelItem> users, ImageReceivedCallback imageRenderCallback, String iconSource) {
		super(context, textViewResourceId, users);
		this.iconSource = iconSource;
		TravelContent content = null;
		   try {
				
			// Any failure here, including an empty item list that makes get(0) throw, is printed
			// and swallowed, which leaves mainTravelItem null and the adapter still usable.
			content = TravelContentRepository.readContent(
					   context.getResources(),  R.raw.main, null);
			mainTravelItem = content.getTravelItems().get(0);
		
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		View v = convertView;

		LayoutInflater vi = LayoutInflater.from(getContext());

		if (v == null) {
			v = vi.inflate(R.layout.menu_screen_2, parent, false);
		}
		TravelItem item = getItem(position);
        
		ImageView iconView = (ImageView)v.findViewById(R.id.menu_screen_2_icon);
		
		Log.d("Source", iconSource);
		
		Log.d("Icon", " "+item.getIcon());
		
		// An id of 0 means no drawable was found; the icon is then cleared so a recycled row
		// shows no previous image.
		int drawable_id = findImageResource(item);
		if (drawable_id != 0)
        {
		    iconView.setImageResource(drawable_id);
        }
		else
        {
		    iconView.setImageDrawable(null);
        }

		 ((TextView)v.findViewById(R.id.menu_screen_2_header)).setText(item.getHeadline());
		 ((TextView)v.findViewById(R.id.menu_screen_2_header)).setTextColor(getContext().getResources().getColor(R.color.cat_text));
		 ((TextView)v.findViewById(R.id.menu_screen_2_cat)).setText(item.getCat()); 
 
		 // display the distance if requested
		 if (mShowDistance) {
			 TextView distanceView = (TextView)v.findViewById(R.id.menu_screen_2_distance);
			 if (item.getLatitude() != null) {
			    distanceView.setText(item.getDistanceFormatted());
			    distanceView.setVisibility(View.VISIBLE);
			 } else {
			    distanceView.setVisibility(View.GONE);
			 }
		 }
		 
		return v;
	}
	
	@Override
	public TravelItem getItem(int pos) {
		return  super.getItem(pos);
	}
	
	/**
	 * Resolves the icon name as a drawable in this app's package: an icon of "museum" gives the id
	 * of R.drawable.museum if that exists. A null icon or an unknown name gives 0, which getView
	 * treats as no image.
	 */
	protected int findImageResource(TravelItem item)
	{
		int resID = 0;
		  if(item.getIcon() !=null)
		  {
			  Resources res = this.getContext().getResources();
			  resID = res.getIdentifier(item.getIcon(), "drawable", this.getContext().getPackageName());
		  }
		 
		  return resID;
	}
}
