package com.wellatix.android.guide;

/**
 * Picture editor for comments (CommentNewActivity); the same extras ("item", "pos") and result
 * ("item", "pos", "del") as MyGuidePictureEditActivity.
 */
public class CommentPictureEditActivity extends MyGuidePictureEditActivity {
}
