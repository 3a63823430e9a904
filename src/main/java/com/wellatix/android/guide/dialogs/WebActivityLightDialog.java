package com.wellatix.android.guide.dialogs;

import com.wellatix.android.guide.WebActivityLight;

/**
 * Dialog-themed variant; WebActivityLight already shows its header and title on tablets.
 */
public class WebActivityLightDialog extends WebActivityLight {
}
