/*
 * Builds an optional header above a ListActivity's list from a TravelItem's image and description,
 * and toggles how much of it is shown on clicks. Each setup method inflates its own layout, fills
 * the image through initImage and the text through initExpand or initWithoutExpand, and adds the
 * header only if one of them reports content. The image comes from the app's files directory
 * first, then from a drawable of the same name, and otherwise is downloaded on a background
 * ImageReceiver whose result is posted back to the UI thread through onImageReceived. The fields
 * keep the views that onClick later resizes or expands, so setup must run before any click
 * arrives.
 */
package com.wellatix.android.guide.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;

@SuppressLint({ "NewApi", "InflateParams" })
public class HeaderHelper implements OnClickListener,ImageReceivedCallback {

	// Supplies the list that receives the header and the context used for inflating, resources and
	// files.
	ListActivity mActivity;
	// Set by initExpand; its tag "min" or "max" records whether the description is collapsed.
	ImageView mExpandImage;
	// Set by initImage only when a file bitmap or drawable was applied; onClick compares the
	// clicked view against it.
	ImageView mMainImage;
	TextView mMainText;

	public HeaderHelper(ListActivity activity) {
		mActivity = activity;
	}

	public static void hideApplicationHeader(Activity activity) {
		View header = activity.findViewById(R.id.header);
		if (header != null) {
			header.setVisibility(View.GONE);
		}
	}

	public void setupHeader(TravelItem item) {
		// Nothing is inflated when the item is null or has neither an image nor a description.
		if (item != null && (item.getImage() != null || item.getDescription() != null)) {
			View headerLayout = LayoutInflater.from(mActivity).inflate(R.layout.content_main_header, null);

			boolean mainHeader = false;

			// The |= form still evaluates the second init call when the image already counted, so
			// the text part is filled either way.
			mainHeader |= initImage(headerLayout, item);

			mainHeader |= initExpand(headerLayout, item);

			// header will be shown only if there is really any information in
			// it
			if (mainHeader) {
				// Passing false keeps the header unselectable in the list.
				mActivity.getListView().addHeaderView(headerLayout, null, false);
			}
		}
	}

	public void setupGAIAHeader(TravelItem item) {
		if (item != null && (item.getImage() != null || item.getDescription() != null)) {
			View headerLayout = LayoutInflater.from(mActivity).inflate(R.layout.content_main_header_gaia, null);

			boolean mainHeader = false;

			mainHeader |= initImage(headerLayout, item);

            // Unlike setupHeader, the description is rendered as HTML and gets no expand icon or
            // click listeners.
            mainHeader |= initWithoutExpand(headerLayout, item);

			// header will be shown only if there is really any information in
			// it
			if (mainHeader) {
				mActivity.getListView().addHeaderView(headerLayout, null, false);
			}
		}
	}

    public void setupOneAppHeader(TravelItem item) {
        if (item != null && (item.getImage() != null || item.getDescription() != null)) {
            View headerLayout = LayoutInflater.from(mActivity).inflate(R.layout.content_main_header_oneapp, null);

            boolean mainHeader = false;

            mainHeader |= initImage(headerLayout, item);

            mainHeader |= initWithoutExpand(headerLayout, item);

            // header will be shown only if there is really any information in
            // it
            if (mainHeader) {
                mActivity.getListView().addHeaderView(headerLayout, null, false);
            }
        }
    }


	public void setupHeaderWithAd(TravelItem item) {
		if (item != null && (item.getImage() != null || item.getDescription() != null)) {
			View headerLayout = LayoutInflater.from(mActivity).inflate(R.layout.content_main_header_ad, null);

			boolean mainHeader = false;

			mainHeader |= initImage(headerLayout, item);

			mainHeader |= initExpand(headerLayout, item);

			// header will be shown only if there is really any information in
			// it
			if (mainHeader) {
				mActivity.getListView().addHeaderView(headerLayout, null, false);
			}
		}
	}

	// Returns true only when an image was applied here; a started download leaves the view hidden
	// and returns false, and ImageDisplayer makes it visible later.
	private boolean initImage(View headerLayout, TravelItem contentItem) {
		boolean mainHeader = false;
		ImageView iv = (ImageView) headerLayout.findViewById(R.id.contentmainimage);

		if (iv != null) {
			if (contentItem.getImage() != null) {
				mainHeader = true;
				try {

					// The local path is "<content code>/<image>.jpg" relative to the files
					// directory, e.g. image "castle" gives "<content code>/castle.jpg".
					String name = TTG_App.loadProp(mActivity.getApplicationContext(), TTG_App.PROP_CONTENTCODE) + "/" + contentItem.getImage() + ".jpg";

					// decodeFile returns null for a missing or undecodable file; the setDensity
					// call below then throws, which sends control to the drawable and download
					// fallbacks in the catch block.
					Bitmap bitmap = BitmapFactory.decodeFile(new File(mActivity
							.getApplicationContext().getFilesDir(), name)
							.getAbsolutePath());

					// Marking the bitmap as DENSITY_DEFAULT (160 dpi) makes the ImageView scale it
					// to the screen's density.
					bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                    Log.e("density ",""+
                            mActivity
                                    .getApplicationContext().getResources().getDisplayMetrics().densityDpi);

					iv.setImageBitmap(bitmap);
                    mMainImage = iv;

				} catch (Exception e) {
					// getIdentifier returns 0 when no drawable of that name exists in the app
					// package.
					int idRes = mActivity.getResources().getIdentifier(contentItem.getImage(), "drawable",
							mActivity.getPackageName());
					if (idRes != 0) {
						iv.setImageResource(idRes);
                        mMainImage = iv;
					} else {

						// ImageDisplayer later saves the download under the text after the last
						// slash, "<image>.jpg", in the content code folder, which is the path the
						// first branch reads on a later setup.
						String URL = mActivity.getString(R.string.url_content_images) + "content/"
								+ TTG_App.loadProp(mActivity.getApplicationContext(), TTG_App.PROP_CONTENTCODE)
								+ "/all/" + contentItem.getImage() + ".jpg";
						// The constructor starts the download thread itself; the result comes back
						// through onImageReceived.
						new ImageReceiver(URL, this, iv,mActivity);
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

	// Shows the description collapsed with a minimized icon; both the icon and the text toggle it
	// through onClick. Without a description the whole text block is hidden.
	private boolean initExpand(View headerLayout, TravelItem contentItem) {
		boolean mainHeader = false;

		View layout = headerLayout.findViewById(R.id.contentmainheader);

		if (contentItem.getDescription() != null) {
			mainHeader = true;

			ImageView expandImage = (ImageView) headerLayout.findViewById(R.id.contentmainexpand);
			expandImage.setTag("min");

			expandImage.setImageResource(R.drawable.expander_ic_minimized);
			mExpandImage = expandImage;

			mExpandImage.setOnClickListener(this);

			TextView desc = (TextView) headerLayout.findViewById(R.id.contentmaintext);
			desc.setText(contentItem.getDescription());
			mMainText = desc;

			mMainText.setOnClickListener(this);

			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}

		return mainHeader;
	}

    private boolean initWithoutExpand(View headerLayout, TravelItem contentItem) {
        boolean mainHeader = false;

        View layout = headerLayout.findViewById(R.id.contentmainheader);

        if (contentItem.getDescription() != null) {
            mainHeader = true;

            TextView desc = (TextView) headerLayout.findViewById(R.id.contentmaintext);
            desc.setText(Html.fromHtml(contentItem.getDescription()));
            mMainText = desc;

            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }

        return mainHeader;
    }

	@Override
	public void onClick(View view) {
		// A click on the stored image switches its maximum height between the full display height
		// and a quarter of it, e.g. 1920 px and 480 px.
		if (view.equals(mMainImage)) {
			android.view.Display display = mActivity.getWindowManager()
					.getDefaultDisplay();

			int height = display.getHeight();

			if ("min".equals(mMainImage.getTag())) {
				mMainImage.setTag("max");
				mMainImage.setMaxHeight(height);
			} else {
				mMainImage.setTag("min");
				mMainImage.setMaxHeight(height / 4);
			}

			mMainImage.requestLayout();

		} else {
            // Any other clicked view acts as the description toggle: expanded allows 100 lines,
            // collapsed 3.
            if ("min".equals(mExpandImage.getTag())) {
                mExpandImage.setTag("max");
                mExpandImage.setImageResource(R.drawable.expander_ic_maximized);
                mMainText.setMaxLines(100);
            } else {
                mExpandImage.setTag("min");
                mExpandImage.setImageResource(R.drawable.expander_ic_minimized);
                mMainText.setMaxLines(3);
            }
		}
	}

	@Override
	public void onImageReceived(ImageDisplayer view) {
		// ImageReceiver calls this from its worker thread, so the Runnable ImageDisplayer is
		// posted to the UI thread to touch the view.
		mActivity.runOnUiThread(view);
	}

	@Override
	public void onConnectionError(Exception e) {

	}
}
