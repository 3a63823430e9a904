/*
 * Shows the comment payment data screen as a dialog: once the parent's onCreate has run, the
 * header is made visible and titled with getTitle(), the activity's own title.
 */
package com.wellatix.android.guide.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatix.android.guide.PublishCommentPaymentDataActivity;
import com.wellatix.android.guide.R;

public class PublishCommentPaymentDataDialogActivity extends PublishCommentPaymentDataActivity {
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {		
		// Runs first so the header and title views can be found afterwards.
		super.onCreate(savedInstanceState);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.header);
		layout.setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.title)).setText(getTitle());
	}
}
