/*
 * Holds a row for DetailListAdapter: a header id (any value but -1 gives a plain text row),
 * optional text and an optional picture file name.
 */
package com.wellatix.android.guide.content;

/**
 * List Details
 */
public class DetailList {
	int mHeaderId;
	String mContent;
	String mPicture;
	
	public DetailList(int header, String content, String picture) {
		super();
		this.mHeaderId = header;
		this.mContent = content;
		this.mPicture = picture;
	}
}
