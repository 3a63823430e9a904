// Stand-in for the SmartAdServer SDK view com.smartadserver.android.library.SASBannerView:
// an empty FrameLayout that keeps the placement of the last loadAd call; no ad is fetched or
// shown.
package com.smartadserver.android.library;

import android.content.Context;
import android.widget.FrameLayout;

public class SASBannerView extends FrameLayout {

	private int mSiteId;
	private String mPageId;
	private int mFormatId;
	private boolean mMaster;
	private String mTarget;

	public SASBannerView(Context context) {
		super(context);
	}

	/** Keeps the placement; there is no ad server to ask, so the banner stays empty. */
	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target) {
		mSiteId = siteId;
		mPageId = pageId;
		mFormatId = formatId;
		mMaster = master;
		mTarget = target;
	}
}
