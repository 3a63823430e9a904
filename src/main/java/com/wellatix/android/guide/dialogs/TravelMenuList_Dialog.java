/*
 * Shows the travel menu as a dialog. After the parent's onCreate it reads the title and a
 * DisplayContext from the intent extras "tlc.title" and "tlc.displaycontext", takes the intro item
 * from that context and shows the header. The header shows the title, the intro item's headline if
 * the title is null, or nothing if both are null.
 */
package com.wellatix.android.guide.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.TravelMenuActivity;
import com.wellatix.android.guide.tlc.DisplayContext;

public class TravelMenuList_Dialog extends TravelMenuActivity {

	@Override	
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Requires the intent to carry extras, with a DisplayContext under tlc.displaycontext;
		// neither is null-checked before use.
		mTitle = extras.getString("tlc.title");		
		
		// These assignments replace whatever super.onCreate put in mTitle, mDisplayContext and
		// mIntroItem.
		mDisplayContext = (DisplayContext)(extras.getSerializable("tlc.displaycontext"));
		mIntroItem = mDisplayContext.getIntroItem();		
		
		findViewById(R.id.header).setVisibility(View.VISIBLE);
		TextView title = (TextView)findViewById(R.id.title);
		if (mTitle!=null)
			title.setText(mTitle);
		else
			if (mIntroItem!=null)
				title.setText(mIntroItem.getHeadline());
	}

	@Override
	protected void onResume() {
		// Only calls the parent.
		super.onResume();
	}

	@Override	
	protected void initFooter() {		
	}		
}
