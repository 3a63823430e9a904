/*
 * Builds the same optional list header as HeaderHelper, but for a support ListFragment instead of
 * a ListActivity. It inflates a layout, fills the image from the files directory or a same-named
 * drawable and the description in its collapsed form, and adds the header to the fragment's list
 * only when either part has content. There is no network download and no click handling; the views
 * are only kept in fields. The fragment must be attached to an activity when setup runs, because
 * every context access goes through getActivity().
 */
package com.wellatix.android.guide.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;

@SuppressLint({ "NewApi", "InflateParams" })
public class HeaderHelperFragment {

	// Provides the list for the header and, through getActivity(), the context for inflating,
	// resources and files.
	ListFragment mListFragment;
	ImageView mExpandImage;
	ImageView mMainImage;
	TextView mMainText;

	public HeaderHelperFragment(ListFragment fragment) {
		mListFragment = fragment;
	}

	public static void hideApplicationHeader(Activity activity) {
		View header = activity.findViewById(R.id.header);
		if (header != null) {
			header.setVisibility(View.GONE);
		}
	}

	public void setupHeader(TravelItem item) {
		Log.d("HeaderHelperFragment", "setupHeader");
		if (item != null
				&& (item.getImage() != null || item.getDescription() != null)) {
			View headerLayout = LayoutInflater
					.from(mListFragment.getActivity()).inflate(
							R.layout.content_main_header, null);

			boolean mainHeader = false;

			// The |= form still runs initExpand when the image already counted, so both parts are
			// populated.
			mainHeader |= initImage(headerLayout, item);

			mainHeader |= initExpand(headerLayout, item);

			// header will be shown only if there is really any information in
			// it
			if (mainHeader) {
				// Passing false keeps the header unselectable in the list.
				mListFragment.getListView().addHeaderView(headerLayout, null,
						false);
			}
		}
	}

	public void setupHeaderWithAd(TravelItem item) {
		if (item != null
				&& (item.getImage() != null || item.getDescription() != null)) {
			View headerLayout = LayoutInflater
					.from(mListFragment.getActivity()).inflate(
							R.layout.content_main_header_ad, null);

			boolean mainHeader = false;

			mainHeader |= initImage(headerLayout, item);

			mainHeader |= initExpand(headerLayout, item);

			// header will be shown only if there is really any information in
			// it
			if (mainHeader) {
				mListFragment.getListView().addHeaderView(headerLayout, null,
						false);
			}
		}
	}

	// Returns true only when a local file or a drawable was applied; otherwise the image view is
	// hidden.
	private boolean initImage(View headerLayout, TravelItem contentItem) {
		boolean mainHeader = false;
		ImageView iv = (ImageView) headerLayout
				.findViewById(R.id.contentmainimage);

		if (iv != null) {
			if (contentItem.getImage() != null) {
				mainHeader = true;
				try {

					String name = TTG_App
							.loadProp(
									mListFragment.getActivity()
											.getApplicationContext(),
									TTG_App.PROP_CONTENTCODE)
							+ "/" + contentItem.getImage() + ".jpg";

					// A null result from decodeFile makes setDensity throw, which falls through to
					// the drawable lookup in the catch block.
					Bitmap bitmap = BitmapFactory.decodeFile(new File(
							mListFragment.getActivity()
									.getApplicationContext().getFilesDir(),
							name).getAbsolutePath());

					bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
					Log.e("density ",""+
							mListFragment.getActivity()
									.getApplicationContext().getResources().getDisplayMetrics().densityDpi);

					iv.setImageBitmap(bitmap);
					mMainImage = iv;

				} catch (Exception e) {
					int idRes = mListFragment.getActivity().getResources()
							.getIdentifier(contentItem.getImage(), "drawable",
									mListFragment.getActivity().getPackageName());
					if (idRes != 0) {
						iv.setImageResource(idRes);
						mMainImage = iv;
					} else {

						// With neither file nor drawable the image is hidden; no download is
						// started here.
						mainHeader = false;
					}
				}
			}

			if (mainHeader) {
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.GONE);
			}
		}

		return mainHeader;
	}

	// Sets the description with the minimized icon and "min" tag, but attaches no click listeners,
	// so nothing in this class changes that state afterwards.
	private boolean initExpand(View headerLayout, TravelItem contentItem) {
		boolean mainHeader = false;

		View layout = headerLayout.findViewById(R.id.contentmainheader);

        if (contentItem.getDescription() != null) {
            mainHeader = true;

            ImageView expandImage = (ImageView) headerLayout
                    .findViewById(R.id.contentmainexpand);
            expandImage.setTag("min");

            expandImage.setImageResource(R.drawable.expander_ic_minimized);
            mExpandImage = expandImage;

            TextView desc = (TextView) headerLayout
                    .findViewById(R.id.contentmaintext);
            desc.setText(contentItem.getDescription());
            mMainText = desc;

            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }

		return mainHeader;
	}
}
