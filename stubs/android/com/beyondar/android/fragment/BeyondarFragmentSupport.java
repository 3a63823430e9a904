// Stand-in for BeyondAR class com.beyondar.android.fragment.BeyondarFragmentSupport
// (android.support.v4.app.Fragment): shows a FrameLayout holding a CameraView, keeps the world,
// the click listener and the render settings it is given; no OpenGL rendering, no sensors, so
// no object is ever on screen.
package com.beyondar.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.beyondar.android.view.CameraView;
import com.beyondar.android.view.OnClickBeyondarObjectListener;
import com.beyondar.android.world.BeyondarObject;
import com.beyondar.android.world.World;

import java.util.ArrayList;
import java.util.List;

public class BeyondarFragmentSupport extends Fragment {

	private CameraView mCameraView;
	private World mWorld;
	private OnClickBeyondarObjectListener mClickListener;
	private float mPushAwayDistance;
	private float mMaxDistanceToRender;
	private float mDistanceFactor;
	private boolean mShowFps;

	public BeyondarFragmentSupport() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(inflater.getContext());
		mCameraView = new CameraView(inflater.getContext());
		layout.addView(mCameraView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return layout;
	}

	/** The camera view, null before the fragment's view exists. */
	public CameraView getCameraView() {
		return mCameraView;
	}

	public void setOnClickBeyondarObjectListener(OnClickBeyondarObjectListener listener) {
		mClickListener = listener;
	}

	/** Inspection point of the stand-in. */
	public OnClickBeyondarObjectListener getOnClickBeyondarObjectListener() {
		return mClickListener;
	}

	public World getWorld() {
		return mWorld;
	}

	public void setWorld(World world) {
		mWorld = world;
	}

	/** Nothing is rendered, so no object is at any screen point: always an empty list. */
	public List<BeyondarObject> getBeyondarObjectsOnScreenCoordinates(float x, float y) {
		return new ArrayList<BeyondarObject>();
	}

	public void setPushAwayDistance(float meters) {
		mPushAwayDistance = meters;
	}

	public void setMaxDistanceToRender(float meters) {
		mMaxDistanceToRender = meters;
	}

	public void setDistanceFactor(float factor) {
		mDistanceFactor = factor;
	}

	/** Inspection point of the stand-in. */
	public float getPushAwayDistance() {
		return mPushAwayDistance;
	}

	/** Inspection point of the stand-in. */
	public float getMaxDistanceToRender() {
		return mMaxDistanceToRender;
	}

	/** Inspection point of the stand-in. */
	public float getDistanceFactor() {
		return mDistanceFactor;
	}

	public void showFPS(boolean show) {
		mShowFps = show;
	}
}
