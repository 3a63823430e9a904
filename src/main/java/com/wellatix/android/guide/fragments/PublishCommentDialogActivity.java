/*
 * Shows the comment-publishing screen as a dialog: after the inherited setup it makes the header
 * visible, sets its title from the inherited mTitle, and defines an empty initFooter.
 */
package com.wellatix.android.guide.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatix.android.guide.PublishCommentActivity;
import com.wellatix.android.guide.R;

public class PublishCommentDialogActivity extends PublishCommentActivity {

	@Override
	public void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);
		((RelativeLayout) this.findViewById(R.id.header)).setVisibility(View.VISIBLE);
		((TextView)this.findViewById(R.id.title)).setText(mTitle);
	}
	
	void initFooter() {
		// no footer in the dialog
	}
}
