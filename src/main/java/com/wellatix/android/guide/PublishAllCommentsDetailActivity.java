/*
 * Lists the user's own images, read from the "user_images" content, each row showing a thumbnail,
 * a description, the publication status and a selection checkbox. The user can publish a single
 * image or the checked set. init fills slideshowImages and two lookup maps keyed by image name,
 * then rebuilds the rows. Checkbox changes add names to mListImageItems or remove them, and
 * showCommentPublishScreen forwards that list when at least one checked image qualifies.
 */
package com.wellatix.android.guide;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.fragments.PublishCommentDialogActivity;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.tlc.NoticeRepository;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;
import com.wellatix.android.guide.tlc.WatchlistRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PublishAllCommentsDetailActivity extends TravelCommentDetailActivity
{
	/**
	 * Image name to the content item it came from; updateList uses it for the ref file and id that
	 * yield the description.
	 */
	HashMap<String,TravelItem> mMapImageRefItems = new HashMap<String,TravelItem>();
	/**
	 * Image name to the image item itself; showCommentPublishScreen uses it to test whether a
	 * checked name can be published.
	 */
	HashMap<String,TravelItem> mMapImageItems = new HashMap<String,TravelItem>();
	/**
	 * Names of the currently checked images, in the order they were checked.
	 */
	ArrayList<String> mListImageItems = new ArrayList<String>();

	
	protected void init()
    {
        setContentView(R.layout.main_comment_detail);
        mWatchlistHandler = new WatchlistRepository(getApplicationContext());
        mNoticeHandler = new NoticeRepository(getApplicationContext());

        // getAllUserImages must run before updateList, which iterates slideshowImages.
        initList();
        getAllUserImages();
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Bitte warten..");

        // init runs on the UI thread, where runOnUiThread executes the runnable at once, so the
        // list is built before the footer and button setup below.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                updateList();
                pDialog.dismiss();
            }
        });

//      Footer initialisieren
        initDetailFooter();
      //Button Einbauen:
        Button btn = (Button) findViewById(R.id.myguidesend);
        btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCommentPublishScreen();

			}
		});
		((Button) findViewById(R.id.myguidesend)).setText(this.getResources().getString(R.string.customermedia_publish));

    }
	
	private void getAllUserImages() {
		String FILENAME = "user_images";
		TravelContent content = null;
		try
		{
			// A read failure is printed and leaves content null; slideshowImages is then empty and
			// no rows appear.
			content = TravelContentRepository.readContent(this, FILENAME);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		slideshowImages = new ArrayList<TravelItem>();
		if (content == null)
			return;
        for (TravelItem ti: content.getTravelItems()) {
        	List<TravelItem>  tlist;
        	// An item with a slideshow expands into several image items, an item with only an
        	// image yields one copy, and an item with neither adds nothing.
        	if (ti.getSlideshow() != null && ti.getSlideshow().length() > 0) {
        		tlist = ImpressionOverviewActivity.createImages(this, getResources(), ti.getSlideshow(), getPackageName());
        		}
        	else if (ti.getImage() != null) {
        		TravelItem t = new TravelItem();
        		t.setImage(ti.getImage());
        		tlist = new ArrayList<TravelItem>();
        		tlist.add(t);
        		}
        	else 
        		tlist = null;
        	
        	if (tlist != null && !tlist.isEmpty()) {
        		for (TravelItem item: tlist) {
        			// A repeated image name overwrites the earlier entry in both maps, while
        			// slideshowImages keeps every copy.
        			mMapImageRefItems.put(item.getImage(), ti); 
        			mMapImageItems.put(item.getImage(), item); 
        		}
        		
	        	slideshowImages.addAll(tlist);
        	}
        }
        
        
	}

	@Override
	protected void showCommentPublishScreen() {
		// Phones get the full-screen activity; tablets get the dialog-style one.
		Intent i = new Intent(this, PublishCommentActivity.class);
		if (TabletHelper.isTablet(getApplicationContext())) {
			i = new Intent(getApplicationContext(), PublishCommentDialogActivity.class);
		}
		
		i.putExtra("tlc.title", mTravelItem.getHeadline());
		i.putExtra("tlc.travelitem", mTravelItem);
        
		// Check ob mindestens 1 Bilder die publishbar ist, ausgewählt ist
        boolean publishable = false;
        // An image qualifies when it is not yet published (no vmarketlink) and has both
        // coordinates. One qualifying image is enough, and the full checked list is passed on.
        for (String image: mListImageItems) {
        	TravelItem item = mMapImageItems.get(image);
        	if (item.getVmarketlink() == null && item.getLatitude() != null && item.getLongitude() != null)
        	{	publishable = true;
        		break;
        	}
        }
        
		if (publishable) {
			i.putStringArrayListExtra("ALLIMAGES", mListImageItems);
			try
			{
				// Request code 34; an exception from the launch is swallowed without feedback.
				startActivityForResult(i, 34);
			}
			catch (Exception e)
			{
			}
		} else {
			Toast.makeText(this, "Keine Daten verfügbar.", Toast.LENGTH_SHORT).show();
			return;
		}
		
	}


	@Override
	protected void updateList()
	{
		// Rebuilds every row from scratch on each call.
		final LinearLayout imageLayout = (LinearLayout) findViewById(R.id.listlayout);
		imageLayout.removeAllViews();

		if (slideshowImages != null && !slideshowImages.isEmpty()) {

	        int i = 0;
	        for (final TravelItem imageItem: slideshowImages) {
	        	// Row counter starting at 1, stored as each row's tag.
	        	i++;
			    View view = getLayoutInflater().inflate(R.layout.slideshow_list_item_publish_all, null);

			    Button publ_btn = (Button) view.findViewById(R.id.picture_choose);
			    publ_btn.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View view)
					{
						showCommentPublishScreenSingleImage(imageItem);		
					}
				});
			    
			    ImageView imageView = (ImageView) view.findViewById(R.id.image_icon);
			    String contentCode = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);
			    String src = contentCode+"/"+"tn_"+imageItem.getImage()+".jpg";
			    
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				// The thumbnail is read from files/<contentcode>/tn_<image>.jpg. decodeFile
				// returns null when that file is missing, and the icon is then left empty.
				Bitmap bitmap = BitmapFactory.decodeFile(new File(getFilesDir(), src).getAbsolutePath(), options);
				// Marking the bitmap as default density makes it scale as a baseline-density image
				// on every screen.
				if (bitmap != null)
					bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);

				imageView.setImageBitmap(bitmap);
				imageView.setVisibility(View.VISIBLE);
				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showImpressionView(imageItem.getImage());
					}
				});

		        
		        TextView tv = (TextView) view.findViewById(R.id.imageDescription);
		        TravelItem ti = null;
		        TravelItem ti2 = mMapImageRefItems.get(imageItem.getImage());
		        try
				{
					// The description comes from the referenced "<refFile>.tlc" item with the
					// given ref id. Any failure is printed and leaves the text empty.
					ti = TravelContentRepository.readContentItem(this, ti2.getRefFile()+".tlc", ti2.getRefId());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (ti != null && ti.getImgbeschreibung() != null)
					tv.setText("Bild-ID: " +ti.getImgbeschreibung());
				else
					tv.setText("");
		        
		        // Veröffentlichungsstatus setzen
			    if (imageItem.getVmarketlink() != null) {
			    	// A published image shows its link as the status, and both its single-publish
			    	// button and its checkbox are hidden, so it cannot be selected.
			    	TextView statusTv = (TextView) view.findViewById(R.id.pub_status);
			    	statusTv.setText(imageItem.getVmarketlink());
			    	
			    	// Bild ist schon veroeffentlicht, daher wieder Button ausblenden
					publ_btn.setVisibility(View.GONE);
					view.findViewById(R.id.checkBox).setVisibility(View.GONE);;

			    }

			    CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox);
			    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// Checking adds the image name and unchecking removes it; the contains
						// test keeps removal a no-op for names not in the list.
						if (isChecked) {
							mListImageItems.add(imageItem.getImage());
						} else {
							if (mListImageItems.contains(imageItem.getImage()))
									mListImageItems.remove(imageItem.getImage());
								}
						 
					}
				});

			    view.setTag(Integer.valueOf(i));
			    imageLayout.addView(view);
	        }
		}

	}

}
