/*
 * Empty support Fragment subclass that keeps the base class's behaviour.
 */
package com.wellatix.android.guide.fragments;

import android.support.v4.app.Fragment;

public class FacebookFragment extends Fragment {
}
