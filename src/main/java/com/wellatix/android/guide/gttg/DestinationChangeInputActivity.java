/*
 * A TravelDetailActivity variant that repurposes the calendar footer button as a "select by code"
 * button opening DestinationInputActivity, with the standard otherDestinations DisplayContext. It
 * keeps the watchlist button hidden and suppresses the context and options menus. Unlike
 * DestinationChangeActivity, it offers no list option and no tablet dialog.
 */
package com.wellatix.android.guide.gttg;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.TravelDetailActivity;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.TravelItem;

public class DestinationChangeInputActivity extends TravelDetailActivity {

	@Override
	public void initDetailFooter() {

		Button contentdetailfooterwatchlistadd = (Button) findViewById(R.id.contentdetailfooterwatchlistadd);
		contentdetailfooterwatchlistadd.setVisibility(View.INVISIBLE);

		// Reuses the calendar button's slot for code entry rather than a dedicated button id.
		Button destinationdatainput = (Button) findViewById(R.id.contentdetailfootercalendar);
		destinationdatainput.setVisibility(View.VISIBLE);
		destinationdatainput.setText(R.string.travel_content_select_by_code);

		destinationdatainput.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		
				showCodeInputActivity();
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Button addWatchlist = (Button) findViewById(R.id.contentdetailfooterwatchlistadd);
		// Repeated on every resume, so the watchlist button stays GONE whatever the parent class
		// sets.
		addWatchlist.setVisibility(View.GONE);	

	}
	
	private void showCodeInputActivity() {
		
		Intent intent = new Intent(this, DestinationInputActivity.class);

		// create a DisplayContext
        TravelItem toSend = new TravelItem();
        toSend.setContent("otherDestinations");
        toSend.setHeadline("Reiseziel laden");
        toSend.setScreentype("menu_screen_more_destinations");
        DisplayContext dc = new DisplayContext(toSend);

		// pass the invoked activity the Title and the DisplayContext
		intent.putExtra("tlc.title", getString(R.string.travel_content_select_by_code));
		intent.putExtra("tlc.displaycontext", dc);
		startActivity(intent);
		
	}

	/**
	 * Opens the booking-data entry screen with its own title, using the same DisplayContext
	 * contents as the code path.
	 */
	private void showDataInputActivity() {
		
		Toast.makeText(this, "showDataInputActivity", Toast.LENGTH_SHORT);
		Intent intent = new Intent(this, DestinationDataInputActivity.class);

		// create a DisplayContext
        TravelItem toSend = new TravelItem();
        toSend.setContent("otherDestinations");
        toSend.setHeadline("Reiseziel laden");
        toSend.setScreentype("menu_screen_more_destinations");
        DisplayContext dc = new DisplayContext(toSend);

		// pass the invoked activity the Title and the DisplayContext
		intent.putExtra("tlc.title", getString(R.string.travel_content_select_by_data));
		intent.putExtra("tlc.displaycontext", dc);
		startActivity(intent);
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown on this screen.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

}
