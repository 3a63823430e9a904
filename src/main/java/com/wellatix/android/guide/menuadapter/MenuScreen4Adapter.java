/*
 * Builds a row from the menu_screen_4 layout showing only a headline and a picture, optionally
 * highlighting position 0. The picture is chosen in the same order as the screen 2 adapter. A
 * bundled drawable from findImageResource comes first, then a JPEG under the files directory. When
 * reading that file throws, a remote thumbnail URL is handed to ImageReceiver. Each getView call
 * inflates a new row, so nothing from a previous item has to be reset.
 */
package com.wellatix.android.guide.menuadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.ImageReceivedCallback;
import com.wellatix.android.guide.helper.ImageReceiver;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.util.List;

/**
 * Adapter for list items.
 * 
 */
public class MenuScreen4Adapter extends AbstractLocationAwareAdapter {
    /**
     * Handed to each ImageReceiver created in getView's catch branch.
     */
    protected ImageReceivedCallback imageRenderCallback;

    protected TravelItem mainTravelItem;

    /**
     * Only written to the debug log in getView.
     */
    protected String iconSource;

    /**
     * Creates the adapter.
     * 
     * @param context
     *            the context.
     * @param resource
     *            the layout to use.
     * @param items
     *            the items to display.
     */
    public MenuScreen4Adapter(final Context context, final int resource,
            final List<TravelItem> items,
            ImageReceivedCallback imageRenderCallback, final String iconSrc) {
        super(context, resource, items);
        this.imageRenderCallback = imageRenderCallback;
        this.iconSource = iconSrc;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {
        View v;
        // fill new view.
        v = LayoutInflater.from(getContext())
                .inflate(R.layout.menu_screen_4, parent, false);
            
        // highlight first item
        if (position == 0 && highlightFirstItem) {
        	// highlightFirstItem is inherited; since the row is freshly inflated, other positions
        	// keep the layout background without an explicit reset.
        	v.setBackgroundColor(getContext().getResources().getColor(R.color.list_focus));
        }
            
        final TravelItem item = getItem(position);
        ImageView picture = (ImageView) v
                .findViewById(R.id.menu_screen_4_icon);
        
        Log.d("Source", "iconSource " + iconSource);
        Log.d("Image", " " + item.getImage());
        Log.d("Icon", " " + item.getIcon());
        // Zero when no bundled drawable matches; the picture null check below lets a layout
        // without the icon view skip this step.
        int itemImageResource = findImageResource(item);

        if (itemImageResource != 0 && picture != null) {
            picture.setImageResource(itemImageResource);
        }

        if ((item.getImage() != null)) {
        	// The file and download path runs only when the item has both an image and an icon
        	// name and no tn_ drawable is bundled.
        	int res = decodeDrawableName("tn_", item.getImage());
        	Log.d("res-Id", " " + res );
            if (item.getIcon() != null && item.getImage() != null
                    && res == 0) {

                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    String contentCode = TTG_App.loadProp(getContext(), TTG_App.PROP_CONTENTCODE);
                    // For code c1 and image abc this is c1/tn_abc.jpg inside getFilesDir().
                    String _fileName = (contentCode + "/tn_" + item.getImage() + ".jpg");
                    
                	// On a tablet with the thumbnail file present, the full-size c1/abc.jpg is
                	// decoded at inSampleSize 4 (a quarter of each side). Without that file the
                	// tn_ path stays, with default sampling.
                	if(TabletHelper.isTablet(getContext())) {
                		File file = new File (getContext().getFilesDir(), _fileName);  
                		if (file.exists()) { 
                			_fileName = (contentCode + "/" + item.getImage() + ".jpg");
                			opts.inSampleSize = 4;
                		}
                	} else {
                		opts.inSampleSize = 1;
                	}
                	File image = new File(getContext().getFilesDir(), _fileName);
					// A missing or undecodable file makes decodeFile return null, so setDensity
					// throws and control moves to the download in the catch block.
					Bitmap bitmap = BitmapFactory.decodeFile(
							image.getAbsolutePath(), opts);
					// Marks the bitmap as 160 dpi for scaling when drawn.
					bitmap.setDensity(160);
					picture.setImageBitmap(bitmap);	                    
                } catch (Exception e) {
                    Log.d("File I/O", "File tn_" + item.getImage() + ".jpg not found trying to download the file");
                    // With base B, code c1 and image abc the URL is B followed by
                    // content/c1/all/tn_abc.jpg.
                    String s = getContext().getString(R.string.url_content_images) + "content/"
                        + TTG_App.loadProp(getContext(), TTG_App.PROP_CONTENTCODE) + "/all/tn_" + item.getImage()
                        + ".jpg";
                    Log.d("Image", s);
                    new ImageReceiver(s, imageRenderCallback, picture,
                            super.getContext());
                }

            }
        }

        TextView headline = (TextView) v
                .findViewById(R.id.menu_screen_4_text);
        
        // Debug output only; v was just inflated above.
        Log.d("menuadap4","Pos: " + position + " Head: " + item.getHeadline() + " =NULL: " + ((v == null) ? true : false));
        headline.setText(item.getHeadline());
        return v;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TravelItem getItem(int position) {
        return super.getItem(position);
    }

    /**
     * Order of lookups: tn_ plus the image name, then img_ plus the icon name, then the bare icon
     * name; the first nonzero id wins and 0 means none.
     */
    protected int findImageResource(final TravelItem item) {

        int ret = 0;

        if (item.getImage() != null) {
            ret = decodeDrawableName("tn_", item.getImage());
           
        }

        if (ret == 0 && item.getIcon() != null) {
            ret = getContext().getResources().getIdentifier("img_" + item.getIcon(),
                    "drawable", getContext().getPackageName());
            if (ret == 0) {
                ret = getContext().getResources().getIdentifier(
                        item.getIcon(), "drawable", getContext().getPackageName());
            }
        }
        return ret;
    }

    /**
     * A null prefix adds nothing; an unknown name gives 0 from getIdentifier, which is logged and
     * returned.
     */
    protected int decodeDrawableName(final String prefix, final String name) {
        int resId = getContext().getResources().getIdentifier(
                (prefix == null ? "" : prefix) + name, "drawable",
                getContext().getPackageName());
        if (resId == 0) {
            Log.w(getClass().getName(), "failed to load drawable resource: "
                    + name);
        }
        return resId;
    }
}
