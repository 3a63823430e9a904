/*
 * Adapter for a tour list shown in a PinnedSectionListView: even positions are pinned section
 * headers for tour steps, and odd positions are detail rows. Headers show a numbered icon built
 * from the item's filename. The header at focusedItem switches to a focus variant and records its
 * step number in the shared static lastFocusedItem. When an item has no bundled tn_ drawable,
 * detail rows try a thumbnail file in internal storage and start a download through ImageReceiver
 * if that file can't be decoded; they also show the description. getItemViewType uses the same
 * parity rule as getView, so view types line up with the rows actually built.
 */
package com.wellatix.android.guide.menuadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.halfbit.pinnedsection.PinnedSectionListView;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.ImageDisplayer;
import com.wellatix.android.guide.helper.ImageReceivedCallback;
import com.wellatix.android.guide.helper.ImageReceiver;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.util.List;

public class MenuScreenTourAdapter extends AbstractLocationAwareAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
	
	protected TravelItem mainTravelItem;
	
	/**
	 * Static, so one value is shared by every instance and outlives the adapter; it holds a step
	 * number parsed from a filename, not a list position.
	 */
	public static int lastFocusedItem = 0;
	
	// set the default Focus
	protected int focusedItem = 0;
	
	public static final int ITEM = 0;
	public static final int SECTION = 1;

	protected ImageReceivedCallback imageRenderCallback;
	protected String iconSource;
	

	public MenuScreenTourAdapter(Context context, int textViewResourceId,
			List<TravelItem> users, String iconSource) {
		super(context, textViewResourceId, users);
		this.iconSource = iconSource;
		// A missing thumbnail is downloaded for the main content and shown on the UI thread.
		mainTravelItem = MenuScreen2Adapter.readMainTravelItem(context);
		imageRenderCallback = new ImageReceivedCallback() {
			@Override
			public void onImageReceived(ImageDisplayer imageDisplayer) {
				// The ImageDisplayer is run on the main thread by posting it to the main looper,
				// whatever thread the callback came on; connection errors are ignored and the row
				// keeps its current image.
				new Handler(Looper.getMainLooper()).post(imageDisplayer);
			}

			@Override
			public void onConnectionError(Exception e) {
			}
		};
	}
	
	public int getFocusedItem() {
		return focusedItem;
	}
	
	/**
	 * Expects a list position, and only even values can match because only header rows compare
	 * against it; no refresh is triggered, so rows change on their next getView.
	 */
	public void setFocusedItem(int focusedItem) {
		this.focusedItem = focusedItem;
	}

	@Override 
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// even positions are section headers, odd positions are tour items
		boolean isSectionHeader = false;
		
		 // Position 0 would pass the modulo test too; either way 0, 2, 4 are headers and 1, 3, 5
		 // are detail rows.
		 if(position == 0){
		  isSectionHeader = true;
		 }
		 else if(position%2 == 0)
		 {
		  isSectionHeader = true;
		 }
		
		View v = convertView;

		TravelItem item = getItem(position);
		
		if(isSectionHeader ==  true){
		   // Header and detail rows are both inflated fresh on every call, so convertView is never
		   // reused.
		   v = LayoutInflater.from(getContext()).inflate(R.layout.menu_screen_tour_section, parent, false);
		  
		   if (item.getFilename() != null) {
			
			   ImageView numberImage =  (ImageView)v.findViewById(R.id.menu_screen_tour_numbericon);
			   ImageView focusnumberImage =  (ImageView)v.findViewById(R.id.menu_screen_tour_numbericon_focus);
			   
			   numberImage.setImageResource(getContext().getResources().getIdentifier("menu_icon_"+item.getFilename(), "drawable", getContext().getPackageName()));
			   focusnumberImage.setImageResource(getContext().getResources().getIdentifier("f_menu_icon_"+item.getFilename(), "drawable", getContext().getPackageName()));
			  
			   Log.d("Henrik", "View Pos angefragt: "+position+ " Fokus auf: "+focusedItem);
		  
			   if(position != focusedItem)
			   {
				 numberImage.setVisibility(View.VISIBLE);
				 focusnumberImage.setVisibility(View.GONE);
				 v.setTag("Nofocus");
			   }
			   if (position == focusedItem) {
				 
				 // The filename must be "tour_step_" followed by digits, so "tour_step_3" gives 3;
				 // any other text makes parseInt throw NumberFormatException out of getView.
				 lastFocusedItem = Integer.parseInt(item.getFilename().replace("tour_step_", ""));
				 numberImage.setVisibility(View.GONE);
				 focusnumberImage.setVisibility(View.VISIBLE);
				 v.setTag("Focus");
			   } 
		   } 
		   // decode the headline
		   ((TextView)v.findViewById(R.id.menu_screen_tour_header)).setText(item.getHeadline());  
		   // display the distance if requested
		   if (mShowDistance) {
			 TextView distanceView = (TextView)v.findViewById(R.id.menu_screen_tour_distance);
			 if (item.getLatitude() != null) {
				distanceView.setText(item.getDistanceFormatted());
				distanceView.setVisibility(View.VISIBLE);
			 } else {
				distanceView.setVisibility(View.GONE);
			 }
		   }
	    }
		if(isSectionHeader == false)
		{
		  v = LayoutInflater.from(getContext()).inflate(R.layout.menu_screen_tour, parent, false);
					
		  ImageView iconView = (ImageView)v.findViewById(R.id.menu_screen_tour_icon);
	
		  Log.d("Source", "MenuScreenTourAdapter "+iconSource);
		
		  Log.d("Image", "MenuScreenTourAdapter "+ item.getImage());
		  Log.d("Icon", "MenuScreenTourAdapter "+ item.getIcon());
			
		  findImageResource(item);
		
		  if (iconView == null) {
			  Log.d("Postition", "pos:"+position);
		  }
				
			if (item.getImage() != null) {
				// This path runs only when no bundled tn_ drawable exists and the item also has an
				// icon; when a bundled drawable does exist, the icon view is left as the layout
				// inflated it.
				int res_id =  decodeDrawableName("tn_",item.getImage());
				Log.d("res-Id", " " + res_id);
			if (item.getIcon() != null && item.getImage() != null && res_id == 0 ) {
				
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
				    
				    String contentCode = TTG_App.loadProp(getContext(), TTG_App.PROP_CONTENTCODE);
				    
				    // Phones read contentCode/tn_<image>.jpg from internal storage while tablets
				    // read the full contentCode/<image>.jpg; both are decoded at full size.
				    String file = contentCode + "/tn_" + item.getImage() + ".jpg";
		           
				    if (TabletHelper.isTablet(getContext()))
				    {
		              file = contentCode + "/" + item.getImage() + ".jpg";
		              options.inSampleSize = 1;
				    }
				    else
				    {
		              options.inSampleSize = 1;    
				    }
				    
					// decodeFile returns null for a missing or undecodable file, so setDensity
					// then throws and control moves to the download branch below.
					Bitmap bit = BitmapFactory.decodeFile(new File( getContext().getFilesDir(), file ).getAbsolutePath(), options);
				    
				    bit.setDensity(DisplayMetrics.DENSITY_MEDIUM);
				    
				    iconView.setImageBitmap(bit); 
				} catch (Exception e) {
					Log.d("File I/O", "File tn_"+item.getImage() +".jpg not found trying to download the file");
					if(mainTravelItem != null)
					{
					   if(mainTravelItem.getContentcodes() != null)
					   {
						  // The URL joins the configured image base, "content/", the main item's
						  // first content code, "/all/tn_", the image name and ".jpg"; nothing is
						  // fetched when the main item or its codes are null.
						  String imageURL = getContext().getString(R.string.url_travelguide_images) + "content/"+mainTravelItem.getContentcodes()[0]+"/all/tn_" + item.getImage() + ".jpg";    
					      Log.d("Image", imageURL);
					      new ImageReceiver(imageURL, imageRenderCallback, iconView, super.getContext());
					   }
				    }
				}
			        } 
			} 

			((TextView)v.findViewById(R.id.menu_screen_tour_description)).setText(item.getDescription());
			 
			// Seven lines' worth of description text in pixels: a 30 px text size gives 210, so in
			// a 1200 px tall list the last row's spacer becomes 990 px.
			int textsize = (int) (((TextView)v.findViewById(R.id.menu_screen_tour_description)).getTextSize()*7);
            if(position == getCount()-1)
            {
             View space = v.findViewById(R.id.menu_screen_tour_lastspace); 
			 ViewGroup.LayoutParams layoutParams = space.getLayoutParams();
			 
             layoutParams.height = parent.getMeasuredHeight()-textsize;
			 space.setLayoutParams(layoutParams);
			 space.setVisibility(View.VISIBLE);         
            }
		}
		return v;
	}
	

	@Override
	public TravelItem getItem(int pos) {
		return  super.getItem(pos);
	}
	
	/**
	 * Tries tn_<image>, then img_<icon>, then the bare icon name as drawables, and returns the
	 * first non-zero id, or 0 when none exists.
	 */
	protected int findImageResource(TravelItem item)
	{
		int resID = 0;
			
		  if (item.getImage() != null ) {
			 resID =  decodeDrawableName("tn_",item.getImage());}    
		  
		  if(resID == 0 && item.getIcon() !=null)
		  {
			          
		    int imageResource = this.getContext().getResources().getIdentifier("img_"+item.getIcon(), "drawable", this.getContext().getPackageName());
		
		    if(imageResource != 0){
		    	resID = imageResource;
		    }		       
		      
		    else
		    {	   
		      int iconResource = this.getContext().getResources().getIdentifier(item.getIcon(), "drawable", this.getContext().getPackageName());
		
		      if(iconResource != 0 )
		      {
		    	resID = iconResource;
		      }
		     }
		    
		  }
		  return resID;
	}
	

	/**
	 * Looks up the prefix plus the name as a drawable in this app's package, with a null prefix
	 * counting as none, and logs a warning when the lookup returns 0.
	 */
	protected int  decodeDrawableName(String prefix, String name) {
		    int rc =  getContext().getResources().getIdentifier((prefix == null ? "" : prefix) + name, "drawable", getContext().getPackageName());
		    
		    // not necessarily worth an error message.. in this case we'll just use the default..
		    if (rc == 0) {
		        Log.w(getClass().getName(), "failed to load drawable resource: " + name);
		    }
		    
		    return rc;
		 	
		} 
		
		@Override
		public int getItemViewType(int position) {
			
			int typeCategory = ITEM;
			 if(position == 0){
			  typeCategory = SECTION;
			 }
			 else if(position%2 == 0)
			 {
			  typeCategory = SECTION;
			 }
			 return typeCategory;
		}


		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public boolean isItemViewTypePinned(int viewType) {
			boolean pinned = false;
			 // Only SECTION rows are pinned at the top while scrolling.
			 if(viewType == SECTION){
		         
			  pinned = true;
			 }
			 else{
			  pinned = false; 
			 }
			 return pinned;
		}
	
}
