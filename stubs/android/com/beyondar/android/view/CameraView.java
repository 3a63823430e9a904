// Stand-in for BeyondAR class com.beyondar.android.view.CameraView: a plain SurfaceView that
// opens no camera device, so getCamera() is null (no camera preview in this stand-in).
package com.beyondar.android.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

public class CameraView extends SurfaceView {

	private Camera mCamera;

	public CameraView(Context context) {
		super(context);
	}

	/** The open camera, or null: this stand-in never opens one. */
	public Camera getCamera() {
		return mCamera;
	}
}
