package com.wellatix.android.guide;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Toast;

import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.AdHelper;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;

/**
 * Base of the grid start screens: the menu items become numbered cells ("start1", "start2", ...)
 * of R.layout.start instead of list rows.
 */
public abstract class StartActivityGrid_Base extends StartActivity implements SearchView.OnQueryTextListener {

	public abstract void initIconsAndActions();

	public abstract void initIconAndAction(int number, TravelItem travelItem);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPush();
		try {
			// with ads on, asks the billing service for the ad-free purchase (premium dialog if none)
			AdHelper.setupIabHelper(this);
		} catch (Exception e) {
			Log.e(getClass().getName(), "billing setup failed", e);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterPush();
		super.onDestroy();
	}

	@Override
	public void init() {
		initGridView();
	}

	protected void initGridView() {
		initProjectDisplayController();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			internetMessage = extras.getString("Internet");
		}
		setContentView(R.layout.start);
		setGridLayoutBackground();
		initDestinationImage();
		initIconsAndActions();
		if (internetMessage != null) {
			Toast.makeText(this, internetMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Items 10 to 12 fill the cells of the second row where the layout has them.
	 */
	void initIconAndActionSecondNavi(int number, TravelItem travelItem) {
		if (getResources().getIdentifier("start" + number, "id", getPackageName()) != 0) {
			initIconAndAction(number, travelItem);
		}
	}

	/**
	 * Uses the drawable made for this screen size, e.g. menu_background_1080_1920, when there is one.
	 */
	protected void setGridLayoutBackground() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int background = getResources().getIdentifier("menu_background_" + metrics.widthPixels + "_" + metrics.heightPixels, "drawable", getPackageName());
		if (background != 0) {
			findViewById(android.R.id.content).setBackgroundResource(background);
		}
	}

	protected void initDestinationImage() {
		String prefix = TTG_App.loadProp(this, TTG_App.PROP_MENU_IMAGE_PREFIX);
		File image = new File(getFilesDir(), TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE) + "/main_menu_image" + (prefix.equals("0") ? "" : prefix) + ".jpg");
		Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
		ImageView destinationImage = (ImageView) findViewById(R.id.destinationimage);
		if (bitmap != null && destinationImage != null) {
			destinationImage.setImageBitmap(bitmap);
		}
	}

	/**
	 * The grid has no push service: an app that uses one registers here.
	 */
	protected void initPush() {
	}

	protected void unregisterPush() {
	}

	/**
	 * Tells how the AR view works before it opens; "don't show again" stores PROP_AR_INFO=no.
	 */
	protected void showArInfo(final TravelItem travelItem) {
		new AlertDialog.Builder(this)
				.setMessage(R.string.ar_info)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(lookupContext(travelItem));
					}
				})
				.setNegativeButton(R.string.ar_info_off, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TTG_App.saveProp(getApplicationContext(), TTG_App.PROP_AR_INFO, "no");
						startActivity(lookupContext(travelItem));
					}
				}).show();
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		startActivity(intent);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
}
