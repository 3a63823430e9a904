/*
 * Shows the feedback screen as a dialog: after the parent's onCreate it makes the header visible
 * with mTitle, and initFooter is replaced by an empty body.
 */
package com.wellatix.android.guide.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatix.android.guide.FeedbackActivity;
import com.wellatix.android.guide.R;

public class Feedback_Dialog extends FeedbackActivity {

	@Override	
	public void onCreate(Bundle savedInstanceState) {		
		// The header lookups follow super.onCreate so they find views in the layout set by then.
		super.onCreate(savedInstanceState);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.header);
		layout.setVisibility(View.VISIBLE);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(mTitle);
		
	}
	
	/**
	 * With this empty body, the footer setup of FeedbackActivity does not run for this screen.
	 */
	@Override
	protected void initFooter() {
		
	}	

	
}
