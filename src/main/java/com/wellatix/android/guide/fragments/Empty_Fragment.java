/*
 * Stateless fragment that inflates R.layout.empty_fragment without attaching it, since the
 * framework adds the returned view to the container; newInstance only calls the constructor.
 */
package com.wellatix.android.guide.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellatix.android.guide.R;

public class Empty_Fragment extends Fragment {
	
	public static Empty_Fragment newInstance() {
		return new Empty_Fragment();
	}
    @Override
    public View onCreateView(
    		final LayoutInflater inflater, 
    		final ViewGroup container, 
    		final Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.empty_fragment, container, false);
    }
}
