/*
 * Tablet version of the comment detail screen, built on TravelCommentDetailActivity. It shows the
 * header bar with the activity title, loads the header image with fallbacks, shows no footer, and
 * opens the comment edit and publish screens as activities for result code 2.
 */
package com.wellatix.android.guide.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.TravelCommentDetailActivity;
import com.wellatix.android.guide.helper.ImageReceiver;
import com.wellatix.android.guide.helper.ResourceLoader;

public class TravelCommentDetailDialogTablet extends TravelCommentDetailActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		((RelativeLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getTitle());
	}

	@Override
	public void initDetailHeader()
	{
		ImageView image = (ImageView) findViewById(R.id.contentdetailimage);
		if (mTravelItem.getImage() != null)
		{
			// Loads "<image>.jpg" first. If that is missing, the default image is shown, and for
			// names containing "comment" an ImageReceiver is created with the comments URL, this
			// activity and the image view.
			Bitmap bitmap = ResourceLoader.getBitmap(mTravelItem.getImage()
					+ ".jpg", this);
			if (bitmap == null)
			{
				bitmap = ResourceLoader.getBitmap("defaultbild.jpg", this);
				if (mTravelItem.getImage().indexOf("comment") != -1)
					new ImageReceiver(getString(R.string.url_comments_images) + ImageReceiver.COMMENTS_URL
							+ mTravelItem.getImage() + ".jpg", this, image,
							this);
			}

			image.setImageBitmap(bitmap);

			image.setTag("min");
			image.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// With no slideshow, a single impression view opens; otherwise the slideshow
					// starts.
					if (mTravelItem.getSlideshow() == null)
						showImpressionView(mTravelItem.getImage());
					else
						startImpressionen();
				}
			});
		}
		else
		{
			image.setTag("min");
			image.setImageBitmap(ResourceLoader.getBitmap(
					"defaultbild.jpg", this));
			image.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mTravelItem.getSlideshow();
				}
			});
		}

		image.setVisibility(View.VISIBLE);
	}

	/**
	 * Left empty, so no footer is set up.
	 */
	@Override
	protected void initFooter()
	{

	}

	@Override
	protected void showCommentEditView()
	{
		Intent intent = new Intent(this, CommentNewDialogActivity.class);
		intent.putExtra("tlc.ctravelitem", mTravelItem);

		try
		{
			startActivityForResult(intent, 2);
		} catch (Exception e)
		{
			// If the start fails, the intent is retargeted to the same simple name in this app's
			// package, such as ".CommentNewDialogActivity" under getPackageName(). A second
			// failure propagates.
			String className = intent.getComponent().getClassName();
			className = intent.getComponent().getClassName()
					.substring(className.lastIndexOf("."));
			intent.setClassName(getPackageName(), getPackageName() + className);
			startActivityForResult(intent, 2);
		}
	}

	@Override
	protected void showCommentPublishScreen()
	{
		Intent intent = new Intent(this, PublishCommentDialogActivity.class);
		intent.putExtra("tlc.title", mTravelItem.getHeadline());
		intent.putExtra("tlc.travelitem", mTravelItem);
		try
		{
			// Any failure here is caught, and nothing opens.
			startActivityForResult(intent, 2);
		} catch (Exception e)
		{

		}
	}
}
