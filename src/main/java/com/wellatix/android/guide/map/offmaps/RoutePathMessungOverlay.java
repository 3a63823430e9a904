/*
 * Draws a route as a polyline and measures the along-route distance between two route points the
 * user picks. Each added GeoPoint is stored twice at the same index, as an E6 Point that draw
 * projects in place and as the GeoPoint itself. The caller sets status to STATUS_SET_START or
 * STATUS_SET_END and passes a touch point. The next draw compares the touch to each drawn vertex
 * and keeps the nearest as start or end. It then sums the segment lengths between the two indices
 * and calls the activity's updateStatus, after which getRouteDistance returns the length in
 * metres.
 */
package com.wellatix.android.guide.map.offmaps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.wellatix.android.guide.MessungActivityOffline;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * An implementation of {@link Overlay} that renders a route path and lets the user
 * pick start and end points on it to measure the distance between them.
 *
 */
public class RoutePathMessungOverlay extends Overlay {

	/**
	 * Measuring modes for status; 0 means no pick is in progress.
	 */
	public static int STATUS_SET_START = 1;
    public static int STATUS_SET_END = 2;
    
	protected Bitmap mMarkerStart;
	protected Bitmap mMarkerEnd;
	protected Paint mPaint = new Paint();
	private final Path mPath = new Path();
	private final Point mTempPoint1 = new Point();
	private final Point mTempPoint2 = new Point();
	private final Rect mLineBounds = new Rect();
	/**
	 * Holds E6 coordinates until draw overwrites them in place with projected pixel coordinates.
	 */
	private ArrayList<Point> mPoints;
	private ArrayList<GeoPoint> mGeoPoints;
	/**
	 * Count of mPoints entries already projected; draw converts only the entries from this index
	 * on.
	 */
	private int mPointsPrecomputed;
	
	GeoPoint pStart;
	GeoPoint pEnd;
	GeoPoint pTouch;
	
	MessungActivityOffline parentActivity;
	
	/**
	 * Indices of the chosen start and end in both point lists; -1 until chosen.
	 */
	int startIndex = -1;
    int endIndex = -1;
	
	/**
	 * Smallest rounded touch distance in metres seen during the current pick pass; a negative
	 * value means no vertex has been compared yet.
	 */
	float currentDistance = -1;
	
	/**
	 * Set by a touch while measuring and consumed by the next draw, which runs the pick and the
	 * length calculation.
	 */
	boolean newPoint = false;
	
	/**
	 * Along-route length in whole metres between startIndex and endIndex.
	 */
	int messungTmpLength = 0;
	
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	boolean recalculate = false;
	
	int status = 0;

	// ===========================================================
	// Constructors
	// ===========================================================

	public RoutePathMessungOverlay(final int color, final ResourceProxy pResProxy) {
		super(pResProxy);
		mPaint.setColor(color);
		mPaint.setStrokeWidth(4);
		mPaint.setStyle(Paint.Style.STROKE);
		clearPath();
	}
	
	public RoutePathMessungOverlay(final int color, final MessungActivityOffline activity) {
		
		this(color, new DefaultResourceProxyImpl(activity));
		parentActivity = activity;
		
	}
	
	public void setMarkerStart(final Bitmap pStart)
	{
		mMarkerStart=pStart;
	}
	public void setMarkerEnd(final Bitmap pEnd)
	{
		mMarkerEnd=pEnd;
	}
	
	public void setMessungPointTouch(GeoPoint pointTouch){
		pTouch = pointTouch;
		// A touch triggers a pick only while a start or end is being set.
		if(status!=0) newPoint = true;
	}
	
	/**
	 * Leaves pTouch and currentDistance untouched; only the picked points, indices, length and
	 * mode are cleared.
	 */
	public void resetMessung(){
		pStart = null;
		pEnd = null;
		status = 0;
		startIndex = -1;
		endIndex = -1;
		messungTmpLength = 0;
		newPoint = false;
	}
	
	public void setMessungStatus(int status){
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setColor(final int pColor) {
		this.mPaint.setColor(pColor);
	}

	public void setAlpha(final int pAlpha) {
		this.mPaint.setAlpha(pAlpha);
	}

	public Paint getPaint() {
		return mPaint;
	}

	public void setPaint(final Paint pPaint) {
		if (pPaint == null) {
			throw new IllegalArgumentException("pPaint argument cannot be null");
		}
		this.mPaint = pPaint;
	}
	
	/** Removes all points in the Overlay.
     */
    public void clearPath() {
    	// Fresh lists and a zero counter make draw project every newly added point from scratch.
    	mPoints = new ArrayList<Point>();
    	mGeoPoints = new ArrayList<GeoPoint>();
        mPointsPrecomputed = 0;
    }

    public void addPoint(final GeoPoint geoPoint) {
    	// Latitude goes into x and longitude into y of the stored Point.
    	addPoint(geoPoint.getLatitudeE6(), geoPoint.getLongitudeE6());
    	mGeoPoints.add(geoPoint);
    }
    /** Two int parameters for coordinates stored in E6 (microdegrees), i.e. 1000000 = 1 deg*/
    public void addPoint(final int pX, final int pY) {
        mPoints.add(new Point(pX, pY));
    }
    
    public int getNumberOfPoints() {
        return mPoints.size();
    }

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	protected void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		if (shadow) {
			return;
		}

		if (mPoints.size() < 2) {
			// nothing to paint
			return;
		}

		final MapView.Projection pj = mapView.getProjection();

		/* Draw the Path. */
		int size = mPoints.size();

		// toMapPixelsProjected overwrites each Point with its projected value, so each point is
		// converted only once.
		for(int i = mPointsPrecomputed; i < size;i++)
		{
			Point point = mPoints.get(i);
			pj.toMapPixelsProjected(point.x, point.y, point);
			mPointsPrecomputed++;
		}

		mPath.rewind();

		Point screenPoint0 = null; // points on screen
		Point screenPoint1 = null;
		Point projectedPoint0; // points from the points list
		Point point = mPoints.get(size - 1);
		// mLineBounds starts at the last drawn vertex and grows to include the next one, and a
		// segment is drawn only if that box meets the visible area.
		mLineBounds.set(point.x, point.y, point.x, point.y);
		// clipping rectangle in the projected coordinates of mPoints
		final Rect clipBounds = pj.fromPixelsToProjected(pj.getScreenRect());
		screenPoint1 = pj.toMapPixelsTranslated(point, mTempPoint1);
		mPath.moveTo(screenPoint1.x, screenPoint1.y);

		// Walks the route backwards from the last point, which starts the path and can be picked.
		for (int i = size - 1; i >= 0; i--) {

			projectedPoint0 = mPoints.get(i);
			GeoPoint d = mGeoPoints.get(i);
			mLineBounds.union(projectedPoint0.x, projectedPoint0.y);

			if (Rect.intersects(clipBounds, mLineBounds)) {
				screenPoint0 = pj.toMapPixelsTranslated(projectedPoint0, mTempPoint2);
				// The first vertex is always drawn, and later ones only when more than 1 pixel (x
				// plus y) from the last drawn vertex; only drawn vertices can become start or end.
				if(i == size - 1 || Math.abs(screenPoint1.x - screenPoint0.x) + Math.abs(screenPoint1.y - screenPoint0.y) > 1)
		        {
					mPath.lineTo(screenPoint0.x,screenPoint0.y);
					// During a pick pass each drawn vertex is compared with the touch point.
					if(newPoint && status == STATUS_SET_START)
						calculateStartDistance(pTouch, d, i);
					else if(newPoint && status == STATUS_SET_END)
						calculateEndDistance(pTouch, d, i);
			        
					screenPoint1.x = screenPoint0.x;
					screenPoint1.y = screenPoint0.y;
					// The bounds restart at the vertex just drawn, so the next test covers only
					// the next segment.
					mLineBounds.set(projectedPoint0.x, projectedPoint0.y, projectedPoint0.x, projectedPoint0.y);
		        }
			}
		}

		canvas.drawPath(mPath, mPaint);
		
		if(pStart!=null&&mMarkerStart!=null)
		{
			Point pStartPoint=new Point();
			// Each marker is drawn with its bottom centre on the picked point.
			mapView.getProjection().toPixels(pStart, pStartPoint);
			canvas.drawBitmap(mMarkerStart, pStartPoint.x-mMarkerStart.getWidth()/2,
					(pStartPoint.y-mMarkerStart.getHeight()), null);
			// Resetting here makes the next pick pass start with no best distance.
			currentDistance = -1;
		}
		
		if(pEnd!=null&&mMarkerEnd!=null)
		{
			Point pEndPoint=new Point();
			mapView.getProjection().toPixels(pEnd, pEndPoint);
			canvas.drawBitmap(mMarkerEnd, pEndPoint.x-mMarkerEnd.getWidth()/2,
					(pEndPoint.y-mMarkerEnd.getHeight()), null);
			currentDistance = -1;
		}
		
		// newPoint is cleared before calculatePath, which otherwise aborts with a length of 0 on
		// its first step.
		if(parentActivity!=null && newPoint){
			newPoint = false;
			calculatePath();
			parentActivity.updateStatus();
		}
	}
	
	private synchronized void calculatePath() {
		Log.d("Messung", "calculateDistance calculatePath()");
		
		// Without both indices the previous length is kept unchanged.
		if(startIndex!=-1 && endIndex!=-1){
			
			Log.d("Messung", "calculateDistance calculatePath() "+ startIndex+"-"+endIndex );
			int size = mPoints.size();
			
			GeoPoint gPointPrev = null;
			messungTmpLength = 0;
			for (int i = size - 1; i >= 0; i--) {

				GeoPoint d = mGeoPoints.get(i);
				
				if(this.newPoint){ messungTmpLength = 0;return;}
				
				// Adds the segment from point i+1 to point i when i lies in [min, max) of the two
				// indices. Example: start 2 and end 5 add the segments 5 to 4, 4 to 3 and 3 to 2,
				// and gPointPrev is null only at the first step.
				if(((startIndex<endIndex && (i >= startIndex && i < endIndex)) ||
					(startIndex>endIndex && (i >= endIndex && i < startIndex))) && gPointPrev!=null){
					
		            messungTmpLength += calculateDistance(gPointPrev, d);
				}
				gPointPrev = d;
			}
		}
		
		Log.d("Messung", "calculateDistance calculatePath() messungTmpLength "+messungTmpLength );
	}

	public boolean isRecalculate() {
		return recalculate;
	}

	public void setRecalculate(boolean recalculate) {
		this.recalculate = recalculate;
	}

	private int calculateDistance(GeoPoint g1, GeoPoint g2) {

		// osmdroid's distanceTo returns whole metres between the two points.
		return g1.distanceTo(g2);
		
	}

	/**
	 * Keeps the route point nearest to the touch as the end; distances are rounded to whole
	 * metres, and a negative currentDistance accepts the first point seen.
	 */
	private double calculateEndDistance(GeoPoint pTouch, GeoPoint d, int index) {
		
		// The strict comparison keeps the first vertex reached on a tie, which is the one with the
		// higher index since draw walks backwards.
		double distance = pTouch.distanceTo(d);
		if(currentDistance<0) {
			
			currentDistance = (float) Math.round(distance);
			pEnd=d;
			endIndex=index;
		}else{
			
			if(Math.round(distance)<currentDistance){
				currentDistance = (float) Math.round(distance);
				pEnd=d;
				endIndex=index;
			}
		}
		
		return Math.round(distance);
	}

	/**
	 * Same nearest-vertex rule as calculateEndDistance, but it sets pStart and startIndex.
	 */
	private double calculateStartDistance(GeoPoint pTouch, GeoPoint d, int index) {
		
		double distance = pTouch.distanceTo(d);
		if(currentDistance<0) {
			
			currentDistance = (float) Math.round(distance);
			pStart=d;
			startIndex=index;
		}else{
			
			if(Math.round(distance)<currentDistance){
				currentDistance = (float) Math.round(distance);
				pStart=d;
				startIndex=index;
			}
		}
		
		return Math.round(distance);
	}

	public GeoPoint getpStart() {
		return pStart;
	}

	public void setpStart(GeoPoint pStart) {
		this.pStart = pStart;
	}

	public GeoPoint getpEnd() {
		return pEnd;
	}

	public void setpEnd(GeoPoint pEnd) {
		this.pEnd = pEnd;
	}

	/**
	 * Returns the last computed length, which is 0 after resetMessung or after an aborted
	 * calculation.
	 */
	public int getRouteDistance() {
		
		Log.d("Messung", "calculateDistance messungTmpLength: "+messungTmpLength);
		return messungTmpLength;
	}
}
