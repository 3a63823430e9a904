/*
 * Hosts the watchlist list fragment in the split tablet layout, below an action bar whose home
 * button returns to the app's start activity. onCreate styles the action bar and calls init, which
 * puts a new Watchlist_Fragment in the list pane. Results that come back with RC_REQUEST are
 * passed on to AdHelper.
 */
package com.wellatix.android.guide.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.helper.AdHelper;
import com.wellatix.android.guide.helper.MenuHelper;

public class WatchlistFragmentActivity extends FragmentActivity{

	public WatchlistFragmentActivity(){
	}

	final int RC_REQUEST = 10001;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before init sets the content view.
		requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_bg)));
		init();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(this, MenuHelper.getStartActivity(this));
			// The substring keeps the leading dot, so "a.b.StartActivity" gives ".StartActivity",
			// which is then placed under this app's package name.
			String className = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
			intent.setClassName(getPackageName(), getPackageName() + className);
			// FLAG_ACTIVITY_CLEAR_TOP returns to an existing start activity by closing the
			// activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				startActivity(intent);
			} catch (Exception e) {
				// If the rewritten class cannot be started, the start activity class is tried as
				// returned, then rewritten once more as the last attempt.
				try {
					intent = new Intent(this, MenuHelper.getStartActivity(this));
					startActivity(intent);
				} catch (Exception e2){
					className = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
					Log.e("Package", "classNameFor Intent: " + className);
					intent.setClassName(getPackageName(), getPackageName() + className);
					startActivity(intent);
				}
			}    	
		}    
		// The home case also falls through to the superclass, so it does not report the item as
		// consumed here.
		return super.onOptionsItemSelected(item);
	}


	void init(){
		setContentView(R.layout.tabletsplitview);
		Watchlist_Fragment fragment = Watchlist_Fragment.newInstance();
		getSupportFragmentManager().beginTransaction().replace(R.id.listview, fragment).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RC_REQUEST) {
			AdHelper.onResult(requestCode, resultCode, data);
		}
	}	
}
