package com.wellatix.android.guide.dialogs;

import com.wellatix.android.guide.CommentPictureEditActivity;

/**
 * Dialog-themed variant of the comment picture editor.
 */
public class CommentPictureEditDialog extends CommentPictureEditActivity {
}
