/*
 * Edit screen for one text: the caller passes the starting text and a headline as extras, the user
 * edits them in an EditText, and the confirm button returns the text to the caller. onCreate reads
 * the extras before init builds the layout. The back key finishes at once only when the text is
 * unchanged; otherwise it asks whether to discard the edits.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.TabletHelper;

public class GetTextActivity extends Activity implements View.OnClickListener
{
	
    private static final int MENU_SEARCH = Menu.NONE;
    private static final int MENU_LOCATION_CONFIG = Menu.NONE;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	if (getString(R.string.hide_title).equals("yes"))
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Assumes the launching Intent carries extras; both values are read as Strings, and the
        // text may be absent.
        Bundle extras = getIntent().getExtras();
        mEditText=(String) extras.get("tlc.edit.text");
        mEditHeadline=(String) extras.get("tlc.edit.headline");
        mTitle=getString(R.string.new_my_guide);
        // Window features must be requested before init calls setContentView; this one enables the
        // title-bar spinner that init uses.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle(mTitle);
        init();

    }
    
    private String mTitle;
    private String mEditText;
    private String mEditHeadline;
    
    private boolean mFastScrollEnabled;
    private boolean mSearchEnabled;
    private boolean mLocationEnabled;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each menu item is added only when its flag is true.
        if (mSearchEnabled) {
            menu.add(0, MENU_SEARCH, 0, R.string.search_menu)
                .setIcon(android.R.drawable.ic_search_category_default)
                .setAlphabeticShortcut('s');
        }
        if (mLocationEnabled) {
            menu.add(1, MENU_LOCATION_CONFIG, 1, R.string.m_desc_location)
                .setIcon(android.R.drawable.ic_menu_manage);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onSearchRequested() {
        // Returning false stops the search dialog from opening while search is disabled.
        return mSearchEnabled ? super.onSearchRequested() : false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

   
    @Override
    public void onBackPressed() {

    	    TextView mainEditText=  (TextView)findViewById(R.id.edit_text);

            // Unchanged text finishes without asking. For a starting text "abc" with the field
            // still holding "abc", the second check finishes; any difference falls through to the
            // discard dialog.
            if (null == mEditText || mEditText.length() == 0)
            {
                if (null == mainEditText.getText())
                {
                    finish();
                    return;
                }
            }
            if (null != mEditText)
            {
                if (mEditText.equals (mainEditText.getText().toString()))
                {
                    finish();
                    return;
                }
            }
    	    // dialog for discard alterations    		
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(R.string.dialog_discard);
            alert.setMessage(R.string.dialog_discard_message);

            // Yes finishes without setResult, so the caller receives RESULT_CANCELED and the edits
            // are dropped.
            alert.setPositiveButton("Yes",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	finish();
                }

              });

            alert.setNeutralButton("No",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                  // No only closes the dialog and keeps the editor open.
                  dialog.cancel();

                }
              });

            alert.show();

    }

        
    void init() {
        setContentView(R.layout.main_get_text);

        // The layout's title view is filled with the screen title only on tablets.
        if (TabletHelper.isTablet(this)) {
        	TextView titleTextView= (TextView)findViewById(R.id.title);
        	titleTextView.setText(mTitle);
        }
       
    	Button b=(Button)findViewById(R.id.confirm_text);
    	b.setOnClickListener(this);
    	TextView mtextview = (TextView) findViewById(R.id.text_edit);
    	mtextview.setText(mEditHeadline);
    	EditText medittext = (EditText) findViewById(R.id.edit_text);
    	if (mEditText!=null)
    	medittext.setText(mEditText);
        // The spinner is shown before the thread starts. The thread at once posts the hide through
        // runOnUiThread, because views may only be changed on the UI thread.
        setProgressBarIndeterminateVisibility(true);
        
        Thread t = new Thread(new Runnable() {
            public void run() {
                Runnable r = new Runnable() {
                    public void run() {
                    	setProgressBarIndeterminateVisibility(false);
                    }
                }; 
                runOnUiThread(r);
            }
                
        }, "Loading and calculate");
        t.start();
        
    }

    void initFooter() {
        // Inflates footer_text into the footer stub and sets its label to the screen title before
        // the helper wires the home button.
        ViewStub footerStub = (ViewStub) findViewById(R.id.footer_stub);
        footerStub.setLayoutResource(R.layout.footer_text);
        View footer = footerStub.inflate();       

        // set the label for the header
        TextView headerText = (TextView) footer
                .findViewById(R.id.footer_text);
        headerText.setText(mTitle);
 
        FooterHelper.adaptHome(this, footer);
    }
	 @Override
		public void onClick(View v) {
				EditText mainEditText=  (EditText)findViewById(R.id.edit_text);
				String text = mainEditText.getText().toString();
				// The launching Intent is reused as the result, so its original extras are
				// returned along with the new "text" extra.
				Intent i=getIntent();
				i.putExtra("text", text);
				setResult(RESULT_OK, i);
				finish();
		 }

}
