/*
 * Extends the screen 2 row adapter for a list whose row at position count - 1 is a button wired to
 * the click listener given to the constructor. Other rows are built like screen 2 rows, with two
 * differences. A local file is tried whenever the item has an image name and no bundled tn_
 * drawable. Download URLs use the first content code of mainTravelItem, which the constructor
 * reads from the bundled main content.
 */
package com.wellatix.android.guide.menuadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.ImageReceivedCallback;
import com.wellatix.android.guide.helper.ImageReceiver;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.util.List;

/**
 * Adapter for list items.
 * 
 */
public class MenuScreenMyGuideAdapter extends MenuScreen2Adapter {

	private static final long serialVersionUID = 1L;

	private TravelItem highlightItem;

	/**
	 * Row count supplied by the caller; the row at index count - 1 becomes the button, and no item
	 * is read for it.
	 */
	private int count = 0;

	/**
	 * Attached to the new_my_guide button each time the button row is inflated.
	 */
	View.OnClickListener clickL;

	public MenuScreenMyGuideAdapter(final Context context, final int resource,
			final List<TravelItem> items,
			ImageReceivedCallback imageRenderCallback, final String iconSrc,
			final int count, View.OnClickListener clickL) {
		super(context, resource, items, imageRenderCallback, iconSrc);
		// Null when the bundled main content cannot be read; only the download branch of getView
		// uses it.
		mainTravelItem = readMainTravelItem(context);
		this.clickL = clickL;
		this.count = count;
		Log.d("MenuScreenMyGuideAdapter", "MenuScreenMyGuideAdapter");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {

		View v;

		// the last row holds the button for a new guide
		if (count - 1 == position) {
			// The button row returns before getItem is called.
			v = LayoutInflater.from(getContext()).inflate(
					R.layout.button_list, parent, false);
			Button newChkButton = (Button) v.findViewById(R.id.new_my_guide);
			newChkButton.setOnClickListener(clickL);
			
			return v;
		}

		// fill new view.
		v = LayoutInflater.from(getContext()).inflate(
				R.layout.menu_screen_2, parent, false);
		final TravelItem item = getItem(position);
		ImageView picture = (ImageView) v.findViewById(R.id.menu_screen_2_icon);

		Log.d("Source", iconSource);
		Log.d("Image", " " + item.getImage());
		Log.d("Icon", " " + item.getIcon());
		Log.d("pConvertView", v.toString());
		int itemImageResource = findImageResource(item);

		// Here picture is null-checked before a bundled drawable is set on it.
		if (itemImageResource != 0 && picture != null) {
			picture.setImageResource(itemImageResource);
		}

		if ((item.getImage() != null)) {
			int res = decodeDrawableName("tn_", item.getImage());
			Log.d("res-Id", " " + res);
			// No icon name is required here, unlike the parent: any image name without a bundled
			// thumbnail tries the local file.
			if (item.getImage() != null && res == 0) {

				try {
					String path = (TTG_App.loadProp(getContext(),
							TTG_App.PROP_CONTENTCODE)
							+ "/tn_"
							+ item.getImage()
							+ ".jpg");

					// Always decoded at full size; there is no tablet variant here.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					File catImg = new File(getContext().getFilesDir(), path);
					// A missing or undecodable file gives null from decodeFile, so setDensity
					// throws and the catch builds the download URL.
					Bitmap bm = BitmapFactory.decodeFile(
							catImg.getAbsolutePath(), options);
					bm.setDensity(160);
					picture.setImageBitmap(bm);
					
				} catch (Exception e) {
					Log.d("File I/O", "File tn_" + item.getImage()
							+ ".jpg not found trying to download the file");

					// With base B, first content code m1 and image abc the URL is B followed by
					// content/m1/all/tn_abc.jpg, while the local path above used the stored
					// content code instead.
					String s = getContext().getString(R.string.url_content_images) + "content/"
							+ mainTravelItem.getContentcodes()[0] + "/all/tn_"
							+ item.getImage() + ".jpg";
					Log.d("Image", s);
					new ImageReceiver(s, imageRenderCallback, picture,
							super.getContext());
				}
			}
		}

		TextView headline = (TextView) v.findViewById(R.id.menu_screen_2_header);
		headline.setText(item.getHeadline());
		TextView cat = (TextView) v.findViewById(R.id.menu_screen_2_cat);
		cat.setText(item.getCat());
		if (mShowDistance) {
			TextView distance = (TextView) v.findViewById(R.id.menu_screen_2_distance);
			if (item.getLatitude() != null) {
				distance.setText(item.getDistanceFormatted());
				distance.setVisibility(View.VISIBLE);
			} else {
				distance.setVisibility(View.GONE);
			}
		}
		return v;
	}
}
