/*
 * Shows the other travel guides as a dialog and refreshes their search data each time it is
 * created. After the parent's onCreate it clears the travel item map held by
 * SearchItems.getInstance(), sets its loaded flag to false, reloads the other travel guides and
 * raises the static hasToBeUpdated flag. It then shows the header with mTitle and a search icon
 * that opens the search.
 */
package com.wellatix.android.guide.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.OtherTravelGuidesActivity;
import com.wellatix.android.guide.provider.SearchItems;

public class OtherTravelGuidesActivity_Dialog extends OtherTravelGuidesActivity {

	@Override	
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		
		// The three calls run in this order on the SearchItems instance: clear the map, mark it
		// unloaded, then load the other travel guides using this activity's resources and package
		// name.
		SearchItems.getInstance().delmTravelItemMap();
		SearchItems.getInstance().setmLoaded(false);
		SearchItems.getInstance().ensureLoadedOtherTravelGuides(getResources(), getPackageName(),this);

		// A static flag set after the reload, so code reading SearchItems.hasToBeUpdated sees it
		// without holding an instance.
		SearchItems.hasToBeUpdated = true;
		
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.header);
		layout.setVisibility(View.VISIBLE);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(mTitle);
		
		ImageView search = (ImageView)findViewById(R.id.searchicon); 
		search.setVisibility(View.VISIBLE);
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// onSearchRequested is the Activity method that starts the search interface.
				onSearchRequested();
			}
		});
	}
	
	/**
	 * Empty, so the parent's footer setup is not run for this dialog.
	 */
	@Override
	protected void initFooter() {
		
	}
	
}
