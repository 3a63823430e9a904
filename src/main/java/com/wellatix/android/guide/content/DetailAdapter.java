/*
 * Renders Detail rows, showing the header only when its id is not -1, and applies one adjustable
 * text size in dip to every row's content.
 */
package com.wellatix.android.guide.content;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.wellatix.android.guide.R;

import java.util.List;

public class DetailAdapter extends ArrayAdapter<Detail>{
	/** Standard Schriftgröße */
	int mTextSize = 14;

	public DetailAdapter(Context context, int textViewResourceId, List<Detail> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a fresh view on every call and ignores convertView, so a size change reaches
		// every row on redraw.
		View v = LayoutInflater.from(getContext())
				.inflate(R.layout.menu_screen_detail, parent, false);

		Detail entry = getItem(position);

		if(entry.mHeaderId != -1){
			((TextView)v.findViewById(R.id.menu_screen_detail_header)).setVisibility(View.VISIBLE);
			((TextView)v.findViewById(R.id.menu_screen_detail_header)).setText(entry.mHeaderId);
		} else {
			((TextView)v.findViewById(R.id.menu_screen_detail_header)).setVisibility(View.GONE);
		}
		TextView content = ((TextView)v.findViewById(R.id.menu_screen_detail_text));
		content.setText(entry.mContent);
		content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
		return v;
	}


	@Override
	public Detail getItem(int position) {
		return super.getItem(position);
	}

	public int getTextSize() {
		return mTextSize;
	}

	public void setTextSize(int textSize) {
		this.mTextSize = textSize;
	}
	
	
	/**
	 * Steps of 2 from the default 14 give 12, then 10; notifyDataSetInvalidated redraws the rows
	 * at the new size. Nothing here clamps the value: getMaxTextSize and getMinTextSize only
	 * report 20 and 10.
	 */
	public void decreaseTextSize() {
		mTextSize -= 2;
		notifyDataSetInvalidated();
	}

	public void increaseTextSize() {
		mTextSize += 2;
		notifyDataSetInvalidated();
	}
	
	
	public float getMaxTextSize() {
		return 20;
	}

	public float getMinTextSize() {
		return 10;
	}

}
