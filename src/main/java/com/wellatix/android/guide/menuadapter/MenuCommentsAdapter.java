/*
 * Shows comments as list rows with a thumbnail, an author and date line, a headline and a
 * description. Each tapped row opens the comment detail. findImageResource first looks for the
 * thumbnail locally through ResourceLoader. If it is not there, it starts an ImageReceiver
 * download and passes it the row's ImageView and the callback given to the constructor.
 */
package com.wellatix.android.guide.menuadapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.TravelCommentDetailActivity;
import com.wellatix.android.guide.fragments.TravelCommentDetailDialogTablet;
import com.wellatix.android.guide.helper.ImageReceivedCallback;
import com.wellatix.android.guide.helper.ImageReceiver;
import com.wellatix.android.guide.helper.ResourceLoader;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.Serializable;
import java.util.List;

public class MenuCommentsAdapter extends ArrayAdapter<TravelItem> implements Serializable {
    /**
     * Passed to every ImageReceiver that findImageResource starts.
     */
    protected ImageReceivedCallback imageRenderCallback;


    public MenuCommentsAdapter(Context context, int resource, List<TravelItem> objects, ImageReceivedCallback renderCallback) {
        super(context, resource, objects);
        imageRenderCallback = renderCallback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;

        // Rows are inflated only when no recycled view is offered.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (convertView == null) {
            view = inflater.inflate(R.layout.comment_adapter, parent, false);
        }else{
            view = convertView;
        }


        final TravelItem aTravelItem = getItem(position);
        ImageView imgView = (ImageView) view.findViewById(R.id.menu_comment_image);
        Bitmap img = findImageResource(aTravelItem, imgView);

        // When no bitmap is available yet, the row shows no image until the download arrives.
        if (img != null) {
            imgView.setImageBitmap(img);
        } else {
            imgView.setImageDrawable(null);
        }

        TextView autorDate = (TextView) view.findViewById(R.id.comment_author_date);
        String strDate = aTravelItem.getEventdate();
        if (aTravelItem.getAuthor() != null) {
            // With an author the line reads "Von <author> | <date>"; without one it shows only the
            // date.
            strDate = "Von " + aTravelItem.getAuthor() + " | " + strDate;
        }

        autorDate.setText(strDate);

        TextView headline = (TextView) view.findViewById(R.id.comment_headline);
        headline.setText(aTravelItem.getHeadline());

        TextView description = (TextView) view.findViewById(R.id.comment_description);

        description.setText(aTravelItem.getDescription());
        View divider = view.findViewById(R.id.comment_line);

        ViewStub raingBar = (ViewStub) view.findViewById(R.id.ratingBarStubAdapter);
        // Rows in this list never show a rating bar, so the stub stays hidden.
        raingBar.setVisibility(View.GONE);

        // The listener is set again on every bind, so a recycled row opens the comment it
        // currently shows, not an earlier one.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the comment detail, as dialog on tablets
                Intent intent = new Intent(getContext(), TravelCommentDetailActivity.class);
                // The same intent is pointed at the dialog class instead when TabletHelper reports
                // a tablet.
                if (TabletHelper.isTablet(getContext()))
                    intent.setClass(getContext(), TravelCommentDetailDialogTablet.class);

                // The detail screen receives the whole item and, separately, its headline as the
                // title.
                intent.putExtra("tlc.travelitem", aTravelItem);
                intent.putExtra("tlc.title", aTravelItem.getHeadline());

                getContext().startActivity(intent);
            }
        });


        return view;

    }

    protected Bitmap findImageResource(TravelItem item, ImageView imgView) {

        Bitmap img = null;

        String image = item.getImage();
        // Items without an image name return null and start no download.
        if (image != null) {
            // Example: the image name "x" looks up "tn_x.jpg" locally.
            img = ResourceLoader.getBitmap("tn_" + image + ".jpg", getContext());
            if (img == null) {
                // For a download, the same "tn_" file name is added after the base URL from
                // resources and ImageReceiver.COMMENTS_URL.
                image = getContext().getString(R.string.url_comments_images) + ImageReceiver.COMMENTS_URL + "tn_" + image + ".jpg";
                new ImageReceiver(image, imageRenderCallback, imgView, getContext());
            }

        }

        return img;
    }


}
