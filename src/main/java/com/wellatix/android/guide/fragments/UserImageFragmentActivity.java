package com.wellatix.android.guide.fragments;

import android.support.v4.app.FragmentTransaction;

import com.wellatix.android.guide.R;

public class UserImageFragmentActivity  extends MyGuideListFragmentActivity {

	@Override
	void init() {
		setContentView(R.layout.tabletsplitview);
        // The fragment is added only when the list pane is empty, so a recreated activity does
        // not add a second list fragment.
        if (getSupportFragmentManager().findFragmentById(R.id.listview) == null) {
            UserImageFragment listFragment = new UserImageFragment();
            listFragment.setIntent(getIntent());
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.listview, listFragment);
            ft.commit();
        }
	}

	
	
}
