/*
 * Shows the new-guide screen as a dialog by hooking into init rather than onCreate: after
 * super.init the header is shown with mTitle, and initFooter does nothing.
 */
package com.wellatix.android.guide.dialogs;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatix.android.guide.MyGuideNewActivity;
import com.wellatix.android.guide.R;

public class MyGuideNewActivity_Dialog extends MyGuideNewActivity {
	
	@Override
	protected void init() {
		// super.init runs first, so the header changes are applied after the parent's setup.
		super.init();
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.header);
		layout.setVisibility(View.VISIBLE);
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(mTitle);
	}	

	@Override	
	public void initFooter() {		
	}		
}
