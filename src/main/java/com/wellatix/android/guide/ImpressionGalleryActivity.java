package com.wellatix.android.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.content.ImpressionAdapter;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.ImageDisplayer;
import com.wellatix.android.guide.helper.ImageReceivedCallback;
import com.wellatix.android.guide.helper.ImageReceiver;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.util.List;

public class ImpressionGalleryActivity extends Activity implements AdapterView.OnItemSelectedListener, ImageReceivedCallback {

    private ImpressionAdapter mAdapter;
    private TextView textBeschreibung;
    private TextView textCopyright;
    private String mTitle = null;
    private boolean isSlideshow;
    private String slideshow;
	private TravelItem mTravelItem;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
        if ((extras != null) && (extras.get("tlc.travelitem") != null)) {
        	mTravelItem = (TravelItem) extras.get("tlc.travelitem");
	}
        // A "slideshow" extra switches to slideshow mode, where the "title" extra, if present,
        // names the screen; otherwise the impressions string becomes the title.
        if ((extras != null) && (extras.getString("slideshow") != null)){
        	isSlideshow=true;
        	slideshow=extras.getString("slideshow");
        	if ((extras != null) && (extras.getString("title") != null)) 
        		setTitle(extras.getString("title"));
        } else {
        	setTitle(R.string.m_desc_impressions);
        }
        // Captured once, so each selection rebuilds the title from this base instead of appending
        // to the previous one.
        mTitle = String.valueOf(getTitle());
      
        // Show the gallery in full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // init runs after the full-screen flags are set, so the layout is created in the
        // full-screen window.
        init();
    }

    
    void init() {

        setContentView(R.layout.impression_gallery);

        textCopyright = (TextView) findViewById(R.id.gallery_copyright);
        textBeschreibung = (TextView) findViewById(R.id.impressiondescription);

        initAdapter();
        initGallery();
    }

    List<TravelItem> aTravelItems=null;
    void initAdapter() {
    	// The content key decides which images are listed: the slideshow name, else the item's
    	// content, else "images".
    	if (isSlideshow) {
        	aTravelItems=
        	    ImpressionOverviewActivity.createImages(getApplicationContext(), getResources(), slideshow, getPackageName());
    	} else {
	    	String myContent = "images";
	    	if ((mTravelItem != null) && (mTravelItem.getContent() != null)) {
	    		myContent = mTravelItem.getContent();
	    	}
        	aTravelItems =
        		    ImpressionOverviewActivity.createImages(getApplicationContext(), getResources(), myContent, getPackageName());
    	}
        // get the display size
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The display width and height in pixels are passed to the adapter as the largest image
        // size.
        int maxWidth = metrics.widthPixels;
        int maxHeight = metrics.heightPixels;

        // create the adapter
        mAdapter = new ImpressionAdapter(getApplicationContext(),
        	aTravelItems,
            R.layout.impression_gallery_item, this,
            getResources(), maxWidth, maxHeight, true);
    }

    void initGallery() {

        // create the gallery in the view and
        // set an adapter and set supported listeners.
        Gallery gallery = (Gallery) findViewById(R.id.impressiongallery);
        gallery.setAdapter(mAdapter);
        // The "imp.position" extra picks the first image shown, 0 when absent; the listener is set
        // before the selection so that onItemSelected fills the texts.
        gallery.setOnItemSelectedListener(this);

        // select the requested item
        gallery.setSelection(getIntent().getIntExtra("imp.position", 0), true);
    }


    public void onItemSelected(AdapterView<?> parent, 
                               View view, 
                               int position,
                               long id) {

        // The title falls back from headline to category. With a base title "T" and headline "H"
        // it becomes "T / H"; with neither, only "T" shows.
        TravelItem item = mAdapter.getItem(position);
        String headline=item.getHeadline();
        if (headline ==null) {
        	headline = item.getCat()	;
            }
        	
        if(headline == null) {
            setTitle(mTitle);
        } else {
            setTitle(mTitle+" / "+headline);
        }

        // A missing author or description clears the view, so text from the previous image is not
        // left behind.
        if (item.getAuthor()!=null) {
        	textCopyright.setText(item.getAuthor());
		} else {
            textCopyright.setText("");
		}
        
		if (item.getImgbeschreibung()!=null) {
			textBeschreibung.setText(item.getImgbeschreibung());
		} else {
			textBeschreibung.setText("");
		}
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Resets the title to the impressions string rather than the captured title.
        setTitle(R.string.m_desc_impressions);
    }

	@Override
	public void onImageReceived(ImageDisplayer imageDisplayer) {

		// ImageDisplayer is a Runnable; running it on the UI thread lets it change views whatever
		// thread delivered the image.
		runOnUiThread(imageDisplayer);
		
	}


	@Override
	public void onConnectionError(Exception ex) {

		// The toast is posted to the UI thread for the same reason.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ImpressionGalleryActivity.this, "Connection Error", Toast.LENGTH_LONG).show();
			}
		});
	}
	/**
	 * Adapter that builds a new ImageView for each position from a JPEG under the files directory;
	 * its callback methods do nothing.
	 */
	public class ImageAdapter extends BaseAdapter implements ImageReceivedCallback {
	    private Context myContext;
	    List<TravelItem> aTravelItems=null;

	    public ImageAdapter(Context c) {
	        myContext = c;
	        
	    }
	    public ImageAdapter(Context c, List<TravelItem> aTravelItems) {
	        myContext = c;
	        this.aTravelItems=aTravelItems;
	        
	    }

	    public int getCount() {
	        return 0;
	    }

	    /**
	     * The position itself serves as both item and id.
	     */
	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView i = new ImageView(myContext);
	        try {
	        	// The path is the stored content-code property, a slash, the item's image name and
	        	// ".jpg"; content code "c1" and image "p7" give c1/p7.jpg inside getFilesDir().
	        	String filename=TTG_App.loadProp(myContext,TTG_App.PROP_CONTENTCODE)+"/"+aTravelItems.get(position).getImage()+".jpg";
	        	Bitmap svBitmap =
	                    BitmapFactory.decodeFile(new File(myContext.getFilesDir(), filename).getAbsolutePath());
	                    i.setImageBitmap(svBitmap);

	        } catch (Exception e) {
	        	// If building or decoding the file throws, the error is logged and an
	        	// ImageReceiver is created for a download URL, with this adapter as callback and
	        	// the new ImageView as target.
	        	Log.d("Error", e.toString());
	        	Log.d("File I/O", "File "+aTravelItems.get(position).getImage()+".jpg not found trying to download the file");
	            String s = getString(R.string.url_content_images) + "content/"+((TravelItem)null).getContentcodes()[0]+"/all/"+aTravelItems.get(position).getImage()+".jpg";
	            Log.d("Image", s);
	            new ImageReceiver(s, this, i, myContext);
	        	
	        }
	        
	        return i;        
	    }

        public float getScale(boolean focused, int offset) {
            // The scale halves with each step from the centre: offset 0 gives 1, ±1 gives 0.5 and
            // ±2 gives 0.25.
            return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
        }
        @Override
        public void onImageReceived(ImageDisplayer imageDisplayer) {
        }
        @Override
        public void onConnectionError(Exception ex) {
            
        }
	}

}
