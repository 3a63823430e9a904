/*
 * Shows a travel item's bundled HTML page from the assets in a WebView, at an initial zoom picked
 * by screen size.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.wellatix.android.guide.tlc.TravelItem;

public class PlanActivity extends Activity {
    
    private TravelItem mTravelItem;
	public int zoomFaktorSmalldisplay = 35;
	public int zoomFaktorHdpidisplay = 50;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.web_view);

        final Bundle extras = getIntent().getExtras();
        
        // Expects the caller to pass a TravelItem under "tlc.travelitem".
        mTravelItem = (TravelItem) extras.get("tlc.travelitem");
        
        WebView webview = (WebView) findViewById(R.id.webview);

	int screen;
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    // Only when both sides are under 480 pixels is the smaller zoom of 35 used; otherwise it
	    // is 50.
	    if (metrics.heightPixels < 480 && metrics.widthPixels < 480)
		    screen = zoomFaktorSmalldisplay;
	    else
		    screen = zoomFaktorHdpidisplay;

        // set the content of webView
        webview.setInitialScale(screen);
        webview.getSettings().setBuiltInZoomControls(true);
	webview.getSettings().setUseWideViewPort(true);	// set screen wide

        String filename = mTravelItem.getImage();
        if (filename.endsWith(".pdf")) {
        	// replaceAll treats ".pdf" as a regex, so the dot matches any character; "plan.pdf"
        	// loads "plan.html".
        	filename = filename.replaceAll(".pdf", "");
        }
        webview.loadUrl("file:///android_asset/" + filename + ".html");
    }
}
