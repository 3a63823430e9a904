package com.wellatix.android.guide.dialogs;

import com.wellatix.android.guide.GetTextActivity;

/**
 * Dialog-themed variant; GetTextActivity already sets the header title on tablets.
 */
public class GetTextDialogActivity extends GetTextActivity {
}
