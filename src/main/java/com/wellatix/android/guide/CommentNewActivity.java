/*
 * Creates or edits a user's picture comment (cTravelItem) that points at a travel item
 * (aTravelItem), so the user can attach photos to a guide entry. onCreate resolves both items from
 * the intent extras and init builds the screen, while the picture list lives in slideshowImages
 * and is redrawn by updateList. Adding, replacing or removing a picture goes through a child
 * picture-edit screen whose result, under EDIT_PICTURE, rewrites the list, persists it as its own
 * "comment_images_" content file and makes its first picture the comment's image. Saving stores
 * the comment in the "user_images" content and returns it to the caller, and deleting removes it
 * there and finishes with RESULTCODE_DELETE.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.dialogs.CommentPictureEditDialog;
import com.wellatix.android.guide.dialogs.GetTextDialogActivity;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.DateFormatHelper;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.ResourceLoader;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.menuadapter.MenuScreen2Adapter;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommentNewActivity extends Activity implements
		DialogInterface.OnDismissListener, View.OnClickListener,
		RatingBar.OnRatingBarChangeListener,
		DialogInterface.OnClickListener {

	/**
	 * Options-menu ids; both items are added only when their enabled flag is set.
	 */
	private static final int MENU_SEARCH = 1;
	private static final int MENU_LOCATION_CONFIG = 2;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 */
	private static final int SELECT_IMAGE = 0;
	private static final int SELECT_HEADLINE = 1;
	private static final int SELECT_DESCRIPTION = 2;
	private static final int SELECT_CONTACT = 3;
	private static final int SELECT_PHONE = 4;
	private static final int SELECT_EMAIL = 5;
	private static final int SELECT_WEBSITE = 6;
	private static final int SELECT_LOCATION = 7;
	private ProgressDialog dialog;
	private String session_id;
	private String textForDialog;
	private boolean mSearchEnabled;
	private boolean mLocationEnabled;
	private boolean mFastScrollEnabled;
	private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();
	private ListView aListView;
	private MenuScreen2Adapter mListAdapter;
	private TravelItem mIntroItem;
	private DisplayContext mDisplayContext;
	// number of rating stars selected by the user
	private int mRating = 0;
	// UI rating stars
	private RatingBar mRatingBar = null;
	protected String mTitle;
	private String mCatName;
	private String mCommentHeader;
	private String mCommentDescrition;
	private TravelItem aTravelItem;
	private TravelItem cTravelItem;
	private String agbLink;
	String[] countries_codes;
	final List<String> StringListe = new LinkedList<String>();
	ProgressDialog progressDialog;
	/**
	 * Result code handed back to the caller when the comment was deleted, distinct from RESULT_OK.
	 */
	private static final int RESULTCODE_DELETE = 42;
	/**
	 * Request code for the picture edit screen; its result carries the edited "item", its 1-based
	 * "pos" (-1 for a new picture) and a "del" flag.
	 */
	private static final int EDIT_PICTURE = 9;
	/**
	 * Set by saveItem when writing the "user_images" content failed.
	 */
	private boolean mWriteFailed;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hide title if configured
		if (getString(R.string.hide_title).equals("yes")) {
			// Window features must be requested before init calls setContentView, otherwise
			// Android rejects the request, so both requests stay ahead of init().
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// get extra
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Either extra may be missing; a null aTravelItem is filled in below and a null
			// cTravelItem becomes an empty comment.
			aTravelItem = (TravelItem) extras.get("tlc.travelitem");
			cTravelItem = (TravelItem) extras.get("tlc.ctravelitem");
		}

		// use default if not already set
		if (aTravelItem == null) {
			if (cTravelItem != null) {
				try {
					// Editing an existing comment without the referenced item: it is reloaded from
					// the comment's reference file (name plus ".tlc") and id, and a failed read
					// leaves aTravelItem null.
					aTravelItem = TravelContentRepository.readContentItem(this,
							cTravelItem.getRefFile() + ".tlc",
							cTravelItem.getRefId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				aTravelItem = new TravelItem();
			}

		}

		if (cTravelItem == null) {
			// A fresh TravelItem has no codes yet, which is how saveItem later recognises a new
			// comment.
			cTravelItem = new TravelItem();
		}

		mTitle = getString(R.string.new_my_guide);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setTitle(mTitle);

		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Search is added only when mSearchEnabled is set; onSearchRequested applies the same
		// flag, so the search key does nothing while it is off.
		if (mSearchEnabled) {
			MenuItem item = menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE,
					R.string.search_menu);
			item.setIcon(android.R.drawable.ic_search_category_default);
			item.setAlphabeticShortcut(SearchManager.MENU_KEY);
		}

		// add configure location menu item
		if (mLocationEnabled) {
			MenuItem item = menu.add(1, MENU_LOCATION_CONFIG, 1,
					R.string.m_desc_location);
			item.setIcon(android.R.drawable.ic_menu_manage);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onSearchRequested() {
		if (mSearchEnabled) {
			return super.onSearchRequested();
		} else {
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	protected void init() {
		setContentView(R.layout.main_new_comment);

		// The rating text and the rating stub below are always hidden here, so mRating is never
		// shown on this screen.
		this.findViewById(R.id.rating_text).setVisibility(View.GONE);

		Button cb; // image choose

		cb = (Button) this.findViewById(R.id.picture_choose);
		cb.setOnClickListener(this);

		// Picks the starting picture list: a stored slideshow is loaded as a list, a single image
		// becomes a one-element list, and with neither the delete button is hidden because there
		// is nothing saved to remove.
		if (cTravelItem.getSlideshow() != null
				&& cTravelItem.getSlideshow().length() > 0) {
			slideshowImages = ImpressionOverviewActivity.createImages(this,
					getResources(), cTravelItem.getSlideshow(),
					getPackageName());
		} else if (cTravelItem.getImage() != null) {
			TravelItem item = new TravelItem();
			item.setImage(cTravelItem.getImage());
			slideshowImages = new ArrayList<TravelItem>();
			slideshowImages.add(item);
		} else {
			this.findViewById(R.id.delete).setVisibility(View.GONE);
		}

		// Must run after slideshowImages is set, since it draws one row per picture.
		updateList();

		
			// rating bar
			ViewStub ratingStub = (ViewStub) findViewById(R.id.ratingBarStub);
			ratingStub.setVisibility(View.GONE);
		

		// send
		Button bt = (Button) this.findViewById(R.id.save_my_item);
		bt.setOnClickListener(this);

		setProgressBarIndeterminateVisibility(true);

		(new Thread(new Runnable() {
			public void run() {

				runOnUiThread(new Runnable() {
					public void run() {
						setProgressBarIndeterminateVisibility(false);
					}
				});

			}
		}, "Loading and calculate")).start();
	}

	public void initHeader() {
		ImageView image = (ImageView) this.findViewById(R.id.contentdetailimage);
		// Loads a fixed header image from the app resources and makes the image view visible.
		image.setImageBitmap(ResourceLoader.getBitmap("NECTOC_MYGUIDE_640x325.jpg", this));
		
		image.setVisibility(View.VISIBLE);
	}

	void initFooter() {
		ViewStub stub = (ViewStub) findViewById(R.id.footer_stub);
		stub.setLayoutResource(R.layout.footer_text);
		View inflated = stub.inflate();
		TextView text = (TextView) inflated.findViewById(R.id.footer_text);
		text.setText(mTitle);

		FooterHelper.adaptHome(this, inflated);
	}

	/**
	 * Opens the full-screen view of one picture; the image code is passed as "ImageName" and the
	 * resource id is always 0.
	 */
	void showImpressionView(final String imageName) {
		final Intent intent = new Intent(this, ImpressionViewActivity.class);
		intent.putExtra("imp.resourceid", 0);
		intent.putExtra("ImageName", imageName);

		try {
			startActivity(intent);
		} catch (Exception ex) {
			// retry with the activity class resolved in this app's package
			String packagename = intent.getComponent().getClassName()
					.substring(
							intent.getComponent().getClassName()
									.lastIndexOf("."));
			String newpackagename = getPackageName() + packagename;
			intent.setClassName(getPackageName(), newpackagename);
			startActivity(intent);
		}
	}

	// Event listener when button is clicked

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.picture_choose) {
			// Null item and position -1 tell the picture edit screen, and later the EDIT_PICTURE
			// branch, that a new picture is being added.
			show_choosePictureDialog(null, -1);
		} else if (v.getId() == R.id.headline_edit) {
			final Intent intent = new Intent(this, GetTextActivity.class);
			// Tablets get the dialog-styled variant of the text editor; both receive the current
			// text and a title, and the result comes back under "text".
			if (TabletHelper.isTablet(this)) {
				intent.setClass(this, GetTextDialogActivity.class);
			}
			intent.putExtra("tlc.edit.text", cTravelItem.getHeadline());
			intent.putExtra("tlc.edit.headline",
					getString(R.string.headline));
			startActivityForResult(intent, SELECT_HEADLINE);
		} else if (v.getId() == R.id.description_edit) {
			final Intent intent = new Intent(this, GetTextActivity.class);
			if (TabletHelper.isTablet(this)) {
				intent.setClass(this, GetTextDialogActivity.class);
			}
			intent.putExtra("tlc.edit.text",
					cTravelItem.getDescription());
			intent.putExtra("tlc.edit.headline",
					getString(R.string.description));
			startActivityForResult(intent, SELECT_DESCRIPTION);
		} else if (v.getId() == R.id.save_my_item) {
			// save
			if (cTravelItem.getImage() != null && !cTravelItem.getImage().equals("")) {
				final boolean isNew = saveItem();
				if (mWriteFailed) {
					Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show();
					return;
				}
				Intent result = getIntent();
				if (isNew) {
					// The launching intent is reused as the result; a new comment returns the
					// referenced item, an existing one returns the updated comment.
					result.putExtra("tlc.travelitem", aTravelItem);
				} else {
					result.putExtra("tlc.travelitem", cTravelItem);
				}
				setResult(Activity.RESULT_OK, result);
				finish();
			} else {
				Toast.makeText(this, R.string.customermedia_save_my_item_error_no_image, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Stores cTravelItem in the "user_images" content and returns true when it had no codes
	 * before, i.e. it was new.
	 */
	private boolean saveItem() {
		// and save
		boolean isNew = true;

		TravelContent content = null;
		try {
			content = TravelContentRepository.readContent(this, "user_images");
			// With no stored user content yet, the bundled raw template is read instead, and a
			// blank TravelContent is the last fallback.
			if (content.getIntroItem() == null) {
				// creating new
				content = TravelContentRepository.readContent(getResources(),
						R.raw.user_images, "user_images");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (content.getIntroItem() == null) {
			content = new TravelContent();
		}

		// Links the comment to its target through the source file and code of the referenced item,
		// which onCreate later uses to reload it.
		cTravelItem.setCat(getString(R.string.comments_my_images));
		if (aTravelItem != null) {
			cTravelItem.setRefFile(aTravelItem.getSourceFile());
			cTravelItem.setRefId(aTravelItem.getCode());
		}
		CharSequence[] img_types = getResources().getTextArray(
				R.array.my_guide_categories_array_value);

		if (aTravelItem != null) {
			cTravelItem.setIcon(aTravelItem.getIcon());
			// Headline and description are taken from the referenced item at save time.
			cTravelItem.setHeadline(aTravelItem.getHeadline());
			cTravelItem.setDescription(aTravelItem.getDescription());
		}

		if (cTravelItem.getCodes() == null) {
			// new item
			isNew = true;
			// A new comment's code is the current time in milliseconds as a string, e.g.
			// "1400000000000"; this code also names its slideshow file.
			String newCode = new Date().getTime() + "";
			cTravelItem.setCodes(new String[] { newCode });
		} else {
			isNew = false;
		}

		// The event date is always printed in the German locale's date format.
		String pdate = DateFormatHelper.printDateStr(new Date(),
				DateFormatHelper.DATE_FORMAT_DATE, Locale.GERMAN);

		cTravelItem.setEventdate(pdate);

		if (content.getTravelItems() == null) {
			content.setTravelItems(new ArrayList<TravelItem>());
		}

		// An item whose code already exists replaces the stored one; only when none matches is it
		// appended, so saving twice does not create duplicates.
		if (!content.setTravelItemByCode(cTravelItem)) {
			// new Item added
			content.getTravelItems().add(cTravelItem);
		}

		mWriteFailed = false;
		try {
			// A write failure is logged and reported through mWriteFailed, so onClick keeps the screen open.
			TravelContentRepository.writeContent(this, "user_images", content);
		} catch (Exception e) {
			// log
			Log.e(getClass().getName(), "failed to write watchlist", e);
			mWriteFailed = true;
			if (isNew) {
				cTravelItem.setCodes(null);
			}
		}

		return isNew;
	}

	@SuppressWarnings("deprecation")
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		// Cancelled child screens change nothing; every branch below assumes data is present.
		if (resultCode == Activity.RESULT_OK) {
			switch (reqCode) {
			case SELECT_IMAGE:
				Uri selectedImage = data.getData();
				if (selectedImage != null) {

					String imgCode;
					// The image code is timestamp based, e.g. "img_comment_1400000000000", and
					// names both the full picture and its "tn_" thumbnail.
					imgCode = "img_comment_" + (new Date().getTime() + "");

					Bitmap myThumb = null;
					FileOutputStream fos = null;
					FileOutputStream fos1 = null;
					try {

						String[] filePathColumn = { MediaStore.Images.Media.DATA };

						InputStream in = getContentResolver()
								.openInputStream(selectedImage);
						try {
							myThumb = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}

						int imH = myThumb.getHeight();
						try {
							String contentCode = TTG_App.loadProp(this,
									TTG_App.PROP_CONTENTCODE);

							// Both files go into a folder under the app files directory named
							// after the configured content code.
							fos = new FileOutputStream(new File(
									getFilesDir(), contentCode + "/" + imgCode
											+ ".jpg"));

							imH = myThumb.getHeight();
							int imW = myThumb.getWidth();

							// scale to a width of 480 keeping the aspect ratio
							double hauf = 1.0d;
							hauf = imH;
							double wauf = 1.0d;
							wauf = imW;
							// Scales to a width of 480 keeping the aspect ratio, e.g. 1200x900
							// gives 900 * (480 / 1200) = 360, so 480x360.
							hauf = hauf * (480d / wauf);

							Bitmap b2 = Bitmap.createScaledBitmap(myThumb,
									480, (int) Math.round(hauf), false);
							b2.compress(Bitmap.CompressFormat.JPEG, 80, fos);
							fos.close();

							fos1 = new FileOutputStream(new File(
									getFilesDir(), contentCode + "/tn_"
											+ imgCode + ".jpg"));

							// The thumbnail is always 60x40, whatever the aspect ratio of the
							// source.
							Bitmap b3 = Bitmap.createScaledBitmap(myThumb, 60,
									40, false);
							b3.compress(Bitmap.CompressFormat.JPEG, 80, fos1);
							fos1.close();

							// The image code is set only after both files were written, so a write
							// failure leaves the previous image in place.
							cTravelItem.setImage(imgCode);

							final ImageView img = (ImageView) this
									.findViewById(R.id.contentdetailimagemyguide);
							img.setImageBitmap(b2);
							img.setVisibility(View.VISIBLE);

						} catch (IOException e) {
							Log.e("Error I/O", "Could not write test");
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case SELECT_HEADLINE:
				String sv = (String) data.getExtras().get("text");
				if (sv != null) {
					// Headlines are kept on one line by turning newlines into spaces.
					sv = sv.replaceAll("\n", " ");
				}
				cTravelItem.setHeadline(sv);

				TextView text = (TextView) this
						.findViewById(R.id.headline_text);
				text.setText(cTravelItem.getHeadline());
				text.setVisibility(View.VISIBLE);
				break;
			case SELECT_DESCRIPTION:
				cTravelItem.setDescription((String) data.getExtras().get(
						"text"));

				TextView text1 = (TextView) this
						.findViewById(R.id.description_text);
				text1.setText(cTravelItem.getDescription());
				text1.setVisibility(View.VISIBLE);
				break;
			case EDIT_PICTURE:
				TravelItem newPicture = (TravelItem) data.getExtras().get(
						"item");
				final int position = (Integer) data.getExtras().get("pos");

				if (newPicture != null) {
					// An empty list is replaced by a fresh ArrayList before it is changed.
					if (slideshowImages == null || slideshowImages.isEmpty()) {
						slideshowImages = new ArrayList<TravelItem>();
					}
					if (((String) data.getExtras().get("del"))
							.equals("true")) {
						// Rows are numbered from 1 in updateList, hence position - 1; e.g. editing
						// the second row sends 2 and changes index 1.
						slideshowImages.remove(position - 1);
						updateList();
					} else if (position == -1) {
						slideshowImages.add(newPicture);
						updateList();
					} else {
						slideshowImages.set(position - 1, newPicture);
						updateList();
					}
				}

				String slideshowName;
				// Reuses the comment's code for the slideshow file name so repeated edits
				// overwrite the same file; without a code a new timestamped name is made on each
				// edit.
				if (cTravelItem.getCodes() != null
						&& cTravelItem.getCodes()[0] != null
						&& cTravelItem.getCodes()[0].length() > 0) {
					slideshowName = "comment_images_" + cTravelItem.getCodes()[0];
				} else {
					slideshowName = "comment_images_"
							+ String.valueOf(new Date().getTime());
				}

				slideshowName += ".tlc";

				// The slideshow content is rewritten after every edit, and the first picture
				// becomes the comment's main image; an empty list clears both fields, which also
				// blocks saving.
				if (slideshowImages != null && !slideshowImages.isEmpty()) {
					TravelContent users = new TravelContent();
					users.setTravelItems(slideshowImages);
					try {
						TravelContentRepository
								.writeContent(this, slideshowName, users);
						cTravelItem.setSlideshow(slideshowName.replace(".tlc", ""));
					} catch (Exception e) {
						e.printStackTrace();
					}

					cTravelItem.setImage(slideshowImages.get(0).getImage());
				} else {
					// clear setting
					cTravelItem.setSlideshow("");
					cTravelItem.setImage("");
				}

				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back asks before discarding; confirming finishes without setting a result, so nothing
		// unsaved is kept.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.dialog_discard);
		builder.setMessage(R.string.dialog_discard_message);

		builder.setPositiveButton(R.string.dialog_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});

		builder.setNeutralButton(R.string.dialog_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		builder.show();
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {

		// Truncates the star value, e.g. 3.5 stars gives 3.
		mRating = new Float(rating).intValue();

	}

	boolean sendingOK = false;
	AlertDialog alert;

	@Override
	public void onDismiss(DialogInterface dialog) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Shows the outcome of sending once the progress dialog closes; the flag is reset so the
		// next attempt starts as failed unless it is set again.
		if (sendingOK) {
			builder.setMessage(R.string.send_myguide_ok);
		} else {
			builder.setMessage(R.string.error_occurred);
		}
		sendingOK = false;

		builder.setCancelable(false);
		builder.setPositiveButton("OK", this);
		alert = builder.create();
		alert.show();

	}

	List<TravelItem> slideshowImages;

	/**
	 * Rebuilds the picture rows from slideshowImages; each row shows the stored "tn_" thumbnail,
	 * and tapping it opens the full picture.
	 */
	private void updateList() {

		LinearLayout lstl;

		lstl = (LinearLayout) findViewById(R.id.listlayout);

		lstl.removeAllViews();

		if (slideshowImages != null && !slideshowImages.isEmpty()) {

			int i = 0;
			for (final TravelItem imageItem : slideshowImages) {
				// Incremented before use, so rows are numbered from 1, matching the position - 1
				// lookups in onActivityResult.
				i++;

				View v1 = getLayoutInflater().inflate(
						R.layout.slideshow_list_item, null);
				ImageView iconView = (ImageView) v1
						.findViewById(R.id.image_icon);

				String contentCode1 = TTG_App.loadProp(this,
						TTG_App.PROP_CONTENTCODE);
				String imageName = contentCode1 + "/tn_" + imageItem.getImage()
						+ "." + "jpg";
				BitmapFactory.Options options = new BitmapFactory.Options();

				options.inSampleSize = 1;

				Bitmap bitmap = BitmapFactory.decodeFile(
						(new File(getFilesDir(), imageName)).getAbsolutePath(),
						options);

				bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);

				iconView.setImageBitmap(bitmap);
				iconView.setVisibility(View.VISIBLE);
				iconView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showImpressionView(imageItem.getImage());
					}
				});
				Button cb = (Button) v1.findViewById(R.id.picture_choose);
				// A picture with a market link shows that text as its publication status and can
				// no longer be edited; otherwise its edit button opens the picture edit screen for
				// its position.
				if (imageItem.getVmarketlink() != null) {
					TextView pubStatus = (TextView) v1
							.findViewById(R.id.pub_status);
					pubStatus.setVisibility(View.VISIBLE);
					pubStatus.setText(imageItem.getVmarketlink());
					cb.setVisibility(View.GONE);
				} else {
					((TextView) v1
							.findViewById(R.id.pub_status))
							.setVisibility(View.GONE);
					cb.setVisibility(View.VISIBLE);
					final int position = i;
					cb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							show_choosePictureDialog(imageItem, position);

						}

					});
				}
				v1.setTag(i);
				lstl.addView(v1);
			}

		}
	}

	/**
	 * Tablets get the dialog-styled variant; both return under EDIT_PICTURE.
	 */
	private void show_choosePictureDialog(TravelItem item, int position) {
		final Intent intent = new Intent(this,
				CommentPictureEditActivity.class);
		if (TabletHelper.isTablet(this)) {
			intent.setClass(this, CommentPictureEditDialog.class);
		}
		intent.putExtra("pos", position);
		intent.putExtra("item", item);
		startActivityForResult(intent, EDIT_PICTURE);
	}

	public void deleteItem(View view) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Asks for confirmation before deleteEntry removes the whole comment with all its
		// pictures.
		builder.setMessage(R.string.comment_del_all_images)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								deleteEntry();

							}
						})
				.setNegativeButton(R.string.dialog_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();

	}

	protected void deleteEntry() {

		try {
			TravelContent content = TravelContentRepository.readContent(this,
					"user_images");

			// Removal is matched by the comment's code; only a successful removal is written back
			// and ends the screen with RESULTCODE_DELETE, and a read or write exception leaves the
			// screen open with no message.
			if (content.deleteTravelItemByCode(cTravelItem)) {
				TravelContentRepository.writeContent(this, "user_images",
						content);
				setResult(RESULTCODE_DELETE);
				finish();
			} else {
				// Failed
				Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG)
						.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			// Stores the chosen index as a string in the file field and the chosen entry as the
			// type.
			aTravelItem.setFile("" + parent.getSelectedItemPosition());
			aTravelItem.setType((String) parent.getSelectedItem());
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

}
