/*
 * Shows a TravelItem passed in the "tlc.travelitem" intent extra as a simple dialog, with its
 * headline and description.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.wellatix.android.guide.tlc.TravelItem;

public class TravelDetailDialog extends Activity {
	private TravelItem mTravelItem;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		mTravelItem = (TravelItem) intent.getExtras().get(
				"tlc.travelitem");
		init();

	}

	/**
	 * The category is used as the header only when the headline is null; an empty headline is
	 * still shown as is.
	 */
	void init() {
		setContentView(R.layout.main_dialog);
		((TextView) findViewById(R.id.detaildialogheader)).setText(mTravelItem
				.getHeadline() != null ? mTravelItem.getHeadline()
				: mTravelItem.getCat());
		((TextView) findViewById(R.id.detaildialogtext)).setText(mTravelItem
				.getDescription());
	}

}
