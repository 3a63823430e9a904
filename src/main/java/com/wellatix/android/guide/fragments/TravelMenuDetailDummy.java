/*
 * Placeholder fragment for the detail pane: it inflates its own layout and fills a text view with
 * the detaildummy string.
 */
package com.wellatix.android.guide.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellatix.android.guide.R;

public class TravelMenuDetailDummy extends Fragment {
	
	public static TravelMenuDetailDummy newInstance() {
		TravelMenuDetailDummy detailDummy = new TravelMenuDetailDummy();
		return detailDummy;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.travelmenufragmentdummy, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The text view is found through the activity's views, not through the view passed in.
		TextView dummy = (TextView)getActivity().findViewById(R.id.textViewDummy);
		dummy.setText(getResources().getText(R.string.detaildummy));
		
	}

}
