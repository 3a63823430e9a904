/*
 * Builds the balloon view. A FrameLayout wraps a LinearLayout inflated from the balloon layout,
 * with a title and a snippet text view. setData fills each field from an overlay item and hides a
 * field whose value is null, so it takes no space.
 */
package com.wellatix.android.guide.map.offmaps;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellatix.android.guide.R;

import org.osmdroid.views.overlay.OverlayItem;

public class BalloonOverlayView extends FrameLayout
{

	private LinearLayout layout;
	private TextView title;
	private TextView snippet;

	public BalloonOverlayView(Context context, int balloonBottomOffset)
	{
		super(context);
		// 10 pixels on each side; the bottom padding leaves the requested gap between the balloon
		// and the marker.
		setPadding(10, 0, 10, balloonBottomOffset);

		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Passing layout as the root attaches the inflated views to it, so the two text views can
		// be found inside it.
		inflater.inflate(R.layout.balloon_map_overlay, layout);

		title = (TextView) layout.findViewById(R.id.balloon_item_title);
		snippet = (TextView) layout.findViewById(R.id.balloon_item_snippet);

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;

		addView(layout, params);
	}

	public void setData(OverlayItem item)
	{
		layout.setVisibility(VISIBLE);
		// Only null hides the field; an empty string keeps it visible with no text.
		if (item.getTitle() != null)
		{
			title.setVisibility(VISIBLE);
			title.setText(item.getTitle());
		}
		else
		{
			title.setVisibility(GONE);
		}

		if (item.getSnippet() != null)
		{
			snippet.setVisibility(VISIBLE);
			snippet.setText(item.getSnippet());
		}
		else
		{
			snippet.setVisibility(GONE);
		}
	}
}
