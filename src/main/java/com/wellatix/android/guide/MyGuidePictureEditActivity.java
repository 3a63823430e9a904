/*
 * Lets the user attach one picture and a headline to a TravelItem and hand it back to the caller.
 * The item and its list position arrive as the "item" and "pos" extras; without an item, a blank
 * one is created and the camera-or-gallery choice opens at once. Camera and gallery results are
 * downscaled and written under getFilesDir in the content-code folder, each as a 720-pixel-wide
 * JPEG plus a 60x40 "tn_" thumbnail, and the item's image is set to their shared base name. Save
 * and delete both finish with RESULT_OK, returning the launching intent with the item, the
 * position and a "del" flag of "true" or "false".
 */
package com.wellatix.android.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.wellatix.android.guide.dialogs.GetTextDialogActivity;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyGuidePictureEditActivity extends Activity implements View.OnClickListener {

	/**
	 * Request codes passed to startActivityForResult and dispatched in onActivityResult.
	 */
	protected final static int SHOOT_PICTURE = 1;
	protected final static int SELECT_IMAGE = 2;
	protected final static int SELECT_COMMENT = 3;
	/**
	 * Absolute path of the file the camera was told to write; startCamera sets it and the
	 * SHOOT_PICTURE result reads it back.
	 */
	protected String dirNewPicture = "";

	protected TravelItem aTravelItem;
	Activity activity;
	private int pos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_guide_picture_edit);
		activity = this;
		if (savedInstanceState != null) {
			dirNewPicture = savedInstanceState.getString("dirNewPicture");
		}
		Bundle extras = getIntent().getExtras();

		// Without extras nothing is loaded and none of the buttons get a listener.
		if (extras != null) {
			pos = extras.getInt("pos");
			aTravelItem = (TravelItem) extras.get("item");
			if (aTravelItem == null) {
				aTravelItem = new TravelItem();
				showPictureChooseDialog();
			}

			ImageView icon_image = (ImageView) findViewById(R.id.contentdetailimagemyguide);

			// The stored picture is loaded at full size from "<content code>/<image>.jpg" under
			// getFilesDir. If decodeFile yields no bitmap, the following call throws and the error
			// is only logged.
			if (aTravelItem.getImage() != null) {
				try {
					String filepath = TTG_App.loadProp(MyGuidePictureEditActivity.this,
							TTG_App.PROP_CONTENTCODE)
							+ "/" + aTravelItem.getImage() + ".jpg";
					File fn = new File(getFilesDir(), filepath);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					Bitmap myBitmap = BitmapFactory.decodeFile(fn.getAbsolutePath(), options);
					myBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
					icon_image.setImageBitmap(myBitmap);
					icon_image.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Log.d("Error", e.toString());
					Log.d("File I/O", "File " + aTravelItem.getImage());
				}
				icon_image.setTag("min");
			}
			findViewById(R.id.picture_choose).setOnClickListener(this);
			findViewById(R.id.picture_del).setOnClickListener(this);
			findViewById(R.id.picture_comment).setOnClickListener(this);
			findViewById(R.id.picture_save).setOnClickListener(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("dirNewPicture", dirNewPicture);
	}

	private void showPictureChooseDialog() {
		// Without a camera the gallery picker opens directly; with one, a two-entry list appears
		// whose indexes 0 and 1 match the order of the options array.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			String[] options = { getResources().getString(R.string.take_picture),
					getResources().getString(R.string.choose_picture) };
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(getResources().getString(R.string.select_picture));
			adb.setItems(options, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						startCamera();
						break;
					case 1:
						choosePictureFromDevice();
						break;
					default:
						break;
					}
				}
			});
			adb.create();
			// Cancelling the choice closes the screen when the item still has no image, so a
			// screen opened for a new picture closes if none was picked.
			adb.setOnCancelListener(new AlertDialog.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (aTravelItem.getImage() == null || aTravelItem.getImage().equals("")) {
						Log.d("CM", "CM aTravelItem.getImage()  " + aTravelItem.getImage());
						activity.finish();
					}

				}
			});
			adb.show();
		} else {
			choosePictureFromDevice();
		}
	}

	private void choosePictureFromDevice() {
		Intent chooseFromDevice = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(chooseFromDevice, SELECT_IMAGE);
	}

	@SuppressLint("SimpleDateFormat")
	private void startCamera() {
		// Pictures go into an "image" folder on external storage when it exists; otherwise they go
		// to the public Pictures directory, which is created if needed.
		File dir = new File(Environment.getExternalStorageDirectory() + "/image");
		if (!dir.exists()) {
			dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		// createTempFile adds its own characters after the "wellatix_<timestamp>" prefix, so two
		// shots in the same second still get separate files.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "wellatix_" + timeStamp;
		try {
			File picFile = File.createTempFile(imageFileName, ".jpg", dir);
			dirNewPicture = picFile.getAbsolutePath();
			Log.d("CM", "CM dirNewPicture: " + dirNewPicture);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picFile));
			startActivityForResult(intent, SHOOT_PICTURE);
		} catch (IOException e) {
			Toast.makeText(this, R.string.error_occurred, 0).show();
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Any result other than OK, whether from the camera, the gallery or the comment screen,
		// closes the screen when the item has no image yet.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case SHOOT_PICTURE:
				if (dirNewPicture != null) {
					Uri selectedImage = Uri.fromFile(new File(dirNewPicture));
					Log.d("CM", "CM selectedImage2: " + selectedImage.getPath());
					File f = new File(dirNewPicture);
					Log.d("CM", "CM selectedImage2 filesize: " + f.length());

					if (selectedImage != null) {
						String tempfilename = String.valueOf((new Date()).getTime());

						try {
							String m_Imagepath = TTG_App.loadProp(MyGuidePictureEditActivity.this,
									TTG_App.PROP_CONTENTCODE);
							DisplayMetrics metrics = new DisplayMetrics();
							MyGuidePictureEditActivity.this.getWindowManager().getDefaultDisplay()
									.getMetrics(metrics);
							int height = metrics.heightPixels;
							int width = metrics.widthPixels;

							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(dirNewPicture, options);
							int imageHeight = options.outHeight;
							int imageWidth = options.outWidth;
							Log.d("CM", "CM selectedImage2 imgagesize: " + imageWidth + "x"
									+ imageHeight);
							int reqWidth = width;
							int reqHeight = height;

							int inSampleSize = 1;

							// The sample size is the smaller of the rounded height and width
							// ratios to the screen size. For example, a 4000x3000 photo on a
							// 1080x1920 screen gives round(3000/1920)=2 and round(4000/1080)=4, so
							// 2 is used and the decode yields 2000x1500.
							if (imageHeight > reqHeight || imageWidth > reqWidth) {
								int halfHeight = Math.round((float) imageHeight / (float) reqHeight);
								int halfWidth = Math.round((float) imageWidth / (float) reqWidth);
								if (halfHeight < halfWidth) {
									inSampleSize = halfHeight;
								} else {
									inSampleSize = halfWidth;
								}
							}
							// The file is decoded a second time, this time through a content URI
							// with the sample size applied.
							InputStream is = getContentResolver().openInputStream(selectedImage);
							options = new BitmapFactory.Options();
							options.inSampleSize = inSampleSize;
							Bitmap bmp = BitmapFactory.decodeStream(is, new Rect(-1, -1, -1, -1), options);
							is.close();

							try {
								String filepath = m_Imagepath + "/" + tempfilename + ".jpg";
								// Whatever width was decoded, the stored copy is rescaled to 720
								// pixels wide with its height kept in proportion: 2000x1500 gives
								// a ratio of 0.36 and a height of 540.
								double height2 = bmp.getHeight();
								double width2 = bmp.getWidth();
								double ratio = 720.0 / width2;
								double newheight2 = height2 * ratio;
								width2 = 720;

								Bitmap scaledbmp = Bitmap.createScaledBitmap(bmp, (int) width2,
										(int) Math.round(newheight2), false);
								scaledbmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
								FileOutputStream fos = new FileOutputStream(new File(getFilesDir(),
										filepath));
								scaledbmp.compress(Bitmap.CompressFormat.JPEG, 75, fos);
								fos.close();
								// The thumbnail is always 60x40 regardless of the picture's shape,
								// is taken from the 720-wide copy and shares its base name with a
								// "tn_" prefix; only the base name is stored in the item.
								filepath = m_Imagepath + "/tn_" + tempfilename + ".jpg";
								fos = new FileOutputStream(new File(getFilesDir(), filepath));
								Bitmap.createScaledBitmap(scaledbmp, 60, 40, false)
										.compress(Bitmap.CompressFormat.JPEG, 80, fos);
								fos.close();
								aTravelItem.setImage(String.valueOf(tempfilename));
								Log.d("CM", "CM set image " + aTravelItem.getImage());
								ImageView icon_image = (ImageView) findViewById(R.id.contentdetailimagemyguide);
								// The preview shows the decoded bitmap, not the 720-wide copy that
								// was saved.
								icon_image.setImageBitmap(bmp);
								icon_image.setVisibility(View.VISIBLE);
							} catch (IOException e) {
								Log.e("Error I/O", "Could not write test");
								Toast.makeText(MyGuidePictureEditActivity.this,
										R.string.error_occurred, Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(MyGuidePictureEditActivity.this,
									R.string.error_occurred, Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			case SELECT_IMAGE:
				// Gallery images are always decoded at half size (inSampleSize 2) with no
				// screen-based sizing, and their names get an "img_myguide_" prefix before the
				// current milliseconds.
				Uri selectedImage = intent.getData();
				if (selectedImage != null) {
					String tempfilename = "img_myguide_" + String.valueOf((new Date()).getTime());

					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPurgeable = true;
						options.inSampleSize = 2;
						InputStream imageStream = getContentResolver().openInputStream(selectedImage);
						Bitmap bmp = BitmapFactory.decodeStream(imageStream, null, options);
						imageStream.close();
						bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);

						try {
							String m_Imagepath = TTG_App.loadProp(MyGuidePictureEditActivity.this,
									TTG_App.PROP_CONTENTCODE);
							String filepath = m_Imagepath + "/" + tempfilename + ".jpg";

							FileOutputStream fos = new FileOutputStream(new File(getFilesDir(),
									filepath));

							double height2 = bmp.getHeight();
							double width2 = bmp.getWidth();
							double ratio = 720.0 / width2;
							double newheight2 = height2 * ratio;
							width2 = 720;
							Bitmap scaledbmp = Bitmap.createScaledBitmap(bmp, (int) width2,
									(int) Math.round(newheight2), false);
							scaledbmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
							scaledbmp.compress(Bitmap.CompressFormat.JPEG, 75, fos);
							fos.close();

							filepath = m_Imagepath + "/tn_" + tempfilename + ".jpg";
							fos = new FileOutputStream(new File(getFilesDir(), filepath));
							// Unlike the camera path, this thumbnail is scaled from the half-size
							// decode rather than from the 720-wide copy.
							Bitmap scaledbmp2 = Bitmap.createScaledBitmap(bmp, 60, 40, false);
							scaledbmp2.setDensity(DisplayMetrics.DENSITY_DEFAULT);
							scaledbmp2.compress(Bitmap.CompressFormat.JPEG, 80, fos);
							fos.close();

							aTravelItem.setImage(String.valueOf(tempfilename));
							final ImageView icon_image = (ImageView) findViewById(R.id.contentdetailimagemyguide);
							icon_image.setImageBitmap(scaledbmp);
							icon_image.setVisibility(View.VISIBLE);
						} catch (IOException e) {
							Log.e("Error I/O", "Could not write test");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case SELECT_COMMENT:
				// Line breaks in the returned text become spaces before the text is used as the
				// headline; a null text is passed on as null.
				String text = (String) intent.getExtras().get("text");
				if (text != null) {
					text = text.replaceAll("\n", " ");
				}
				aTravelItem.setHeadline(text);
				break;

			default:
				break;
			}
		} else {
			if (aTravelItem.getImage() == null || aTravelItem.getImage().equals("")) {
				Log.d("CM", "CM aTravelItem.getImage()  " + aTravelItem.getImage());
				this.finish();
			}
		}
	}

	@Override
	public void onClick(View v) {

		if (R.id.picture_choose == v.getId()) {
			showPictureChooseDialog();
		}
		// Delete and save return the same item and position on the launching intent; only the
		// "del" extra differs between them.
		if (R.id.picture_del == v.getId()) {
			Intent myintent = getIntent();
			myintent.putExtra("item", aTravelItem);
			myintent.putExtra("pos", pos);
			myintent.putExtra("del", "true");
			setResult(Activity.RESULT_OK, myintent);
			this.finish();
		}
		if (R.id.picture_comment == v.getId()) {
			showPictureCommentDialog();
		}
		// The caller receives the image name set by the last successful pick, together with any
		// headline set through the comment screen.
		if (R.id.picture_save == v.getId()) {
			Log.d("CM", "CM saved image " + aTravelItem.getImage());
			Intent myintent = getIntent();
			myintent.putExtra("item", aTravelItem);
			myintent.putExtra("pos", pos);
			myintent.putExtra("del", "false");
			setResult(Activity.RESULT_OK, myintent);
			this.finish();
		}
	}

	private void showPictureCommentDialog() {

		// Tablets get the dialog-style text screen instead. Both screens receive the current
		// headline to edit and a label string, and their answer arrives under SELECT_COMMENT.
		Intent getTextIntent = new Intent(this, GetTextActivity.class);
		if (TabletHelper.isTablet(this)) {
			getTextIntent = new Intent(this, GetTextDialogActivity.class);
		}
		getTextIntent.putExtra("tlc.edit.text", aTravelItem.getHeadline());
		getTextIntent.putExtra("tlc.edit.headline", getString(R.string.headline));
		startActivityForResult(getTextIntent, SELECT_COMMENT);
	}

	public void init() {
	}
}
