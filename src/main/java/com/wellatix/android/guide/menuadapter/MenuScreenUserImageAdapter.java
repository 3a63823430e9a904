/*
 * Adapter that lists a user's images as menu_screen_2 rows; the row at position count-1 is
 * replaced by a button that publishes all comments through the listener passed in. Image rows take
 * an icon from the inherited findImageResource. When decodeDrawableName finds no tn_ drawable,
 * they load a thumbnail file from internal storage, or fall back to downloading it with
 * ImageReceiver. Headline, category and, when enabled, distance are filled as in the other menu
 * adapters.
 */
package com.wellatix.android.guide.menuadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.ImageReceivedCallback;
import com.wellatix.android.guide.helper.ImageReceiver;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.util.List;

public class MenuScreenUserImageAdapter extends MenuScreen2Adapter {
	
	private static final long serialVersionUID = 1L;
	@SuppressWarnings("unused")
	private TravelItem highlightItem;
	/**
	 * Set only in the constructor, so it does not follow list changes; the button sits at count-1,
	 * so count 5 makes position 4 the button and positions 0 to 3 image rows.
	 */
	private int count = 0;
	View.OnClickListener clickL;
	
	
	
	public MenuScreenUserImageAdapter(Context context, int textViewResourceId,
			List<TravelItem> users, ImageReceivedCallback imageRenderCallback, String iconSource, int count, View.OnClickListener clickL) {
		super(context, textViewResourceId, users, imageRenderCallback, iconSource);
		mainTravelItem = readMainTravelItem(context);
		this.clickL = clickL;
		this.count = count;
		Log.d("MenuScreenMyGuideAdapter", "MenuScreenMyGuideAdapter");
	}

	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View v = convertView;	
		// The button position is checked first, so getItem is never called for it.
		if(count-1 == position)
		{
		  v = LayoutInflater.from(getContext()).inflate(R.layout.button_list, parent, false);
		  ((Button)v.findViewById(R.id.new_my_guide)).setText(getContext().getResources().getString(R.string.publish_all_comments));
		   ((Button)v.findViewById(R.id.new_my_guide)).setOnClickListener(clickL);
		   ((Button)v.findViewById(R.id.new_my_guide)).setVisibility(View.VISIBLE);
		  // Hidden when there are no images to publish.
		  if(getCount() <= 1)
		  {
		    ((Button)v.findViewById(R.id.new_my_guide)).setVisibility(View.GONE);
		  }
			return v;
		}
		else
		{
		
		 View v1 = convertView;


		 // Both row kinds are inflated fresh on every call, so convertView is not reused.
		 v1 = LayoutInflater.from(getContext()).inflate(R.layout.menu_screen_2, parent, false);


		 // get the Travelitem
		 TravelItem item = getItem(position);

		 // set Image
		 
		 ImageView iconView = (ImageView)v1.findViewById(R.id.menu_screen_2_icon);
	
		 Log.d("Source", iconSource);
		
		 Log.d("Image", " "+ item.getImage());
		 Log.d("Icon", " "+ item.getIcon());
		
		 Log.d("pConvertView", v1.toString());
		 int drawable_id = findImageResource(item);
		 
		 // With a zero id or no icon view, the freshly inflated layout keeps its own image.
		 if (drawable_id != 0 && iconView != null)
		{
			iconView.setImageResource(drawable_id);
		} 

		 if (item.getImage() != null) {
			int res_id =  decodeDrawableName("tn_",item.getImage());
			Log.d("res-Id", " " + res_id);
			if (item.getImage() != null && res_id == 0 ) {
				
				try {
					
					String file;    
				    // Unlike the tour adapter, phones and tablets alike read
				    // contentCode/tn_<image>.jpg, decoded at full size.
				    file = TTG_App.loadProp(getContext(), TTG_App.PROP_CONTENTCODE) + "/tn_" + item.getImage() + ".jpg";
			           
				      
				    BitmapFactory.Options options = new BitmapFactory.Options();    
				    options.inSampleSize = 1;

				    // A missing or undecodable file makes decodeFile return null, so setDensity
				    // throws and the catch starts a download of the same tn_ name.
				    Bitmap bit = BitmapFactory.decodeFile(new File( getContext().getFilesDir(), file ).getAbsolutePath(), options);
				    
				    bit.setDensity(DisplayMetrics.DENSITY_MEDIUM);
				    
				    iconView.setImageBitmap(bit); 
				    
				} catch (Exception e) {
					Log.d("File I/O", "File tn_"+item.getImage() +".jpg not found trying to download the file");				
					// Built from the configured image base, the first content code of
					// mainTravelItem, "/all/tn_", the image name and ".jpg".
					String imageURL = getContext().getString(R.string.url_travelguide_images) + "content/"+mainTravelItem.getContentcodes()[0]+"/all/tn_" + item.getImage() + ".jpg";    	
					Log.d("Image", imageURL);
					new ImageReceiver(imageURL, imageRenderCallback, iconView, super.getContext());
				}
			}
		 } 
		

		//set Headline
		 ((TextView)v1.findViewById(R.id.menu_screen_2_header)).setText(item.getHeadline()); 


		 ((TextView)v1.findViewById(R.id.menu_screen_2_cat)).setText(item.getCat());

		 // display the distance if requested
		 if (mShowDistance) {
			 TextView distanceView = (TextView)v1.findViewById(R.id.menu_screen_2_distance);
			 if (item.getLatitude() != null) {
				distanceView.setText(item.getDistanceFormatted());
				distanceView.setVisibility(View.VISIBLE);
			 } else {
				distanceView.setVisibility(View.GONE);
			 }
		 }
		
		 return v1;
		}

	}
	
	@Override
	public boolean isEmpty() {
	 // Always false, so an AdapterView never swaps in its empty view for this adapter, even when
	 // it has no rows.
	 return false;	
	}
}
