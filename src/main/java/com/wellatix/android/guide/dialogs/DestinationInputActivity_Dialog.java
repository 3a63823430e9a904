/*
 * Shows the destination input screen as a dialog: after the parent has set things up, it makes the
 * header bar visible and writes mTitle into it.
 */
package com.wellatix.android.guide.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.DestinationInputActivity;

public class DestinationInputActivity_Dialog extends DestinationInputActivity {

	@Override	
	public void onCreate(Bundle savedInstanceState) {		
		// Header and title are looked up only after super.onCreate, so they come from the layout
		// already in place.
		super.onCreate(savedInstanceState);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.header);
		layout.setVisibility(View.VISIBLE);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(mTitle);
	}
}
