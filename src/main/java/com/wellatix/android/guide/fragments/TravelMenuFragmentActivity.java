/*
 * Hosts a TravelMenuList_Fragment in the list pane of the split layout. It styles the action bar
 * with Up navigation, and Up restarts the start activity with the activities above it cleared.
 * Results for request code 10001 are passed to AdHelper.
 */
package com.wellatix.android.guide.fragments;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.helper.AdHelper;
import com.wellatix.android.guide.helper.MenuHelper;

public class TravelMenuFragmentActivity extends FragmentActivity {
	final int RC_REQUEST = 10001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before init calls setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_bg)));
		init();
	}

	private void init() {
		setContentView(R.layout.tabletsplitview);
		
		TravelMenuList_Fragment menulist = TravelMenuList_Fragment.newInstance();

		getSupportFragmentManager().beginTransaction().replace(R.id.listview, menulist).commit();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			// Keeps the text from the last dot of the class name, such as ".StartActivity", and
			// resolves it in this app's package. CLEAR_TOP clears the activities above an existing
			// instance.
			Intent i = new Intent(this, MenuHelper.getStartActivity(this));

			String className = i.getComponent().getClassName();
			className = i.getComponent().getClassName().substring(className.lastIndexOf("."));
			i.setClassName(getPackageName(), getPackageName() + className);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				startActivity(i);
			} 
			catch (Exception e)
			{
				try
				{
					// On failure, the unmodified class is started without CLEAR_TOP. If that also
					// fails, the rewrite is tried again, and a third failure propagates.
					i = new Intent(this, MenuHelper.getStartActivity(this));
					startActivity(i);
				}
				catch (Exception e1)
				{
					className = i.getComponent().getClassName();
					className = i.getComponent().getClassName().substring(className.lastIndexOf(".")); 
					Log.e("Package", "classNameFor Intent: " + className);
					i.setClassName(getPackageName(), getPackageName() + className);
					startActivity(i);
					
				}
				
			}
		}
		// The return value still comes from the base class after Up is handled.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		if (requestCode == RC_REQUEST) {
			AdHelper.onResult(requestCode, responseCode, intent);
		}
	}

}
