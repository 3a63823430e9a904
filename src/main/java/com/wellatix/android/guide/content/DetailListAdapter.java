/*
 * Renders DetailList rows with one of four layouts, chosen by which fields are set, and applies
 * one adjustable text size in dip. A header id other than -1 gives a text row with its header
 * hidden. Otherwise a picture gives the icon layout, text alone the list layout, and neither the
 * line layout. Picture names are resolved to drawables by decodeDrawableName; when that fails, the
 * name itself is shown as text.
 */
package com.wellatix.android.guide.content;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatix.android.guide.R;

import java.util.List;

public class DetailListAdapter extends ArrayAdapter<DetailList>{
	/** Standard Schriftgröße */
	int mTextSize = 14;

	public DetailListAdapter(Context context, int textViewResourceId, List<DetailList> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		DetailList entry = getItem(position);
		// The header id is never displayed; it only selects this layout.
		if(entry.mHeaderId != -1){
			v = LayoutInflater.from(getContext())
			.inflate(R.layout.menu_screen_detail, parent, false);
			((TextView)v.findViewById(R.id.menu_screen_detail_header)).setVisibility(View.GONE);
			TextView content = ((TextView)v.findViewById(R.id.menu_screen_detail_text));
			content.setText(entry.mContent);
			content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
		}else {
			// A non-null picture always selects the icon layout, even when it is empty.
			if(entry.mPicture != null) {
				v = LayoutInflater.from(getContext())
				.inflate(R.layout.menu_screen_detail_list_icon, parent, false);
				ImageView picture = ((ImageView)v.findViewById(R.id.menu_screen_detail_list_icon));
				TextView pictureText = ((TextView)v.findViewById(R.id.menu_screen_detail_list_text_value));
				// decodeDrawableName returns 0 for names shorter than 4 characters, so the
				// text fallback is used for them.
				int picId= decodeDrawableName(null, entry.mPicture);
				if(picId != 0){
					picture.setImageResource(picId);
					pictureText.setVisibility(View.GONE);
				} else {
					pictureText.setText(entry.mPicture);
					pictureText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
				}
			} else {
				if(entry.mContent != null) {
					v = LayoutInflater.from(getContext())
					.inflate(R.layout.menu_screen_detail_list, parent, false);
				} else {
					if(entry.mContent == null) {
						v = LayoutInflater.from(getContext())
						.inflate(R.layout.menu_screen_detail_list_line, parent, false);
					}
				}
			}
			
			// A non-null picture means the icon layout was chosen above, so this binds the picture
			// a second time with the same result. An empty name skips this block, while the branch
			// above has already set its text to the empty string.
			if(entry.mPicture != null && !entry.mPicture.equals("")){
				ImageView picture = ((ImageView)v.findViewById(R.id.menu_screen_detail_list_icon));
				TextView pictureText = ((TextView)v.findViewById(R.id.menu_screen_detail_list_text_value));
				int picId= decodeDrawableName(null, entry.mPicture);
				if(picId != 0 && picture != null){
					picture.setImageResource(picId);
					pictureText.setVisibility(View.GONE);
				} else {
					pictureText.setText(entry.mPicture);
					pictureText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
				}
			}
			
			// The null check covers layouts without a list text view; with the line layout
			// mContent is null, so this block is not reached.
			if(entry.mContent != null && !entry.mContent.equals("")){
				TextView content = ((TextView)v.findViewById(R.id.menu_screen_detail_list_text));
				if(content != null){
					content.setText(entry.mContent);
					content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
				}
			}
		}
		

		return v;
	}

	/**
	 * Drops the last four characters and looks up a drawable under the result, with the first
	 * argument prepended as a prefix (both calls here pass null). For example, "prop_x.png" tries
	 * "prop_x" and then "x"; it returns 0, the "no resource" id, when both lookups fail or the
	 * name is shorter than 4 characters.
	 */
	private int decodeDrawableName(String extension, String drawableName) {
		if(drawableName.length() < 4){
			return 0;
		}
		String resName = drawableName.substring(0, drawableName.length()-4);
		int drawableResId = this.getContext().getResources().getIdentifier((extension != null ? extension : "") + resName, "drawable", this.getContext().getPackageName());
		if (drawableResId == 0) {
			// fallback: name without the "prop_" prefix
			drawableResId = this.getContext().getResources().getIdentifier(resName.replace("prop_", ""), "drawable", this.getContext().getPackageName());
			if(drawableResId == 0){
				Log.w(this.getClass().getName(), "failed to load drawable resource: " + resName);
			}
		}
		return drawableResId;
	}


	@Override
	public DetailList getItem(int position) {
		return super.getItem(position);
	}

	public int getTextSize() {
		return mTextSize;
	}

	public void setTextSize(int textSize) {
		this.mTextSize = textSize;
	}
	
	
	/**
	 * Same steps of 2 as DetailAdapter, with no clamp; the bounds 20 and 10 are only reported.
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
