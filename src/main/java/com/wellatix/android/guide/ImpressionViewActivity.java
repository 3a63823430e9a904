/*
 * Shows one impression image full-screen with no title bar, plus the travel item's image
 * description when it has one. The image is a drawable resource id passed as an extra or, when
 * that id is 0, a JPEG read from the app's files directory. Tapping the image closes the activity,
 * and it also finishes at once when no image source is given or reading the file throws.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;

public class ImpressionViewActivity extends Activity implements View.OnClickListener  {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window settings must come before setContentView in init, because window features
		// cannot be requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.init();
	}

	void init() {
		this.setContentView(R.layout.impression_view);
		
		TextView tv = (TextView) findViewById(R.id.impressiondescription);
		final TravelItem trav = (TravelItem) getIntent().getExtras().getSerializable(
				"tlc.travelitem");
		// The description view is changed only when both the item and its description are
		// non-null; otherwise it keeps its layout visibility.
		if (trav != null) {
			if (trav.getImgbeschreibung() != null) {
				tv.setText(trav.getImgbeschreibung());
				tv.setVisibility(tv.VISIBLE);
			}		
		}
		
		// An id of 0 means no drawable was passed, so the image is looked up by name.
		final int resId = getIntent().getIntExtra("imp.resourceid", 0);
		if (resId != 0) {
			final ImageView image = (ImageView) this .findViewById(R.id.impressionview);
			image.setImageResource(resId);
			image.setOnClickListener(this);
		} else {
			if (getIntent().getStringExtra("ImageName") != null) {
				Bitmap bitmap;
				try {
					// For content code C and ImageName N, the file read is filesDir/C/N.jpg.
					String pathName = TTG_App.loadProp(this,
							TTG_App.PROP_CONTENTCODE);
					pathName += "/";
					pathName += getIntent().getStringExtra("ImageName");
					pathName += ".jpg";
					bitmap = BitmapFactory.decodeFile(new File(getFilesDir(),
							pathName).getAbsolutePath());
					ImageView image = (ImageView) this
							.findViewById(R.id.impressionview);
					image.setImageBitmap(bitmap);
					image.setOnClickListener(this);
				} catch (Exception e) {
					Log.e("ImpressionViewActivity", "Could not load impression image", e);
					finish();
				}
			} else {
				finish();
			}
		}
	}

	@Override
	public void onClick(final View v) {
		finish();
	}
}
