/*
 * Reads the layout settings for one teaser from an XML file in the content-code folder, choosing
 * the "_tablet" file when TabletHelper reports tablet mode. The constructor parses at once, so the
 * getters return parsed values right after construction. If the file is missing or parsing fails,
 * they return the defaults of zero padding and no alignment. The expected layout is a teaser root
 * whose align and padding children each set one flag or one side; other children are skipped.
 */
package com.wellatix.android.guide.helper;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.wellatix.android.guide.gttg.TTG_App;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TeaserXML {
	private Context mContext;
	private String mCode;
	private int padding_left = 0;
	private int padding_top = 0;
	private int padding_right = 0;
	private int padding_bottom = 0;
	private boolean align_left = false;
	private boolean align_top = false;
	private boolean align_right = false;
	private boolean align_bottom = false;
	
	private boolean center_horizontal = false;
	private boolean center_vertical = false;
	
	public int getPadding_left() {
		return padding_left;
	}
	public int getPadding_top() {
		return padding_top;
	}
	public int getPadding_right() {
		return padding_right;
	}
	public int getPadding_bottom() {
		return padding_bottom;
	}
	public boolean isAlign_left() {
		return align_left;
	}
	public boolean isAlign_top() {
		return align_top;
	}
	public boolean isAlign_right() {
		return align_right;
	}
	public boolean isAlign_bottom() {
		return align_bottom;
	}

	public TeaserXML(Context context, String code) {
		mContext = context;
		mCode = code;
		
		parseXML();
	}
	
	
	
	public boolean isCenter_horizontal() {
		return center_horizontal;
	}
	public boolean isCenter_vertical() {
		return center_vertical;
	}
	/**
	 * Parse errors are only logged, so values read before the error stay set and the rest keep
	 * their defaults.
	 */
	private void parseXML(){
		String mCoper = TTG_App.loadProp(mContext, TTG_App.PROP_CONTENTCODE);
		String path = mCoper + "/" + mCode + ".xml";
		if (TabletHelper.isTablet(mContext)) {
			path = mCoper + "/" + mCode + "_tablet.xml";
		}
		
		Log.d("LIB","Teaser: " + path);
		File file = new File(mContext.getFilesDir(), path);
		
		if(file.exists()){
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(is, null);
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, "teaser");
				
				// The loop ends at the first END_TAG at this level, the closing teaser tag,
				// because readAlign, readPadding and skip each consume their element through its
				// end tag.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					String name = parser.getName();
					
					if (name.equals("align")) {
						readAlign(parser);
					}else if(name.equals("padding")){
						readPadding(parser);
					}else {
						skip(parser);
					}
				}
			} catch (Exception e) {
				Log.e("LIB", e.getLocalizedMessage());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.e("LIB", e.getLocalizedMessage());
					}
				}
			}
		}
		
	}
	private void readAlign(XmlPullParser parser) throws IOException,XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "align");
		String string = readText(parser);

		// Flags accumulate, so several align elements can set several flags; unknown values are
		// ignored.
		if(string.equals("top")){
			align_top = true;
		} else if(string.equals("left")){
			align_left = true;
		} else if(string.equals("bottom")){
			align_bottom = true;
		} else if(string.equals("right")){
			align_right = true;
		} else if(string.equals("center_horizontal")){
			center_horizontal = true;
		} else if(string.equals("center_vertical")){
			center_vertical = true;
		}
		
		parser.require(XmlPullParser.END_TAG, null, "align");
	}
	
	private void readPadding(XmlPullParser parser) throws IOException,XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, "padding");
		
		// format is "side:dp"
		String string = readText(parser);
		// Example: "left:12" on a screen with density 2.0 sets padding_left to 24 px. A missing
		// value after the colon or a non-number throws, which parseXML catches; an unknown side is
		// ignored.
		String[] split = string.split(":");
		if(split[0].equals("top")){
			padding_top = dpToPx(Integer.parseInt(split[1]));
		}else if(split[0].equals("left")){
			padding_left = dpToPx(Integer.parseInt(split[1]));
		}else if(split[0].equals("bottom")){
			padding_bottom =  dpToPx(Integer.parseInt(split[1]));
		}else if(split[0].equals("right")){
			padding_right= dpToPx(Integer.parseInt(split[1]));
		}

		parser.require(XmlPullParser.END_TAG, null, "padding");
		
	}
	public int dpToPx(int dp) {
	    // The cast truncates toward zero, so 1 dp at density 0.75 gives 0 px.
	    return (int) (dp * mContext.getResources().getDisplayMetrics().density);
	}
	
	private String readText(XmlPullParser parser) throws IOException,XmlPullParserException {
		String res = "";
		// Leaves the parser on the element's end tag for the caller's require; an empty element
		// yields "", and the parser is then already on its end tag.
		if (parser.next() == XmlPullParser.TEXT) {
			res = parser.getText();
			parser.nextTag();
		}
		return res;
	}
	
	private void skip(XmlPullParser parser) 
			throws XmlPullParserException,IOException {
		// Must be called on a start tag; the depth counter rises for each nested start tag and
		// falls for each end tag, so the method returns after the matching end tag, skipping whole
		// subtrees.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
	
}
