/*
 * Builds the tablet detail pane for one travel item and keeps it in step with the split screen
 * around it. newInstance stores the intent, display context, near-me flag and map items in plain
 * fields. onCreate takes the item from the intent and cleans its description, and onCreateView
 * lays out the header, the info list and the footer buttons from that item. Editor results come
 * back through onActivityResult, which swaps this pane in R.id.detailview for a fresh detail or an
 * empty fragment. showMap puts a map in the pane and sets the list fragment's isMapView flag, so
 * later list clicks can move that map.
 */
package com.wellatix.android.guide.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.CommentNewActivity;
import com.wellatix.android.guide.R;
import com.wellatix.android.guide.content.Detail;
import com.wellatix.android.guide.content.DetailAdapter;
import com.wellatix.android.guide.dialogs.MyGuideNewActivity_Dialog;
import com.wellatix.android.guide.helper.ResourceLoader;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.tlc.DisplayContext;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;
import com.wellatix.android.guide.tlc.WatchlistRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail pane for one travel item, the tablet port of TravelDetailActivity: header image and
 * headline, the description and info blocks as a list, and buttons for phone, e-mail, website and
 * (for own "My Guide" entries) editing. The item comes from the "tlc.travelitem" extra of the
 * DisplayController intent; a null intent gives an empty item. The map action shows the item on
 * the screen's map: on the near-me screens (fromAround) the around map, elsewhere the travel menu
 * map.
 */
public class TravelMenuDetailFragment extends Fragment {

	/**
	 * Request code for the My Guide editor and the photo editor; result code 42 means the entry was
	 * deleted.
	 */
	private static final int SELECT_MYGUIDE = 2;
	private static final int RESULTCODE_DELETE = 42;

	/**
	 * Set only by newInstance and may be null; onCreate then falls back to an empty TravelItem.
	 */
	private Intent mIntent;
	/**
	 * May be null; showMap then treats the screen as having no source item.
	 */
	private DisplayContext mDisplayContext;
	/**
	 * When true, the map action is handed to AroundRadiusList_Fragment instead of a map being
	 * built here.
	 */
	private boolean mFromAround;
	/**
	 * Null unless given; showMap then passes either the source item with a null list, or this item
	 * alone.
	 */
	private List<TravelItem> mGeoItems;
	/**
	 * Never null after onCreate; the later methods read it without a null check.
	 */
	protected TravelItem mTravelItem;
	/**
	 * Created in onCreate; it decides whether the watchlist entry is shown and adds the item when
	 * that entry is chosen.
	 */
	private WatchlistRepository mWatchlistHandler;

	/**
	 * The arguments are kept in plain fields rather than in a Bundle.
	 */
	public static TravelMenuDetailFragment newInstance(Intent detailIntent, DisplayContext displayContext, boolean fromAround) {
		// Passing null geoItems makes showMap pick the map data from the display context.
		return newInstance(detailIntent, displayContext, fromAround, null);
	}

	/**
	 * geoItems, when given, are the items the map action shows.
	 */
	public static TravelMenuDetailFragment newInstance(Intent detailIntent, DisplayContext displayContext, boolean fromAround,
			List<TravelItem> geoItems) {
		// A fragment rebuilt by the framework through the no-argument constructor gets none of
		// these fields, so its onCreate shows an empty item.
		TravelMenuDetailFragment f = new TravelMenuDetailFragment();
		f.mIntent = detailIntent;
		f.mDisplayContext = displayContext;
		f.mFromAround = fromAround;
		f.mGeoItems = geoItems;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras returns null for an intent without extras, hence both checks.
		if (mIntent != null && mIntent.getExtras() != null) {
			// get returns null when the key is missing, and the next check turns that into an
			// empty item.
			mTravelItem = (TravelItem) mIntent.getExtras().get("tlc.travelitem");
		}
		if (mTravelItem == null) {
			mTravelItem = new TravelItem();
		}
		if (mTravelItem.getDescription() != null) {
			// replaceAll takes a regular expression, but neither pattern holds special characters,
			// so both match literally. Example: "Open#B#10%3A00" becomes "Open", a blank line,
			// then "10:00".
			mTravelItem.setDescription(mTravelItem.getDescription().replaceAll("#B#", "\n\n"));
			mTravelItem.setDescription(mTravelItem.getDescription().replaceAll("%3A", ":"));
		}
		// Needs getActivity(), which is available here because onCreate runs only once the
		// fragment is attached.
		mWatchlistHandler = new WatchlistRepository(getActivity().getApplicationContext());
		// Without this call, onCreateOptionsMenu below is never called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_detail, container, false);

		// R.layout.main_detail must contain a ListView with the id android.R.id.list, or the next
		// calls throw.
		ListView list = (ListView) v.findViewById(android.R.id.list);
		View headerView = inflater.inflate(R.layout.content_detail_header, null);
		// Header and footer are added before setAdapter, as older platform versions require. The
		// header is added as not selectable, the footer as selectable.
		list.addHeaderView(headerView, null, false);
		View footerView = inflater.inflate(R.layout.content_detail_footer, null);
		list.addFooterView(footerView, null, true);
		list.setDivider(null);
		list.setClickable(false);
		list.setSelector(R.drawable.view_item_selector);
		list.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_INSET);
		// createDetails reads mTravelItem, so this relies on onCreate having set it.
		list.setAdapter(new DetailAdapter(getActivity(), R.layout.menu_screen_detail, createDetails()));

		initDetailHeader(headerView);
		initDetailFooter(footerView);
		return v;
	}

	private List<Detail> createDetails() {
		// Only non-null fields become rows, in the order description, contact, hours, price; an
		// item with none of them gives an empty list.
		List<Detail> detaillist = new ArrayList<Detail>();
		if (mTravelItem.getDescription() != null) {
			// -1 is passed in place of a heading string id for the description row.
			detaillist.add(new Detail(-1, mTravelItem.getDescription()));
		}
		if (mTravelItem.getContactData() != null) {
			detaillist.add(new Detail(R.string.d_head_contact, mTravelItem.getContactData()));
		}
		if (mTravelItem.getBusinessHours() != null) {
			detaillist.add(new Detail(R.string.d_head_businesshours, mTravelItem.getBusinessHours()));
		}
		if (mTravelItem.getPrice() != null) {
			detaillist.add(new Detail(R.string.d_head_price, mTravelItem.getPrice()));
		}
		return detaillist;
	}

	/**
	 * The image is a drawable of that name, else "<image>.jpg" from the content files, else the
	 * default picture.
	 */
	private void initDetailHeader(View headerView) {
		ImageView image = (ImageView) headerView.findViewById(R.id.contentdetailimage);
		Bitmap bitmap = null;
		// Stays 0 when there is no image name or no drawable of that name, since getIdentifier
		// returns 0 for a miss.
		int identifier = 0;
		if (mTravelItem.getImage() != null) {
			identifier = getResources().getIdentifier(mTravelItem.getImage(), "drawable", getActivity().getPackageName());
			// A drawable takes precedence, and the .jpg is loaded only when none matches. Example:
			// the image "beach" with no drawable of that name loads "beach.jpg".
			if (identifier == 0) {
				bitmap = ResourceLoader.getBitmap(mTravelItem.getImage() + ".jpg", getActivity());
			}
		}
		if (identifier != 0) {
			image.setImageResource(identifier);
		} else {
			// Covers both a missing image name and a null result from ResourceLoader.
			if (bitmap == null) {
				bitmap = ResourceLoader.getBitmap("defaultbild.jpg", getActivity());
			}
			image.setImageBitmap(bitmap);
		}
		image.setTag("min");
		image.setVisibility(View.VISIBLE);

		TextView dh = (TextView) headerView.findViewById(R.id.contentdetailheader);
		// Falls back to the category; if both are null, the TextView shows no text.
		if (mTravelItem.getHeadline() != null) {
			dh.setText(mTravelItem.getHeadline());
		} else {
			dh.setText(mTravelItem.getCat());
		}
		TextView copyright = (TextView) headerView.findViewById(R.id.contentdetailcopyright);
		if (mTravelItem.getAuthor() != null && copyright != null) {
			copyright.setText(mTravelItem.getAuthor());
		}
		// Places with photos of users get the photos button, as TravelDetailActivity.initComments
		// gives it on a tablet.
		try {
			// A null code throws here and lands in the catch below, so no button is shown. Any
			// code containing "_cm" gets the button.
			if (mTravelItem.getCode().indexOf("_cm") != -1) {
				Button commentBtn = (Button) headerView.findViewById(R.id.contentdetailheader_comment_btn);
				commentBtn.setVisibility(View.VISIBLE);
				// Read once when the header is built; the click handler uses this captured result,
				// so photos added later are seen only after the pane is rebuilt.
				final TravelItem photos = TravelContentRepository.readCommentsItem(getActivity(), mTravelItem);
				commentBtn.setText(photos != null ? "Bilder verkaufen/hinzufügen" : "Bilder hinzufügen");
				commentBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (photos != null) {
							Intent intent = new Intent(getActivity(), TravelCommentDetailDialogTablet.class);
							intent.putExtra("tlc.travelitem", photos);
							intent.putExtra("tlc.title", photos.getHeadline());
							startActivity(intent);
						} else {
							Intent intent = new Intent(getActivity(), CommentNewActivity.class);
							intent.putExtra("tlc.travelitem", mTravelItem);
							// Uses SELECT_MYGUIDE, so onActivityResult handles the comment
							// editor's result the same way as the My Guide editor's.
							startActivityForResult(intent, SELECT_MYGUIDE);
						}
					}
				});
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "no photos button", e);
		}
	}

	private void initDetailFooter(View footerView) {
		// Each contact button appears only when its field is non-null; an empty string still shows
		// the button.
		if (mTravelItem.getPhone() != null) {
			Button phoneBtn = (Button) footerView.findViewById(R.id.contentdetailfooterphone);
			phoneBtn.setVisibility(View.VISIBLE);
			phoneBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startView(Intent.ACTION_DIAL, "tel:" + mTravelItem.getPhone());
				}
			});
		}
		if (mTravelItem.getEmail() != null) {
			Button emailBtn = (Button) footerView.findViewById(R.id.contentdetailfooteremail);
			emailBtn.setVisibility(View.VISIBLE);
			emailBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startView(Intent.ACTION_SENDTO, "mailto:" + mTravelItem.getEmail());
				}
			});
		}
		if (mTravelItem.getWebsite() != null) {
			Button websiteBtn = (Button) footerView.findViewById(R.id.contentdetailfooterwebsite);
			websiteBtn.setVisibility(View.VISIBLE);
			websiteBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String website = mTravelItem.getWebsite();
					if (!website.startsWith("http")) {
						website = "http://" + website;
					}
					startView(Intent.ACTION_VIEW, website);
				}
			});
		}
		// Own "My Guide" entries can be edited, as in TravelDetailActivity.
		if (isMyGuideEntry() && mTravelItem.getFile() != null) {
			// Reached only for My Guide entries that also have a file set.
			Button editBtn = (Button) footerView.findViewById(R.id.myguideedit);
			editBtn.setVisibility(View.VISIBLE);
			editBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MyGuideNewActivity_Dialog.class);
					intent.putExtra("tlc.travelitem", mTravelItem);
					// The result returns to onActivityResult under SELECT_MYGUIDE.
					startActivityForResult(intent, SELECT_MYGUIDE);
				}
			});
		}
	}

	private void startView(String action, String uri) {
		try {
			// Any failure to start, such as no app handling the action, is logged and the click
			// does nothing.
			startActivity(new Intent(action, Uri.parse(uri)));
		} catch (Exception e) {
			Log.e(getClass().getName(), "no activity for " + uri, e);
		}
	}

	private boolean isMyGuideEntry() {
		// A substring match: any category containing the my_guide_cat text counts as a My Guide
		// entry.
		return mTravelItem.getCat() != null && mTravelItem.getCat().indexOf(getString(R.string.my_guide_cat)) != -1;
	}

	private boolean canAddToWatchlist() {
		// Every condition must hold: the use_watchlist resource is exactly "true", the item is no
		// My Guide entry, has a category, is not already watched, and has neither a reference file
		// nor a rate.
		return getResources().getString(R.string.use_watchlist).equals("true") && !isMyGuideEntry()
				&& mTravelItem.getCat() != null && !mWatchlistHandler.contains(mTravelItem)
				&& mTravelItem.getRefFile() == null && mTravelItem.getRate() == null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other request codes, or ones arriving after the fragment is detached, are
		// ignored.
		if (requestCode != SELECT_MYGUIDE || getActivity() == null) {
			return;
		}
		// The edited entry replaces this pane; a deleted one leaves it empty. The list reloads on
		// its own resume.
		Fragment next = null;
		// RESULT_OK without extras matches neither branch and leaves the pane as it is.
		if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
			// The old intent is copied so that its component and other extras carry over; only the
			// travel item extra is replaced.
			Intent detailIntent = new Intent(mIntent != null ? mIntent : new Intent());
			detailIntent.putExtra("tlc.travelitem", (TravelItem) data.getExtras().get("tlc.travelitem"));
			next = newInstance(detailIntent, mDisplayContext, mFromAround, mGeoItems);
		} else if (resultCode == RESULTCODE_DELETE) {
			next = Empty_Fragment.newInstance();
		}
		if (next != null) {
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.detailview, next).commit();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_detail, menu);
		MenuItem menuFav = menu.findItem(R.id.action_bar_fav);
		if (menuFav != null) {
			// Checked each time the menu is built. After a successful add, invalidateOptionsMenu
			// rebuilds the menu, and the entry then hides because the watchlist contains the item.
			menuFav.setVisible(canAddToWatchlist());
		}
		MenuItem menuMap = menu.findItem(R.id.action_bar_map);
		if (menuMap != null) {
			menuMap.setVisible(mTravelItem.hasLocation());
		}
		// Both ids open the map; only one of them is shown.
		MenuItem menuKarte = menu.findItem(R.id.menu_kartenansicht);
		if (menuKarte != null) {
			menuKarte.setVisible(menuMap == null && mTravelItem.hasLocation());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_bar_fav) {
			// The toast and the menu refresh happen only when addWatchItem reports success.
			if (mWatchlistHandler.addWatchItem(mTravelItem)) {
				Toast.makeText(getActivity(), R.string.watchlist_adddone, Toast.LENGTH_SHORT).show();
				getActivity().invalidateOptionsMenu();
			}
			return true;
		} else if (item.getItemId() == R.id.action_bar_map || item.getItemId() == R.id.menu_kartenansicht) {
			showMap();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Replaces the detail pane with a map focused on this item and tells the list fragment that
	 * the pane now shows a map.
	 */
	private void showMap() {
		// The list pane's fragment is looked up first, because both the near-me branch and the
		// flag update at the end need it.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment listFragment = fm.findFragmentById(R.id.listview);

		if (mFromAround) {
			// The near-me list builds its own around map with its filter state.
			if (listFragment instanceof AroundRadiusList_Fragment) {
				((AroundRadiusList_Fragment) listFragment).showMap(mTravelItem);
			}
			// Returns even when the list pane holds no AroundRadiusList_Fragment, in which case
			// the map action does nothing.
			return;
		}

		TravelItem poiContent = mTravelItem;
		List<TravelItem> items = mGeoItems;
		// Without geoItems, the map gets this item alone in three cases: on the My Guide host,
		// with no source item, or when the source has no contents. Otherwise the source item is
		// passed as POI content with a null list.
		if (items == null) {
			TravelItem source = mDisplayContext != null ? mDisplayContext.getmSourceTravelItem() : null;
			if (getActivity() instanceof MyGuideListFragmentActivity || source == null || source.getContents() == null) {
				items = new ArrayList<TravelItem>();
				items.add(mTravelItem);
			} else {
				poiContent = source;
			}
		}

		Fragment map;
		// TabletHelper.isOffline picks the offline or online map; both get the same three
		// arguments, with this item as the last.
		if (TabletHelper.isOffline(getActivity())) {
			map = TravelMenuOfflineMap_Fragment.newInstance(poiContent, items, mTravelItem);
		} else {
			map = TravelMenuOnlineMap_Fragment.newInstance(poiContent, items, mTravelItem);
		}
		fm.beginTransaction().setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
				.replace(R.id.detailview, map).commit();

		// Only these four list types get the flag, and other list fragments are left unchanged.
		// MyGuideListFragment reads the flag in onItemClick to move the map instead of replacing
		// the pane.
		if (listFragment instanceof TravelMenuList_Fragment) {
			((TravelMenuList_Fragment) listFragment).isMapView = true;
		} else if (listFragment instanceof MyGuideListFragment) {
			((MyGuideListFragment) listFragment).isMapView = true;
		} else if (listFragment instanceof Watchlist_Fragment) {
			((Watchlist_Fragment) listFragment).isMapView = true;
		} else if (listFragment instanceof SearchResultList) {
			((SearchResultList) listFragment).isMapView = true;
		}
	}

}
