// Stand-in for BeyondAR class com.beyondar.android.world.BeyondarObject: an AR object that keeps
// its id, name, image (resource id or file uri) and visibility; nothing is drawn.
package com.beyondar.android.world;

public class BeyondarObject {

	/** The list type used for objects added to a World. */
	static final int DEFAULT_LIST_TYPE = 0;

	private final long mId;
	private String mName;
	private String mImageUri;
	private int mImageResource;
	private boolean mVisible = true;

	public BeyondarObject(long id) {
		mId = id;
	}

	public long getId() {
		return mId;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setImageUri(String uri) {
		mImageUri = uri;
	}

	public String getImageUri() {
		return mImageUri;
	}

	public void setImageResource(int resId) {
		mImageResource = resId;
	}

	public int getImageResource() {
		return mImageResource;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public boolean isVisible() {
		return mVisible;
	}
}
