/*
 * Pairs a header string resource id, or -1 for none, with the row text that DetailAdapter shows.
 */
package com.wellatix.android.guide.content;

/**
 * ListView Item Details
 */
public class Detail{
	public int mHeaderId;
	String mContent;

	public Detail(int header, String content) {
		super();
		this.mHeaderId = header;
		this.mContent = content;
	}


}
