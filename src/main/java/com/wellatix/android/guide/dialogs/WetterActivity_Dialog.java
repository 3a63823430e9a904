/*
 * Shows the weather screen as a dialog: after the parent's onCreate the header is made visible
 * with mTitle, and initFooter is replaced with an empty body so no footer setup runs here.
 */
package com.wellatix.android.guide.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.WetterActivity;

public class WetterActivity_Dialog extends WetterActivity {

	@Override	
	public void onCreate(Bundle savedInstanceState) {		
		// The header is looked up after this so it comes from the layout set by then.
		super.onCreate(savedInstanceState);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.header);
		layout.setVisibility(View.VISIBLE);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(mTitle);
		
	}
	
	@Override
	protected void initFooter() {
		
	}	

	
}
