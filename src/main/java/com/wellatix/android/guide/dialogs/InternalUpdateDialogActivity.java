/*
 * Shows the internal update screen as a dialog. After the parent's onCreate, the header layout is
 * made visible with the activity title as its text. The footer hook is left empty.
 */
package com.wellatix.android.guide.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.InternalUpdateActivity;

public class InternalUpdateDialogActivity extends InternalUpdateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so the lookups see whatever layout the parent has set.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.header);
		layout.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.title)).setText(getTitle());
	}

	/**
	 * Left empty so the dialog shows no footer; public like the parent's.
	 */
	@Override
	public void initFooter() {
	}
}
