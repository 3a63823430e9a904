/*
 * Shows user images as a list. initAdapter reads the "user_images" content, or falls back to every
 * item of the display context when that content has no item list. It then appends a placeholder
 * row, runs lookupContext on each item, and wraps them in a MenuScreenUserImageAdapter that uses
 * this activity as its callback. Any button click opens PublishAllCommentsDetailActivity.
 * initLocation does nothing.
 */
package com.wellatix.android.guide;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.wellatix.android.guide.menuadapter.MenuScreenUserImageAdapter;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;

public class UserImageActivity extends MyGuideListActivity {

	/* (non-Javadoc)
	 * @see com.wellatix.android.guide.MyGuideListActivity#initAdapter()
	 */
	@Override
	public void initAdapter() {
		try {
			List<TravelItem> travelItems = TravelContentRepository.readContent(this, "user_images").getTravelItems();
			if (travelItems==null){
				travelItems=mDisplayContext.getAllItems();
			}
			
			// The placeholder row has "-" in every text field and is always the last entry, so the
			// count passed to the adapter includes it; for three items it is 4.
			TravelItem lastRow = new TravelItem();
			lastRow.setDescription("-");
			lastRow.setCat("-");
			lastRow.setHeadline("-");
			travelItems.add(lastRow);

			for (TravelItem travelItem : travelItems) {
				lookupContext(travelItem);
			}
			
			mListAdapter = new MenuScreenUserImageAdapter(this, R.layout.menu_screen_2, travelItems , this, 
					mDisplayContext.getmSourceTravelItem().getIcon(), travelItems.size(), this);
			mListAdapter.setCallback(this);	
		} catch (Exception e) {
    		Log.e(MyGuideListActivity.class.getName(),"failed to init tlc list adapter",e);
		}
	}

	/* (non-Javadoc)
	 * @see com.wellatix.android.guide.MyGuideListActivity#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		try {
			Button b = (Button)view;
			
			
			Intent i = new Intent(this, PublishAllCommentsDetailActivity.class);
			startActivity(i);
		} catch (Exception e) {
		}
	}

	/* (non-Javadoc)
	 * @see com.wellatix.android.guide.MyGuideListActivity#initLocation()
	 */
	@Override
	void initLocation() {
	}
}
