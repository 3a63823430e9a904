// Stand-in for the BeyondAR radar plugin view com.beyondar.android.plugin.radar.RadarView:
// a plain View (declared in the AR layout) that keeps the distance correction factor it is
// given; it draws nothing.
package com.beyondar.android.plugin.radar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class RadarView extends View {

	private int mCorrectionFactor;

	public RadarView(Context context) {
		super(context);
	}

	public RadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCorrectionFactor(int correctionFactor) {
		mCorrectionFactor = correctionFactor;
	}

	/** Inspection point of the stand-in. */
	public int getCorrectionFactor() {
		return mCorrectionFactor;
	}
}
