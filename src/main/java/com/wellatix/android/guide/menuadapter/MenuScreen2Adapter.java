/*
 * Builds one list row per travel item from the menu_screen_2 layout, with a headline, a category,
 * an optional distance and a picture. The picture is chosen in up to three steps. First comes a
 * bundled drawable found by findImageResource. Next is a thumbnail JPEG under the app's files
 * directory. If reading that file throws, a remote URL is handed to ImageReceiver together with
 * the callback given to the constructor. The static readMainTravelItem is what
 * MenuScreenMyGuideAdapter calls to fill mainTravelItem.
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
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.util.List;

/**
 * Adapter for list items.
 * 
 */
public class MenuScreen2Adapter extends AbstractLocationAwareAdapter {
    /**
     * Passed unchanged to every ImageReceiver created in the catch branch of getView.
     */
    protected ImageReceivedCallback imageRenderCallback;

    /**
     * Not assigned in this class; MenuScreenMyGuideAdapter fills it from readMainTravelItem and
     * uses its first content code in download URLs.
     */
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
    public MenuScreen2Adapter(final Context context, final int resource,
            final List<TravelItem> items,
            ImageReceivedCallback imageRenderCallback, final String iconSrc) {
        super(context, resource, items);
        this.imageRenderCallback = imageRenderCallback;
        this.iconSource = iconSrc;
    }

    /**
     * The first item of the bundled main content; the tour, my-guide and user-image lists
     * download a missing thumbnail for its first content code. Null if it cannot be read.
     */
    static TravelItem readMainTravelItem(Context context) {
        try {
            // get(0) throws on an empty item list, and that also ends in the catch with a null
            // result.
            return TravelContentRepository.readContent(context.getResources(), R.raw.main, null).getTravelItems().get(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is ignored, so nothing from an
        // earlier item needs clearing.
        View v;
        // fill new view.
        v = LayoutInflater.from(getContext())
                .inflate(R.layout.menu_screen_2, parent, false);
        final TravelItem item = getItem(position);
        ImageView picture = (ImageView) v
                .findViewById(R.id.menu_screen_2_icon);
        
        Log.d("Source", "MenuScreen2Adapter Source " + iconSource);
        Log.d("Image", "MenuScreen2Adapter Image " + item.getImage());
        Log.d("Icon", "MenuScreen2Adapter Icon " + item.getIcon());
        // A nonzero id means a bundled drawable matched; it is shown first and may be replaced by
        // the file bitmap below.
        int itemImageResource = findImageResource(item);
        
        if (picture == null) {
            Log.d("Postition", "pos:" + position);
        }

        if (itemImageResource != 0) {
            picture.setImageResource(itemImageResource);
        }

        if ((item.getImage() != null)) {
        	// The tn_ drawable lookup is repeated here. The file and download path runs only when
        	// the item has an image name, has an icon name, and has no bundled thumbnail.
        	int res = decodeDrawableName("tn_", item.getImage());
        	Log.d("res-Id", " " + res );
            if (item.getIcon() != null && item.getImage() != null
                    && res == 0) {

                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    String contentCode = TTG_App.loadProp(getContext(), TTG_App.PROP_CONTENTCODE);
                    // For content code c1 and image abc this is c1/tn_abc.jpg, relative to
                    // getFilesDir().
                    String _fileName = (contentCode + "/tn_" + item.getImage() + ".jpg");
                    
                	// On a tablet, if the thumbnail file exists, the full-size c1/abc.jpg is
                	// decoded instead at inSampleSize 4, which is a quarter of its width and
                	// height. If the thumbnail is absent, the tn_ path is kept with default
                	// sampling.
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
					// If the file is missing or cannot be decoded, decodeFile returns null and
					// setDensity throws, which sends control into the catch block and the
					// download.
					Bitmap bitmap = BitmapFactory.decodeFile(
							image.getAbsolutePath(), opts);
					// Marks the bitmap as 160 dpi, so it is scaled against that density when
					// drawn.
					bitmap.setDensity(160);
					picture.setImageBitmap(bitmap);	                    
                } catch (Exception e) {
                    Log.d("File I/O", "File tn_" + item.getImage() + ".jpg not found trying to download the file");
                    // With base B, code c1 and image abc the URL is B followed by
                    // content/c1/all/tn_abc.jpg; the content code is read again from the stored
                    // properties.
                    String s = getContext().getString(R.string.url_content_images) + "content/"
                            + TTG_App.loadProp(getContext(), TTG_App.PROP_CONTENTCODE) + "/all/tn_" + item.getImage()
                            + ".jpg";
                    Log.d("Image", s);
                    // The instance is not kept here; it receives the URL, the callback and the
                    // target ImageView.
                    new ImageReceiver(s, imageRenderCallback, picture,
                            super.getContext());
                }

            }
        }

        TextView headline = (TextView) v
                .findViewById(R.id.menu_screen_2_header);
        headline.setText(item.getHeadline());
        TextView cat = (TextView) v.findViewById(R.id.menu_screen_2_cat);
        cat.setText(item.getCat());
        // mShowDistance is inherited; when it is false the distance view keeps its layout
        // defaults.
        if (mShowDistance) {
            TextView distance = (TextView) v
                    .findViewById(R.id.menu_screen_2_distance);
            // Items without a latitude hide the distance view entirely instead of showing an empty
            // text.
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
     * Tries tn_ plus the image name, then img_ plus the icon name, then the bare icon name, and
     * stops at the first nonzero drawable id; 0 means nothing matched.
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
     * A null prefix adds nothing. getIdentifier returns 0 for an unknown name, which is logged as
     * a warning and still returned to the caller.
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
