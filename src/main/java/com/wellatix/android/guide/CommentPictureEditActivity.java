package com.wellatix.android.guide;

import android.content.Intent;
import android.media.ExifInterface;
import android.util.Log;

import com.wellatix.android.guide.gttg.TTG_App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picture editor for comments (CommentNewActivity); the same extras ("item", "pos") and result
 * ("item", "pos", "del") as MyGuidePictureEditActivity. Publishing a comment picture uploads its
 * original and needs the place it was taken, so a newly taken or chosen picture is also kept
 * unscaled as "<image>_org.jpg" and its item gets the latitude and longitude of the photo's
 * geotag (none when the photo has no geotag).
 */
public class CommentPictureEditActivity extends MyGuidePictureEditActivity {

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		String previousImage = aTravelItem == null ? null : aTravelItem.getImage();
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode != RESULT_OK || aTravelItem == null || aTravelItem.getImage() == null
				|| aTravelItem.getImage().equals(previousImage)
				|| (requestCode != SHOOT_PICTURE && requestCode != SELECT_IMAGE)) {
			return;
		}
		File original = new File(getFilesDir(), TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE) + "/"
				+ aTravelItem.getImage() + "_org.jpg");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = requestCode == SHOOT_PICTURE ? new FileInputStream(dirNewPicture)
					: getContentResolver().openInputStream(intent.getData());
			out = new FileOutputStream(original);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
			float[] latLong = new float[2];
			boolean geotagged = new ExifInterface(original.getAbsolutePath()).getLatLong(latLong);
			aTravelItem.setLatitude(geotagged ? Double.valueOf(String.valueOf(latLong[0])) : null);
			aTravelItem.setLongitude(geotagged ? Double.valueOf(String.valueOf(latLong[1])) : null);
		} catch (IOException e) {
			Log.e("CM", "could not keep the original picture", e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException ignored) {
			}
			try {
				if (out != null) out.close();
			} catch (IOException ignored) {
			}
		}
	}
}
