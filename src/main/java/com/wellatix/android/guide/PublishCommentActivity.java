/*
 * Uploads a user's guide images, with their geo coordinates and the entry's rating and texts, to a
 * server as multipart POST requests, one image at a time. init picks the images to send. A publish
 * click checks the terms checkbox and the network, then sendItemToServer uploads on a worker
 * thread and posts progress back through mHandler. When the worker dismisses the progress dialog,
 * onDismiss shows the result, and its OK button runs onClick(DialogInterface, int). That method
 * marks the image as sent, rewrites the entry's content file, and starts the next image or the
 * next entry. publishCounter and publishCommentItemCounter hold the position in the queue, and
 * sendingOK and mResponseMessage carry each result from the worker to the dialogs.
 */
package com.wellatix.android.guide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.android.guide.dialogs.PublishCommentContactDataDialogActivity;
import com.wellatix.android.guide.dialogs.PublishCommentPaymentDataDialogActivity;
import com.wellatix.android.guide.dialogs.WebActivityLightDialog;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.ResourceLoader;
import com.wellatix.android.guide.helper.TabletHelper;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Acts as its own listener three times over: button clicks, progress dialog dismissal and result
 * dialog button presses.
 */
public class PublishCommentActivity extends Activity implements DialogInterface.OnDismissListener, View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Single image passed as "tlc.travelimageitem"; when it holds an image it becomes the only
     * upload.
     */
    TravelItem mImageItem;
    /**
     * Entry whose rating, references, headline and description go into every upload; in batch mode
     * it is replaced by each element of mAllCommentItems in turn.
     */
    protected TravelItem mTravelItem;
    protected String mTitle;
    /**
     * Images queued for the current entry, indexed by publishCounter; stays null when init finds
     * no image source.
     */
    private ArrayList<TravelItem> slideshowImages;
    final List<String> StringListe = new LinkedList<String>();
    /**
     * Set on the UI thread before the worker starts; the worker stores the server's media code on
     * it and the success handler marks it as sent.
     */
    TravelItem currentItemToPublish;
    String mStatus;
    /**
     * Index into slideshowImages of the image being uploaded; reset to 0 whenever a new entry is
     * loaded.
     */
    int publishCounter = 0;
    /**
     * Image names selected for a batch run; getUserImages keeps only images whose name is in this
     * list, so it must be set before that method runs.
     */
    private ArrayList<String> mListItemsToPublish;
    /**
     * Non-null only in batch mode, after getAllUserComments has read the stored entries.
     */
    private List<TravelItem> mAllCommentItems;
    int publishCommentItemCounter = 0;
    /**
     * Created with the activity on the main thread, so runnables posted from the worker thread run
     * there and may touch the progress dialog.
     */
    private Handler mHandler = new Handler();
    ProgressDialog progressDialog;
    /**
     * Progress is counted in steps of 100000 bytes; this field holds the last step posted, so the
     * dialog is only updated when a new step is reached.
     */
    int mProgressStatusBevor = 0;
    int mProgressStatus = 0;
    int mFullFileSize = 0;

    boolean mAGB = false;

    /**
     * Written by the worker thread and read in onDismiss and the result button handler; reset to
     * false before each upload so an earlier result cannot leak into the next one.
     */
    boolean sendingOK = false;
    String mResponseMessage = null;

    String mImageCode = null;
    /**
     * Appended to the url_customer_media resource; buildParam's output begins with "&" and
     * continues this query string.
     */
    String mPublishUrl = "customer_content_v1.php?request_id=newcontent";

    /**
     * Request codes for the web forms; onActivityResult only acts on WEB_FORM_LOGIN when a result
     * is OK.
     */
    private static final int WEB_FORM_LOGIN = 21;
    private static final int WEB_FORM_REGISTER = 22;
    private static final int WEB_FORM_PROFILE = 23;
    private static final int WEB_FORM_NUTZUNG = 24;
    /**
     * Becomes "de" for a German device locale; every other locale uses "en".
     */
    String mLang = "en";

    AlertDialog alert;
    String[] countries_codes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A hide_title value of "yes" removes the title bar; "no", null or any other value keeps
        // it.
        String name = getString(R.string.hide_title);
        if (name == null || name.equals("no")) {
            // do nothing
        } else {
            if (name.equals("yes")) {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
        }

        // retrieve travelitem object from intent
        Bundle extras = getIntent().getExtras();
        // Both items come from the intent extras; mImageItem may be absent, in which case init
        // falls back to the travel item.
        mTravelItem = (TravelItem) extras.get("tlc.travelitem");
        mImageItem = (TravelItem) extras.get("tlc.travelimageitem");

        mTitle = getString(R.string.myguide_publish);

        // Window features must be requested before setContentView, which is why init, where the
        // layout is set, runs last in onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle(mTitle);

        String myLang = Locale.getDefault().getLanguage();
        if ((myLang != null) && myLang.equals("de")) {
            mLang = "de";
        }

        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void init() {

        setContentView(R.layout.main_publish_comment);

        // The first property is the stored login flag; the user counts as logged in only when it
        // is "true" and the URL parameter is not "0", and openLogout writes "0" to both.
        String myLangCodes = TTG_App.loadProp(getApplicationContext(), TTG_App.PROP_COMMENTS_IS_USER_LOGGED_IN);
        String myUser = TTG_App.loadProp(getApplicationContext(), TTG_App.PROP_COMMENTS_USER_URL_PARA);

        if (myLangCodes.equals("true") && !myUser.equals("0")) {
            showLoggedInLayout();
        } else {
            showLoggedOutLayout();
        }

        // The publish button is routed to onClick(View) below.
        Button button = (Button) findViewById(R.id.btn_publish_comment);
        button.setOnClickListener(this);

        setProgressBarIndeterminateVisibility(false);

        String myImages = null;

        if (getIntent().getExtras() != null) {
            // myImages serves only as a flag that the ALLIMAGES list is present.
            myImages = getIntent().getExtras().getStringArrayList("ALLIMAGES") != null ? "true" : null;
        }

        // Three sources of images, checked in this order: a list of image names passed as
        // ALLIMAGES (a batch over all stored user entries), a single image item, then the travel
        // item's slideshow or its own image. If none applies, slideshowImages stays null and a
        // publish click shows an error.
        if (myImages != null) {
            mListItemsToPublish = getIntent().getExtras().getStringArrayList("ALLIMAGES");
            // Batch mode: getAllUserComments leaves slideshowImages empty, and each entry's images
            // are loaded only when publishing starts.
            getAllUserComments();
        } else if (mImageItem != null && mImageItem.getImage() != null) {
            slideshowImages = new ArrayList<TravelItem>();
            slideshowImages.add(mImageItem);
        } else if (mTravelItem.getSlideshow() != null && mTravelItem.getSlideshow().length() > 0) {
            // The slideshow string is turned into image items; only items with no sent marker in
            // vmarketlink (the success handler writes one) and with both coordinates are kept.
            slideshowImages = (ArrayList<TravelItem>) ImpressionOverviewActivity.createImages(this, getResources(),
                    mTravelItem.getSlideshow(), getPackageName());
            // only unpublished ones with geo coordinates
            ArrayList<TravelItem> targetImages = new ArrayList<TravelItem>();
            for (TravelItem item : slideshowImages) {
                if (item.getVmarketlink() == null) {
                    if (item.getLatitude() != null && item.getLongitude() != null) {
                        targetImages.add(item);
                    }
                }
            }
            slideshowImages = targetImages;
        } else if (mTravelItem.getImage() != null) {
            TravelItem item = new TravelItem();
            item.setImage(mTravelItem.getImage());
            slideshowImages = new ArrayList<TravelItem>();
            slideshowImages.add(item);
        }

    }

    public void initHeader() {
        ImageView imageView = (ImageView) findViewById(R.id.contentdetailimage);
        imageView.setImageBitmap(ResourceLoader.getBitmap("img_screen_myguide.jpg", this));
        imageView.setVisibility(View.VISIBLE);
    }

    void initFooter() {
        // Inflates the footer stub as a text footer showing the activity title.
        ViewStub stub = (ViewStub) findViewById(R.id.footer_stub);
        stub.setLayoutResource(R.layout.footer_text);
        View footer = stub.inflate();

        TextView textview = (TextView) footer.findViewById(R.id.footer_text);
        textview.setText(mTitle);
        FooterHelper.adaptHome(this, footer);
    }

    /**
     * Opens the terms page; tablets get the dialog variant of the web activity, and its result
     * only matters if it is a logout or registration code.
     */
    public void showAGB(View view) {
        Intent i = new Intent(this, WebActivityLight.class);
        if (TabletHelper.isTablet(this)) {
            i.setClass(getApplicationContext(), WebActivityLightDialog.class);
        }
        String url = getString(R.string.url_comments_webapp) + "cm.php?p=lizenz&lang=" + mLang + "&contentcode="
                + TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE);
        i.putExtra("web_url", url);
        startActivityForResult(i, WEB_FORM_NUTZUNG);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_publish_comment) {
            // Batch mode: start at the current entry and load its selected images. If it has none,
            // the loop moves to the next entry until one with images is found or the last entry is
            // reached. Example: entries A with no images and B with two, counter 0: A is empty,
            // the counter becomes 1, B is loaded, and B's first image is sent.
            if (mAllCommentItems != null && !mAllCommentItems.isEmpty()) {
                mTravelItem = mAllCommentItems.get(publishCommentItemCounter);
                getUserImages();
                publishCounter = 0;
                boolean isLoop = false;
                // skip entries without images to publish
                while (!isLoop) {
                    if (publishCounter < slideshowImages.size()) {
                        startSendingEntry();
                        isLoop = true;
                    } else if (mAllCommentItems != null) {
                        if (!mAllCommentItems.isEmpty()) {
                            if (publishCommentItemCounter < mAllCommentItems.size() - 1) {
                                publishCommentItemCounter++;
                                mTravelItem = mAllCommentItems.get(publishCommentItemCounter);
                                getUserImages();
                                publishCounter = 0;
                                if (publishCounter < slideshowImages.size()) {
                                    startSendingEntry();
                                    isLoop = true;
                                }
                            } else {
                                isLoop = true;
                            }
                        } else {
                            isLoop = true;
                        }
                    } else {
                        isLoop = true;
                    }
                }
            } else {
                // Single mode: sends the image at publishCounter, so after a failed upload a new
                // click retries the same image.
                startSendingEntry();
            }
        }
    }

    /**
     * Counts a network that is still connecting as online; no connectivity service or no active
     * network means offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo mWIFI = cm.getActiveNetworkInfo();
            if (mWIFI != null) {
                return mWIFI.isConnectedOrConnecting();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Checks run in a fixed order: terms accepted, then connectivity, and only then does an upload
     * start.
     */
    private void startSendingEntry() {

        boolean isDataOK = validateAndSaveAuthorInfo();
        if (isDataOK) {

            if (!isOnline()) { // keine Internet Verbindung !
                Toast toast = Toast.makeText(this, "Internet Problem", Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            if (mAllCommentItems != null && !mAllCommentItems.isEmpty()) {
                // In batch mode callers have already checked publishCounter against
                // slideshowImages, so no emptiness test is made here.
                sendItemToServer(slideshowImages.get(publishCounter));
            } else if (slideshowImages != null && !slideshowImages.isEmpty()) {
                sendItemToServer(slideshowImages.get(publishCounter));
            } else {
                // Reached when init found no image source or the filters left nothing to send.
                Toast toast = Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    private boolean validateAndSaveAuthorInfo() {

        // The checkbox is read again on every attempt, so unticking it stops any further uploads.
        CheckBox myCheckBoc = (CheckBox) findViewById(R.id.agb_comment_accept);
        mAGB = myCheckBoc.isChecked();

        if (!mAGB) {
            Toast toast = Toast.makeText(this, R.string.agb_not_accepted, Toast.LENGTH_LONG);
            toast.show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds the query parameters for one upload; each pair starts with "&". Text values are
     * URL-encoded as Latin1, while coordinates and numbers are appended as they are. If any step
     * throws, the catch returns the part built so far.
     */
    private String buildParam(TravelItem imageToSend) {
        String param = "";
        // device code
        String device = TTG_App.loadProp(this, TTG_App.PROP_DEVICE_CODE);
        try {
            param += "&geotag_latitude=" + imageToSend.getLatitude();
            param += "&geotag_longitude=" + imageToSend.getLongitude();

            if (imageToSend.getPhone() != null) {
                param += "&image_id=" + imageToSend.getPhone();
            }

            // A missing image comment becomes "-" so encoding gets a value; this changes the image
            // item in place.
            if ((imageToSend != null) && ((imageToSend.getHeadline()) == null)) {
                imageToSend.setHeadline("-");
            }

            param += "&bild_kommentar=" + URLEncoder.encode(imageToSend.getHeadline(), "Latin1");

            // A missing rating is stored on the entry as "0" and sent out of a fixed maximum of 5.
            if ((mTravelItem != null) && ((mTravelItem.getRate()) == null)) {
                mTravelItem.setRate("0");
            }

            param += "&rating=" + mTravelItem.getRate();
            param += "&maxrating=" + 5;

            param += "&content_type=" + mTravelItem.getRefFile();
            param += "&code=" + mTravelItem.getRefId();

            // Property key naming the entry: content code, source file and entry code joined by
            // "_". Its stored value is the upload id for that entry.
            String imageID = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE) + "_" + mTravelItem.getSourceFile() + "_"
                    + mTravelItem.getCode();

            // reuse the id of an earlier upload of this entry, otherwise store a new one
            String userContentId = TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE) + "_" + device + "_" + new Date().getTime();
            if (TTG_App.loadProp(this, imageID) == null || TTG_App.loadProp(this, imageID).equals("0")
                    || TTG_App.loadProp(this, imageID).length() < 1) {
                TTG_App.saveProp(this, imageID, userContentId);
            } else {
                userContentId = TTG_App.loadProp(this, imageID);
            }

            param += "&id=" + userContentId;

            param += "&platform=android";
            param += "&device=" + device;
            param += "&headline=" + URLEncoder.encode(mTravelItem.getHeadline() != null ? mTravelItem.getHeadline() : "", "Latin1");
            param += "&description=" + URLEncoder.encode(mTravelItem.getDescription() != null ? mTravelItem.getDescription() : "", "Latin1");

            // Same language rule as mLang: "de" for a German locale, otherwise "en".
            String myLang = Locale.getDefault().getLanguage();
            if ((myLang != null) && myLang.equals("de")) {
                param += "&lang=" + "de";
            } else {
                // default
                param += "&lang=" + "en";
            }

            // Sends the image's name, not the local file path used for the upload body.
            param += "&filename=" + URLEncoder.encode(imageToSend.getImage(), "Latin1");

            // The stored user parameter string is appended as stored, with no encoding and no
            // separator added here.
            param += TTG_App.loadProp(this, TTG_App.PROP_COMMENTS_USER_URL_PARA);

        } catch (Exception e) {
            // Nothing to do.
        }

        return param;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        AlertDialog.Builder alert_box = new AlertDialog.Builder(PublishCommentActivity.this);
        if (sendingOK) {
            alert_box.setMessage(R.string.send_myguide_ok);
        } else {
            if (mResponseMessage != null) {
                alert_box.setMessage(mResponseMessage);
            } else {
                alert_box.setMessage(R.string.error_occurred);
            }
        }

        // The alert cannot be cancelled, so the only way on is OK, which lands in
        // onClick(DialogInterface, int) through this listener.
        alert_box.setCancelable(false);
        alert_box.setPositiveButton("OK", this);
        alert = alert_box.create();
        alert.show();
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {

        // The sent marker is a fixed prefix plus the date as dd.MM.yyyy. Because vmarketlink is
        // then non-null, the filters in init and getUserImages skip this image from now on.
        if (sendingOK) {
            // SUCCESS
            mStatus = "Gesendet am: ";
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy");
            Calendar now = Calendar.getInstance();
            Date strDate = now.getTime();
            mStatus += sdfDate.format(strDate);
            currentItemToPublish.setVmarketlink(mStatus);
            // Content file rewritten for the entry the image came from.
            String file = currentItemToPublish.getSourceFile() + ".tlc";
            //save updated slideshow images
            List<TravelItem> localImages = null;
            // Reloads the entry's slideshow and swaps the first item with the same image name for
            // the updated item; the replacement goes to the end of the list, and with no match the
            // list is written unchanged.
            if (mTravelItem.getSlideshow() != null && mTravelItem.getSlideshow().length() > 0) {
                localImages = ImpressionOverviewActivity.createImages(this, getResources(),
                        mTravelItem.getSlideshow(), getPackageName());
                //replace myGuide image in slideshow
                for (int i = 0; i < localImages.size(); i++) {
                    if (localImages.get(i).getImage().equals(currentItemToPublish.getImage())) {
                        localImages.remove(i);
                        localImages.add(currentItemToPublish);
                        break;
                    }
                }
            }
            // Nothing is written for an empty or missing slideshow, and a write failure is only
            // logged; either way the queue still moves on.
            if (localImages != null && !localImages.isEmpty()) {
                TravelContent content = new TravelContent();
                content.setTravelItems(localImages);
                try {
                    TravelContentRepository.writeContent(this, file, content);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Moves to the next image of the current entry; its upload will also come back here
            // through onDismiss.
            publishCounter++;
            if (publishCounter < slideshowImages.size()) {
                startSendingEntry();
            }
            boolean isLoop = false;
            //all slide show images done, go for remaining myguide entries
            if (publishCounter >= slideshowImages.size()) {
                if (mAllCommentItems != null && !mAllCommentItems.isEmpty()) {
                    if (publishCommentItemCounter < mAllCommentItems.size() - 1) {
                        while (!isLoop) {
                            if (mAllCommentItems != null && !mAllCommentItems.isEmpty()) {
                                if (publishCommentItemCounter < mAllCommentItems.size() - 1) {
                                    publishCommentItemCounter++;
                                    mTravelItem = mAllCommentItems.get(publishCommentItemCounter);
                                    getUserImages();
                                    publishCounter = 0;
                                    if (publishCounter < slideshowImages.size()) {
                                        startSendingEntry();
                                        isLoop = true;
                                    }
                                } else {
                                    isLoop = true;
                                }
                            } else {
                                isLoop = true;
                            }
                        }
                    }
                }
            }
            // Finishes when the queue is empty. Example in single mode with two images: after the
            // first OK the counter is 1, so the second upload starts; after the second OK it is 2,
            // equal to the size, and the activity returns RESULT_OK with mTravelItem.
            if ((mAllCommentItems == null && publishCounter == slideshowImages.size()) ||
                    (mAllCommentItems != null && publishCommentItemCounter == mAllCommentItems.size() - 1
                            && publishCounter == slideshowImages.size())) {
                Intent intent = getIntent();
                intent.putExtra("tlc.travelitem", mTravelItem);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            // ERROR
            sendingOK = false;
        }
    }

    private void sendItemToServer(final TravelItem imageItemToPublish) {
        // The dialog cannot be cancelled, and its dismissal drives the result flow through
        // onDismiss, so the worker has to dismiss it on every path.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Bitte warten ...");

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        progressDialog.setCancelable(false);
        progressDialog.setOnDismissListener(this);
        progressDialog.setProgress(0);
        progressDialog.show();

        // The progress and result state is reset on the UI thread before the worker starts, so no
        // earlier value is shown for the new image.
        mProgressStatus = 0;
        mProgressStatusBevor = 0;
        sendingOK = false;
        currentItemToPublish = imageItemToPublish;

        new Thread(new Runnable() {
            public void run() {
                FileInputStream fileInputStream = null;
                try {
                    // Parameters are built on the worker thread; buildParam may also store a new
                    // upload id as a property.
                    String paramToSend = buildParam(currentItemToPublish);

                    URL myUploadURL = new URL(getString(R.string.url_customer_media) + mPublishUrl + paramToSend);
                    String fileName = null;
                    // The file sent is <files dir>/<content code>/<image name>_org.jpg.
                    String fullFileName = TTG_App.loadProp(PublishCommentActivity.this, TTG_App.PROP_CONTENTCODE) + "/"
                            + imageItemToPublish.getImage() + "_org.jpg";

                    File fullFileToStore = new File(getFilesDir(), fullFileName);
                    // Example: 2,500,000 bytes gives a bar maximum of 25 steps and the message
                    // "2.5 MB". A missing file has length 0, and opening it below throws, which
                    // the outer catch logs.
                    mFullFileSize = (int) fullFileToStore.length();
                    fileName = fullFileName;

                    mHandler.post(new Runnable() {
                        public void run() {
                            progressDialog.setMax(mFullFileSize / 100000);
                            double mSizeInMB = (double) mFullFileSize / 1000000;
                            DecimalFormat df = new DecimalFormat("#.##");
                            progressDialog.setMessage("Bitte warten: Upload " + df.format(mSizeInMB) + " MB");
                        }
                    });
                    fileInputStream = new FileInputStream(new File(getFilesDir(), fileName));

                    // Open a HTTP connection to the URL
                    HttpURLConnection conn = (HttpURLConnection) myUploadURL.openConnection();

                    // Allow Inputs
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // Don't use a cached copy.
                    conn.setUseCaches(false);

                    String newLine = "\r\n";
                    String boundaryString = "*****";

                    // Use a post method.
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    // The multipart body is an opening boundary line, one part header named
                    // uploadedfile carrying the relative file path, a blank line, the file bytes,
                    // a CRLF and the closing boundary ending in "--".
                    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundaryString);

                    DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
                    dataOutputStream.writeBytes("--" + boundaryString + newLine);
                    dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";" + "filename=\""
                            + fileName + "\"" + newLine + newLine);

                    // Each read takes at most 1024 bytes, and no more than available() reports;
                    // the loop ends when a read returns no bytes.
                    int bytesAvailable = fileInputStream.available();
                    byte[] buffer = new byte[1024];
                    int bufferSize = Math.min(bytesAvailable, 1024);
                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    int tDataSent = 0;
                    while (bytesRead > 0) {
                        dataOutputStream.write(buffer, 0, bytesRead);
                        tDataSent = tDataSent + bytesRead;
                        bytesAvailable = fileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, 1024);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                        // progress is counted in steps of 100000 bytes
                        mProgressStatus = tDataSent / 100000;
                        if (mProgressStatus > mProgressStatusBevor) {
                            mProgressStatusBevor = mProgressStatus;

                            mHandler.post(new Runnable() {
                                public void run() {
                                    progressDialog.setProgress(mProgressStatus);
                                }
                            });
                        }
                    }

                    dataOutputStream.writeBytes(newLine);
                    dataOutputStream.writeBytes("--" + boundaryString + "--" + newLine);
                    fileInputStream.close();
                    dataOutputStream.flush();

                    // After the body is sent, the bar is reset while the app waits for the
                    // server's reply.
                    mHandler.post(new Runnable() {
                        public void run() {
                            progressDialog.setProgress(0);
                            progressDialog.setMessage("Bitte warten: Daten werden empfangen...");
                        }
                    });
                    // read response output
                    InputStream responseInputStream = conn.getInputStream();
                    StringBuffer sb = new StringBuffer();
                    int ch;
                    while ((ch = responseInputStream.read()) != -1) {
                        sb.append((char) ch);
                    }

                    String tmResult = sb.toString();
                    // A reply without a tm_response element counts as a failure with no message,
                    // so onDismiss shows the generic error.
                    if ((tmResult != null) && (tmResult.indexOf("<tm_response>") != -1)) {

                        Document doc;
                        try {
                            doc = loadXMLFromString(tmResult);

                            if (doc != null) {
                                // Check error - status = 200 OK
                                String str_status = doc.getElementsByTagName("status").item(0).getFirstChild().getNodeValue();

                                // Check success validation
                                if (str_status.equals("200")) {
                                    sendingOK = true;

                                    mImageCode = doc.getElementsByTagName("customermedia_code").item(0).getFirstChild().getNodeValue();
                                    currentItemToPublish.setImgbeschreibung(mImageCode);
                                } else {
                                    sendingOK = false;
                                }

                                // The message is read for both outcomes; after a success onDismiss
                                // does not show it.
                                mResponseMessage = doc.getElementsByTagName("message").item(0).getFirstChild().getNodeValue();
                            }
                        } catch (Exception e) {
                            // Parse errors and missing elements are only printed; sendingOK keeps
                            // the value it had when the exception was thrown.
                            e.printStackTrace();
                        }
                    } else {
                        sendingOK = false;
                        mResponseMessage = null;
                    }

                    // close output stream
                    dataOutputStream.close();
                } catch (Exception e) {
                    // Any I/O or URL failure is logged; sendingOK then stays false unless a status
                    // was already parsed.
                    Log.e("TOC", "error: " + e.getMessage(), e);
                } finally {
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (Exception ignored) {
                            // already closed or not closable
                        }
                    }
                }
                // Runs after the try on every path, including failures, and the dismissal triggers
                // onDismiss to report the result.
                progressDialog.dismiss();
            }
        }).start();
    }

    /**
     * Parses the server reply. DOCTYPE declarations are refused where the parser supports that
     * feature; otherwise parsing goes ahead without the setting.
     */
    private static Document loadXMLFromString(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The reply was built one byte per char, so encoding it as latin1 gives back the original
        // bytes for the parser to decode.
        InputSource is = new InputSource(new ByteArrayInputStream(xml.getBytes("latin1")));
        return builder.parse(is);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful login changes the layout; OK results from registration, profile and
        // terms forms do nothing here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case WEB_FORM_LOGIN:
                    showLoggedInLayout();
            }
        } else if (resultCode == WebActivityLight.RESULT_LOGOUT) {
            // web form asks for a logout
            openLogout(null);
        } else if (resultCode == WebActivityLight.RESULT_REGISTERED) {
            // web form asks for a login
            openLogin(null);
        }
    }

    /**
     * Reads the stored user entries from "user_images". If reading fails, mAllCommentItems stays
     * null and a publish click falls into the single path with an empty list, which shows the
     * error toast.
     */
    private void getAllUserComments() {
        TravelContent mContent = null;
        try {
            mContent = TravelContentRepository.readContent(this, "user_images");
        } catch (Exception e) {
            e.printStackTrace();
        }
        slideshowImages = new ArrayList<TravelItem>();
        mAllCommentItems = mContent != null ? mContent.getTravelItems() : null;
    }

    /**
     * Rebuilds slideshowImages for the current batch entry from its slideshow, or else from its
     * own image. The same sent-marker and coordinate filter as in init is used, plus membership in
     * mListItemsToPublish.
     */
    private void getUserImages() {
        slideshowImages = new ArrayList<TravelItem>();
        List<TravelItem> images = null;
        if (mTravelItem.getSlideshow() != null && mTravelItem.getSlideshow().length() > 0) {
            images = ImpressionOverviewActivity.createImages(this, getResources(),
                    mTravelItem.getSlideshow(), getPackageName());
        } else if (mTravelItem.getImage() != null) {
            TravelItem item = new TravelItem();
            item.setImage(mTravelItem.getImage());
            images = new ArrayList<TravelItem>();
            images.add(item);
        }
        // only selected, unpublished ones with geo coordinates
        if (images != null && !images.isEmpty()) {
            for (TravelItem item : images) {
                if (item.getVmarketlink() == null) {
                    if (item.getLatitude() != null && item.getLongitude() != null) {
                        if (mListItemsToPublish.contains(item.getImage())) {
                            slideshowImages.add(item);
                        }
                    }
                }
            }
        }
    }

    /**
     * The login URL carries the language, the content code and an app id; a successful result
     * calls showLoggedInLayout.
     */
    public void openLogin(View view) {
        Intent i = new Intent(this, WebActivityLight.class);
        if (TabletHelper.isTablet(this)) {
            i.setClass(getApplicationContext(), WebActivityLightDialog.class);
        }
        String url = getString(R.string.url_comments_webapp) + "cm.php?p=login&lang=" + mLang + "&contentcode="
                + TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE) + "&ai=" + getString(R.string.apple_app_id);
        i.putExtra("web_url", url);
        startActivityForResult(i, WEB_FORM_LOGIN);
    }

    public void openRegister(View view) {
        Intent i = new Intent(this, WebActivityLight.class);
        if (TabletHelper.isTablet(this)) {
            i.setClass(getApplicationContext(), WebActivityLightDialog.class);
        }
        String url = getString(R.string.url_comments_webapp) + "cm.php?p=registration&lang=" + mLang + "&contentcode="
                + TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE) + "&ai=" + getString(R.string.apple_app_id);
        i.putExtra("web_url", url);
        startActivityForResult(i, WEB_FORM_REGISTER);
    }

    /**
     * Writing "0" to both properties makes init treat the user as logged out next time.
     */
    public void openLogout(View view) {
        TTG_App.saveProp(getApplicationContext(), TTG_App.PROP_COMMENTS_IS_USER_LOGGED_IN, "0");
        TTG_App.saveProp(getApplicationContext(), TTG_App.PROP_COMMENTS_USER_URL_PARA, "0");
        showLoggedOutLayout();
    }

    public void openProfile(View view) {
        Intent i = new Intent(this, WebActivityLight.class);
        if (TabletHelper.isTablet(this)) {
            i.setClass(getApplicationContext(), WebActivityLightDialog.class);
        }
        // The stored user parameter string goes between "&" separators in the profile URL.
        String url = getString(R.string.url_comments_webapp) + "cm.php?p=profile&lang="
                + mLang
                + "&"
                + TTG_App.loadProp(this, TTG_App.PROP_COMMENTS_USER_URL_PARA)
                + "&contentcode="
                + TTG_App.loadProp(this, TTG_App.PROP_CONTENTCODE) + "&ai=" + getString(R.string.apple_app_id);
        i.putExtra("web_url", url);
        startActivityForResult(i, WEB_FORM_PROFILE);
    }

    public void openContactData(View view) {
        // The contact and payment screens are started without a result; tablets get the dialog
        // variants.
        Intent i = new Intent(this, PublishCommentContactDataActivity.class);
        if (TabletHelper.isTablet(this)) {
            i.setClass(getApplicationContext(), PublishCommentContactDataDialogActivity.class);
        }
        startActivity(i);
    }

    public void openPaymentData(View view) {
        Intent i = new Intent(this, PublishCommentPaymentDataActivity.class);
        if (TabletHelper.isTablet(this)) {
            i.setClass(getApplicationContext(), PublishCommentPaymentDataDialogActivity.class);
        }
        startActivity(i);
    }

    /**
     * The publish button and the terms checkbox are visible only here, so the upload path can only
     * be reached while logged in.
     */
    private void showLoggedInLayout() {
        findViewById(R.id.btn_login).setVisibility(View.GONE);
        findViewById(R.id.btn_register).setVisibility(View.GONE);
        findViewById(R.id.btn_publish_comment).setVisibility(View.VISIBLE);
        findViewById(R.id.agb_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_logout).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_profile).setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of showLoggedInLayout: only the login and register buttons are shown.
     */
    private void showLoggedOutLayout() {
        findViewById(R.id.btn_login).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_register).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_publish_comment).setVisibility(View.GONE);
        findViewById(R.id.agb_layout).setVisibility(View.GONE);
        findViewById(R.id.btn_logout).setVisibility(View.GONE);
        findViewById(R.id.btn_profile).setVisibility(View.GONE);
    }

}
