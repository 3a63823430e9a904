/*
 * Shows the destination search as a dialog with a fixed search_label title, and makes checkTablet
 * answer false whatever the device is.
 */
package com.wellatix.android.guide.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.SearchOtherDestinationsActivity;

public class SearchOtherDestinationsDialogActivity extends SearchOtherDestinationsActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// findViewById returns null when the current layout has no view with that id; both lookups
		// are checked so the screen still opens without a header or title.
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.header);
		if (layout!=null) 
			layout.setVisibility(View.VISIBLE);
		TextView title = (TextView)findViewById(R.id.title);
		if (title!=null)
			title.setText(R.string.search_label);
	}
	
	
	@Override
	protected boolean checkTablet() {		
		// Always false here, for any device.
		return false;
	}
	
}
