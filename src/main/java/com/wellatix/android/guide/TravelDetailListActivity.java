/*
 * Shows one travel item, passed in the launching intent, as a detail screen: a header with image
 * and headline, a main list built from the item's description, optional contact, business-hours
 * and price lists, and a footer of action buttons. onCreate reads the extras and calls init, which
 * sets the layout, builds the adapters through createDetails and then fills the lists, header and
 * footer. The optional lists must therefore exist before initList runs. Footer buttons and menu
 * items hand off to the dialer, mail, browser, map, navigation and gallery activities through
 * intents. The main adapter's text size is saved to shared preferences on pause and read back for
 * every adapter the next time the screen is built.
 */
package com.wellatix.android.guide;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.content.DetailList;
import com.wellatix.android.guide.content.DetailListAdapter;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.ImageReceiver;
import com.wellatix.android.guide.menuadapter.LinearListView;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;
import com.wellatix.android.guide.tlc.WatchlistRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TravelDetailListActivity extends ImageActivity {

	private static final int MENU_PHONE = 1;

	private static final int MENU_EMAIL = 2;

	private static final int MENU_WEBSITE = 3;
	
	private static final int MENU_ADDTOWATCHLIST = 4;

	private static final int MENU_TEXTBIGGER = 10;

	private static final int MENU_TEXTSMALLER = 11;
	
	/**
	 * Preference key and preferences file name under which the detail text size is kept between
	 * visits; see loadTextSize and updateTextSize.
	 */
	private static final String DETAIL_TEXTSIZE="tlcdetail.textsize";

	private static final String DETAIL = "tlcdetail";

	/**
	 * Item shown on this screen, taken from the "tlc.travelitem" extra; almost every method reads
	 * it, and initDetailFooter may rewrite its booking website.
	 */
	protected TravelItem mTravelItem;
	
	/**
	 * Created in init with the application context and replaced by a new instance on every
	 * onResume; it decides whether the add-to-watchlist button is offered.
	 */
	protected WatchlistRepository mWatchlistHandler;
	
	private DetailListAdapter mListAdapter;

	/**
	 * The contact, hours and price adapters stay null when createDetails leaves the matching list
	 * null.
	 */
	private DetailListAdapter mListAdapterContact;

	private DetailListAdapter mListAdapterHours;

	private DetailListAdapter mListAdapterPrice;

	/**
	 * Filled by createDetails only when the item has contact data, business hours or a price; null
	 * means initAdapter and initList leave that section out.
	 */
	private List<DetailList> listContact;

	private List<DetailList> listHours;

	private List<DetailList> listPrice;

	protected DisplayContext mDisplayContext;

	/**
	 * The extras must carry the item, since later code reads it without null checks. A non-empty
	 * "tlc.title" extra wins as the title; a missing or empty one, such as "", falls back to the
	 * item's category.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Bundle bundle = getIntent().getExtras();
		mTravelItem = (TravelItem) bundle.get("tlc.travelitem");
		mDisplayContext = (DisplayContext) bundle.getSerializable("tlc.displaycontext");

		if (bundle.getString("tlc.title") != null && !bundle.getString("tlc.title").isEmpty())
		{
			setTitle(bundle.getString("tlc.title"));
		}
		else
		{
			setTitle(mTravelItem.getCat());
		}
		if (getActionBar() != null) {
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		init();

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		updateTextSize();
	}

	/**
	 * Runs after onCreate and after each return to the screen, so the watchlist button is offered
	 * again whenever the item is not stored, has a category and the use_watchlist resource reads
	 * "true"; initDetailFooter repeats the same test.
	 */
	@Override
	protected void onResume() {
		 super.onResume();
		 mWatchlistHandler = new WatchlistRepository(this);
		 
		 // only enable if it is not contained in the watchlist
		 // and only if the watchlist is used at all
		 if ((!mWatchlistHandler.contains(mTravelItem))
		 && mTravelItem.getCat()!=null
		 && getResources().getString(R.string.use_watchlist).equals("true")
		 ) {
			  Button b = (Button)findViewById(R.id.contentdetailfooterwatchlistadd);
			  b.setVisibility(View.VISIBLE); b.setOnClickListener(new
			  View.OnClickListener() {
			  
			  public void onClick(View v) { addToWatchlist(); } }); 
		 }		
	}

	/**
	 * Order matters: the layout must be set before any findViewById call, and initAdapter must run
	 * before initList because createDetails fills the optional lists that initList checks.
	 */
	protected void init() {
		setContentView(R.layout.main_list_detail);		
		
		mWatchlistHandler = new WatchlistRepository(getApplicationContext());
		

		initAdapter();
		initList();
	}

	/**
	 * Inflates the map footer layout into the footer stub, labels it with the screen title and
	 * lets FooterHelper adapt it to the item; a ViewStub can be inflated only once.
	 */
	protected void initFooter() {
		ViewStub stub = (ViewStub) findViewById(R.id.footer_stub);
		stub.setLayoutResource(R.layout.footer_map);
		View inflated = stub.inflate();

		TextView label = (TextView) inflated.findViewById(R.id.footer_text);
		label.setText(getTitle());

		FooterHelper.adaptMap(this, inflated, mTravelItem);
	}
	
	protected void initAdapter() {
		// createDetails also sets listContact, listHours and listPrice, so it has to run before
		// the null checks below.
		List<DetailList> list=createDetails() ;
		mListAdapter = new DetailListAdapter(this, R.layout.menu_screen_detail, list);
		// Only the main adapter's text size is stored in onPause; every adapter gets the saved
		// size here.
		mListAdapter.setTextSize(loadTextSize());
		if (listContact!=null) {
			mListAdapterContact = new DetailListAdapter(this, R.layout.menu_screen_detail, listContact);
			mListAdapterContact.setTextSize(loadTextSize());
		}
		if (listHours!=null) {
			mListAdapterHours = new DetailListAdapter(this, R.layout.menu_screen_detail, listHours);
			mListAdapterHours.setTextSize(loadTextSize());
		}
		if (listPrice!=null) {
			mListAdapterPrice = new DetailListAdapter(this, R.layout.menu_screen_detail, listPrice);
			mListAdapterPrice.setTextSize(loadTextSize());
		}
	}

	/**
	 * Wraps each adapter in a vertical LinearListView and adds it to its container; when the item
	 * has no contact data, the contact container and its header are hidden instead.
	 */
	protected void initList() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.LinearList);

		LinearListView lv = new LinearListView(this);
		lv.setOrientation(LinearLayout.VERTICAL);
		lv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		lv.setAdapter(mListAdapter);

		layout.addView(lv);
		
		
		if (listContact!=null) {
			layout = (LinearLayout) findViewById(R.id.LinearListContact);
			lv = new LinearListView(this);
			lv.setOrientation(LinearLayout.VERTICAL);
			lv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			lv.setAdapter(mListAdapterContact);
			layout.addView(lv);
		} else {
			findViewById(R.id.LinearListContact).setVisibility(View.GONE);
			findViewById(R.id.menu_screen_detail_header_2).setVisibility(View.GONE);
		}
		if (listHours!=null) {
			layout = (LinearLayout) findViewById(R.id.LinearListHours);
			lv = new LinearListView(this);
			lv.setOrientation(LinearLayout.VERTICAL);
			lv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			lv.setAdapter(mListAdapterHours);
			layout.addView(lv);
		}
		if (listPrice!=null) {
			layout = (LinearLayout) findViewById(R.id.LinearListPrice);
			lv = new LinearListView(this);
			lv.setOrientation(LinearLayout.VERTICAL);
			lv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			lv.setAdapter(mListAdapterPrice);
			layout.addView(lv);
		}

		
		initDetailHeader();
		
		// The footer is shown whenever any contact or booking link or a location exists, or the
		// item is not yet in the watchlist.
		if (isDetailFooterNecessary()) {
			initDetailFooter();
		}

	}
	
	
	/*
	 * Standard Formular, das den Header füllt
	 */
	public void initDetailHeader() {
		
		// Only becomes true when the item names an image, and it alone decides whether the image
		// view is shown below.
		boolean hasImageOrHeader = false;

		ImageView image = (ImageView)findViewById(R.id.contentdetailimage);

		if (mTravelItem.getImage()!=null) {
			// getIdentifier returns 0 when no drawable of that name exists, which selects the file
			// branch below.
			final int resId = getResources().getIdentifier(mTravelItem.getImage(), "drawable",  getPackageName());
			Log.d("res-Id", " "+resId);
			if (resId!=0) {
				image.setTag("min");
				image.setImageResource(resId);
				// A tap opens the single image by resource id, or the gallery when the item has a
				// slideshow.
				image.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mTravelItem.getSlideshow()==null)
							showImpressionView(resId);
						else 
							startImpressionen();
					}
				});
	
			}
			else
			{
				TravelItem ti = null;
				try{
					 // Only needed for the download URL: the first item of the raw main content
					 // supplies the content code. A read failure leaves ti null, so no download is
					 // attempted.
					 List<TravelItem> item = TravelContentRepository.readContent(getResources(), R.raw.main, null).getTravelItems();
					 ti=item.get(0);
				} catch (Exception cia)
				{
					Log.d("Read Main Error", "Unable to read main.tlc");
				}
				try{	
					// decode at mdpi density so the image gets scaled up on denser screens
					String value = TTG_App.loadProp(this,TTG_App.PROP_CONTENTCODE)+"/"+mTravelItem.getImage()+".jpg";
					// With content code C and image name pool, this resolves to the file
					// C/pool.jpg inside the app's files directory.
					File f = new File(getFilesDir(), value);
					String path = f.getAbsolutePath();
					final Bitmap mBitmap = BitmapFactory.decodeFile(path);
								
					// A missing or undecodable file makes decodeFile return null, so this call
					// throws and the catch block starts the download.
					mBitmap.setDensity(160);
					image.setImageBitmap(mBitmap);
				} catch (Exception e)
				{
					Log.d("Error", e.toString());
					Log.d("File I/O", "File "+mTravelItem.getImage()+".jpg not found trying to download the file");
					if (ti!=null) {
						// The URL is the images base string, then content/, the main item's first
						// content code, /all/ and the image file name.
						String dl = getString(R.string.url_travelguide_images) + "content/"+ti.getContentcodes()[0]+"/all/"+mTravelItem.getImage()+".jpg";
						Log.d("Image", dl);
						new ImageReceiver(dl, this, image,this);
					}
				}	
				image.setTag("min");
				// Here a tap passes the content-code-prefixed image name to the viewer instead of
				// a resource id.
				image.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String value = TTG_App.loadProp(getApplicationContext(), TTG_App.PROP_CONTENTCODE);
						if (mTravelItem.getSlideshow()==null)
							showImpressionView(value+"/"+mTravelItem.getImage());
						else 
							startImpressionen();
					}
				});
			}
			// The extra gallery button is only offered in portrait, and only when the current
			// layout contains it.
			if (mTravelItem.getSlideshow()!=null && !isLandscape()) {
				Button img=(Button)findViewById(R.id.slideshow);
				if (img!=null) {
					img.setVisibility(View.VISIBLE);
					img.setText(R.string.impressions_more);
					img.setOnClickListener(new OnClickListener() {
	
						@Override
						public void onClick(View v) {
							startImpressionen();
							
						}
					});
				}
			}
			hasImageOrHeader = true;
		}
		if (hasImageOrHeader) {
			image.setVisibility(View.VISIBLE);
		} else {
			image.setVisibility(View.GONE);
		}

		TextView textView = (TextView)findViewById(R.id.contentdetailheader);			
		// The headline falls back to the item's category.
		if (mTravelItem.getHeadline() != null) {	
			
			textView.setText(mTravelItem.getHeadline()); 
			
		}
		else
		{
			textView.setText(mTravelItem.getCat()); 			
		}
		
		TextView copyright = (TextView)findViewById(R.id.contentdetailcopyright);			
		if (mTravelItem.getAuthor() != null && copyright!=null) {
			copyright.setText(mTravelItem.getAuthor());			
		}
	}
	
	/**
	 * Opens the gallery with the headline and slideshow extras. If the launch throws, the same
	 * simple class name is retried under the application package, then under a sibling package
	 * ending in .ttg. For example, package a.b.c gives a.b.c.ImpressionGalleryActivity first and
	 * a.b.ttg.ImpressionGalleryActivity second.
	 */
	public void startImpressionen() {
		
		Intent intent = new Intent(getApplicationContext(), ImpressionGalleryActivity.class);

		intent.putExtra("title", mTravelItem.getHeadline());
		intent.putExtra("slideshow", mTravelItem.getSlideshow());
    	
    	try  
    	{ 
    		startActivity(intent); 
    	}  
    	catch(Exception ee)  
    	{
    		try {
    			String intentClass = intent.getComponent().getClassName();
    			// substring from lastIndexOf keeps the leading dot, as in
    			// .ImpressionGalleryActivity, so it can be appended directly to a package name.
    			intentClass = intentClass.substring(intentClass.lastIndexOf("."));
    			intent.setClassName(getPackageName(), getPackageName()+intentClass);    			
    			startActivity(intent); 
    		} catch (Exception e)
    		{
    			String intentClass = intent.getComponent().getClassName();
    			intentClass = intentClass.substring(intentClass.lastIndexOf("."));
    			intent.setClassName(getPackageName(), getPackageName().substring(0,getPackageName().lastIndexOf("."))+".ttg"+intentClass);    			
    			startActivity(intent);     			
    		}
    	}  

	}
	
	/**
	 * Reads the configuration on each call, so it reflects the orientation at the moment the
	 * header is built.
	 */
	boolean isLandscape() {
	    final Configuration config =getResources().getConfiguration();
	    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        return true;
	    }
	    return false;
	}

	/**
	 * Reads the watchlist through mWatchlistHandler, so it must only run after init has created
	 * it.
	 */
	public boolean isDetailFooterNecessary() {
		
			return (mTravelItem.getPhone()!=null || mTravelItem.getEmail() !=null || mTravelItem.getWebsite()!=null				
					|| mTravelItem.getBookingWebsite()!=null || mTravelItem.hasLocation()
					|| !(mWatchlistHandler.contains(mTravelItem)));
		
	}

	/**
	 * Each footer button is made visible and wired only when its matching item data exists; a
	 * location enables both the map and the navigation button.
	 */
	public void initDetailFooter()
	{

		if (mTravelItem.getPhone() !=null)
		{
			Button b = (Button)findViewById(R.id.contentdetailfooterphone);
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showPhone();					
				}
			});

		}
		
		if (mTravelItem.getEmail() !=null)
		{
			Button b = (Button)findViewById(R.id.contentdetailfooteremail);
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showEmail();					
				}
			});
		}
				
		
		if (mTravelItem.getWebsite() !=null)
		{
			Button b = (Button)findViewById(R.id.contentdetailfooterwebsite);
			b.setVisibility(View.VISIBLE); b.setOnClickListener(new
			OnClickListener() {
				@Override
			    public void onClick(View v) { showWebsite(); } });
		}

		if (mTravelItem.getBookingWebsite() !=null)
		{
			Button b = (Button)findViewById(R.id.contentdetailfooterbookingwebsite);
			// A booking value containing ## is split on single # characters: the first piece
			// becomes the button label, and the second replaces the item's booking website in
			// place, which showBookingWebsite then opens.
			if (mTravelItem.getBookingWebsite().indexOf("##")!=-1)
			{
				String[] bookingData = mTravelItem.getBookingWebsite().split("#");
				mTravelItem.setBookingWebsite(bookingData[1]);
				b.setText(bookingData[0]);
			}
			b.setVisibility(View.VISIBLE); b.setOnClickListener(new
			OnClickListener() {
			    @Override
			    public void onClick(View v) { showBookingWebsite(); } });
		}

		if (mTravelItem.hasLocation()) {
			Button b = (Button)findViewById(R.id.contentdetailfootermap);
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(new OnClickListener() {								
				@Override
				public void onClick(View v) {
					showMap();					
				}
			});
			b = (Button)findViewById(R.id.contentdetailfooternavigation);
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(new OnClickListener() {								
				@Override
				public void onClick(View v) {
					showNavigation();					
				}
			});
		}
		
		 // Same three-part test as in onResume.
		 if ((!mWatchlistHandler.contains(mTravelItem))
				&& mTravelItem.getCat()!=null
				&& getResources().getString(R.string.use_watchlist).equals("true")
				) {
			  Button b = (Button)findViewById(R.id.contentdetailfooterwatchlistadd);
			  b.setVisibility(View.VISIBLE); b.setOnClickListener(new
			  View.OnClickListener() {
			  
			  public void onClick(View v) { addToWatchlist(); } }); 
		}		
		
	}

	/**
	 * Builds the main detail rows from the description. Sections are separated by #B#; inside a
	 * section, the text before the first colon is the row text and the text after it picks an
	 * icon. The value true becomes prop_checkbox.png, a name ending in .png, .gif or .jpg becomes
	 * prop_ plus the lower-cased name, and any other value passes through unchanged. For example,
	 * Parking:true gives the row Parking with prop_checkbox.png, and Pool:View.jpg gives
	 * prop_view.jpg.
	 */
	private List<DetailList> createDetails() {
		
	
		List<DetailList> list = new ArrayList<DetailList>();
		/*
		 * #B#
		 * #Beschreibung:png#weitererText#
		 */
		if (mTravelItem.getDescription()==null)
			mTravelItem.setDescription(" ");
		// Because a null description was set to a single space, an item without a description
		// still gets one row holding that space.
		String[] beschreibung=mTravelItem.getDescription().split("#B#");
		
        Log.d("Length", new Integer(beschreibung.length).toString());
        
		for (int i=0;i<beschreibung.length;i++)
		{        
			Log.d("Element", beschreibung[i]);
			// Only the first two colon-separated pieces are used, so any text after a second colon
			// is dropped.
			String[] bs=beschreibung[i].split(":");
			for (int j=0;j<bs.length;j++)
			{
				Log.d("Subelement "+j, bs[j]);
			}
	        if (bs.length>1)
	        {
	        	Log.d("Text", bs[0]);
	        	Log.d("Bild", bs[1]);
	        	String image=bs[1];

				if (bs[1]!=null && bs[1].equals("true")) {
					image = "prop_checkbox.png";
				}
				else if (bs[1]!=null && (bs[1].endsWith(".png")|| bs[1].endsWith(".gif") || bs[1].endsWith(".jpg"))) {
					image = "prop_"+bs[1].toLowerCase();
				}
				list.add(new DetailList(-1, bs[0], image));
	        }
	        else
	        {
	        	// Without a colon, %3A stands for a literal colon, so Open 9%3A00 becomes the row
	        	// Open 9:00. An empty section, such as one between two adjacent #B# markers, still
	        	// adds a row with null text.
	        	if (!bs[0].equals("")) {
		        	String []cr = bs[0].split("%3A");
		        	if (cr.length>1) {
		        		list.add(new DetailList(-1, bs[0].replaceAll("%3A", ":"), null));
		        	} else {
		        		list.add(new DetailList(-1, bs[0], null));
		        	}
	        	} else {
	        		list.add(new DetailList(-1, null, null));
	        	}
	        }
		}
		
		// Each optional section holds one row, whose header is a string resource and whose text is
		// the raw field; leaving the list null tells initAdapter and initList to skip it.
		if (mTravelItem.getContactData()!=null) {
			listContact = new ArrayList<DetailList>();
			listContact.add(new DetailList(R.string.d_head_contact, mTravelItem.getContactData(), null));
		}

		if (mTravelItem.getBusinessHours()!=null) {
			listHours = new ArrayList<DetailList>();
			listHours.add(new DetailList(R.string.d_head_businesshours, mTravelItem.getBusinessHours(), null));
		}
		if (mTravelItem.getPrice()!=null) {
			listPrice = new ArrayList<DetailList>();
			listPrice.add(new DetailList(R.string.d_head_price, mTravelItem.getPrice(), null));
		}
		
		return list;
	}
	
	public void showPhone()
	{
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:"+mTravelItem.getPhone()));
		startActivity(intent);
	}

	public void showEmail()
	{
		// A mailto: URI with ACTION_SENDTO limits the handlers to apps that accept mailto links.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:"+mTravelItem.getEmail()));
		startActivity(intent);
	}

	public void showWebsite()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(mTravelItem.getWebsite()));
        startActivity(intent);
	}

	public void showBookingWebsite()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(mTravelItem.getBookingWebsite()));
        startActivity(intent);
	}
	
	/**
	 * Chooses the offline map activity when isOffmap finds offline map content, otherwise the
	 * online one, and passes the item along in both cases.
	 */
	public void showMap()
	{
		Intent intent = new Intent(getApplicationContext(), PoiMapActivity.class);
		boolean bOffmap = isOffmap(this);
		if (bOffmap==true) {
			intent = new Intent(getApplicationContext(), PoiMapActivityOffline.class);
		}
		intent.putExtra("tlc.travelitem", mTravelItem);
		startActivity(intent);

	}
	
	public void showNavigation()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		// Builds a navigation URI from the coordinates: latitude 48.1 and longitude 11.5 give
		// google.navigation:q=48.1,11.5. startActivity throws if no installed app handles it.
		intent.setData(Uri.parse("google.navigation:q="+ mTravelItem.getLatitude() +","+ mTravelItem.getLongitude()));
		startActivity(intent);
	}
	/**
	 * Opens a single image given by drawable resource id; if the start fails, the class is retried
	 * under the application package name, as in startImpressionen.
	 */
	void showImpressionView(int resourceid) {
		Intent intent = new Intent(this, ImpressionViewActivity.class);
		intent.putExtra("imp.resourceid",resourceid);
    	
    	try  
    	{ 
    		startActivity(intent); 
    	}  
    	catch(Exception ee)  
    	{
			String intentClass = intent.getComponent().getClassName();
			intentClass = intentClass.substring(intentClass.lastIndexOf("."));
			intent.setClassName(getPackageName(), getPackageName()+intentClass);    			
			startActivity(intent);     			
    		
    	}  

	}
	/**
	 * Variant for file-based images: it passes resource id 0 together with the
	 * content-code-prefixed image name, without extension.
	 */
	void showImpressionView(String imageName) {
		Intent intent = new Intent(this, ImpressionViewActivity.class);
		intent.putExtra("imp.resourceid",0);
		intent.putExtra("ImageName",imageName);
    	
    	try  
    	{ 
    		startActivity(intent); 
    	}  
    	catch(Exception ee)  
    	{
			String intentClass = intent.getComponent().getClassName();
			intentClass = intentClass.substring(intentClass.lastIndexOf("."));
			intent.setClassName(getPackageName(), getPackageName()+intentClass);    			
			startActivity(intent);     			
    		
    	}  

	}
	
	/**
	 * Opens the watchlist, using the same package-name retry as the image viewer.
	 */
	void showWatchlist() {
		Intent intent = new Intent(this, WatchlistActivity.class);
		
    	
    	try  
    	{ 
    		startActivity(intent); 
    	}  
    	catch(Exception ee)  
    	{
			String intentClass = intent.getComponent().getClassName();
			intentClass = intentClass.substring(intentClass.lastIndexOf("."));
			intent.setClassName(getPackageName(), getPackageName()+intentClass);    			
			startActivity(intent);     			
    		
    	}  

	}
	
	/**
	 * The button is hidden and a toast shown only when addWatchItem reports success, so a failed
	 * add leaves the button usable.
	 */
	public void addToWatchlist() {
		if (mWatchlistHandler.addWatchItem(mTravelItem)) {
			Button b = (Button)findViewById(R.id.contentdetailfooterwatchlistadd);
			b.setVisibility(View.GONE);
			Toast.makeText(this, R.string.watchlist_adddone, Toast.LENGTH_SHORT).show();
			
		}		 
	}
	
	
	/**
	 * Mode 0 is MODE_PRIVATE; if nothing has been saved yet, the size is 14.
	 */
	int loadTextSize()
	{
		SharedPreferences settings = getSharedPreferences(DETAIL, 0);
		int size = settings.getInt(DETAIL_TEXTSIZE, 14);
        return size;
	}

	/**
	 * Stores only the main adapter's size, which loadTextSize reads back for all adapters. commit
	 * writes synchronously, so the value is persisted before the activity can be killed after
	 * onPause.
	 */
	void updateTextSize() {
		SharedPreferences settings = getSharedPreferences(DETAIL, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(DETAIL_TEXTSIZE, mListAdapter.getTextSize());
		editor.commit();		
	}
	
	
	/**
	 * Reuses the shared action-bar menu, hiding the search, nearby and booking entries and showing
	 * the map entry only for items with a location.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.travel_menu_actionbar, menu);
				
		MenuItem item=menu.findItem(R.id.action_bar_search);
		item.setVisible(false);		
		 
		item=menu.findItem(R.id.menu_in_der_naehe);
		item.setVisible(false);		
		
		item=menu.findItem(R.id.menu_buchen);
		item.setVisible(false);		
		 
		item=menu.findItem(R.id.action_bar_map);
		if (mTravelItem.hasLocation()) {
			item.setVisible(true);		
		} else {
			item.setVisible(false);		
		}
						
        return super.onCreateOptionsMenu(menu);
    }
	
	/**
	 * Home closes this screen and the map entry opens the map; in both cases the call still
	 * continues to the superclass.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
         case android.R.id.home:              
            finish();             
            break;
         case R.id.action_bar_map:
        	 showMap();
 			break;          
		}
		return super.onMenuItemSelected(featureId, item);
	}
		
	
	/**
	 * Offline maps are in use when the content named isOffmap can be read and has at least one
	 * item; a null result, an empty list or any exception means online maps.
	 */
	private static boolean isOffmap(Context context) {
		try {
			TravelContent tc = TravelContentRepository.readContent(context, "isOffmap");
			if (tc!=null && tc.getTravelItems()!=null && tc.getTravelItems().size() != 0) {
				return true;
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

}
