/*
 * Builds the list of user-image items for a guide list pane and handles clicks in it. initAdapter
 * reads the "user_images" content, falls back to the display context's items, appends a
 * placeholder row and wraps the items in a MenuScreenUserImageAdapter. onClick either opens the
 * intro description in the detail pane or starts the publish-comments dialog activity.
 */
package com.wellatix.android.guide.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.wellatix.android.guide.MyGuideListActivity;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.dialogs.PublishAllCommentsDetailDialogActivity;
import com.wellatix.android.guide.menuadapter.MenuScreenUserImageAdapter;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.List;

public class UserImageFragment extends MyGuideListFragment {		
	
	
	@Override
	public void initAdapter() {
		try {
			List<TravelItem> items = TravelContentRepository.readContent(getActivity(), "user_images").getTravelItems();
			// If reading the content returns no list, every item of the display context is used
			// instead.
			if(items == null) items = mDisplayContext.getAllItems();
			// The placeholder has "-" in every text field and is added last, so the size passed to
			// the adapter is one more than the content items.
			TravelItem dummyItem = new TravelItem();
			dummyItem.setDescription("-");
			dummyItem.setCat("-");
			dummyItem.setHeadline("-");
			items.add(dummyItem);
			for (TravelItem travelItem : items) {
				lookupContext(travelItem);
			}
			mListAdapter = new MenuScreenUserImageAdapter(getActivity(),	R.layout.menu_screen_2, items, this	,mDisplayContext.getmSourceTravelItem().getIcon(),items.size(), this);
			mListAdapter.setCallback(getActivity());
		} catch (Exception e) {
			Log.e(MyGuideListActivity.class.getName(), "failed to init tlc list adapter", e);
		}		
	}	
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.contentmaintext || v.getId() == R.id.contentmainexpand){
			Log.d("MyGuideListFrag","onclick maintest");
			// The intro opens only when it has both a description and an image name; otherwise the
			// click does nothing.
			if(mIntroItem.getDescription() != null && mIntroItem.getImage() != null){
				int resID = -1;
				Drawable headerImage = null;
				// getIdentifier returns 0 when no drawable has that name, which leaves headerImage
				// null.
				resID = getActivity().getResources().getIdentifier(mIntroItem.getImage(), "drawable", getActivity().getPackageName());
				if(resID != 0)
					headerImage = getResources().getDrawable(resID);
				List<TravelItem> items = new ArrayList<TravelItem>();
				// Only items with a location are passed to the description fragment.
				for (TravelItem item : mListAdapter.getmTravelItems()) {				
					if(item.hasLocation() )
						items.add(item);					
				}
				TravelMenuFragmentDescription fragment = TravelMenuFragmentDescription.newInstance(mDisplayContext,null, mIntroItem.getDescription(), headerImage, 
						lookupContext(mIntroItem), items);		
				
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailview, fragment).commit();
				
				getListView().clearChoices();
				getListView().clearFocus();
			}
			return;
		}
		// A view that is not a Button fails the cast and is ignored by the empty catch, so only
		// buttons start the dialog activity.
		try{
			Button b = (Button) v;
			Intent i = new Intent(getActivity(),PublishAllCommentsDetailDialogActivity.class);				
			startActivity(i);			
		}catch(Exception e){
					
		}
	
		
		
	}
	
	

	@Override
	void initLocation() {
		
	}

}
