package com.wellatix.android.guide.ar;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beyondar.android.util.ImageUtils;
import com.beyondar.android.world.GeoObject;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds AR markers for travel items, rendering each marker's pin and title into a PNG under the
 * app's external files dir.
 */
public class DataSourceTIGeoObjects {

	Resources mRes;
	private List<TravelItem> mAllItems;
	private List<GeoObject> cachedMarkers = new ArrayList<GeoObject>();
	/**
	 * Static, so every instance shares the last bitmap loaded by createIcon.
	 */
	private static Bitmap icon;
	Activity mContext;
	private static final String TMP_IMAGE_PREFIX = "viewImage_";
	
	public DataSourceTIGeoObjects( Resources res, List<TravelItem> items, Activity context ){
		if (res == null)
			throw new NullPointerException();

		mAllItems = items;
		mRes = res;
		mContext = context;
		createIcon( res );
	}
	
	protected void createIcon(Resources res) {
		if (res == null)
			throw new NullPointerException();

		// Load the default pin icon
		icon = BitmapFactory.decodeResource(res,
				R.drawable.pinn_default);
	}
	
	private String getTmpPath(){
		return mContext.getExternalFilesDir(null).getAbsoluteFile() + "/tmp/";
	}
	
	/**
	 * Only the first amount items are considered; items with an empty title are skipped, so fewer
	 * markers can result.
	 */
	public List<GeoObject> getMarkers( int amount ){
		
		String dir = getTmpPath();
		cachedMarkers = new ArrayList<GeoObject>();
		
		// pos is incremented before use, so marker ids start at 1.
		int pos = 0;
		for (TravelItem item : mAllItems) {
			if (pos++ < amount) {
				
				// Look up the id of the drawable by the image name
				String identifier = "pinn_" + item.getFromForPinn();
				mRes.getIdentifier(identifier, "drawable", mContext.getPackageName());
				
				String title = item.getHeadline();
				// Titles longer than 15 characters are cut to 10, e.g. a 20-character headline
				// becomes its first 10.
				if ( title != null && title.length() > 15){
					title = title.substring(0, 10) ;
				}
				if (title != null && title.length() > 0) {
					// Create a GeoObject for each travel item
					TravelItemGeoObject go = new TravelItemGeoObject( pos );
					go.setGeoPosition(new Double(item.getLatitude().doubleValue()),
							new Double(item.getLongitude().doubleValue()));
					// Set the image for the object
					go.setImageResource(R.drawable.pinn_default );
					// Set the name
					go.setName(title);
					
					go.setTravelItem(item);
					
					// doing the marker image
					View view = mContext.getLayoutInflater().inflate(R.layout.ar_object_view, null);
					
					int avatar = mContext.getResources().getIdentifier("pinn_" + item.getFromForPinn(), "drawable", mContext.getPackageName());

					// getIdentifier returns 0 when no pinn_ drawable matches, so the default pin
					// is used.
					if (avatar == 0) {
                        avatar = R.drawable.pinn_default;
					}
						
					((ImageView) view.findViewById(R.id.geoObjectImage)).setImageResource(avatar);
					((TextView) view.findViewById(R.id.geoObjectName)).setText(title);

					try {
						// The marker id keeps file names apart for items with the same shortened title.
						String filename = TMP_IMAGE_PREFIX + pos + "_" + title + ".png";
						ImageUtils.storeView(view, dir, filename);
								
						go.setImageUri(dir + filename);
			            
					} catch (IOException e) {
						e.printStackTrace();
					}
							
					// Markers are rebuilt on each call; the returned list holds only this call's
					// markers.
					cachedMarkers.add(go);
					
				}
			} else {
				return cachedMarkers;
			}
		}
		
		return cachedMarkers;
	}
}
