/*
 * Turns a list of TravelItem points of interest into map markers with balloons. The constructor
 * adds one OverlayItem per list entry in list order. createItem builds each item's pin, title and
 * snippet. boundToHotspot places each marker relative to its point. A balloon tap opens
 * TravelDetailActivity for the item with the same index. zoomToAll centres the map on the bounding
 * box of all items at a given zoom level. size() counts mPois, so the list must keep matching the
 * items that were added.
 */
package com.wellatix.android.guide.map.offmaps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.wellatix.android.guide.TravelDetailActivity;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public class PoiItemizedOverlay extends BalloonItemizedOverlay<OverlayItem>
{
	private Context mContext;
	protected List<TravelItem> mPois;

	public PoiItemizedOverlay(Context context, Drawable defaultMarker, MapView mapView, List<TravelItem> pois,
	        ResourceProxy resourceProxy)
	{
		super(context, defaultMarker, mapView, resourceProxy);
		// Uses the map's context rather than the context argument.
		mContext = mapView.getContext();

		mPois = pois;
		// Item index i corresponds to mPois.get(i); onBalloonTap relies on this when it looks up
		// the tapped item.
		for (int i = 0; i < mPois.size(); ++i)
		{
			super.addItem(createItem(i));
		}
		populate();
	}

	@Override
	protected synchronized Drawable boundToHotspot(final Drawable marker, OverlayItem.HotspotPlace hotspot)
	{
		// Bounds start as (0,0,w,h) and are shifted so the hotspot lands on the origin, which is
		// the item's point. For a 20×30 marker with BOTTOM_CENTER, offset(-10,-30) gives
		// (-10,-30,10,0).
		final Rect bounds = new Rect();
		final int markerWidth = marker.getIntrinsicWidth();
		final int markerHeight = marker.getIntrinsicHeight();
		bounds.set(0, 0, 0 + markerWidth,
		        0 + markerHeight);

		if (hotspot == null)
		{
			// A null hotspot is treated as BOTTOM_CENTER.
			hotspot = OverlayItem.HotspotPlace.BOTTOM_CENTER;
		}

		switch (hotspot)
		{
			case BOTTOM_CENTER:
				// Integer division rounds the half-width down in size, so a 21-pixel-wide marker
				// shifts by 10.
				bounds.offset(-markerWidth / 2, -markerHeight);
				break;
			case TOP_CENTER:
				bounds.offset(-markerWidth / 2, 0);
				break;
			case RIGHT_CENTER:
				bounds.offset(-markerWidth, -markerHeight / 2);
				break;
			case LEFT_CENTER:
				bounds.offset(0, -markerHeight / 2);
				break;
			case UPPER_RIGHT_CORNER:
				bounds.offset(-markerWidth, 0);
				break;
			case LOWER_RIGHT_CORNER:
				bounds.offset(-markerWidth, -markerHeight);
				break;
			case UPPER_LEFT_CORNER:
				bounds.offset(0, 0);
				break;
			case LOWER_LEFT_CORNER:
				bounds.offset(0, -markerHeight);
				break;
			case CENTER:
				bounds.offset(-markerWidth / 2, -markerHeight / 2);
				break;
			default:
				break;
		}
		// Mutates and returns the same drawable, so markers that share one drawable share these
		// bounds.
		marker.setBounds(bounds);
		return marker;
	}

	@Override
	protected OverlayItem createItem(int i)
	{
		final TravelItem poi = mPois.get(i);

		String snippet = poi.getCat();
		// A category containing "_intro" yields an empty snippet, which the balloon shows as a
		// visible but empty field.
		if (snippet != null && snippet.indexOf("_intro") != -1)
		{
			snippet = "";
		}

		Drawable pin = null;
		if (poi.getFilename() != null)
		{
			// Prefer the offline pin, fall back to the regular one
			int drawableId = mContext.getResources().getIdentifier(
			        "pinn_off_" + poi.getFilename(), "drawable", mContext.getPackageName());
			// getIdentifier returns 0 when no resource matches, so the lookup falls back to
			// "pinn_" plus the file name; if that also gives 0, pin stays null and no marker is
			// set on the item.
			if (drawableId == -1 || drawableId == 0)
			{
				drawableId = mContext.getResources().getIdentifier(
				        "pinn_" + poi.getFilename(), "drawable", mContext.getPackageName());
			}
			if (drawableId != 0)
			{
				pin = mContext.getResources().getDrawable(drawableId);
			}
		}

		// Degrees are converted to integer microdegrees, truncated toward zero; for example,
		// 48.137154 becomes 48137154.
		final GeoPoint pos = new GeoPoint((int) (poi.getLatitude() * 1e6), (int) (poi.getLongitude() * 1e6));

		// The distance is appended only when formatted text exists and the distance in metres is
		// nonzero, giving a title such as headline + " " + "1.2 km".
		if ((poi.getDistanceFormatted() != null) && (poi.getDistanceInMetre() != 0))
		{
			final OverlayItem oi = new OverlayItem(poi.getHeadline() + " " + poi.getDistanceFormatted(), snippet,
			        pos);
			if (pin != null)
			{
				oi.setMarker(pin);
			}
			return oi;
		}

		final OverlayItem oi = new OverlayItem(poi.getHeadline(), snippet, pos);
		if (pin != null)
		{
			oi.setMarker(pin);
		}

		return oi;
	}

	@Override
	public int size()
	{
		// A null list counts as zero items.
		return (mPois != null) ? mPois.size() : 0;
	}

	@Override
	protected boolean onBalloonTap(int index)
	{
		TravelItem poi = mPois.get(index);

		Intent intent = new Intent(mContext, TravelDetailActivity.class);
		intent.putExtra("tlc.travelitem", poi);
		intent.putExtra("tlc.title", poi.getCat());

		// Retry with the activity in this app's own package, then in the sibling "ttg" package
		try
		{
			mContext.startActivity(intent);
		}
		catch (Exception e)
		{
			try
			{
				// Keeps the leading dot; for example, "….TravelDetailActivity" yields
				// ".TravelDetailActivity", which is appended to the app's package name.
				String className = intent.getComponent().getClassName().substring(
					        intent.getComponent().getClassName().lastIndexOf("."));
				intent.setClassName(mContext.getPackageName(), mContext.getPackageName() + className);
				mContext.startActivity(intent);
			}
			catch (Exception ex)
			{
				String className = intent.getComponent().getClassName().substring(
				        intent.getComponent().getClassName().lastIndexOf("."));
				// For package "a.b.guide" the class becomes "a.b.ttg.TravelDetailActivity", while
				// the component package stays the app's own; a failure here propagates uncaught.
				intent.setClassName(mContext.getPackageName(),
				        mContext.getPackageName().substring(0, mContext.getPackageName().lastIndexOf('.') + 1) +
				                "ttg" + className);
				mContext.startActivity(intent);
			}
		}
		return true;
	}

	public void zoomToAll(int zoomLevel)
	{
		// Sentinels for the running max and min in microdegrees; each item rebuilt by createItem
		// widens them.
		int top = Integer.MIN_VALUE;
		int bottom = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		int left = Integer.MAX_VALUE;

		for (int i = 0; i < size(); ++i)
		{
			OverlayItem item = createItem(i);

			IGeoPoint point = item.getPoint();
			int lat = point.getLatitudeE6();
			int lon = point.getLongitudeE6();

			top = Math.max(lat, top);
			bottom = Math.min(lat, bottom);
			right = Math.max(lon, right);
			left = Math.min(lon, left);
		}

		if (zoomLevel <= 0)
		{
			// Non-positive levels fall back to 8; the zoom is not derived from the box's size.
			zoomLevel = 8;
		}

		mc.setZoom(zoomLevel);

		// With no items, MIN_VALUE + MAX_VALUE = -1 and -1/2 = 0 in Java, so the centre becomes
		// (0,0). For latitudes 48000000 and 49000000 the centre is 48500000.
		int centerPointLat = (top + bottom) / 2;
		int centerPointLon = (right + left) / 2;

		mc.setCenter(new GeoPoint(centerPointLat, centerPointLon));
	}

}
