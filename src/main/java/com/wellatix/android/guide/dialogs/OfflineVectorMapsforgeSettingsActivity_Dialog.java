/*
 * Shows the offline vector map settings as a dialog: once the parent's onCreate has finished, the
 * header is made visible with mTitle, and initFooter is overridden with an empty body.
 */
package com.wellatix.android.guide.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatix.android.guide.OfflineVectorMapsforgeSettingsActivity;
import com.wellatix.android.guide.R;

public class OfflineVectorMapsforgeSettingsActivity_Dialog extends OfflineVectorMapsforgeSettingsActivity {

	@Override	
	public void onCreate(Bundle savedInstanceState) {		
		// Runs before the header lookups so the views exist in the current layout.
		super.onCreate(savedInstanceState);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.header);
		layout.setVisibility(View.VISIBLE);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(mTitle);
		
	}
	
	/**
	 * Empty override: the parent's footer setup is skipped here.
	 */
	@Override
	public void initFooter() {
		
	}	

	
}
