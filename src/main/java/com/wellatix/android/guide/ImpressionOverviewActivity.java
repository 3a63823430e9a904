package com.wellatix.android.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.wellatix.android.guide.content.ImpressionAdapter;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.ImageDisplayer;
import com.wellatix.android.guide.helper.ImageReceivedCallback;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.helper.MenuHelper;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This class loads and displays impressions that are stored within a TLC
 * data-file. The file name may be
 * <code>impressionResourceName+".tlc"</code>. It builds an image gallery based
 * on image names. The corresponding image names refer to drawables, stored
 * within the application package.
 * <p>
 * If the travel item carries no content name, the default name 'images' will
 * be used. In this case the TLC data-file has the name 'images.tlc'
 */
public class ImpressionOverviewActivity extends Activity implements AdapterView.OnItemClickListener, ImageReceivedCallback {
	private ImpressionAdapter mAdapter = null;
	private boolean isSlideshow = false;
	private String slideshow = null;
	private TravelItem mTravelItem;

	/**
	 * called after Activity has been created
	 * 
	 * @param bundle
	 *            Bundle
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// requestWindowFeature must run before setContentView, which init() calls later; the
		// hide_title string resource switches the title bar off only when it reads exactly "yes".
		if (this.getString(R.string.hide_title).equals("yes"))requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setTitle(R.string.m_desc_impressions);
		// Also requested before init() inflates the layout, so the spinner in the title bar can be
		// toggled off later by the loader thread.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		Bundle extrasBundle = this.getIntent().getExtras();
		// Throws a NullPointerException if the activity was started without extras; mTravelItem
		// itself may still be null and is checked later.
		mTravelItem = (TravelItem) extrasBundle.get("tlc.travelitem");
		
		//create a new seciton for home and back functionality
		if (this.getActionBar() != null) {
			this.getActionBar().setHomeButtonEnabled(true);
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// initialize the window
		this.init();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shared menu actions take priority; the home button is handled only if the helper did not
		// consume the item.
		if(MenuActionsHelper.onSelect(this, item))
			return true;
		if(item.getItemId()==android.R.id.home){
				Intent intend = new Intent(this, MenuHelper.getStartActivity(this));
				String classname = intend.getComponent().getClassName();
				// Keeps only the simple class name with its leading dot, e.g.
				// "com.x.StartActivity" becomes ".StartActivity", so it can be re-rooted under
				// this app's package name.
				classname = classname.substring(classname.lastIndexOf("."));
				intend.setClassName(this.getPackageName(), this.getPackageName()+classname);
				// CLEAR_TOP returns to an existing start activity instance instead of stacking a
				// new one on top.
				intend.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try{
					startActivity(intend);
				}
				catch(Exception e){
					// The first fallback retries with the unmodified component; the second
					// re-roots it under this package again and lets a third failure propagate.
					try {
							intend = new Intent(this, MenuHelper.getStartActivity(this));
							startActivity(intend);
					} catch (Exception e2) {
						String redirCName = intend.getComponent().getClassName();
						redirCName = redirCName.substring(redirCName.lastIndexOf("."));
						Log.e("Package", "classNameFor Intent: "+ redirCName);
						intend.setClassName(this.getPackageName(), this.getPackageName()+redirCName);
						startActivity(intend);
					}
				}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * initialize the window
	 */
	void init() {
		
		this.setContentView(R.layout.impression_main);
		// The result is discarded; initAdapter queries the tablet flag again for the thumbnail
		// size.
		TabletHelper.isTablet(this);
		// create and set the adapter
		initAdapter();
		// create and set the grid
		initGrid();
		// Loading and parsing the data file runs off the UI thread; only the adapter updates and
		// the spinner reset are posted back to it.
		final Runnable r = new Runnable() {
			public void run() {
				loadImages();
				runOnUiThread(new Runnable() { //run on ui thread
					@Override
					public void run() {
						setProgressBarIndeterminateVisibility(false);
					}
				});
			}
		};
		new Thread(r, "Loading").start();
	}

	/**
	 * initialize the footer
	 */
	void initFooter() {
		final ViewStub footerStub = (ViewStub) this.findViewById(R.id.footer_stub);
		footerStub.setLayoutResource(R.layout.footer_text);
		final View footer = footerStub.inflate();
		final TextView footerText = (TextView) footer.findViewById(R.id.footer_text);
		footerText.setText(R.string.m_desc_impressions);
		FooterHelper.adaptHome(this, footer);
	}

	/**
	 * create and set a List adapter
	 */
	void initAdapter() {
		// Thumbnail edge in pixels: 100 on phones, doubled to 200 on tablets.
		int width = 100;
		int height = 100;
		if (TabletHelper.isTablet(getApplicationContext())) {
			width = 200;
			height = 200;
		}
		// Starts empty; loadImages fills it in batches once the background load finishes.
		List<TravelItem> items = new ArrayList<TravelItem>();
		mAdapter = new ImpressionAdapter(getApplicationContext(), items, R.layout.impression_grid_item, this, getResources(), width, height, false);
	}

	/**
	 * create and set a Grid
	 */
	void initGrid() {
		final GridView grid = (GridView) this.findViewById(R.id.impressiongrid);
		// The empty view stays visible until the first batch reaches the adapter.
		grid.setEmptyView(this.findViewById(android.R.id.empty));
		grid.setAdapter(mAdapter);
		// listen for clicks on grid-items
		grid.setOnItemClickListener(this);
	}

	/**
	 * called if a grid-item was clicked
	 * 
	 * @param parent
	 *            <code>AdapterView<?></code>
	 * @param view
	 *            View
	 * @param position
	 *            int
	 * @param id
	 *            long
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Intent i = new Intent(this, ImpressionGalleryActivity.class);
		i.putExtra("imp.position", position);
		if (isSlideshow) {
			i.putExtra("slideshow", slideshow);
		}
		i.putExtra("tlc.travelitem", mTravelItem);

		try {
				startActivity(i);
		} catch (Exception e) {
			// Same fallback as the home button: retries with this package plus the simple class
			// name; a second failure is not caught.
			final String className = i.getComponent().getClassName();
			final int lastPeriod = className.lastIndexOf(".");
			final String finalClassName = className.substring(lastPeriod);
			i.setClassName(this.getPackageName(), this.getPackageName() + finalClassName);
			startActivity(i);
		}

	}

	/**
	 * Loads and parses the TLC data-file based on the file name
	 * <code>impressionResourceName+".tlc"</code>. It builds an image gallery
	 * based on image names. The corresponding image names refer drawables,
	 * stored within the application package.
	 * 
	 * @param context
	 *            <code>Context</code> of this application
	 * @param displaydensity
	 *            Resources
	 * @param impressionResourceName
	 *            String
	 * @param packagename
	 *            String
	 * @return List
	 * 
	 */
	public static List<TravelItem> createImages(Context context, Resources displaydensity, String impressionResourceName, String packagename) {

		try {
			final TravelContent tContent;
			// For the default "images" gallery the bundled raw resource is read first, and its
			// result is discarded; both branches then read the same file name.
			if ("images".equals(impressionResourceName)) {
				// read the bundled raw images resource first
				TravelContentRepository.readContent(displaydensity, R.raw.images, null);
				// Read out the content
				tContent = TravelContentRepository.readContent(context, impressionResourceName + ".tlc", null);
			} else {
				// Read out the content based on type name for slide shows
				tContent = TravelContentRepository.readContent(context, impressionResourceName + ".tlc", null);
			}
			final List<TravelItem> images = new ArrayList<TravelItem>();
			for (TravelItem travelItem : tContent.getTravelItems()) {
				images.add(travelItem);
			}
			return images;
		} catch (Exception e) {
			Log.e(ImpressionOverviewActivity.class.getName(), "failed to load gallery", e);
			// On any failure an empty mutable list is stored, so callers can still add the
			// placeholder item to it.
			return new ArrayList<TravelItem>();
		}
	}

	/**
	 * Loads images from the tlc data-file. They will be asynchronously
	 * added to the grid adapter, three at a time.
	 */
	private void loadImages() {

		final List<TravelItem> images;
		if (isSlideshow == false) {
			String imgGallery = "images";
			if (mTravelItem != null && mTravelItem.getContent() != null) {
				imgGallery = mTravelItem.getContent();
			}
			images = createImages(this.getApplicationContext(), getResources(), imgGallery, this.getPackageName());
		} else {
			images = createImages(this.getApplicationContext(), getResources(), slideshow, this.getPackageName());
		}

		/** Create dummy Image list with current POI image, if there are no pictures in the impression.tlc */
		if (images.size() == 0 && mTravelItem != null) {
			TravelItem giTravelItem = new TravelItem();
			giTravelItem.setImage(mTravelItem.getImage());
			giTravelItem.setAuthor(mTravelItem.getAuthor());
			images.add(giTravelItem);
		}

		// i advances only in the inner loop; e.g. 7 images are posted as batches of 3, 3 and 1.
		for (int i = 0; i < images.size();) {
			// A new list per batch, because each Runnable keeps its own reference until it runs on
			// the UI thread.
			final List<TravelItem> aThreeItems = new ArrayList<TravelItem>(3);
			for (int m = 0; m < 3 && i < images.size(); m++, i++) {
				aThreeItems.add(images.get(i));
			}
			this.runOnUiThread(new Runnable() {
				public void run() {
					mAdapter.addItems(aThreeItems);
				}
			});
		}
	}

	/**
	 * Check, if the defined image exists in the drawable folder
	 * 
	 * @param resources
	 *            used for identification of the drawable id
	 * @param timage
	 *            WellaTix Travel Image with data
	 * @param packagename
	 *            used for identification of the drawable id
	 * @return boolean
	 */
	private static boolean checkImageAvailability(Resources resources, TravelItem timage, String packagename) {

		// getIdentifier returns 0 when no drawable of that name exists in the package.
		final int defaultIdentifier = 0;
		final int res = resources.getIdentifier(timage.getImage(), "drawable", packagename);
		if (res == defaultIdentifier) {
			// log the failure and skip that image (don't add it to result list)
			Log.w(ImpressionOverviewActivity.class.getName(), "failed to load image resource: " + timage.getImage());
			return false;
		}
		return true;
	}
	
	@Override
	public void onConnectionError(Exception e) {
	}
	
	@Override
	public void onImageReceived(ImageDisplayer picTask) {
		// gets executed as runnable on the ui thread
		runOnUiThread(picTask);
		
	}	
}
