package com.wellatix.android.guide.fragments;

import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellatix.android.guide.CommentNewActivity;
import com.wellatix.android.guide.R;

/**
 * Shows the comment form as a dialog, with the header visible and no footer.
 */
public class CommentNewDialogActivity extends CommentNewActivity {

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// This needs the super layout to contain R.id.header and R.id.title.
		final RelativeLayout header = (RelativeLayout) findViewById(R.id.header);
		header.setVisibility(RelativeLayout.VISIBLE);

		// initialize the header
		final TextView title = (TextView) findViewById(R.id.title);
		title.setText(mTitle);
	}

    // suppress creation of the footer
    public void initFooter() {
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

	// stores a placeholder entry instead of calling the default state saving
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// super is not called, so view state is not saved. Only one constant entry is written,
		// which keeps outState non-empty.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
	}    
}
