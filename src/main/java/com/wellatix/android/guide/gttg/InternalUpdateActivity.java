/*
 * Reuses the travel detail screen as an update screen: it shows a map footer, suppresses option
 * and context menus, hides the watch-list button and turns the calendar button into an
 * update-check trigger. The check shows a progress dialog and hands it to an UpdateChecker.
 */
package com.wellatix.android.guide.gttg;

import android.app.ProgressDialog;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.TravelDetailActivity;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.UpdateChecker;

public class InternalUpdateActivity extends TravelDetailActivity {
	private ProgressDialog dialog;
	UpdateChecker updateThread = null;

	@Override
	public void initFooter() {
		// The footer is inflated only when TTG_App reports content available.
		if (((TTG_App) getApplicationContext()).isContentAvilable()) {
			ViewStub stub = (ViewStub) findViewById(R.id.footer_stub);
			stub.setLayoutResource(R.layout.footer_map);
			View inflatedView = stub.inflate();
			((TextView) inflatedView.findViewById(R.id.footer_text))
					.setText(getTitle());
			FooterHelper.adaptMap(this, inflatedView, mTravelItem);
		}
	}

	// no options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return false;
	}

	// no context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public void initDetailFooter() {
		// Hidden as INVISIBLE here; onResume later switches it to GONE, so it also takes no space.
		Button add = (Button) findViewById(R.id.contentdetailfooterwatchlistadd);
		add.setVisibility(View.INVISIBLE);
		Button calendar = (Button) findViewById(R.id.contentdetailfootercalendar);

		calendar.setVisibility(View.VISIBLE);
		calendar.setText(R.string.btn_update_check);

		calendar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkUpdate();
			}
		});

	}

	/**
	 * The modal dialog goes to UpdateChecker with the check; nothing in this class dismisses it.
	 */
	private void checkUpdate() {

		dialog = ProgressDialog.show(InternalUpdateActivity.this, "",
				getString(R.string.please_wait), true);
		updateThread = new UpdateChecker(this,dialog);
		updateThread.checkForUpdates(100);

	}

	@Override
	protected void onResume() {

		super.onResume();
		// Runs after super.onResume, so it overrides whatever visibility the parent set on resume;
		// the layout must already contain this button.
		Button add = (Button) findViewById(R.id.contentdetailfooterwatchlistadd);
		add.setVisibility(View.GONE);
	}

}
