/*
 * Shows one travel item, passed in the launching intent under "tlc.travelitem", as a scrolling
 * detail screen. The screen has a header with image and overlay buttons, a list of description,
 * contact, hours and price sections, and a footer of action buttons chosen by which fields the
 * item has. onCreate normalises the item and calls init, which sets the layout, creates the
 * repositories and builds the adapters, the header and the footer; onResume re-checks the
 * watchlist and rebuilds the comment button. Most buttons hand the item to other activities or
 * system intents, and their results return through onActivityResult. Own entries can be deleted
 * from the stored "myguide" content or uploaded over HTTP on a worker thread, which reports
 * through the shared sendingOK flag when the progress dialog closes.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.audio.AudioTourDialog;
import com.wellatix.android.guide.content.Detail;
import com.wellatix.android.guide.content.DetailAdapter;
import com.wellatix.android.guide.fragments.TravelCommentDetailDialogTablet;
import com.wellatix.android.guide.gttg.DestinationDetailActivity;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.AdHelper;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.ImageReceiver;
import com.wellatix.android.guide.helper.ResourceLoader;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.menuadapter.AdAdapterForArrayAdapter;
import com.wellatix.android.guide.tlc.DisplayController;
import com.wellatix.android.guide.tlc.NoticeRepository;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;
import com.wellatix.android.guide.tlc.WatchlistRepository;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Implements OnDismissListener so startSendingEntry can learn when its progress dialog closes and
 * show the upload result. OnClickListener serves as the listener of that result dialog's OK
 * button.
 */
public class TravelDetailActivity extends ImageActivity  implements  DialogInterface.OnDismissListener, DialogInterface.OnClickListener {
  /**
   * Request code that onActivityResult forwards to AdHelper.onResult when the result is OK.
   */
  private static final int RC_REQUEST = 10001;
  /**
   * Connect and read timeouts in milliseconds (5 s and 15 s). Only
   * postMyGuideEntryDataWithoutImage applies them.
   */
  private static final int CONNECT_TIMEOUT = 5000;
  private static final int TIMEOUT = 15000;
  /**
   * Preferences file and key under which the detail text size is kept between screens;
   * loadTextSize falls back to 14 when nothing is stored yet.
   */
  private static final String DETAIL = "tlcdetail";
  private static final String DETAIL_TEXTSIZE = "tlcdetail.textsize";
  /**
   * Context menu ids. The text-size ids are handled in onMenuItemSelected, but
   * onPrepareOptionsMenu removes those items before every display.
   */
  private static final int MENU_PHONE = Menu.FIRST;
  private static final int MENU_EMAIL = Menu.FIRST + 1;
  private static final int MENU_WEBSITE = Menu.FIRST + 2;
  private static final int MENU_ADDTOWATCHLIST = Menu.FIRST + 3;
  private static final int MENU_TEXTBIGGER = Menu.FIRST + 9;
  private static final int MENU_TEXTSMALLER = Menu.FIRST + 10;
  /**
   * A child activity that finishes with this result code closes this screen, whatever request code
   * it was started with.
   */
  private static final int RESULTCODE_DELETE = 42;
  /**
   * Request code for the notice editor. It shares the value Menu.FIRST with MENU_PHONE, which is
   * harmless because request codes and menu ids are matched in separate callbacks.
   */
  private static final int SELECT_NOTICE = Menu.FIRST;
  /**
   * Request code shared by the my-guide editor and the comment create, edit and publish screens.
   * An OK result reloads mTravelItem from the returned intent and rebuilds the whole layout.
   */
  protected static final int SELECT_MYGUIDE = Menu.FIRST + 1;
  /**
   * An OK result with this request code simply finishes the screen.
   */
  protected static final int SELECT_COMMENTS = Menu.FIRST + 33;
  protected DetailAdapter mListAdapter;
  protected WatchlistRepository mWatchlistHandler;
  protected NoticeRepository mNoticeHandler;
  /**
   * The item on display. After onCreate it is never null, because a missing or unreadable extra is
   * replaced by an empty TravelItem. It is swapped for the returned item on a SELECT_MYGUIDE
   * result.
   */
  protected TravelItem mTravelItem;
  /**
   * Action bar favourite item. It stays null until onCreateOptionsMenu runs, so the footer code
   * and addToWatchlist check it before toggling its visibility.
   */
  MenuItem menu_fav;
  /**
   * Wraps mListAdapter over the same detail list. This wrapper, not mListAdapter, is the adapter
   * the ListView actually uses.
   */
  private AdAdapterForArrayAdapter mAdListAdapter;
  /**
   * Shown while an upload runs. The worker thread dismisses it, which triggers onDismiss on the UI
   * thread.
   */
  ProgressDialog progressDialog;
  /**
   * Upload outcome. It is written by the post methods on the worker thread and read by onDismiss
   * once the progress dialog is gone.
   */
  boolean sendingOK = false;
  /**
   * Address accepted by checkEmail. buildEmailParam sends it as the email parameter.
   */
  String userMail ="";
  /**
   * Result dialog created in onDismiss. deleteEntryConfirm declares a local of the same name and
   * does not touch this field.
   */
  AlertDialog alert;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When the hide_title string is "yes", the title bar is removed. requestWindowFeature must run
    // before setContentView, which happens later inside init.
    if (getString(R.string.hide_title).equals("yes")) {
      requestWindowFeature(Window.FEATURE_NO_TITLE);
    } else {
      boolean hideHome = false;
      // Without extras, getExtras() returns null and the call throws. The empty catch then leaves
      // hideHome false, so home-as-up stays enabled.
      try {
        hideHome = getIntent().getExtras().getBoolean("DISABLE_HOME");
      } catch (Exception e) {
      }
      if (getActionBar() != null && !hideHome) {
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
      }
    }

    Bundle bundle = getIntent().getExtras();
    // A null bundle or a value of another type throws inside this try. The catch leaves
    // mTravelItem null, and the next check replaces it with an empty item.
    try {
      mTravelItem = (TravelItem) bundle.get("tlc.travelitem");
    } catch (Exception e) {
    }

    if (mTravelItem == null) {
      mTravelItem = new TravelItem();
    }


    // Descriptions use "#B#" as a paragraph marker and may carry an encoded colon. For example,
    // "Open#B#Daily%3A 9-5" becomes "Open", a blank line, then "Daily: 9-5".
    if (mTravelItem.getDescription() != null) {
      mTravelItem.setDescription(mTravelItem.getDescription().replaceAll("#B#", "\n\n"));
      mTravelItem.setDescription(mTravelItem.getDescription().replaceAll("%3A", ":"));
    }

    // A non-empty "tlc.title" extra wins as the window title. Otherwise the item's category is
    // used, which may itself be null.
    if (bundle != null && bundle.getString("tlc.title") != null && !bundle.getString("tlc.title").equals("")) {
      setTitle(bundle.getString("tlc.title"));
    } else {
      setTitle(mTravelItem.getCat());
    }

    // init builds the whole view. The ad helper then counts one more detail view each time
    // onCreate runs.
    init();
    AdHelper.incrementDetailViewCount(this);

  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    // The context menu is registered on the list in initList, so a long press lists only the
    // contact values that exist. Each entry's title is the value itself, in the order phone,
    // email, website.
    if (mTravelItem.getPhone() != null) {
      menu.add(0, MENU_PHONE, 0, mTravelItem.getPhone());
    }
    if (mTravelItem.getEmail() != null) {
      menu.add(0, MENU_EMAIL, 1, mTravelItem.getEmail());
    }
    if (mTravelItem.getWebsite() != null) {
      menu.add(0, MENU_WEBSITE, 2, mTravelItem.getWebsite());
    }

  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs before every display of the options menu, so the text-size entries never show up there,
    // even if something added them.
    menu.removeItem(MENU_TEXTSMALLER);
    menu.removeItem(MENU_TEXTBIGGER);

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // The watchlist entry is added only when the use_watchlist string is exactly "true".
    if (this.getResources().getString(R.string.use_watchlist).equals("true")) {
      menu.add(0, R.id.menu_watchlist, 0, R.string.m_desc_watchlist).setIcon(android.R.drawable.ic_menu_view);
    }

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_detail, menu);
    // Kept so initDetailFooter and addToWatchlist can hide or show the favourite icon after the
    // menu exists.
    menu_fav = menu.findItem(R.id.action_bar_fav);
    // An item is eligible for the watchlist when it is not already stored, has a category, and
    // that category does not contain the my_guide_cat text. The next line also requires watchlist
    // support, no reference file and no rate. The same test is repeated in onResume and
    // initDetailFooter. When the item is not eligible, the icon keeps the visibility set in the
    // menu resource.
    boolean canAddTraveLItem = !mWatchlistHandler.contains(mTravelItem) && mTravelItem.getCat()!=null && mTravelItem.getCat().indexOf(this.getString(R.string.my_guide_cat))==-1;
    if (canAddTraveLItem && this.getResources().getString(R.string.use_watchlist).equals("true") && mTravelItem.getRefFile() == null && mTravelItem.getRate() == null)
      menu_fav.setVisible(true);

    MenuItem menu_map = menu.findItem(R.id.action_bar_map);
    // The map icon is shown only for items with a location.
    if(mTravelItem.hasLocation()){
      menu_map.setVisible(true);
    } else {
      menu_map.setVisible(false);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onMenuItemSelected(int featureid, MenuItem item) {
    // Search reads the bundled action_bar_items content, takes the item with code "menu_search"
    // and lets DisplayController build the intent. Any failure falls back to the system search
    // through onSearchRequested.
    if (item.getItemId() == R.id.action_bar_search) {
      try {
        TravelContent c = TravelContentRepository.readContent(this.getResources(), R.raw.action_bar_items, null);
        TravelItem item2 = c.getTravelItemFromContentCode("menu_search");
        startActivity(DisplayController.handle(TravelDetailActivity.this, getApplicationContext(), item2));
      } catch (Exception e) {
        e.printStackTrace();
        this.onSearchRequested();
      }
      return true;
    }

    if(item.getItemId() == R.id.menu_watchlist){
      showWatchlist();
      return true;
    }

    // The size changes only in the adapter here. onPause later writes it to preferences through
    // updateTextSize.
    if (item.getItemId() == MENU_TEXTSMALLER) {
      mListAdapter.decreaseTextSize();
      return true;
    }
    if (item.getItemId() == MENU_TEXTBIGGER) {
      mListAdapter.increaseTextSize();
      return true;
    }
    else if(item.getItemId() == android.R.id.home) {
      finish();
    }
    else if(item.getItemId() == R.id.action_bar_map) {
      showMap();
    }
    else if(item.getItemId() == R.id.action_bar_fav) {
      addToWatchlist();
    }
    else if(item.getItemId() == R.id.menu_buchen) {
      try {
        TravelContent c = TravelContentRepository.readContent(this.getResources(), R.raw.action_bar_items, null);
        TravelItem item2 = c.getTravelItemFromContentCode("menu_buchen");
        startActivity(DisplayController.handle(TravelDetailActivity.this, getApplicationContext(), item2));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }else if(item.getItemId() == R.id.menu_in_der_naehe) {
      try {
        TravelContent c = TravelContentRepository.readContent(this.getResources(), R.raw.action_bar_items, null);
        TravelItem item2 = c.getTravelItemFromContentCode("menu_in_der_naehe");
        startActivity(DisplayController.handle(TravelDetailActivity.this, getApplicationContext(), item2));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
        return super.onMenuItemSelected(featureid, item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches the context menu ids to the matching actions. Unknown ids return false, so
        // the superclass can still handle them.
        switch (item.getItemId()) {
            case MENU_PHONE:
                showPhone();
                return true;
            case MENU_EMAIL:
                showEmail();
                return true;
            case MENU_WEBSITE:
                showWebsite();
                return true;
            case MENU_ADDTOWATCHLIST:
                addToWatchlist();
                return true;
            default:
                return false;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the current text size on every pause, so the next detail screen opens with it
        // through loadTextSize.
        updateTextSize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replaces the repository created in init on every resume, before the eligibility test
        // below uses it.
        mWatchlistHandler = new WatchlistRepository(this);

        // Re-check whether the item can be added to the watchlist
        if (!mWatchlistHandler.contains(mTravelItem) && mTravelItem.getCat()!=null && mTravelItem.getCat().indexOf(this.getString(R.string.my_guide_cat))==-1) {
                // Shows and wires the footer watchlist button when the item is eligible. This
                // block only ever shows the button; hiding is left to initDetailFooter and
                // addToWatchlist.
                if (this.getResources().getString(R.string.use_watchlist).equals("true") && mTravelItem.getRefFile() == null && mTravelItem.getRate() == null)
                {
                Button watchlistAddButton = (Button) findViewById(R.id.contentdetailfooterwatchlistadd);
                watchlistAddButton.setVisibility(Button.VISIBLE);

                watchlistAddButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        addToWatchlist();
                    }
                });
            }
        }

        // The comment button is rebuilt on each resume, after the layout from onCreate already
        // exists.
        initComments();
    }

    /**
     * Called from onCreate and again after a SELECT_MYGUIDE result. setContentView replaces the
     * whole layout, so the header and footer are rebound to the current mTravelItem. The
     * repositories must exist before initList, because the footer queries both the watchlist and
     * the notice handler.
     */
    protected void init() {
        setContentView(R.layout.main_detail);

        mWatchlistHandler = new WatchlistRepository(this.getApplicationContext());
        mNoticeHandler = new NoticeRepository(this.getApplicationContext());

        initAdapter();
        initList();
    }

    /**
     * Inflates footer_map into the footer stub, if the layout has one. It sets the footer text to
     * the window title and lets FooterHelper fill in the map for the item.
     */
    protected void initFooter() {
        ViewStub footer = ((ViewStub) findViewById(R.id.footer_stub));
        if (footer != null) {
            footer.setLayoutResource(R.layout.footer_map);
            View newFooter = footer.inflate();

            ((TextView) newFooter.findViewById(R.id.footer_text)).setText(this.getTitle());

            FooterHelper.adaptMap(this, newFooter, mTravelItem);
        }
    }

    protected void initAdapter() {
        // The same list instance feeds both adapters, so the ad wrapper and the detail adapter
        // show the same sections.
        List<Detail> detaillist = createDetails();
        mListAdapter = new DetailAdapter(this, R.layout.menu_screen_detail, detaillist);

        // The saved size is applied before the list is attached, so the first layout already uses
        // it.
        mListAdapter.setTextSize(loadTextSize());

        mAdListAdapter = new AdAdapterForArrayAdapter(this, R.layout.menu_screen_detail, detaillist, mListAdapter);
    }

    protected void initList() {
        ListView list = this.getListView();
        // The header is not selectable and the footer is. Both are added before setAdapter, which
        // older platform versions require for list headers and footers.
        View headerView = LayoutInflater.from(this).inflate(R.layout.content_detail_header, null);
        list.addHeaderView(headerView, null, false);

        View footerView = LayoutInflater.from(this).inflate(R.layout.content_detail_footer, null);
        list.addFooterView(footerView, null, true);
        list.setDivider(null);

        list.setClickable(false);
        list.setSelector(R.drawable.view_item_selector);

        list.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_INSET);
        list.setAdapter(mAdListAdapter);

        // Makes a long press on the list open the contact menu built in onCreateContextMenu.
        registerForContextMenu(list);

        // The header and footer views are now part of the list, so findViewById can reach their
        // children in the two init methods.
        initDetailHeader();
        initDetailFooter();
    }

    /**
     * Fills the header. It first tries to resolve the image name as a bundled drawable; an
     * identifier of 0 means none exists. In that case it decodes the file contentCode/name.jpg
     * from the app's files directory and falls back to a download. It then sets up the slideshow,
     * audio or booking overlay, and the headline and author text.
     */
    public void initDetailHeader() {
        ImageView image = (ImageView) findViewById(R.id.contentdetailimage);
        if (mTravelItem.getImage() != null) {
            final int aIdentifier = this.getResources().getIdentifier(mTravelItem.getImage(), "drawable", this.getPackageName());
            if (aIdentifier == 0) {
                String contentCode = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);
                String imagePath = contentCode + "/" + mTravelItem.getImage() + ".jpg";
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inPurgeable = true;
                    opt.inInputShareable = true;
                    Log.e("ANTON", this.getFilesDir().getAbsolutePath());
                    // decodeFile returns null when the file is missing or unreadable. The
                    // setDensity call on the next line then throws, which sends control into the
                    // catch and the download.
                    Bitmap bm = BitmapFactory.decodeFile(new File(this.getFilesDir(), imagePath).getAbsolutePath(), opt);
                    // Marks the bitmap as drawn at the default 160 dpi density, so it is scaled
                    // like a medium-density resource.
                    bm.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                    image.setImageBitmap(bm);

                } catch (Exception e) {
                    // Local image missing: load it from the content server
                    String subFolder = "all";
                    // For content code "X" and image "pic", the URL is the image base string
                    // followed by "content/X/all/pic.jpg". DestinationDetailActivity instances use
                    // the GuideDestination folder instead. ImageReceiver receives the target view
                    // and this activity.
                    String imageURL = getString(R.string.url_content_images) + "content/" + contentCode + "/" + subFolder + "/" + mTravelItem.getImage() + ".jpg";

                    if (this instanceof DestinationDetailActivity) {
                        imageURL = getString(R.string.url_content_images) + "content//GuideDestination/" + mTravelItem.getImage() + ".jpg";
                    }
                    new ImageReceiver(imageURL, this, image, this);
                }
                // Every branch of this method tags the header image with "min".
                image.setTag("min");

                // A tap opens the single image by name when there is no slideshow, and the gallery
                // otherwise.
                image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mTravelItem.getSlideshow() == null)
                            showImpressionView(mTravelItem.getImage());
                        else
                            startImpressionen();
                    }
                });
            } else {
                // Bundled drawable path. Same behaviour as above, but the image view is opened
                // with the resource id instead of the name.
                image.setTag("min");
                image.setImageResource(aIdentifier);
                image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mTravelItem.getSlideshow() == null)
                            showImpressionView(aIdentifier);
                        else
                            startImpressionen();
                    }
                });
            }
            // The slideshow, audio and booking overlays are set up only on tablets or in portrait.
            // Phones in landscape leave these views as the layout defines them.
            boolean isTablet = TabletHelper.isTablet(this);
            boolean isLandscape = isLandscape();
            if (isTablet || !isLandscape) {
                // The slideshow button appears only when the slideshow yields more than one image.
                // Otherwise it is made INVISIBLE, so it still keeps its space in the layout.
                if (mTravelItem.getSlideshow() != null && ImpressionOverviewActivity.createImages(this, getResources(), mTravelItem.getSlideshow(), this.getPackageName()).size() > 1) {
                    ImageView slide_btn = (ImageView) findViewById(R.id.slideshow);
                    if (slide_btn != null) {
                        slide_btn.setVisibility(Button.VISIBLE);
                        slide_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startImpressionen();
                            }
                        });
                    }
                } else {
                    ImageView slide_btn = (ImageView) findViewById(R.id.slideshow);
                    if (slide_btn != null)
                        slide_btn.setVisibility(ImageView.INVISIBLE);
                }
                // An audio tour takes precedence over booking. Both use the same booking_Tickets
                // view, with the audio icon replacing its image.
                if (mTravelItem.getAudiotour() != null) {
                    ImageView audio_btn = (ImageView) findViewById(R.id.booking_Tickets);
                    if (audio_btn != null) {
                        audio_btn.setImageResource(R.drawable.ttg_overlay_audio2x);
                        audio_btn.setVisibility(Button.VISIBLE);
                        audio_btn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                playAudio(mTravelItem.getAudiotour());
                            }
                        });
                    }
                } else if (mTravelItem.getBookingWebsite() != null) {
                    ImageView booking_btn = (ImageView) findViewById(R.id.booking_Tickets);
                    if (booking_btn != null && mTravelItem.getType() != null) {
                        // The item type names the icon. The exact name is tried first, then the
                        // name without ".png"; for example, "ticket.png" is retried as "ticket".
                        // The button appears only if one of them resolves.
                        int identifier = this.getResources().getIdentifier(mTravelItem.getType(), "drawable", this.getPackageName());
                        if (identifier == 0) {
                            identifier = this.getResources().getIdentifier(mTravelItem.getType().replace(".png", ""), "drawable", this.getPackageName());
                        }
                        if (identifier != 0) {
                            booking_btn.setImageResource(identifier);
                            booking_btn.setVisibility(Button.VISIBLE);
                            booking_btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    showBookingWebsite(mTravelItem.getBookingWebsite());
                                }
                            });
                        }
                    }
                }
            }

        } else {
            // Items without an image get the default picture. Its click listener returns in every
            // case, so tapping it does nothing.
            image.setTag("min");
            image.setImageBitmap(ResourceLoader.getBitmap("defaultbild.jpg", this));
            image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mTravelItem.getSlideshow()==null) return;
                }
            });
        }

        image.setVisibility(ImageView.VISIBLE);


        // The headline falls back to the category when it is missing.
        final TextView dh = (TextView) findViewById(R.id.contentdetailheader);
        if (mTravelItem.getHeadline() != null) {
            dh.setText(mTravelItem.getHeadline());
        } else {
            dh.setText(mTravelItem.getCat());
        }
        TextView copyright = (TextView) findViewById(R.id.contentdetailcopyright);
        if (mTravelItem.getAuthor() != null && copyright != null)
            copyright.setText(mTravelItem.getAuthor());

    }


    /**
     * Opens the image gallery with the headline, the slideshow and the item. If the activity
     * cannot be started, it retries with the same simple class name in the app package, then in a
     * sibling "ttg" package. For example, with package "com.x.app" it tries
     * "com.x.app.ImpressionGalleryActivity" and then "com.x.ttg.ImpressionGalleryActivity".
     */
    public void startImpressionen() {
        Intent intent = new Intent(getApplicationContext(), ImpressionGalleryActivity.class);

        intent.putExtra("title", mTravelItem.getHeadline());
        intent.putExtra("slideshow", mTravelItem.getSlideshow());

        intent.putExtra("tlc.travelitem", mTravelItem);

        try {
            startActivity(intent);
        } catch (Exception e) {
            try {
                String name = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
                intent.setClassName(this.getPackageName(), this.getPackageName() + name);
                startActivity(intent);
            } catch (Exception e2) {
                String name = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
                intent.setClassName(this.getPackageName(), this.getPackageName().substring(0, this.getPackageName().lastIndexOf(".")) + ".ttg" + name);
                startActivity(intent);
            }
        }

    }

    boolean isLandscape(){
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * True when any contact field is set or the item is not yet on the watchlist.
     */
    public boolean isDetailFooterNecessary() {
        return (mTravelItem.getPhone() != null)||(mTravelItem.getEmail() != null)||(mTravelItem.getWebsite() != null)||(!mWatchlistHandler.contains(mTravelItem));
    }

    /**
     * Builds the footer. Each block makes its button visible and wires it only when the matching
     * field is present; only the ticket overlay and the delete button in the comment branch are
     * hidden here. This runs after initDetailHeader, so changes made here to mTravelItem are seen
     * by header listeners, which read the item when clicked.
     */
    public void initDetailFooter() {
        if (mTravelItem.getPhone() != null) {
            Button phone_btn = (Button) findViewById(R.id.contentdetailfooterphone);
            phone_btn.setVisibility(Button.VISIBLE);
            phone_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showPhone();
                }
            });
        }
        // Each telblock entry has the form "label#number". For example, "Hotline#0123" labels the
        // button "Hotline", and showPhone2 dials "0123".
        if (mTravelItem.getTelblock() != null) {
            Button phone_btn = (Button) findViewById(R.id.contentdetailfooterphone2);
            phone_btn.setText(mTravelItem.getTelblock()[0].split("#")[0]);
            phone_btn.setVisibility(Button.VISIBLE);
            phone_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showPhone2();
                }
            });
        }

        if (mTravelItem.getEmail() != null) {
            Button email_btn = (Button) findViewById(R.id.contentdetailfooteremail);
            email_btn.setVisibility(Button.VISIBLE);
            email_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showEmail();
                }
            });
        }

        if (mTravelItem.getWebsite() != null) {
            Button website_btn = (Button) findViewById(R.id.contentdetailfooterwebsite);
            website_btn.setVisibility(Button.VISIBLE);
            website_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showWebsite();
                }
            });
        }

        // Booking entries are separated by "##", and each entry is "text#url" or "text#url#icon".
        // For example, "Tickets#u1##Tours#u2#bus.png" gives two buttons, the second with the bus
        // icon.
        if (mTravelItem.getBookingWebsite() != null) {

            int identifier, id = 0;
            Button buchBtn = (Button) findViewById(R.id.contentdetailfooterbookingwebsite);
            Button buchBtn2 = (Button) findViewById(R.id.contentdetailfooterbookingwebsite2);
            Button buchBtn3 = (Button) findViewById(R.id.contentdetailfooterbookingwebsite3);

            String[] bookings;

            if (mTravelItem.getBookingWebsite().contains("##")) {
                bookings = mTravelItem.getBookingWebsite().split("##");
            } else {
                bookings = new String[]{mTravelItem.getBookingWebsite()};
            }

            // With more than one booking, the single ticket overlay in the header is removed in
            // favour of the footer buttons.
            if (bookings.length > 1) {
                ImageView tickets_btn = (ImageView) findViewById(R.id.booking_Tickets);
                tickets_btn.setVisibility(View.GONE);
            }

            // Final, so each click listener can read its link by index; index i always belongs to
            // button i+1.
            final ArrayList<String> bookingLinks = new ArrayList<String>();

            String[] tmpStr = null;
            for (int i = 0; i < bookings.length; i++) {
                // Each entry is "text#url" or "text#url#icon"
                tmpStr = bookings[i].split("#");
                int tmpLen = tmpStr.length;
                String website = "";
                String btn_text = null;
                // Icon mode for this entry: -1 for two parts (drop the left icon), a drawable id
                // for three parts whose icon resolves, and 0 to leave the icons alone. Entries
                // with any other part count keep an empty link and null text.
                id = 0;

                switch (tmpLen) {
                    case 2:
                        Log.d("Anton", "Website Durchlauf: tmpStr.length = 2");
                        website = tmpStr[1];
                        btn_text = tmpStr[0];
                        id = -1;
                        break;

                    case 3:
                        Log.d("Anton", "Website Durchlauf: tmpStr.length = 3");

                        // The icon name is looked up without ".png", then again with a "footer_"
                        // prefix. For example, "bus.png" tries "bus" and then "footer_bus".
                        identifier = this.getResources().getIdentifier(tmpStr[2].replaceAll(".png", ""), "drawable", this.getPackageName());

                        if (identifier == 0)
                            identifier = this.getResources().getIdentifier("footer_" + tmpStr[2].replace(".png", ""), "drawable", this.getPackageName());

                        if (identifier != 0)
                            id = identifier;

                        Drawable imgRes;
                        if (id != 0)
                            imgRes = this.getResources().getDrawable(id);

                        website = tmpStr[1];
                        btn_text = tmpStr[0];
                        break;
                }

                bookingLinks.add(i, website);

                // Only the first three entries get buttons. Later entries are still added to
                // bookingLinks but never shown.
                switch (i) {
                    case 0:
                        // Overwrites the item's booking field with the first URL alone. The
                        // header's ticket overlay reads this field when tapped, so with a single
                        // entry "Tickets#u1" it opens "u1".
                        mTravelItem.setBookingWebsite(website);

                        buchBtn.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.tm_button_booking));

                        // Keeps the button's existing right-hand drawable (index 2) and only
                        // replaces or clears the left one.
                        Drawable[] icons0 = buchBtn.getCompoundDrawables();

                        if (id > 0) {
                            buchBtn.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(id), null, icons0[2], null);
                        } else if (id < 0) {
                            // Detaches the left drawable's callback before the drawable is removed
                            // from the button.
                            if (icons0[0] != null)
                                icons0[0].setCallback(null);
                            buchBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, icons0[2], null);
                        }

                        buchBtn.setText(btn_text);
                        buchBtn.setVisibility(Button.VISIBLE);
                        buchBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                showBookingWebsite(bookingLinks.get(0));
                            }
                        });
                        break;

                    case 1:
                        Drawable[] icons1 = buchBtn2.getCompoundDrawables();

                        buchBtn2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.tm_button_booking));

                        if (id > 0)
                            buchBtn2.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(id), null, icons1[2], null);
                        else if (id < 0)
                            buchBtn2.setCompoundDrawablesWithIntrinsicBounds(null, null, icons1[2], null);

                        buchBtn2.setText(btn_text);
                        buchBtn2.setVisibility(Button.VISIBLE);
                        buchBtn2.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                showBookingWebsite(bookingLinks.get(1));
                            }
                        });
                        break;

                    case 2:
                        Drawable[] icons2 = buchBtn3.getCompoundDrawables();

                        buchBtn3.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.tm_button_booking));

                        if (id > 0)
                            buchBtn3.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(id), null, icons2[2], null);
                        else if (id < 0)
                            buchBtn3.setCompoundDrawablesWithIntrinsicBounds(null, null, icons2[2], null);

                        buchBtn3.setText(btn_text);
                        buchBtn3.setVisibility(Button.VISIBLE);
                        buchBtn3.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                showBookingWebsite(bookingLinks.get(2));
                            }
                        });
                        break;
                }
            }


        }

        // The map and navigation buttons exist only in some layouts and are shown only for items
        // with a location.
        if (mTravelItem.hasLocation()) {
            Button map_btn = (Button) findViewById(R.id.contentdetailfootermap);
            if (map_btn != null) {
                map_btn.setVisibility(Button.VISIBLE);
                map_btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showMap();
                    }
                });
            }
            Button navigation_btn = (Button) findViewById(R.id.contentdetailfooternavigation);
            if (navigation_btn != null) {
                navigation_btn.setVisibility(Button.VISIBLE);
                navigation_btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showNavigation();
                    }
                });
            }
        }

        // Uses the same eligibility test as onCreateOptionsMenu. If the options menu has not been
        // created yet, menu_fav is null, and onCreateOptionsMenu applies the test again when it
        // runs.
        boolean canAddTraveLItem = !mWatchlistHandler.contains(mTravelItem) && mTravelItem.getCat()!=null && mTravelItem.getCat().indexOf(this.getString(R.string.my_guide_cat))==-1;
        if (canAddTraveLItem && this.getResources().getString(R.string.use_watchlist).equals("true") && mTravelItem.getRefFile() == null && mTravelItem.getRate() == null) {
            Log.d("mWatchlistHandler","show mWatchlist button");
            Button watchlistAddButton = (Button) findViewById(R.id.contentdetailfooterwatchlistadd);
            watchlistAddButton.setVisibility(Button.VISIBLE);

            if(menu_fav!=null){
                menu_fav.setVisible(true);
            }

            watchlistAddButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    addToWatchlist();
                }
            });
        } else {
            if(menu_fav!=null){
                menu_fav.setVisible(false);
            }
        }

        // Own my-guide entries have a file and a category containing the my_guide_cat text. They
        // get edit and delete buttons, plus send and publish buttons when the sendMyguide and
        // publishMyguide strings are "true".
        if (mTravelItem.getFile() != null && mTravelItem.getCat() != null && mTravelItem.getCat().indexOf(this.getString(R.string.my_guide_cat)) !=-1) {
            Button my_guide_edit_btn = (Button) findViewById(R.id.myguideedit);
            my_guide_edit_btn.setVisibility(Button.VISIBLE);
            my_guide_edit_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showMyGuideEditView();
                }
            });
            if (this.getString(R.string.sendMyguide).equals("true")) {
                Button my_guide_btn = (Button) findViewById(R.id.myguidesend);
                my_guide_btn.setVisibility(Button.VISIBLE);
                my_guide_btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        sendEntryPerMail();
                    }
                });

            }
            if (this.getString(R.string.publishMyguide).equals("true")) {
                Button my_guide_btn = (Button) findViewById(R.id.myguidepublish);
                my_guide_btn.setVisibility(Button.VISIBLE);
                my_guide_btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showPublishScreen();
                    }
                });
            }
            Button my_guide_delete_button = (Button) findViewById(R.id.myguidedelete);
            my_guide_delete_button.setVisibility(Button.VISIBLE);
            my_guide_delete_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    deleteEntryConfirm();
                }
            });
        }

        // A notice button is offered for items with a hall, a market link or an event date, unless
        // they carry a reference file or id. Any stored notice is shown below the header.
        if ((mTravelItem.getHall() != null || mTravelItem.getVmarketlink() != null || mTravelItem.getEventdate() != null) && mTravelItem.getRefFile() == null && mTravelItem.getRefId() == null) {
            String noticeText = mNoticeHandler.getNoticeStringByTravelItem(mTravelItem);

            Button notice_edit_btn = (Button) findViewById(R.id.contentdetailfooternotice);
            notice_edit_btn.setVisibility(Button.VISIBLE);
            notice_edit_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showNoticeEditView();
                }
            });

            if (noticeText != null) {
                TextView notice_text_header = (TextView) findViewById(R.id.menu_screen_detail_notice_header);
                notice_text_header.setVisibility(TextView.VISIBLE);
                TextView notice_text = (TextView) findViewById(R.id.menu_screen_detail_notice_text);
                notice_text.setText(noticeText);
                notice_text.setVisibility(TextView.VISIBLE);
            }
        }
        // Event items without references can be added to the calendar.
        if (mTravelItem.getEventdate() != null && mTravelItem.getRefFile() == null && mTravelItem.getRefId() == null) {
            Button notice_edit_btn = (Button) findViewById(R.id.contentdetailfootercalendar);
            notice_edit_btn.setVisibility(Button.VISIBLE);
            notice_edit_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    addEventToCalendar();
                }
            });
        }

        // Items with a reference id and no market link are treated as comments. The edit button
        // opens the comment editor, the delete button is hidden, and the send button is relabelled
        // to publish and opens the comment publish screen.
        if(mTravelItem.getRefId() !=null && mTravelItem.getVmarketlink()==null) {
            Log.d("TOC", "TOC comment detailfooter " + mTravelItem.getRefId());
            Button my_guide_edit_btn = (Button) findViewById(R.id.myguideedit);
            my_guide_edit_btn.setVisibility(Button.VISIBLE);
            my_guide_edit_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showCommentEditView();
                }
            });
            Button my_guide_delete_btn = (Button) findViewById(R.id.myguidedelete);
            my_guide_delete_btn.setVisibility(View.GONE);
            my_guide_delete_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    deleteEntryConfirm();
                }
            });
            Button my_guide_btn = (Button) findViewById(R.id.myguidesend);
            my_guide_btn.setText(getResources().getString(R.string.myguide_publish));
            my_guide_btn.setVisibility(Button.VISIBLE);
            my_guide_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showCommentPublishScreen();
                }
            });
        }
    }

    /**
     * Builds up to four sections in a fixed order: description, contact, business hours, price.
     * Only fields that are set are included, so an empty item gives an empty list. The description
     * is given -1 where the others pass a heading string id.
     */
    private List<Detail> createDetails() {
        List<Detail> detaillist = new ArrayList<Detail>();

        if (mTravelItem.getDescription() != null) {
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
     * Opens the dialer with the number filled in, for example "tel:0123"; the number is not called
     * directly.
     */
    public void showPhone() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + mTravelItem.getPhone()));
        startActivity(intent);
    }

    /**
     * Dials the part after "#" in the first telblock entry, the same entry whose label
     * initDetailFooter shows.
     */
    public void showPhone2() {
        if (mTravelItem.getTelblock() != null) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + mTravelItem.getTelblock()[0].split("#")[1]));
            startActivity(intent);
        }
    }

    /**
     * Opens a mail app addressed to the item's email through a mailto URI.
     */
    public void showEmail() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + mTravelItem.getEmail()));
        startActivity(intent);
    }

    public void showWebsite() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (mTravelItem.getWebsite()!=null&&mTravelItem.getWebsite().startsWith("http")==false) {
            mTravelItem.setWebsite("http://"+mTravelItem.getWebsite());
        }
        intent.setData(Uri.parse(mTravelItem.getWebsite()));
        startActivity(intent);
    }

    public void showBookingWebsite(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        startActivity(intent);
    }

    /**
     * Passes latitude and longitude as "lat,long" in a google.navigation URI.
     */
    public void showNavigation() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("google.navigation:q=" + mTravelItem.getLatitude() + "," + mTravelItem.getLongitude()));
        startActivity(intent);
    }

    /**
     * Chooses the offline map activity when isOffmap finds offline content, and the online map
     * otherwise. The item travels along in the extras.
     */
    public void showMap() {
        Intent intent = new Intent(getApplicationContext(), PoiMapActivity.class);
        if(isOffmap(this)) {
            intent = new Intent(getApplicationContext(), PoiMapActivityOffline.class);
        }
        intent.putExtra("tlc.travelitem", mTravelItem);

        startActivity(intent);
    }
    /**
     * Returns true only when the content named "isOffmap" can be read and has at least one item.
     * Any read error counts as false.
     */
    private static boolean isOffmap(Context c){
        boolean result = false;
        try {
            TravelContent mTC = TravelContentRepository.readContent(c, "isOffmap");
            if(mTC !=null && mTC.getTravelItems()!=null && mTC.getTravelItems().size()!=0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The audio dialog receives the whole item and a force-play flag instead of the url argument.
     */
    public void playAudio(String url){
        Intent intent = new Intent(this, AudioTourDialog.class);
        intent.putExtra("tlc.travelitem", mTravelItem);
        intent.putExtra("audio.forceplay", true);
        startActivity(intent);
    }

    /**
     * Opens the single image view for a bundled drawable id. On failure it retries with the class
     * name in the app package.
     */
    protected void showImpressionView(int resourceid) {
        Intent intent = new Intent(this, ImpressionViewActivity.class);

        intent.putExtra("imp.resourceid", resourceid);
        intent.putExtra("tlc.travelitem", mTravelItem);

        try {
            startActivity(intent);
        } catch (Exception e) {
            String pname = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
            intent.setClassName(this.getPackageName(), this.getPackageName() + pname);
            startActivity(intent);
        }
    }

    /**
     * Same as the id variant, but passes id 0 together with the image name.
     */
    protected void showImpressionView(String resourceName) {
        Intent intent = new Intent(this, ImpressionViewActivity.class);

        intent.putExtra("imp.resourceid", 0);
        intent.putExtra("tlc.travelitem", mTravelItem);
        intent.putExtra("ImageName", resourceName);

        try {
            startActivity(intent);
        } catch (Exception e) {
            String pname = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
            intent.setClassName(this.getPackageName(), this.getPackageName() + pname);
            startActivity(intent);
        }
    }


    /**
     * Opens the my-guide editor for this item. An OK result reloads the item and rebuilds the
     * screen through SELECT_MYGUIDE.
     */
    void showMyGuideEditView() {
        Intent intent = new Intent(this, MyGuideNewActivity.class);
        intent.putExtra("tlc.travelitem", mTravelItem);
        try {
            startActivityForResult(intent, SELECT_MYGUIDE);
        } catch (Exception e) {
            String pname = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
            intent.setClassName(this.getPackageName(), this.getPackageName() + pname);
            startActivityForResult(intent, SELECT_MYGUIDE);
        }
    }

    /**
     * Prefills the editor with any stored notice. The SELECT_NOTICE branch of onActivityResult
     * stores or removes the returned text.
     */
    void showNoticeEditView() {
        String text = mNoticeHandler.getNoticeStringByTravelItem(mTravelItem);
        Intent intent = new Intent(this, GetTextActivity.class);
        intent.putExtra("tlc.edit.text", text);
        intent.putExtra("tlc.edit.headline", this.getString(R.string.notice));
        startActivityForResult(intent, SELECT_NOTICE);
    }

    void showWatchlist(){
        Intent intent = new Intent(this, WatchlistActivity.class);
        try {
            startActivity(intent);
        } catch (Exception e) {
            String pname = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
            intent.setClassName(this.getPackageName(), this.getPackageName() + pname);
            startActivity(intent);
        }
    }

    /**
     * Only when the repository reports a successful add are the footer button and favourite icon
     * hidden and a confirmation shown. On false, nothing visible changes.
     */
    public void addToWatchlist() {
        if (this.mWatchlistHandler.addWatchItem(mTravelItem)) {
            final Button watchlistAddButton = (Button) findViewById(R.id.contentdetailfooterwatchlistadd);
            watchlistAddButton.setVisibility(Button.GONE);
            if(menu_fav!=null)
                menu_fav.setVisible(false);
            Toast.makeText(this, R.string.watchlist_adddone, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The event date must be "start#end" in whole epoch seconds. Both values are converted to
     * milliseconds and moved back one hour. For example, "1700000000#1700003600" gives begin
     * 1699996400000 and end 1700000000000. Any other number of parts does nothing.
     */
    void addEventToCalendar() {
        if (mTravelItem.getEventdate() != null) {
            String eventdate[] = mTravelItem.getEventdate().split("#");
            if (eventdate.length == 2) {
                long startTime = 0l;
                long endTime = 0l;

                if (eventdate.length == 2) {
                    startTime = new Date(Long.parseLong(eventdate[0]) * 1000l).getTime();
                    endTime = new Date(Long.parseLong(eventdate[1]) * 1000l).getTime();
                }

                Intent intent = new Intent(Intent.ACTION_EDIT);
                // Asks a calendar app to edit a new event, marked as yearly, with the contact data
                // as location and the headline as title.
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("beginTime", startTime-60*60*1000);
                intent.putExtra(
                        "rule",
                        "FREQ=YEARLY");
                intent.putExtra("endTime", endTime-60*60*1000);
                intent.putExtra("eventLocation", mTravelItem.getContactData());
                if (mTravelItem.getContactData() != null) {
                    intent.putExtra("location", mTravelItem.getContactData());
                }
                intent.putExtra("title", mTravelItem.getHeadline());
                startActivity(intent);
            }

        }
    }


    /**
     * Reads the saved size from the private preferences file, defaulting to 14.
     */
    int loadTextSize() {
        SharedPreferences settings = this.getSharedPreferences(DETAIL, Context.MODE_PRIVATE);
        return settings.getInt(DETAIL_TEXTSIZE, 14);
    }

    /**
     * Skipped when no adapter exists yet. commit writes synchronously, so the size is stored
     * before the next screen reads it.
     */
    void updateTextSize() {
        if (mListAdapter != null) {
            SharedPreferences.Editor editor = this.getSharedPreferences(DETAIL, Context.MODE_PRIVATE).edit();

            editor.putInt(DETAIL_TEXTSIZE, mListAdapter.getTextSize());

            editor.commit();
        }
    }

    /**
     * OK results are dispatched by request code. The custom delete result closes the screen for
     * any request, and other result codes are ignored.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SELECT_COMMENTS: {
                    finish();
                    break;
                }
                case SELECT_MYGUIDE: {
                    // Takes the edited item from the returned extras and rebuilds the layout,
                    // header and footer around it.
                    mTravelItem = (TravelItem) intent.getExtras().get("tlc.travelitem");
                    init();
                    break;
                }
                case RC_REQUEST: {
                    AdHelper.onResult(requestCode, resultCode, intent);
                }
                break;

                // Non-empty text is shown under the notice header and stored. Empty or missing
                // text hides both views (ending as GONE) and removes the stored notice.
                case SELECT_NOTICE: {
                    TextView tx = (TextView) findViewById(R.id.menu_screen_detail_notice_header);
                    TextView ttx = (TextView) findViewById(R.id.menu_screen_detail_notice_text);
                    String text = (String) intent.getExtras().get("text");
                    if (text != null && text.length() > 0) {
                        ttx.setText(text);
                        ttx.setVisibility(TextView.VISIBLE);
                        tx.setVisibility(TextView.VISIBLE);
                        mNoticeHandler.updateNoticeItem(mTravelItem, text);
                    }
                    else {
                        tx.setVisibility(TextView.INVISIBLE);
                        tx.setVisibility(TextView.GONE);
                        ttx.setVisibility(TextView.INVISIBLE);
                        ttx.setVisibility(TextView.GONE);
                        mNoticeHandler.removeNoticeItem(mTravelItem);
                    }
                    break;
                }
            }
        } else if (resultCode == RESULTCODE_DELETE) {
            finish();
        }
    }


    /**
     * Multipart bodies need CRLF line ends. The boundary is shared by writeHeader,
     * postMultipartFile and postMyGuideEntryDataWithImage, and it must match the one in their
     * Content-Type header.
     */
    private final static String newLine = "\r\n";
    private final static String boundary = "---------------------------239413274531762";

    /**
     * Writes one text part: the boundary line, the disposition naming the field, a blank line, the
     * value and a CRLF. writeBytes keeps only the low byte of each char, so characters beyond
     * Latin-1 lose their high bits.
     */
    private void writeHeader(DataOutputStream dos, String name, String value) throws IOException {
        dos.writeBytes("--" + boundary + newLine);
        dos.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"");
        dos.writeBytes(newLine);
        dos.writeBytes(newLine);
        dos.writeBytes(value);
        dos.writeBytes(newLine);
    }

    /**
     * Sends id (a millisecond timestamp), headline and description as text parts, then the item's
     * image file as a file part, then the closing boundary. The image is opened by its bare name
     * in the app's private files. The response body is read but not examined.
     */
    public void postMultipartFile(String userid) {
        String urlServer = "http://myguide.guide-backend.example:8099/GuideService/service?request_id=contentupload";

        try {
            URL url = new URL(urlServer);

            FileInputStream fileInputStream = this.openFileInput(mTravelItem.getImage());

            HttpURLConnection httpUrlConnection = null;
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);

            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());

            writeHeader(request, "id", "" + new Date().getTime());
            writeHeader(request, "headline", mTravelItem.getHeadline());
            writeHeader(request, "beschreibung", mTravelItem.getDescription());

            request.writeBytes("--" + boundary + newLine);
            request.writeBytes("Content-Disposition: form-data; name=\"media-file-data\"; filename=\"image.jpg\"");
            request.writeBytes(newLine);
            request.writeBytes("Content-Type: video/mp4");
            request.writeBytes(newLine);
            request.writeBytes(newLine);

            System.out.println("Headers are written");

            // create a buffer of maximum size
            int bytesAvailable = fileInputStream.available();

            int maxBufferSize = 8192;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                request.write(buffer, 0, bytesRead);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            request.writeBytes(newLine);
            request.writeBytes("--" + boundary + "--" + newLine);
            request.writeBytes(newLine);


            fileInputStream.close();
            request.flush();

            // Requesting the input stream sends the request and waits for the response.
            InputStream responseStream = httpUrlConnection.getInputStream();

            StringBuffer strBuff = new StringBuffer();
            int ch;

            while ((ch = responseStream.read()) != -1) {
                strBuff.append((char) ch);
            }

            String response = strBuff.toString();

            request.close();
        } catch (FileNotFoundException ie) {
            Toast.makeText(this, "Internet Problem: IOException", Toast.LENGTH_SHORT).show();
        } catch (MalformedURLException ie) {
            ie.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }


    /**
     * POST data without image
     */
    private void postMyGuideEntryDataWithoutImage() {
        // Sends every field as a query parameter of a POST with no body. A response containing
        // "status=200" counts as success. This runs on the worker thread started by
        // startSendingEntry.
        String urlParams = this.buildEmailParam();
        if (urlParams == null) {
            sendingOK = false;
            return;
        }
        String urlServer = getString(R.string.url_myguide_send) + "provider.php?request_id=contentupload" + urlParams;
        try {
            URL url = new URL(urlServer);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setReadTimeout(TIMEOUT);
            conn.setConnectTimeout(CONNECT_TIMEOUT);

            BufferedReader rd = new BufferedReader( new InputStreamReader(conn.getInputStream()));
            String line;
            String response="";

            while ((line = rd.readLine()) != null) {
                response+=line+"\n";
            }
            rd.close();
            conn.disconnect();

            if (response.contains("status=200")) {
                sendingOK = true;
            } else {
                sendingOK = false;
            }
        } catch (Exception e) {
            sendingOK = false;
            Log.d("Error", "Internet Connection" + e.getClass().toString() + e.getMessage());
        }

    }

    /**
     * The dialog can only be left through its buttons: yes deletes the entry, no cancels the
     * dialog.
     */
    private void deleteEntryConfirm() {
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
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * MyGuide - Delete one of my Entries from the List
     */
    protected void deleteEntry() {
        // Reads the stored "myguide" content, removes this item by code and writes the content
        // back before closing the screen. A failed removal shows an error and keeps the screen
        // open. Exceptions are only printed.
        try {
            TravelContent mTC = TravelContentRepository.readContent(this, "myguide");
            boolean done = mTC.deleteTravelItemByCode(mTravelItem);
            if (done == false) {
                Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG).show();
            } else {
                TravelContentRepository.writeContent(this, "myguide", mTC);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks connectivity first, then asks for an email address. A valid address is stored in
     * userMail and starts the upload. An invalid one shows checkEmail's message and opens a fresh,
     * empty dialog again.
     */
    private void sendEntryPerMail() {
        if (!isOnline()) {
            Toast.makeText(this, "Internet Problem", Toast.LENGTH_LONG).show();
            return;
        }

        // alert for asking a valid email address
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.send_my_item);
        alert.setMessage(R.string.my_guide_send_ok_email);

        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton(R.string.my_guide_send_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String email = input.getText().toString();

                if(checkEmail(email)) {
                    userMail = email;
                    startSendingEntry();
                } else {
                    sendEntryPerMail();
                }
            }
        });

        alert.setNegativeButton(R.string.my_guide_send_cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    boolean checkEmail(String email) {
        boolean emailValid = Pattern.compile("^([a-zA-Z0-9_.-])+@([a-zA-Z0-9_.-])+\\.([a-zA-Z])+([a-zA-Z])+").matcher(email).matches();
        if (!emailValid) {
            Toast.makeText(this, R.string.my_guide_send_email_error, Toast.LENGTH_LONG).show();
        }
        return emailValid;
    }

    /**
     * The progress dialog cannot be cancelled. The upload runs on its own thread, choosing the
     * path by whether the item has an image, and dismisses the dialog when done. Dialog.dismiss
     * may be called from any thread, and onDismiss then reads sendingOK on the UI thread.
     */
    private void startSendingEntry() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Sending ...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setOnDismissListener(this);
        progressDialog.show();

        new Thread(new Runnable() {
            public void run() {
                if (mTravelItem.getImage() == null) {
                    postMyGuideEntryDataWithoutImage();
                } else {
                    postMyGuideEntryDataWithImage();
                }
                progressDialog.dismiss();
            }
        }).start();
    }

    /**
     * Reports the outcome stored in sendingOK once the progress dialog is gone. This activity is
     * the OK button's listener, and its onClick does nothing more.
     */
    public void onDismiss(DialogInterface dialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if ( sendingOK ) {
            builder.setMessage(R.string.my_guide_send_ok);
        } else {
            builder.setMessage("Internet Problem");
        }

        builder.setCancelable(false);
        builder.setPositiveButton("OK",this);
        alert = builder.create();
        alert.show();
    }

    /**
     * Treats a network that is still connecting as online. No active network, or no connectivity
     * service, means offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && cm.getActiveNetworkInfo() != null) {
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        }
        return false;
    }


    private String buildEmailParam() {
        String urlParams=null;
        try {
            urlParams = "&email="+URLEncoder.encode(userMail, "Latin1");
            String contentcode = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);

            urlParams+="&contentcode="+contentcode;
            long timestamp = new Date().getTime();
            urlParams+="&id="+timestamp;
            urlParams+="&lang="+((Locale.getDefault().getLanguage() != null ? Locale.getDefault().getLanguage().equals("de") : false) ? "de" : "en");

            urlParams+="&headline="+URLEncoder.encode(mTravelItem.getHeadline(), "Latin1");
            urlParams+="&filename="+"image.jpg";
            if (mTravelItem.getDescription()!=null) {
                String beschreibung = URLEncoder.encode(TravelContentRepository.replaceCustomLineBreakBack(mTravelItem.getDescription()), "Latin1");
                urlParams+="&beschreibung="+beschreibung;
            }
            if (mTravelItem.getEmail()!=null) {
                urlParams+="&itememail="+URLEncoder.encode(mTravelItem.getEmail(), "Latin1");
            }
            if (mTravelItem.getWebsite()!=null) {
                urlParams+="&website="+URLEncoder.encode(mTravelItem.getWebsite(), "Latin1");
            }
            if (mTravelItem.getPhone()!=null) {
                urlParams+="&tel="+URLEncoder.encode(mTravelItem.getPhone(), "Latin1");
            }
            if (mTravelItem.getFile()!=null) {
                // The item's file holds the index of its category
                String itemCat = mTravelItem.getFile();
                String providerCat;
                String[] categories = getResources().getStringArray(R.array.my_guide_categories_array);
                // The file value is parsed as an index into the category array. For example, "2"
                // sends the third category name.
                providerCat = categories[Integer.parseInt(itemCat)];
                urlParams+="&category="+URLEncoder.encode(providerCat, "Latin1");
            }
            if (mTravelItem.getContactData()!=null) {
                urlParams+="&kontaktdaten="+URLEncoder.encode(TravelContentRepository.replaceCustomLineBreakBack(mTravelItem.getContactData()), "Latin1");
            }

        } catch (Exception e) {
            Log.e("Error", "building parameters failed: " + e.getMessage(), e);
            return null;
        }
        return urlParams;
    }

    /**
     * POST data including the image
     */
    private void postMyGuideEntryDataWithImage() {
        // Sends the same query parameters as the text-only upload. The body holds a single
        // multipart file part named "uploadedfile", with the content file "code/name.jpg" from the
        // files directory. The finally block closes the streams and disconnects even on the early
        // return.
        String dataString = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);
        String picName = mTravelItem.getImage();
        String fileName = dataString+"/"+ picName +".jpg";
        FileInputStream fis = null;
        DataOutputStream request = null;
        HttpURLConnection httpUrlConnection = null;
        try {
            String urlParams=buildEmailParam();
            if (urlParams == null) {
                sendingOK = false;
                return;
            }

            URL url = new URL(getString(R.string.url_myguide_send) + "provider.php?request_id=contentupload"+urlParams);
            httpUrlConnection = (HttpURLConnection) url.openConnection();

            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Content-Type","multipart/form-data;boundary="+boundary);

            request = new DataOutputStream(httpUrlConnection.getOutputStream());

            request.writeBytes("--"+boundary+newLine);
            request.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""+fileName+"\""+newLine);
            request.writeBytes(newLine);
            fis = new FileInputStream(new File(this.getFilesDir(), fileName));
            int bytesAvailable = fis.available();

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead = 0;

            // Copies the file in 1024-byte reads until end of stream.
            while ( (bytesRead = fis.read(buffer))!=-1 ) {
                request.write(buffer, 0, bytesRead);
            }
            request.writeBytes(newLine);
            request.writeBytes("--"+boundary+"--"+newLine);


            fis.close();
            request.flush();

            InputStream responseStream = httpUrlConnection.getInputStream();

            StringBuffer strBuff = new StringBuffer();
            int ch;

            while ((ch = responseStream.read()) != -1) {
                strBuff.append((char)ch);
            }

            String response = strBuff.toString();

            if (response != null) {
                // Success is decided the same way as in the text-only upload: the response must
                // contain "status=200". Every exception path sets the flag to false.
                if (response.indexOf("status=200") != -1) {
                    sendingOK = true;
                } else {
                    sendingOK = false;
                }
            }

            request.close();

        } catch (MalformedURLException e) {
            sendingOK = false;
            Log.e("3rd", "error: " + e.getMessage(), e);
        } catch (IOException e) {
            sendingOK = false;
            Log.e("3rd", "error: " + e.getMessage(), e);
        } catch (Exception e) {
            sendingOK = false;
            Log.e("3rd", "error: " + e.getMessage(), e);
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (IOException e) { }
            }
            if (request != null) {
                try { request.close(); } catch (IOException e) { }
            }
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
    }


    /**
     * Uploads the image named after the item with fixed field values. It uses its own boundary,
     * which writeFormField and writeFileField repeat literally and must keep identical. The
     * connection is opened before the body is written, and the response is read through
     * getResponse.
     */
    private void postMultipartFile3() {
        String filename = mTravelItem.getImage()+".jpg";

        long timestamp = new Date().getTime();
        String email = "uploader@guide-backend.example";

        String urlServer = "http://myguide.guide-backend.example:8099/GuideService/service?request_id=contentupload"
                +"&email="+email
                +"&header="+"test"
                +"&beschreibung="+"test"
                +"&filename="+"image.jpg"
                +"&id="+timestamp;

        String newLine = "\r\n";
        String prefixDash = "--";
        String sound_boundary = "*****mgd*****";

        HttpURLConnection httpUrlConnection = null;
        URL url = null;

        File sourceFile = new File(filename);

        DataOutputStream request = null;
        try {
            url = new URL(urlServer);
            FileInputStream fileInputStream = this.openFileInput(filename);

            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);

            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+sound_boundary);
            httpUrlConnection.connect();

            request = new DataOutputStream(httpUrlConnection.getOutputStream());

            writeFormField("filename","image.jpg", request);
            writeFormField("data","none", request);
            writeFileField("filename",filename,"image/jpg", fileInputStream, request);

            //finish the request stream
            request.writeBytes(prefixDash +sound_boundary+prefixDash+newLine);

            //close streams
            fileInputStream.close();
            request.flush();
            request.close();

            String response = getResponse(httpUrlConnection);

            if (response.contains("uploaded successfully")) {
            }

        } catch (MalformedURLException me) {
            System.out.println("GeoPictureUploader.uploadPicture:Malformed URL: " + me.getMessage());
        } catch (IOException io) {
            System.out.println("GeoPictureUploader.uploadPicture:IOE: " + io.getMessage());
        } catch (Exception ue) {
            System.out.println("GeoPictureUploader.uploadPicture:unknown: " + ue.getMessage());
        }

    }

    /**
     * Returns at most the first 1024 bytes from a single read. With an empty body, read returns
     * -1, the String constructor throws, and the method returns "".
     */
    private String getResponse(HttpURLConnection methodName) {
        try {
            DataInputStream input = new DataInputStream( methodName.getInputStream() );
            int bufferSize = 1024;
            byte[] returnValue = new byte[bufferSize];
            int r = input.read(returnValue,0,bufferSize);
            int responseCode = methodName.getResponseCode();
            return new String(returnValue, 0, r);
        } catch( Exception e){
            System.out.println("GeoPictureUploader: biffed it gettingHTTPResponse");
            return "";
        }
    }

    /**
     * Writes one file part with the given field name, filename and content type. It copies the
     * stream in chunks sized by available(), at most 1024 bytes. Errors are printed and leave the
     * part unfinished.
     */
    private void writeFileField(String fieldName,String fieldValue, String type, FileInputStream fis, DataOutputStream dos) {
        try {
            String sound_boundary = "*****mgd*****";
            String prefixDash = "--";
            String newLine = "\r\n";
            dos.writeBytes( prefixDash+ sound_boundary + newLine);
            dos.writeBytes("Content-Disposition: form-data;name=\"" + fieldName + "\";filename=\"" + fieldValue + "\"" +newLine);
            dos.writeBytes("Content-Type: "+type+newLine);
            dos.writeBytes(newLine);
            int bytesAvailable = fis.available();

            int maxBufferSize = 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            int bytesRead = fis.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead);
                bytesAvailable = fis.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fis.read(buffer, 0, bufferSize);
            }

            dos.writeBytes(newLine);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes one text part using the literal boundary shared with postMultipartFile3.
     */
    private void writeFormField(String fieldName,String fieldValue, DataOutputStream dos) {
        try {
            String sound_boundary = "*****mgd*****";
            String prefixDash = "--";
            String newLine = "\r\n";

            dos.writeBytes(prefixDash+sound_boundary + newLine );
            dos.writeBytes("Content-Disposition: form-data;name=\""+ fieldName + "\"" +newLine);
            dos.writeBytes(newLine);
            dos.writeBytes(fieldValue);
            dos.writeBytes(newLine);

        } catch (Exception e) {
            System.out.println("GeoPictureUploader.writeFormField:got: " + e.getMessage());
        }
    }


    /**
     * Opens the publish screen with the headline and item. If that activity cannot be started,
     * nothing happens.
     */
    private void showPublishScreen() {
        Intent intent = new Intent(this, PublishActivity.class);
        intent.putExtra("tlc.title", mTravelItem.getHeadline());
        intent.putExtra("tlc.travelitem", mTravelItem);
        try {
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Only items whose code contains "_cm" get the comment button. If readCommentsItem finds an
     * item, the button opens the comment detail (a dialog variant on tablets); otherwise it opens
     * the new-comment editor. Any exception, for example from a null code, is printed and leaves
     * the button as it was.
     */
    protected void initComments() {
        try {
            if(mTravelItem.getCode().indexOf("_cm")!=-1) {

                Button comment_btn = (Button) findViewById(R.id.contentdetailheader_comment_btn);
                comment_btn.setVisibility(Button.VISIBLE);

                final TravelItem tmpItem= TravelContentRepository.readCommentsItem(this, mTravelItem);

                if (tmpItem != null){
                    comment_btn.setText("Bilder verkaufen/hinzufügen");
                    comment_btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            Intent intent = new Intent(TravelDetailActivity.this, TravelCommentDetailActivity.class);
                            if (TabletHelper.isTablet(TravelDetailActivity.this)){
                                intent.setClass(TravelDetailActivity.this, TravelCommentDetailDialogTablet.class);
                            }
                            intent.putExtra("tlc.travelitem", tmpItem);
                            intent.putExtra("tlc.title", tmpItem.getHeadline());

                            startActivity(intent);
                        }
                    });
                } else {
                    comment_btn.setText("Bilder hinzufügen");
                    comment_btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            showNewCommentView();
                        }
                    });
                }

                TravelContent loadComments = TravelContentRepository.getCommentsByPoi(this, mTravelItem);
                // When getCommentsByPoi returns at least one comment, the label and listener are
                // replaced again with the detail-opening version, overriding the choice made
                // above.
                if (loadComments!= null && !(loadComments.getTravelItems()==null||loadComments.getTravelItems().size()<=0)) {
                    comment_btn.setText("Bilder verkaufen/hinzufügen");
                    comment_btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            Intent intent = new Intent(TravelDetailActivity.this, TravelCommentDetailActivity.class);
                            if (TabletHelper.isTablet(TravelDetailActivity.this)){
                                intent.setClass(TravelDetailActivity.this, TravelCommentDetailDialogTablet.class);
                            }
                            intent.putExtra("tlc.travelitem", tmpItem);
                            intent.putExtra("tlc.title", tmpItem.getHeadline());

                            startActivity(intent);
                        }
                    });
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Uses the SELECT_MYGUIDE request code, so an OK result reloads the item and rebuilds the
     * screen.
     */
    protected void showNewCommentView() {
        Intent intent = new Intent(this, CommentNewActivity.class);
        intent.putExtra("tlc.travelitem", mTravelItem);
        try {
            startActivityForResult(intent, SELECT_MYGUIDE);
        } catch (Exception e) {
            String pname = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
            intent.setClassName(this.getPackageName(), this.getPackageName() + pname);
            startActivityForResult(intent, SELECT_MYGUIDE);
        }
    }

    /**
     * Measures each row at most as wide as the list, with unbounded height, and sets the list
     * height to the sum plus one divider between each pair of rows. For example, rows of 100, 120
     * and 80 px with a 2 px divider give 300 + 2 × 2 = 304.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter =listView.getAdapter();
        if (listAdapter ==null) {
            return;
        }

        int listViewWidth = listView.getWidth();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listViewWidth, View.MeasureSpec.AT_MOST);

        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

        listView.setLayoutParams(params);
        listView.requestLayout();
    }


    /**
     * Passes the item under "tlc.ctravelitem", not the "tlc.travelitem" key used by
     * showNewCommentView. The SELECT_MYGUIDE result reloads the screen.
     */
    protected void showCommentEditView() {

        Intent intent = new Intent(this, CommentNewActivity.class);
        intent.putExtra("tlc.ctravelitem", mTravelItem);

        try {
            startActivityForResult(intent, SELECT_MYGUIDE);
        } catch (Exception e) {
            String pname = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
            intent.setClassName(this.getPackageName(), this.getPackageName() + pname);
            startActivityForResult(intent, SELECT_MYGUIDE);
        }
    }

    /**
     * OK button of the upload result dialog. Nothing else is needed, since the button closes the
     * dialog itself.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * Publishing needs a non-empty slideshow. Without one, or when the check below finds no
     * qualifying image, only a short message is shown; a failure to start the screen is ignored.
     */
    protected void showCommentPublishScreen() {
        Intent intent = new Intent(this, PublishCommentActivity.class);
        intent.putExtra("tlc.title", mTravelItem.getHeadline());
        intent.putExtra("tlc.travelitem", mTravelItem);

        ArrayList<TravelItem> tmpGalleryArray = null;
        if (mTravelItem.getSlideshow()!=null&& mTravelItem.getSlideshow().length()>0) {
            tmpGalleryArray = (ArrayList<TravelItem>) ImpressionOverviewActivity.createImages(this, this.getResources(), mTravelItem.getSlideshow(), this.getPackageName());

            // Publishing needs at least one own image with a location
            boolean validItem = false;
            // The search stops at the first image with no market link that has both latitude and
            // longitude.
            for (TravelItem ti: tmpGalleryArray) {
                if(ti.getVmarketlink()==null && ti.getLatitude()!=null && ti.getLongitude()!=null){
                    validItem = true;
                    break;
                }
            }

            if (validItem){
                try {
                    startActivityForResult(intent, SELECT_MYGUIDE);
                } catch (Exception e) {
                }
            } else
                Toast.makeText(this, "Keine gültigen Daten vorhanden!", Toast.LENGTH_SHORT).show();

        } else
            Toast.makeText(this, "Keine gültigen Daten vorhanden!", Toast.LENGTH_SHORT).show();
    }



}
