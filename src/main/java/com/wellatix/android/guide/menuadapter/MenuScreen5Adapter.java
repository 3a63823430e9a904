/*
 * Builds rows from the menu_screen_5 layout with a headline, an optional distance and a picture,
 * but no category line. The picture comes first from findImageResource's bundled drawable, then
 * from a JPEG in the files directory. When the file read throws, it falls back to a remote
 * thumbnail passed to ImageReceiver. Unlike the screen 2 and 4 adapters, a tablet always decodes
 * the full-size image, and findImageResource has no img_ step.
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
public class MenuScreen5Adapter extends AbstractLocationAwareAdapter {
    /**
     * Passed to each ImageReceiver created in getView's catch branch.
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
    public MenuScreen5Adapter(final Context context, final int resource,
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
                .inflate(R.layout.menu_screen_5, parent, false);
        // The row is inflated fresh on every call, so convertView and earlier item state play no
        // part.
        final TravelItem item = getItem(position);
        ImageView picture = (ImageView) v
                .findViewById(R.id.menu_screen_5_icon);

        Log.d("Source", iconSource);
        Log.d("Image", " " + item.getImage());
        Log.d("Icon", " " + item.getIcon());
        int itemImageResource = findImageResource(item);

        if (picture == null) {
            Log.d("Postition", "pos:" + position);
        }

        // A matched bundled drawable is set first and may be replaced by the file bitmap below.
        if (itemImageResource != 0) {
            picture.setImageResource(itemImageResource);
        }

        if ((item.getImage() != null)) {
            int res = decodeDrawableName("tn_", item.getImage());
            Log.d("res-Id", " " + res);
            // The file and download path runs only for items with both an image and an icon name
            // and no bundled tn_ drawable.
            if (item.getIcon() != null && item.getImage() != null && res == 0) {

                try {
                    String contentCode = TTG_App.loadProp(getContext(), TTG_App.PROP_CONTENTCODE);
                    // For code c1 and image abc this is c1/tn_abc.jpg inside getFilesDir().
                    String path = (contentCode + "/tn_" + item.getImage() + ".jpg");

                    BitmapFactory.Options options = new BitmapFactory.Options();
            		options.inSampleSize = 1;
                	// On a tablet the full-size c1/abc.jpg is decoded at inSampleSize 4, whether
                	// or not the thumbnail exists. Elsewhere the tn_ file is decoded at full size.
                	if(TabletHelper.isTablet(getContext())) {                		
            			path = (contentCode + "/" + item.getImage() + ".jpg");
            			options.inSampleSize = 4;
                	} 
                	
                    File catImg = new File(getContext().getFilesDir(), path);
                    // A missing or undecodable file makes decodeFile return null; setDensity then
                    // throws and the catch starts the remote fallback.
                    Bitmap bm = BitmapFactory.decodeFile(
                            catImg.getAbsolutePath(), options);
                    // Marks the bitmap as 160 dpi for scaling when drawn.
                    bm.setDensity(160);
                    picture.setImageBitmap(bm);
                } catch (Exception e) {
                    Log.d("File I/O", "File tn_" + item.getImage() + ".jpg not found trying to download the file");
                    // With base B, code c1 and image abc the URL is B followed by
                    // content/c1/all/tn_abc.jpg, always the thumbnail, even on a tablet.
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
                .findViewById(R.id.menu_screen_5_header);
        headline.setText(item.getHeadline());
        // mShowDistance is inherited; items without a latitude hide the distance view.
        if (mShowDistance) {
            TextView distance = (TextView) v
                    .findViewById(R.id.menu_screen_5_distance);
            if (item.getLatitude() != null) {
                distance.setText(item.getDistanceFormatted());
                distance.setVisibility(View.VISIBLE);
            } else {
                distance.setVisibility(View.GONE);
            }
        }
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
     * Tries tn_ plus the image name, then the bare icon name; there is no img_ prefixed lookup
     * here, and 0 means neither matched.
     */
    protected int findImageResource(final TravelItem item) {

        int ret = 0;

        if (item.getImage() != null) {
            ret = decodeDrawableName("tn_", item.getImage());
        }

        if (ret == 0 && item.getIcon() != null) {
            ret = getContext().getResources().getIdentifier(item.getIcon(), "drawable", getContext().getPackageName());
        }
        return ret;
    }

    /**
     * A null prefix adds nothing; getIdentifier yields 0 for an unknown name, which is logged and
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
