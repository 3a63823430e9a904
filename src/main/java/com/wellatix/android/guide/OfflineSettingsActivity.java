package com.wellatix.android.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.wellatix.android.guide.dialogs.OfflineVectorMapsforgeSettingsActivity_Dialog;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.TabletHelper;

import java.io.File;

/**
 * This activity is meant to forward the user to the matching (dialog) activity, depending on 
 * whether there is an offline package or not. 
 */
public class OfflineSettingsActivity extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		String fullpack = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);
		String tilefile = fullpack + "/offmaps_tiles.tlc";
				
		Intent intent;
		if (new File(this.getFilesDir() ,tilefile).exists())
		{
			intent = new Intent(this, OfflineTileSettingsActivity.class);
		}
		else
		{
			intent = new Intent(this, OfflineVectorMapsforgeSettingsActivity.class);
			if (TabletHelper.isTablet(this)) {
				intent = new Intent(this, OfflineVectorMapsforgeSettingsActivity_Dialog.class);
			}
		}
		
		startActivity(intent);
		finish();
	}
}
