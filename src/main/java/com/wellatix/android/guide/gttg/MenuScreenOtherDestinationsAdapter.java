/*
 * Adapter for a destination list where each row is either a section header or a destination item.
 * Items show an icon, category, headline and, if enabled, a distance. The icon is a bundled
 * drawable found by name where one exists. Otherwise, when a callback was given, an ImageReceiver
 * loads a remote thumbnail into the row.
 */
package com.wellatix.android.guide.gttg;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.helper.ImageReceivedCallback;
import com.wellatix.android.guide.helper.ImageReceiver;
import com.wellatix.android.guide.menuadapter.AbstractLocationAwareAdapter;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;
import java.util.Locale;

public class MenuScreenOtherDestinationsAdapter extends
		AbstractLocationAwareAdapter {

	/**
	 * Stays null with the three-argument constructor, and then rows without a bundled drawable get
	 * no icon.
	 */
	protected ImageReceivedCallback imageRenderCallback;

	public MenuScreenOtherDestinationsAdapter(final Context context,
			final int textViewResourceId, final List<TravelItem> travelItems) {
		super(context, textViewResourceId, travelItems);
	}

	/**
	 * Items without a bundled image get their thumbnail from
	 * image_url_destination_thumbnail/<partner id without "_">/<code> through the callback.
	 */
	public MenuScreenOtherDestinationsAdapter(final Context context,
			final int textViewResourceId, final List<TravelItem> travelItems,
			ImageReceivedCallback imageRenderCallback) {
		this(context, textViewResourceId, travelItems);
		this.imageRenderCallback = imageRenderCallback;
	}

	// returns views for each list item
	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		// Reused rows keep the visibility and image of their previous item, so both branches below
		// set header and item visibility explicitly.
		View v = null;
		if (null == convertView) {
			// we don't have a view to reuse so we have to create a new one
			final LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.menu_screen_other_guides, parent, false);
		} else {

			// we already have a view which we cast and reuse (optimization)
			v = convertView;
		}

		TravelItem item = getItem(position);

		// Rows whose category equals SECTION_ITEM are headers, with the item type as header text.
		if (item.getCat() != null
				&& item.getCat().equals(OtherTravelGuidesActivity.SECTION_ITEM)) {

			((TextView) v.findViewById(R.id.menu_screen_section_header))
					.setText(item.getType());
			((TextView) v.findViewById(R.id.menu_screen_section_header))
					.setVisibility(View.VISIBLE);
			v.findViewById(R.id.menu_screen_section_item).setVisibility(
					View.GONE);
		} else {
			v.findViewById(R.id.menu_screen_section_header).setVisibility(
					View.GONE);
			v.findViewById(R.id.menu_screen_section_item).setVisibility(
					View.VISIBLE);

			ImageView img = (ImageView) v.findViewById(R.id.menu_screen_2_icon);
			// Cleared first so a recycled row does not show the previous icon while a thumbnail is
			// loading or when none exists.
			img.setImageDrawable(null);

			int imageResource = this.findImageResource(item);
			if (imageResource != 0) {
				img.setImageResource(imageResource);
			} else if (imageRenderCallback != null) {
				String partner = getContext().getString(R.string.app_partner_id).replace("_", "");
				new ImageReceiver(getContext().getString(R.string.image_url_destination_thumbnail) + "/" + partner + "/" + item.getCode(),
						imageRenderCallback, img, getContext());
			}

			((TextView) v.findViewById(R.id.menu_screen_2_header)).setText(item
					.getCat());

			((TextView) v.findViewById(R.id.menu_screen_2_cat)).setText(item
					.getHeadline());

			// When the item has no latitude, the distance view is hidden instead of left showing a
			// stale value.
			if (mShowDistance) {
				TextView textView = (TextView) v
						.findViewById(R.id.menu_screen_2_distance);
				if (item.getLatitude() != null) {
					textView.setText(item.getDistanceFormatted());
					textView.setVisibility(View.VISIBLE);
				} else {
					textView.setVisibility(View.GONE);
				}
			}
		}

		return v;
	}

	@Override
	public TravelItem getItem(final int index) {
		return super.getItem(index);
	}

	/**
	 * Returns 0 when the item has no image or no drawable matches, since getIdentifier returns 0
	 * for unknown names. Example: language en, partner id 12, code 12_rome_en. The first try is
	 * img_12_rome_en_img_main_menu. The second strips "_en" and swaps "12_" for "50_", giving
	 * img_50_rome_img_main_menu.
	 */
	protected int findImageResource(TravelItem item) {

		int imageResource = 0;
		String language = Locale.getDefault().getLanguage();
		if (item.getImage() != null) {
			Log.d("Image", "img_"
					+ item.getCode().replace("_" + language, "")
					+ "_img_main_menu");

			// first try with partner and language
			imageResource = getContext()
					.getResources()
					.getIdentifier(
							"img_" + item.getCode() + "_img_main_menu",
							"drawable", getContext().getPackageName());

			if (imageResource == 0) {
				// second try without language and with the default partner prefix
				String designatedResource = "img_"
						+ item.getCode().replace("_" + language, "")
						+ "_img_main_menu";
				String partner = getContext().getResources().getString(
						R.string.app_partner_id);
				designatedResource = designatedResource.replace(partner + "_",
						"50_");

				imageResource = getContext()
						.getResources()
						.getIdentifier(designatedResource, "drawable",
								getContext().getPackageName());
			}

		}
		return imageResource;
	}

}
