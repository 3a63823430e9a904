/*
 * Shows a single popup balloon above a tapped marker on an osmdroid map and animates the map to
 * that marker. A tap on an item goes through onSingleTapUpHelper to onTap(int). That method
 * creates one BalloonOverlayView on first use and reuses it afterwards. It also hides the balloons
 * of other BalloonItemizedOverlay instances in the map's overlay list, then fills the balloon from
 * createItem and anchors it at the item's point. A tap on the balloon itself reaches onBalloonTap
 * only when the concrete class declares that method. Any single tap hides the balloon before the
 * item hit test runs.
 */
package com.wellatix.android.guide.map.offmaps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.wellatix.android.guide.R;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public abstract class BalloonItemizedOverlay<Item> extends ItemizedIconOverlay<OverlayItem>
{
	private int viewOffset;
	/**
	 * Controller of the map passed to the constructor, also used by subclasses to zoom and
	 * recentre.
	 */
	final IMapController mc;

	public BalloonItemizedOverlay(Context ctx, Drawable defaultMarker, MapView mapView, ResourceProxy resourceProxy)
	{
		// Starts with an empty item list; subclasses add items through addItem. The listener
		// returns false for both gestures.
		super(new ArrayList<OverlayItem>(), defaultMarker,new OverlayItemListener(), resourceProxy);
		hideBalloon();

		this.mapView = mapView;
		viewOffset = 0;
		mc = mapView.getController();
	}

	/* Space between Ballon/View and Marker/Hotspot */
	public void setBalloonBottomOffset(int offset)
	{
		// Applied as the balloon's bottom padding on the next tap.
		viewOffset = offset;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event, MapView mapView)
	{
		// Hides first, so a tap on empty map closes the balloon, while a tap on an item reopens it
		// through the base dispatch to onSingleTapUpHelper.
		hideBalloon();
		return super.onSingleTapUp(event, mapView);
	}

	public boolean onTap(GeoPoint p, MapView map)
	{
		// Hides the balloon and reports the tap as handled.
		hideBalloon();
		return true;
	}

	@Override
	protected final boolean onSingleTapUpHelper(int i, OverlayItem item, MapView mapView)
	{
		// Final, so subclasses customise behaviour through onTap(int) and onBalloonTap instead.
		return onTap(i);
	}

	protected boolean onTap(int index)
	{
		boolean isRecycled;
		final int thisIndex = index;
		GeoPoint point = getItem(index).getPoint();
		// The balloon view and its click region are built once and then reused for every later
		// tap.
		if (balloonView == null)
		{
			balloonView = new BalloonOverlayView(mapView.getContext(), viewOffset);
			clickRegion = balloonView.findViewById(R.id.balloon_inner_layout);
			isRecycled = false;
		}
		else
		{
			isRecycled = true;
		}

		// Kept hidden while its content and position are updated.
		balloonView.setVisibility(View.GONE);

		List<Overlay> mapOverlays = mapView.getOverlays();
		// With only one overlay there is nothing else to hide, so the scan is skipped.
		if (mapOverlays.size() > 1)
		{
			hideOtherBalloons(mapOverlays);
		}

		balloonView.setData(createItem(index));

		// Anchors the balloon's bottom centre to the geographic point; the gap above the marker
		// comes from the bottom padding, not from these zero offsets.
		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
		        MapView.LayoutParams.WRAP_CONTENT, point, MapView.LayoutParams.BOTTOM_CENTER, 0, 0);

		// Replaced on every tap so the listener carries the index of the current item.
		setBalloonTouchListener(thisIndex);

		balloonView.setVisibility(View.VISIBLE);

		// A recycled view is already a child of the map, so only its layout params change; adding
		// it a second time would fail because it already has a parent.
		if (isRecycled)
		{
			balloonView.setLayoutParams(params);
		}
		else
		{
			mapView.addView(balloonView, params);
		}

		// Keeps the side padding and applies the current bottom offset.
		balloonView.setPadding(balloonView.getPaddingLeft(), balloonView.getPaddingTop(),
		        balloonView.getPaddingRight(), viewOffset);
		mc.animateTo(point);

		return true;
	}

	public void hideBalloon()
	{
		if (balloonView != null)
		{
			balloonView.setVisibility(View.GONE);
		}
	}

	private void hideOtherBalloons(List<Overlay> overlays)
	{
		for (Overlay overlay : overlays)
		{
			// Skips this overlay, whose balloon is about to be reused.
			if (overlay instanceof BalloonItemizedOverlay<?> && overlay != this)
			{
				((BalloonItemizedOverlay<?>) overlay).hideBalloon();
			}
		}
	}

	private void setBalloonTouchListener(final int thisIndex)
	{
		try
		{
			// Only attach the listener if the concrete class declares onBalloonTap
			getClass().getDeclaredMethod("onBalloonTap", int.class);

			clickRegion.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					View vv = (View) v.getParent();
					Drawable bgDrawable = vv.findViewById(R.id.balloon_inner_layout).getBackground();
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						// setState returns true only when the drawable's look changed, so a redraw
						// is requested just then.
						if (bgDrawable.setState(new int[] { android.R.attr.state_pressed }))
						{
							bgDrawable.invalidateSelf();
						}
						// Consuming DOWN is needed for the view to receive the matching UP.
						return true;
					}
					else if (event.getAction() == MotionEvent.ACTION_UP)
					{
						// An empty state array returns the background to its unpressed look before
						// the tap is forwarded.
						if (bgDrawable.setState(new int[] {}))
						{
							bgDrawable.invalidateSelf();
						}
						onBalloonTap(thisIndex);
						return true;
					}
					else
					{
						// Other actions, such as moves, are left unconsumed.
						return false;
					}
				}
			});
		}
		catch (SecurityException e)
		{
		}
		catch (NoSuchMethodException e)
		{
		}
	}

	/**
	 * Default that is never reached through the touch listener; overriding it in the concrete
	 * class is what enables balloon taps.
	 */
	protected boolean onBalloonTap(int index)
	{
		return false;
	}

	/**
	 * Package-private and assigned in the constructor; onTap uses it for the context, the overlay
	 * list and as the parent of the balloon.
	 */
	MapView mapView;
	private BalloonOverlayView balloonView;
	private View clickRegion;
}
