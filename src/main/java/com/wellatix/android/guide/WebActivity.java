/*
 * Shows the URL stored as a travel item's content in an embedded WebView. Back, stop/reload and
 * forward buttons play a short bounce animation when they act. The inner client keeps every link
 * inside the WebView and switches the middle button between stop and refresh as pages start and
 * finish loading. On newer platforms an action bar offers up-navigation and an option menu for
 * opening the page in an external browser. Older platforms use the layout header, whose title
 * opens the browser when tapped.
 */
package com.wellatix.android.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.wellatix.android.guide.helper.MenuHelper;
import com.wellatix.android.guide.tlc.TravelItem;

public class WebActivity extends Activity {
	
	MyWebClient mMyWebClient;
	WebView mMyWebView;
	
	public String mUrl;
	
   protected Animation mAnimation;

	private Intent mIntent;

	boolean mReload = true;

	private TravelItem mTravelItem;

	public void setURL(String url){
		this.mUrl=url;
	}
	
	@Override
	public void setIntent(Intent i) {
		mIntent = i;
	}
     
    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.web_view_dialog);  
        
        // Above API 11 the layout header is hidden and the action bar takes its place, colored
        // from actionbar_bg.
        if (Build.VERSION.SDK_INT > 11) {
        	findViewById(R.id.header).setVisibility(View.GONE);        	
			android.app.ActionBar bar = getActionBar();
			ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.actionbar_bg));
			bar.setBackgroundDrawable(colorDrawable);
			bar.setHomeButtonEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);   
        } else {
        	((TextView) findViewById(R.id.title)).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
					startActivity(browserIntent);
				}
			});
        }

        // The launching intent must carry a TravelItem under "tlc.travelitem"; its content is the
        // URL that is loaded.
        mTravelItem = (TravelItem) this.getIntent().getExtras().get("tlc.travelitem");
        
    	mUrl = mTravelItem.getContent();
		// init runs after mUrl is set because it ends by loading that URL.
		init();

    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_web, menu);        
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem mi) { 
		
		if (mi.getItemId() == R.id.openInBrowser) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
			startActivity(browserIntent);
		} else if (mi.getItemId() == android.R.id.home ) {
    		Intent intent = new Intent(this, MenuHelper.getStartActivity(this));  
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    		

    		// The start activity's simple class name is moved into this package. For example,
    		// "com.a.Start" under package "com.b.app" becomes "com.b.app.Start".
    		// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward.
    		String classNameFor = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));       	             
    		intent.setClassName(getPackageName(), getPackageName()+classNameFor);
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    		
    		try {
    			startActivity(intent);
    		} catch (Exception e) {
    			try {
        			// If the rewritten class cannot be started, the start activity's own class is
        			// tried unchanged.
        			intent = new Intent(this, MenuHelper.getStartActivity(this)); 
        			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        		            	
        			startActivity(intent);
    			} catch (Exception se) {
    				/*get classNameFor parent*/
            		classNameFor = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));    		
                    Log.e("Package","classNameFor Intent: "+classNameFor);
                    intent.setClassName(getPackageName(), getPackageName()+classNameFor);   
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        		            	
                    startActivity(intent);
    			}
    		}

		}
	    // Every branch, including the ones handled above, still returns the superclass result.
	    return super.onOptionsItemSelected(mi);
	}
	
    void init() {
    	    	
    	// The animation is created first because all three button listeners use mAnimation.
    	createAnimation();
    	final ImageButton back = (ImageButton) findViewById(R.id.back);    	
    	final ImageButton stop = (ImageButton) findViewById(R.id.stop_reload);    	
    	final ImageButton forward = (ImageButton) findViewById(R.id.forward);        	
    	
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back and forward animate and navigate only when history exists in that
				// direction; otherwise a tap does nothing.
				if (mMyWebView.canGoBack()) {
					mAnimation.initialize(v.getWidth(), v.getHeight(), v.getWidth(), v.getHeight());
	                v.startAnimation(mAnimation);
					mMyWebView.goBack();
				}
			}

		});

		stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mAnimation.initialize(v.getWidth(), v.getHeight(), v.getWidth(), v.getHeight());
                v.startAnimation(mAnimation);
                // The client's flag is true while a page loads, so the same button stops loading
                // then and reloads afterwards.
                if (mMyWebClient.stop) {
					mMyWebView.stopLoading();
                }else {
					mMyWebView.reload();
				}
			}

		});

		forward.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (mMyWebView.canGoForward()) {
					mAnimation.initialize(v.getWidth(), v.getHeight(), v.getWidth(), v.getHeight());
	                v.startAnimation(mAnimation);
					mMyWebView.goForward();
				}
			}

		});      
    	
        /*init WebView*/
        mMyWebView = (WebView) findViewById(R.id.webview);
        mMyWebClient = new MyWebClient ();
        mMyWebView.setWebViewClient(mMyWebClient); 
        

        WebSettings webSettings = mMyWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);        
        webSettings.setAppCacheEnabled(true);
        
        webSettings.setBuiltInZoomControls(true);
        // Overview mode together with a wide viewport scales a page to fit the screen width.
        webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		
        mMyWebView.loadUrl(mUrl);
    }
    
    protected void createAnimation() {
    	// Each button scales from 110% back to 100%, anchored at its horizontal center and bottom
    	// edge.
    	ScaleAnimation a = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 1.0f);
    	a.setInterpolator(new BounceInterpolator());
    	a.setDuration(300);
		mAnimation = a;
	}

    public class MyWebClient extends WebViewClient {
	    
        /**
         * Starts true, so the button stops loading during the first page load.
         */
        boolean stop = true;
    	
    	public MyWebClient () {
    	}
    	
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {        		
                super.onPageStarted(view, url, favicon);
                try {
                	// The local name shadows the field, so the flag is set through this.stop. A
                	// missing button raises NullPointerException, which is swallowed.
                	ImageButton stop = (ImageButton) findViewById(R.id.stop_reload);
                    stop.setImageResource(R.drawable.navigation_cancel);               	
                    this.stop = true;
			        setProgressBarIndeterminateVisibility(true);
			        setProgressBarVisibility(true);
                } catch (NullPointerException e) {
                }
        }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
              // Loading the URL here and returning true keeps every link inside this WebView
              // rather than handing it to another app.
              view.loadUrl(url);
              return true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
              super.onPageFinished(view, url);           
              try {
            	  ImageButton stop = (ImageButton) findViewById(R.id.stop_reload);
                  // After a page finishes, the refresh icon is shown and the flag makes the next
                  // tap reload.
                  stop.setImageResource(R.drawable.navigation_refresh);               	
                  this.stop = false;
	              setProgressBarIndeterminateVisibility(false);
	              setProgressBarVisibility(false);
              } catch (NullPointerException e) {
              }
      }

    }
}
