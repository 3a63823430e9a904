/*
 * Builds the start grid of a travel guide. initGridView installs the project display controller
 * and sets the layout, then fills the destination image, the header text and up to six icon tiles
 * from a menu content file. initIconsAndActions reads that content and passes each of the first
 * six items to initIconAndAction. That method wires the tile's click to the intent built by
 * lookupContext and picks the tile's pressed and normal icons. Items seven to nine are kept in
 * fields that onOptionsItemSelected launches from the action bar.
 */
package com.pelsabex.mygovistare;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.PoiMapActivity;
import com.wellatix.android.guide.PoiMapActivityOffline;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.util.Collections;

public class StartActivityGrid extends com.wellatix.android.guide.StartActivityGrid implements SearchView.OnQueryTextListener, MenuItem.OnMenuItemClickListener {
	
	/**
	 * Menu content read by initIconsAndActions; it stays null if every read fails, and the loop
	 * over its items then throws into the outer catch.
	 */
	TravelContent aStartContent = null;
	/**
	 * Items seven, eight and nine of the start content are kept, in that order, in moreTravelItem,
	 * myguideTravelItem and searchTravelItem instead of getting a tile.
	 */
	TravelItem moreTravelItem;
	TravelItem myguideTravelItem;
	TravelItem rzTravelItem;
	TravelItem searchTravelItem;

	/* (non-Javadoc)
	 * @see com.wellatix.android.guide.StartActivityGrid#initIconsAndActions()
	 */
	@Override
	public void initIconsAndActions() {
		Log.d("PELSABEX", "PELSABEX StartActivityGrid");
		Collections.emptyList();
		try
		{
			// Both tour file names sit in the content-code folder of the app files directory, and
			// either one existing selects the tour branch.
			String fName = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE) + "/top_tours.tlc";
			String fNameDE = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE) + "/top_tours_de.tlc";
			// Phones always read the raw main_menu_travel resource; the two branches differ only
			// in their log message.
			if (!TabletHelper.isTablet(getApplicationContext())) {
				// check if tours available
				if (new File(getFilesDir(), fName).exists() || new File(getFilesDir(), fNameDE).exists())
				{
					Log.e("StartActivityGrid", "take main_menu_travel");
					aStartContent = TravelContentRepository.readContent(getResources(), R.raw.main_menu_travel, null); 
				}
				else
				{
					Log.d("StartActivityGrid", "take main_menu_travel without tours");
					aStartContent = TravelContentRepository.readContent(getResources(), R.raw.main_menu_travel, null);
				}
			} else {
				// Tablets first try a main_menu_travel.tlc from the destination files; a failure
				// is only logged so that the raw resource can be used below.
				try 
			    {
			    	aStartContent = TravelContentRepository.readContent(getApplicationContext(), "main_menu_travel.tlc", null);
			    } 
			    catch (Exception ex)
			    {
			    	Log.d("StartActivityGrid", "main_menu_travel.tlc not found in destination files. Take the raw one");
			    }
			    
			    // Falls back when the file read threw (content still null) or gave no item list;
			    // as on phones, both tour branches read the same raw resource.
			    if (aStartContent == null || aStartContent.getTravelItems() == null)
			    {
					if (new File(getFilesDir(), fName).exists() || new File(getFilesDir(), fNameDE).exists())
					{
						Log.e("StartActivityGrid", "take gttg2_tablet_start_menu_travel_tour");
						aStartContent = TravelContentRepository.readContent(getResources(), R.raw.main_menu_travel, null);
					}
					else
					{
						Log.d("StartActivityGrid", "take gttg2_tablet_start_menu_travel without tours");
						aStartContent = TravelContentRepository.readContent(getResources(), R.raw.main_menu_travel, null); 
					}
				}
			}

			// i is the 1-based slot for the next item. With 10 items, items 1-6 fill
			// start1-start6, items 7-9 go to fields and item 10 only advances i. The 13th item
			// ends the loop, so at most 12 items are looked up.
			int i=1;
			for (final TravelItem travelItem : aStartContent.getTravelItems()) 
			{
				if (i>12) { // TODO make this dynamic!
					break;
				}
				// A Handler created without a Looper posts to this thread's message queue, so each
				// item's lookupContext runs after initIconsAndActions returns, not during layout
				// setup.
				Handler myHandler = new Handler();
				myHandler.post(new Runnable(){
	
					@Override
					public void run() {
						lookupContext(travelItem);						
					}
				});
				
				if (i<7) { // 6 icons
					initIconAndAction(i,travelItem); // display start 1 - 6
					i++;
				} else if (i==7) {
					moreTravelItem = travelItem;
					i++;
				} else if (i==8) {
					myguideTravelItem = travelItem;
					i++;
				} else if (i==9) {
					searchTravelItem = travelItem;
					i++;
				} else {
					i++;
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(getClass().getName(), "failed to load start links", ex);
		}
	}
	
	@Override
	public void initIconAndAction(int number, final TravelItem travelItem) {
		// Tiles are found by resource name, so slot 3 maps to the id named start3; the layout must
		// define start1 to start6, or findViewById returns null and the next line throws.
		View startIconView = findViewById(getResources().getIdentifier("start" + number, "id", getPackageName()));
		startIconView.setClickable(true);

		startIconView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageView iconView = (ImageView) v.findViewById(R.id.start_icon);
				// if AR_INFO is set to no do not show the AR user hint
				if (travelItem.getScreentype() != null && travelItem.getScreentype().equals("menu_screen_ar")
						&& !TTG_App.loadProp(getApplicationContext(), TTG_App.PROP_AR_INFO).equals("no")) {
					showArInfo(travelItem);
				} else {				
					// The target intent is built again on each click. A search intent opens system
					// search instead of being started; any other intent must name a component for
					// the class check below.
					Intent aIntent = lookupContext(travelItem);
					if (aIntent.getAction() != null && aIntent.getAction().equals(Intent.ACTION_SEARCH)) {
						onSearchRequested();
					} else {
			            // open poi maps (offline and online) in filter mode
						if(aIntent.getComponent().getClassName().equals(PoiMapActivity.class.getName()) || aIntent.getComponent().getClassName().equals(PoiMapActivityOffline.class.getName())) {
							aIntent.putExtra("show_filter", true); // open poi gallery dialog on startup
						}
						startActivity(aIntent);
		            }
				}
			}	
		});
	
		ImageView iconView = (ImageView) startIconView.findViewById(R.id.start_icon);
		// getIdentifier returns 0 for a missing drawable, and both ids stay 0 when the item has no
		// icon name.
		int aIconResourceId = 0;
		int aFocusIconResourceId = 0;
		if (travelItem.getIcon() != null)
		{
			DisplayMetrics metrics = new DisplayMetrics();  
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);  
			Log.e("DENSITY", "DesnsityDPI: " + metrics.densityDpi + " Desnsity:" + metrics.density + " DensityScaled:" + metrics.scaledDensity);						
			if (TabletHelper.isTablet(getApplicationContext())) {
				// Tablets use the 2x variants: an icon named beach resolves to beach2x and
				// focus_beach2x, while phones use beach and focus_beach.
				aIconResourceId = getResources().getIdentifier(travelItem.getIcon()+"2x", "drawable", getPackageName());
				aFocusIconResourceId = getResources().getIdentifier("focus_"+travelItem.getIcon()+"2x", "drawable", getPackageName());
			} else {
				aIconResourceId = getResources().getIdentifier(travelItem.getIcon(), "drawable", getPackageName());
				aFocusIconResourceId = getResources().getIdentifier("focus_" + travelItem.getIcon(), "drawable", getPackageName());
			}	
		}
		Log.d("GTTG", "GTTG start " + travelItem.getIcon() + "  aIconResourceId " + aIconResourceId + " aFocusIconResourceId " + aFocusIconResourceId);
			
		TextView aTextView = (TextView) startIconView.findViewById(R.id.start_label);
        StateListDrawable states = new StateListDrawable();
        
        // The state list is installed only when both drawables exist; otherwise the tile keeps the
        // image its layout gave it.
        if (aFocusIconResourceId != 0 && aIconResourceId != 0) {
                  
            // StateListDrawable uses the first matching state, so the empty state set, which
            // matches everything, is added last.
            states.addState(new int[] {android.R.attr.state_pressed},getResources().getDrawable(aFocusIconResourceId));
            states.addState(new int[] {android.R.attr.state_selected}, getResources().getDrawable(aFocusIconResourceId));
            states.addState(new int[] {android.R.attr.state_focused}, getResources().getDrawable(aFocusIconResourceId));
            states.addState(new int[] { }, getResources().getDrawable(aIconResourceId));
            iconView.setImageDrawable(states);
        }
		int aPaddingLeft = aTextView.getPaddingLeft();
        int aPaddingTop = aTextView.getPaddingTop();
        int aPaddingRight = aTextView.getPaddingRight();
        int aPaddingBottom = aTextView.getPaddingBottom();
            
        if (TabletHelper.isTablet(getApplicationContext())) {
            aTextView.setPadding(aPaddingLeft, aPaddingTop, aPaddingRight, aPaddingBottom);
        }
            
        DisplayMetrics metrics = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
            
        aTextView.setText(travelItem.getHeadline());
		
	}
	
		
	
	@Override
	protected void initGridView() {
	       // The project display controller is installed before any content is read or any intent
	       // is built.
	       initProjectDisplayController();
	       
	       // An optional Internet extra from the launching intent is shown as a long toast after
	       // the grid is built.
	       Bundle aBundle = getIntent().getExtras();
	       if (aBundle != null) {
	                internetMessage = aBundle.getString("Internet");
	       }
	       // The header, destination image and icon steps all look up views in R.layout.start, so
	       // setContentView has to run before them.
	       setContentView(R.layout.start);   
	        setGridLayoutBackground();
	        initDestinationImage();
	        initHeaderImage();
	        initIconsAndActions();
	        if (internetMessage != null) {
	                //@todo open dialog!!!
	            Toast.makeText(this, internetMessage, Toast.LENGTH_LONG).show();
	        }
	    }
											 
	private void initHeaderImage()
    {
    	try {
		    // Only the cat field of the first item in author.tlc goes into the header; a missing
		    // file, an empty list or a missing view ends in the catch and leaves the header
		    // unchanged.
		    TravelContent lContent = TravelContentRepository.readContent(this, "author.tlc");
		    TravelItem lTravelItem = lContent.getTravelItems().get(0);
    
			String cat = lTravelItem.getCat();
			TextView lTextview = (TextView) findViewById(R.id.start_header_text_view);
			lTextview.setText(cat);
		}
		catch (Exception ex) {
		    Log.e("Wellatix", "Error loading author.tlc", ex);
		} 
    }
	
	@Override
	protected void initDestinationImage() {
		ImageView aDestinationImage = (ImageView) findViewById(R.id.destinationimage);
		try {
			// With the fixed suffix, the file read is the content code followed by
			// /main_menu_image_640x315.jpg, under the app files directory.
			String relativeFilename = TTG_App.loadProp(this,
					TTG_App.PROP_CONTENTCODE)
					+ "/main_menu_image" + getMenuImagePrefix() + ".jpg";
			Log.d("VP", "VP Destrination Image " + relativeFilename);
			File menuImage = new File(this.getFilesDir(), relativeFilename);

			// decodeFile returns null for a missing or unreadable file; setDensity then throws
			// into the catch, and the image view stays as laid out.
			Bitmap bitmap = BitmapFactory.decodeFile(menuImage.getAbsolutePath());
			// Marking the bitmap as DENSITY_DEFAULT (160 dpi) makes it scale as a medium-density
			// image on other screens.
			bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			aDestinationImage.setImageBitmap(bitmap);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActionBar is null when the theme has no action bar, hence the check before turning
		// off the home button.
		if (getActionBar() != null) {
			getActionBar().setHomeButtonEnabled(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		// The more, search and my guide entries are forced visible, and the search view reports
		// its queries to this activity as its query listener.
		inflater.inflate(R.menu.actionbar_govista, menu);
		
		menu.findItem(R.id.action_bar_more).setVisible(true);

		menu.findItem(R.id.action_bar_search).setVisible(true);
		((SearchView) menu.findItem(R.id.action_bar_search).getActionView()).setOnQueryTextListener(this);
		
		menu.findItem(R.id.action_bar_impressum);

		menu.findItem(R.id.action_bar_myguide).setVisible(true);
		
		menu.findItem(R.id.action_bar_rz);
				
		return true;
	}
	
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {

        // Search returns at once; every other item, map included, still goes through the
        // superclass handler afterwards.
        if (item.getItemId() == R.id.action_bar_search) {
                 onSearchRequested();
                 return true;
        } if (item.getItemId() == R.id.action_bar_map) {
                 // nothing to do here for the map item
        } else if (item.getItemId() == R.id.action_bar_more) {
        	// These entries start the intent lookupContext builds for an item stored in
        	// initIconsAndActions, so they rely on the content having had at least that many
        	// items.
        	startActivity(lookupContext(moreTravelItem));
        } else if (item.getItemId() == R.id.action_bar_myguide) {
        	startActivity(lookupContext(myguideTravelItem));
        } else if (item.getItemId() == R.id.action_bar_rz) {
        	startActivity(lookupContext(rzTravelItem));
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	public void initProjectDisplayController() {
		// project specific DisplayController
		com.wellatix.android.guide.tlc.DisplayController.subController = new DisplayController();
	}

	private String getMenuImagePrefix() {
	    DisplayMetrics aMetrics = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(aMetrics);
	    int aWidth = aMetrics.widthPixels;
	    // The height-to-width ratio, for example 1920/1080 = 1.78, is only logged; the returned
	    // suffix does not depend on it.
	    float aRatio = (float) aMetrics.heightPixels / aWidth;
	    
	    // the same menu image is used for every aspect ratio
	    Log.d("VP", "Pelsabex menu image _640x315 ratio " + aRatio);
	    return "_640x315";
	}

	@Override
	public boolean onMenuItemClick(MenuItem arg0) {
		// Returning false leaves menu item clicks to the normal menu handling.
		return false;
	}

	@Override
	protected void initPush() {
		// empty because push is not used in this app
	}
	
	@Override
	protected void unregisterPush() {
		// empty because push is not used in this app
	}
}
