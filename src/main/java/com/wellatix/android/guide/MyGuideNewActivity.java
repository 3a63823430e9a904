/*
 * Creates or edits one of the user's own "My Guide" entries (aTravelItem), the twin of
 * CommentNewActivity on the same layout. onCreate takes the entry from the "tlc.travelitem" extra
 * (none means a new entry) and init builds the screen. Headline and description are edited
 * through GetTextActivity, the picture through MyGuidePictureEditActivity, the place on a map
 * through the location picker (SetLocationActivity and its variants). Saving asks for the
 * category of a new entry (its index into my_guide_categories_array goes into `file`), stores the
 * entry in the "myguide" content and returns it to the caller; deleting removes it there and
 * finishes with RESULTCODE_DELETE.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.dialogs.GetTextDialogActivity;
import com.wellatix.android.guide.dialogs.SetLocationDialog;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class MyGuideNewActivity extends Activity implements View.OnClickListener {

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int SELECT_HEADLINE = 1;
	private static final int SELECT_DESCRIPTION = 2;
	private static final int SELECT_LOCATION = 3;
	private static final int EDIT_PICTURE = 9;
	/**
	 * Result code handed back to the caller when the entry was deleted, distinct from RESULT_OK.
	 */
	private static final int RESULTCODE_DELETE = 42;

	protected String mTitle;
	private TravelItem aTravelItem;
	private boolean mSaved;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before init calls setContentView.
		if (getString(R.string.hide_title).equals("yes")) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			aTravelItem = (TravelItem) extras.get("tlc.travelitem");
		}
		if (aTravelItem == null) {
			// A fresh TravelItem has no codes yet, which is how saveItem recognises a new entry.
			aTravelItem = new TravelItem();
		}

		mTitle = getString(R.string.new_my_guide);
		setTitle(mTitle);

		init();
	}

	protected void init() {
		setContentView(R.layout.main_new_comment);

		// The rating parts of the shared layout are not used for My Guide entries.
		this.findViewById(R.id.rating_text).setVisibility(View.GONE);
		ViewStub ratingStub = (ViewStub) findViewById(R.id.ratingBarStub);
		ratingStub.setVisibility(View.GONE);
		this.findViewById(R.id.listlayout).setVisibility(View.GONE);

		this.findViewById(R.id.picture_choose).setOnClickListener(this);
		this.findViewById(R.id.save_my_item).setOnClickListener(this);
		this.findViewById(R.id.headline_edit).setOnClickListener(this);
		this.findViewById(R.id.description_edit).setOnClickListener(this);
		this.findViewById(R.id.location_edit).setVisibility(View.VISIBLE);
		this.findViewById(R.id.location_edit).setOnClickListener(this);

		// Only a stored entry can be deleted.
		if (aTravelItem.getCodes() == null) {
			this.findViewById(R.id.delete).setVisibility(View.GONE);
		}

		if (aTravelItem.getHeadline() != null) {
			TextView text = (TextView) this.findViewById(R.id.headline_text);
			text.setText(aTravelItem.getHeadline());
			text.setVisibility(View.VISIBLE);
		}
		if (aTravelItem.getDescription() != null) {
			TextView text = (TextView) this.findViewById(R.id.description_text);
			text.setText(aTravelItem.getDescription());
			text.setVisibility(View.VISIBLE);
		}
		updateImage();

		initFooter();
	}

	protected void initFooter() {
		ViewStub stub = (ViewStub) findViewById(R.id.footer_stub);
		if (stub != null) {
			stub.setLayoutResource(R.layout.footer_text);
			View inflated = stub.inflate();
			TextView text = (TextView) inflated.findViewById(R.id.footer_text);
			text.setText(mTitle);

			FooterHelper.adaptHome(this, inflated);
		}
	}

	/**
	 * Shows the entry's picture, read from "<content code>/<image>.jpg" under getFilesDir, or hides
	 * the view when the entry has none.
	 */
	private void updateImage() {
		ImageView img = (ImageView) this.findViewById(R.id.contentdetailimagemyguide);
		if (aTravelItem.getImage() != null && aTravelItem.getImage().length() > 0) {
			try {
				String path = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE) + "/" + aTravelItem.getImage() + ".jpg";
				Bitmap bitmap = BitmapFactory.decodeFile(new File(getFilesDir(), path).getAbsolutePath());
				bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
				img.setImageBitmap(bitmap);
				img.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				Log.d("File I/O", "File " + aTravelItem.getImage());
				img.setVisibility(View.GONE);
			}
		} else {
			img.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.picture_choose) {
			showChoosePictureDialog();
		} else if (v.getId() == R.id.headline_edit) {
			showGetText(aTravelItem.getHeadline(), R.string.headline, SELECT_HEADLINE);
		} else if (v.getId() == R.id.description_edit) {
			showGetText(aTravelItem.getDescription(), R.string.description, SELECT_DESCRIPTION);
		} else if (v.getId() == R.id.location_edit) {
			showSetLocation();
		} else if (v.getId() == R.id.save_my_item) {
			// An entry needs a headline; without one the headline editor opens instead.
			if (aTravelItem.getHeadline() == null || aTravelItem.getHeadline().trim().length() == 0) {
				showGetText(aTravelItem.getHeadline(), R.string.headline, SELECT_HEADLINE);
			} else if (aTravelItem.getFile() == null) {
				showCategoryDialog();
			} else {
				saveAndFinish();
			}
		}
	}

	/**
	 * Tablets get the dialog-styled variant of the text editor; the result comes back under "text".
	 */
	private void showGetText(String text, int headlineRes, int requestCode) {
		final Intent intent = new Intent(this, GetTextActivity.class);
		if (TabletHelper.isTablet(this)) {
			intent.setClass(this, GetTextDialogActivity.class);
		}
		intent.putExtra("tlc.edit.text", text);
		intent.putExtra("tlc.edit.headline", getString(headlineRes));
		startActivityForResult(intent, requestCode);
	}

	/**
	 * The picker (on the offline map where that is in use, as a dialog on tablets) starts on the
	 * entry's place, else on the guide's; it returns "lat" and "lon" as text under SELECT_LOCATION.
	 */
	private void showSetLocation() {
		final Intent intent = new Intent(this, TabletHelper.isOffline(this) ? SetLocationActivityOffline.class : SetLocationActivity.class);
		if (TabletHelper.isTablet(this) && !TabletHelper.isOffline(this)) {
			intent.setClass(this, SetLocationDialog.class);
		}
		if (aTravelItem.hasLocation()) {
			intent.putExtra("lat", "" + aTravelItem.getLatitude());
			intent.putExtra("lon", "" + aTravelItem.getLongitude());
		}
		startActivityForResult(intent, SELECT_LOCATION);
	}

	/**
	 * The picture screen gets the current picture at position 1, or no item and position -1 for a
	 * new one; it returns under EDIT_PICTURE.
	 */
	private void showChoosePictureDialog() {
		TravelItem picture = null;
		int position = -1;
		if (aTravelItem.getImage() != null && aTravelItem.getImage().length() > 0) {
			picture = new TravelItem();
			picture.setImage(aTravelItem.getImage());
			position = 1;
		}
		final Intent intent = new Intent(this, MyGuidePictureEditActivity.class);
		intent.putExtra("pos", position);
		intent.putExtra("item", picture);
		startActivityForResult(intent, EDIT_PICTURE);
	}

	/**
	 * The chosen index, as text, becomes the entry's `file`; the category name its type.
	 */
	private void showCategoryDialog() {
		final String[] categories = getResources().getStringArray(R.array.my_guide_categories_array);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(categories, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				aTravelItem.setFile("" + which);
				aTravelItem.setType(categories[which]);
				saveAndFinish();
			}
		});
		builder.show();
	}

	private void saveAndFinish() {
		saveItem();
		if (!mSaved) {
			return;
		}
		Intent result = getIntent();
		result.putExtra("tlc.travelitem", aTravelItem);
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	/**
	 * Stores aTravelItem in the "myguide" content: a stored entry replaces the one with the same
	 * code, a new one gets the current time as code and is appended.
	 */
	private void saveItem() {
		TravelContent content = null;
		try {
			content = TravelContentRepository.readContent(this, "myguide");
		} catch (Exception e1) {
			// nothing stored yet and no template
			Log.d(getClass().getName(), "no myguide content yet", e1);
		}
		if (content == null) {
			content = new TravelContent();
		}
		if (content.getTravelItems() == null) {
			content.setTravelItems(new ArrayList<TravelItem>());
		}

		// TravelDetailActivity offers edit and delete for items whose cat holds my_guide_cat.
		aTravelItem.setCat(getString(R.string.my_guide_cat));

		if (aTravelItem.getCodes() == null) {
			String newCode = new Date().getTime() + "";
			aTravelItem.setCodes(new String[] { newCode });
		}

		if (!content.setTravelItemByCode(aTravelItem)) {
			content.getTravelItems().add(aTravelItem);
		}

		try {
			// A write failure is logged and shown; the activity then stays open.
			TravelContentRepository.writeContent(this, "myguide", content);
			mSaved = true;
		} catch (Exception e) {
			Log.e(getClass().getName(), "failed to write myguide", e);
			mSaved = false;
			Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Handler of the layout's delete view (android:onClick="deleteItem").
	 */
	public void deleteItem(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.delete_my_item_confirm)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						deleteEntry();
					}
				})
				.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	protected void deleteEntry() {
		try {
			TravelContent content = TravelContentRepository.readContent(this, "myguide");
			if (content.getTravelItems() != null && content.deleteTravelItemByCode(aTravelItem)) {
				TravelContentRepository.writeContent(this, "myguide", content);
				setResult(RESULTCODE_DELETE);
				finish();
			} else {
				Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "failed to delete myguide entry", e);
			Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
			switch (reqCode) {
			case SELECT_HEADLINE:
				String sv = (String) data.getExtras().get("text");
				if (sv != null) {
					// Headlines are kept on one line by turning newlines into spaces.
					sv = sv.replaceAll("\n", " ");
				}
				aTravelItem.setHeadline(sv);

				TextView text = (TextView) this.findViewById(R.id.headline_text);
				text.setText(aTravelItem.getHeadline());
				text.setVisibility(View.VISIBLE);
				break;
			case SELECT_DESCRIPTION:
				aTravelItem.setDescription((String) data.getExtras().get("text"));

				TextView text1 = (TextView) this.findViewById(R.id.description_text);
				text1.setText(aTravelItem.getDescription());
				text1.setVisibility(View.VISIBLE);
				break;
			case SELECT_LOCATION:
				aTravelItem.setLatitude(Double.valueOf((String) data.getExtras().get("lat")));
				aTravelItem.setLongitude(Double.valueOf((String) data.getExtras().get("lon")));
				break;
			case EDIT_PICTURE:
				TravelItem newPicture = (TravelItem) data.getExtras().get("item");
				if (newPicture != null) {
					if ("true".equals(data.getExtras().get("del"))) {
						aTravelItem.setImage(null);
					} else {
						aTravelItem.setImage(newPicture.getImage());
					}
					updateImage();
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back asks before discarding; confirming finishes without a result.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.dialog_discard);
		builder.setMessage(R.string.dialog_discard_message);

		builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});

		builder.setNeutralButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.show();
	}

}
