/*
 * Declares a class with no fields, methods or superclass other than Object.
 */
package com.wellatix.android.guide.dialogs;

public class FacebookPublishDialogActivity {
}
