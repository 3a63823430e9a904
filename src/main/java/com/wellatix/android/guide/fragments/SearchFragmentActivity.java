/*
 * Hosts the search screen in a split list/detail layout. onCreate requests the progress window
 * features, sets the layout and styles the action bar with Up navigation. It then places a
 * SearchResultList fragment in the list pane, and that fragment reads the activity's intent
 * itself. A later search intent reaches the same fragment, which is reset and reinitialised rather
 * than replaced. Up restarts the start activity, and results for request code 10001 are passed to
 * AdHelper.
 */
package com.wellatix.android.guide.fragments;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.helper.AdHelper;
import com.wellatix.android.guide.helper.MenuHelper;
import com.wellatix.android.guide.menuadapter.MenuScreenSearchAdapter;

public class SearchFragmentActivity extends FragmentActivity
{

	private static final int MENU_SEARCH = Menu.FIRST + 0;

	protected String mQuery;

	protected String mHeaderTemplate;

	private MenuScreenSearchAdapter mSearchResultsAdapter;

	private Thread mSearchThread;

	private ProgressBar mSearchProgressBar;

	private TextView mSearchProgressText;

	SearchResultList resultList;

	final int RC_REQUEST = 10001;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, or Android throws. The
		// fragment's progress calls depend on both features.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.tabletsplitview);

		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_bg)));

		// Both arguments are ignored, so this is just a fresh fragment.
		resultList = SearchResultList.newInstance(getIntent(), null);

		getSupportFragmentManager().beginTransaction().replace(R.id.listview, resultList).commit();

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Stops the fragment's search and nulls its state before init rebuilds it from the new
		// intent.
		resultList.onActivitysNewIntent();
		// getIntent still returns the intent that created the activity, because setIntent is not
		// called here, so the new intent is passed in directly.
		resultList.init(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Keeps only the simple class name, starting at the last dot. For example
			// "x.y.StartActivity" becomes ".StartActivity", which is then resolved inside this
			// app's own package. CLEAR_TOP removes activities above an existing instance.
			Intent i = new Intent(this, MenuHelper.getStartActivity(this));
			String className = i.getComponent().getClassName();
			className = i.getComponent().getClassName()
					.substring(className.lastIndexOf("."));
			i.setClassName(getPackageName(), getPackageName() + className);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try
			{
				startActivity(i);
			} catch (Exception e)
			{
				try
				{
					// The fallback starts the class MenuHelper returned, without the package
					// rewrite or CLEAR_TOP. If that also fails, the rewrite is tried again without
					// the flag, and a third failure propagates.
					i = new Intent(this, MenuHelper.getStartActivity(this));
					startActivity(i);
				} catch (Exception e1)
				{
					className = i.getComponent().getClassName();
					className = i.getComponent().getClassName()
							.substring(className.lastIndexOf("."));
					Log.e("Package", "classNameFor Intent: " + className);
					i.setClassName(getPackageName(), getPackageName()
							+ className);
					startActivity(i);

				}

			}
		}
		// The base class decides the return value, even when Up was handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent)
	{
		super.onActivityResult(requestCode, responseCode, intent);
		if (requestCode == RC_REQUEST)
		{
			AdHelper.onResult(requestCode, responseCode, intent);
		}
	}

}
