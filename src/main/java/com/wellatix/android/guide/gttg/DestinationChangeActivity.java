/*
 * A TravelDetailActivity variant that swaps the usual detail footer for two destination-change
 * buttons: one to enter a code, one to pick from the saved otherDestinations.tlc list. Each button
 * wraps a synthetic TravelItem in a DisplayContext and starts the matching activity, using the
 * dialog version on tablets. The map footer appears only when TTG_App reports content as
 * available. The watchlist button is hidden, context and options menus are suppressed, and back
 * returns RESULT_OK with a force_finish extra.
 */
package com.wellatix.android.guide.gttg;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.TravelDetailActivity;
import com.wellatix.android.guide.dialogs.DestinationInputActivity_Dialog;
import com.wellatix.android.guide.dialogs.OtherTravelGuidesActivity_Dialog;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;

public class DestinationChangeActivity extends TravelDetailActivity {

	@Override
	protected void initFooter() {
		// The cast requires the application object to be TTG_App.
		TTG_App app = ((TTG_App) getApplicationContext());
		boolean isPackage = app.isContentAvilable();

		if (isPackage) {

		// A ViewStub can be inflated only once, because it removes itself from the layout, so this
		// footer setup must run once per view.
		ViewStub footerViewStub = (ViewStub) findViewById(R.id.footer_stub);
		footerViewStub.setLayoutResource(R.layout.footer_map);
		final View footer = footerViewStub.inflate();

		// set title
		TextView title = (TextView) footer.findViewById(R.id.footer_text);
		title.setText(this.getTitle());

		// adapt the map footer
		FooterHelper.adaptMap(this, footer, mTravelItem);
		}


	}

	@Override
	public void initDetailFooter() {

		Button contentdetailfooterwatchlistadd = (Button) findViewById(R.id.contentdetailfooterwatchlistadd);
		// INVISIBLE still reserves its space here; onResume later switches it to GONE.
		contentdetailfooterwatchlistadd.setVisibility(View.INVISIBLE);

		Button destinationdatainput = (Button) findViewById(R.id.destinationchange_code);
		destinationdatainput.setVisibility(View.VISIBLE);
		destinationdatainput.setText(R.string.travel_content_select_by_code);

		destinationdatainput.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		
				showCodeInputActivity();
			}
		});
		
		destinationdatainput = (Button) findViewById(R.id.destinationchange_list);
		destinationdatainput.setText(R.string.travel_content_select_by_list);
		destinationdatainput.setVisibility(View.VISIBLE);
		destinationdatainput.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		
				showDestinationListActivity();
			}
		});
		
	}
	
	private void showCodeInputActivity() {
		
		Intent intent = new Intent(this, DestinationInputActivity.class);
		
		if(TabletHelper.isTablet(getApplicationContext())){
			intent = new Intent(this, DestinationInputActivity_Dialog.class);
		}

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
	 * Starts DestinationDataInputActivity with the data-entry title; unlike the code path, it has
	 * no tablet dialog variant.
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
	
	
	private void showDestinationListActivity() {
		
		// create a DisplayContext
        TravelItem selItem = new TravelItem();
        selItem.setContent("otherDestinations");
        selItem.setHeadline("Alle Reiseziele");
        selItem.setScreentype("menu_screen_more_destinations");
        DisplayContext dc = new DisplayContext(selItem);
        
		// try to read Content
		try {
			// If reading fails, the trace is printed and dc keeps no items, but the list activity
			// still starts.
			TravelContent items = TravelContentRepository.readContent(getApplicationContext(), "otherDestinations.tlc", null); 
			dc.setItems(items);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		Intent intent = new Intent(this, OtherTravelGuidesActivity.class);
		if(TabletHelper.isTablet(getApplicationContext())){
			intent = new Intent(this, OtherTravelGuidesActivity_Dialog.class);
		}
		
		// pass the invoked activity the Title and the DisplayContext
		intent.putExtra("tlc.title", R.string.all_travel_destinations);
		intent.putExtra("tlc.displaycontext", dc);
		
		// DISABLE_HOME is forwarded only when the starting intent set it to true; getBoolean gives
		// false when the key is absent.
		if(getIntent().getExtras().getBoolean("DISABLE_HOME")){
			intent.putExtra("DISABLE_HOME", true);
		}
		
		startActivity(intent);
		
	}

    @Override
    protected void onResume() {
        super.onResume();
        Button addWatchlist = (Button) findViewById(R.id.contentdetailfooterwatchlistadd);
        // Runs on every resume, so the watchlist button stays collapsed even after the parent
        // class shows it.
        addWatchlist.setVisibility(View.GONE);
    }

	@Override
	public void onBackPressed() {
		Intent data = getIntent();
		// Reuses the incoming intent as the result and adds force_finish as the string "true", not
		// a boolean, so the caller must read it as a string.
		data.putExtra("force_finish", "true");
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

}
