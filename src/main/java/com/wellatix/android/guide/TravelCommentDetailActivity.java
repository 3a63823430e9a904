/*
 * Shows one of the user's own image entries from the "user_images" content as a column of image
 * rows. Each row can open the image full size or start publishing that single image with a
 * comment. init wires the repositories and list, picks the images (a non-empty slideshow value
 * first, otherwise the item's single image), then calls updateList to build the rows. When a
 * started screen returns RESULT_OK with "action.refresh" set, the item is re-read by its code and
 * init runs again. deleteEntry removes the item from the stored content and writes the content
 * back before closing.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import java.util.List;

public class TravelCommentDetailActivity extends TravelDetailActivity {
	/**
	 * Rows rendered by updateList; filled in init from the item's slideshow or, failing that, from
	 * its single image.
	 */
	List<TravelItem> slideshowImages;

	@Override
	protected void init() {
		setContentView(R.layout.main_comment_detail);
		// init handle for watchlist element
		//
		mWatchlistHandler = new WatchlistRepository(getApplicationContext());
		// init handle for notice list element
		//
		mNoticeHandler = new NoticeRepository(getApplicationContext());
				
		// init list
		//
		initList();
		
		// create slideshow item
		//
		if(mTravelItem.getSlideshow()!=null && mTravelItem.getSlideshow().length()>0) {
			slideshowImages= ImpressionOverviewActivity.createImages(this,getResources(),mTravelItem.getSlideshow(),getPackageName());				

			Log.d("CM","CM slideshowImages "+slideshowImages);
		} else if(mTravelItem.getImage() != null){
			// The lone image is wrapped in a TravelItem carrying only the image name, so
			// updateList can treat it like a one-entry slideshow.
			TravelItem travelSI = new TravelItem();
			travelSI.setImage(mTravelItem.getImage());
			slideshowImages = new ArrayList<TravelItem>();
			slideshowImages.add(travelSI);
		}
		
		// Must run after the images are chosen, since it reads slideshowImages; it also clears the
		// container first, so a re-run of init after a refresh does not duplicate rows.
		updateList();
		
		// init set for bottom nav bar
		//
		initDetailFooter();
		// The shared footer buttons are relabelled for publishing and editing once
		// initDetailFooter has set up the footer.
		Button b = (Button)findViewById(R.id.myguidesend);
		b.setText( getResources().getString(R.string.customermedia_publish));
		b = (Button)findViewById(R.id.myguideedit);
		b.setText( getResources().getString(R.string.customermedia_edit));
	}
	/**
	 * Left empty because updateList adds rows straight into the listlayout container instead of
	 * going through an adapter.
	 */
	@Override
	protected void initAdapter() {
	}
	@Override
	protected void initList() {
		ListView listView = getListView();
		LayoutInflater inflater = LayoutInflater.from(this);
		View footerView = inflater.inflate(R.layout.content_detail_footer,null);
		// The footer is added before setAdapter, which older ListView versions require.
		listView.addFooterView(footerView, null, true);
		listView.setDivider(null);
		listView.setClickable(false);
		listView.setSelector(R.drawable.view_item_selector);
		listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
		listView.setAdapter(mListAdapter);
		registerForContextMenu(listView);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The request code is not checked, so any successful result whose extras carry
		// action.refresh as true triggers the reload.
		if( resultCode == Activity.RESULT_OK &&
				data.getExtras().getBoolean("action.refresh") ) {
			Log.d("TOC","TOC comment action refresh");
			try {
				// If reading fails, the old item is kept and init still rebuilds the screen from
				// it.
				mTravelItem = TravelContentRepository.readContentItem(TravelCommentDetailActivity.this,"user_images",mTravelItem.getCode() );
			} catch( Exception e) { e.printStackTrace(); }
			init(); 	
		}
	}

	protected void updateList() {
		LinearLayout llayout = (LinearLayout)findViewById(R.id.listlayout);
		llayout.removeAllViews();
		int ipos = 0;
		
		// With no images, the container stays empty because its views were removed above.
		if( slideshowImages == null || slideshowImages.isEmpty())
			return;
		for( final TravelItem travelSI : slideshowImages ) {
			// Counting starts at 1, so the first row is tagged 1.
			ipos++;
			View convertView = getLayoutInflater().inflate(R.layout.slideshow_list_item_publish, null);
			
			Button viewLinkView = (Button)convertView.findViewById(R.id.picture_choose);
			viewLinkView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						showCommentPublishScreenSingleImage(travelSI);
				}
			});
			
			ImageView iv = (ImageView)convertView.findViewById( R.id.image_icon );
			// Images are looked up in the app's private files directory under a folder named by
			// the stored content code: with code X and image name a, the path is X/a.jpg.
			String filename = TTG_App.loadProp(this,TTG_App.PROP_CONTENTCODE)+"/"+travelSI.getImage()+".jpg";
			BitmapFactory.Options options;
			options = new BitmapFactory.Options();
			// A sample size of 1 decodes the file at full resolution.
			options.inSampleSize = 1;
			File filePath = new File( getFilesDir(), filename );
			// decodeFile returns null when the file is missing or can't be read, so the density
			// is only set on a decoded bitmap.
			Bitmap bm = BitmapFactory.decodeFile(filePath.getAbsolutePath(), options);
			// 160 is the medium-density baseline, so the ImageView scales the bitmap as an mdpi
			// image.
			if (bm != null) bm.setDensity(160);
			iv.setImageBitmap(bm);
			iv.setVisibility(View.VISIBLE);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showImpressionView(travelSI.getImage());
				}

			});
			
			TextView tv = (TextView)convertView.findViewById( R.id.imageDescription );
			if (travelSI.getImgbeschreibung()!=null) {
				String text = "Bild-ID: "+travelSI.getImgbeschreibung();
				tv.setText(text);
			} else {
				tv.setText("");
			}
			
			// An entry with a market link counts as already published: the link text is shown in
			// the status field and the publish button is hidden.
			if (travelSI.getVmarketlink()!=null) {
				TextView tvMarketInfo = ((TextView)convertView.findViewById(R.id.pub_status));
				
				String text = travelSI.getVmarketlink();
				tvMarketInfo.setText( text );
				viewLinkView.setVisibility(View.GONE);
			} 
			
			// set id tag
			//
			convertView.setTag(new Integer(ipos));
			
			llayout.addView(convertView);
		}
	}

	protected void showCommentPublishScreenSingleImage(TravelItem travelSI) {
		// Publishing needs both coordinates; without them, only a short toast is shown.
		if (travelSI.getLatitude()==null || travelSI.getLongitude()==null) {
			Toast.makeText(getApplicationContext(), "keine Geodaten", Toast.LENGTH_SHORT).show();
		} else {
			Intent commentEntryIntent = new Intent(this, PublishCommentActivity.class);

			// Tablets get the dialog-style activity, and it receives the same extras.
			if( TabletHelper.isTablet(this)) {
				commentEntryIntent = new Intent(this, PublishCommentDialogActivity.class);
			}

			commentEntryIntent.putExtra("tlc.title", mTravelItem.getHeadline());
			commentEntryIntent.putExtra("tlc.travelitem", mTravelItem);
			commentEntryIntent.putExtra("tlc.travelimageitem", travelSI);

			// Uses request code 2; any exception while starting is swallowed, so nothing happens
			// if the activity cannot launch.
			try {
				startActivityForResult(commentEntryIntent,
						2);
			} catch (Exception se) {
			}
		}
	}

	@Override
	protected void deleteEntry() {
		try {
		// Deletion works on the whole stored list: read it, remove the entry by code, write it
		// back, then finish. A failed removal or any exception shows an error and leaves the
		// screen open.
		TravelContent travelContent = TravelContentRepository.readContent(TravelCommentDetailActivity.this,"user_images" );
		if( !travelContent.deleteTravelItemByCode(mTravelItem)) {
			Toast.makeText(TravelCommentDetailActivity.this, R.string.error_occurred, Toast.LENGTH_LONG).show();			
		} else {
			TravelContentRepository.writeContent(TravelCommentDetailActivity.this,"user_images", travelContent);
			finish();
		}
		} catch( Exception e) { e.printStackTrace();
			Toast.makeText(TravelCommentDetailActivity.this, R.string.error_occurred, Toast.LENGTH_LONG).show(); }
	
	}
	

}
