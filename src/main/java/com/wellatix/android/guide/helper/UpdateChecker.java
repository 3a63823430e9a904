/*
 * Checks a content server for newer travel content and, if the user accepts, downloads a zip,
 * unpacks it into the app's files directory and restarts the app at its splash screen.
 * checkForUpdates starts a worker thread that waits, then sends the stored content code, the app
 * version code and the first item of content_version.tlc, and reads an XML reply. The reply is
 * turned into a popup on the UI thread. Accepting it runs getUpdateContent, whose extraction
 * thread updates a progress dialog and then dismisses it. The dismissal triggers onDismiss, whose
 * result dialog leads to onClick and the restart. The flags onUpdateCheck, noMoreCheck and
 * stopThread are shared between the worker threads and the UI thread.
 */
package com.wellatix.android.guide.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.wellatix.android.guide.R;
import com.wellatix.android.guide.SplashActivity;
import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * This checks for updates, shows a progress dialog while downloading,
 * and restarts the app to load the new content
 *
 */
public class UpdateChecker implements DialogInterface.OnDismissListener, DialogInterface.OnClickListener {

    /**
     * Used as a Context and, through casts, as an Activity for runOnUiThread, so callers must pass
     * an Activity for the check and its popups to work.
     */
    Context mContext;
    AlertDialog alert;
    private ProgressDialog progressDialog;
    /**
     * Written by the extraction thread just before each progress post and read inside the posted
     * runnable.
     */
    int mProgressStatus = 0;
    /**
     * Set by any download or extraction failure. onDismiss reads it to choose which result dialog
     * appears.
     */
    boolean noValidZip = false;
    /**
     * Holds the post_message text from the last server reply, shown after a successful extraction.
     */
    String mCurrentPostMessage = null;
    /**
     * Set by stopCheck; while it is true, showUpdatePopup builds its dialog but does not show it.
     */
    boolean stopThread = false;

    /**
     * Optional dialog the caller is already showing. Popups dismiss it, and the "already up to
     * date" and connection error notices appear only when it is present.
     */
    private ProgressDialog waitDialog;

    public UpdateChecker(Context pContext, ProgressDialog waitDialog) {
        this.mContext = pContext;
        this.waitDialog = waitDialog;
    }

    public UpdateChecker(Context pContext) {
        this(pContext, null);
    }

    /**
     * Bound to the looper of the thread that constructs this object, so progress updates posted
     * from the extraction thread run there, normally on the UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Once the user cancels an update question, every later checkForUpdates call on this instance
     * is ignored.
     */
    boolean noMoreCheck = false;
    /**
     * Prevents overlapping checks. It is set when a check starts and cleared on each path that
     * ends one: no update, error, cancel, or dismissal of the progress dialog.
     */
    boolean onUpdateCheck = false;
    Thread updateThread = null;
    String[] urlArray = null;
    String[] mContentCodeArray = null;
    String mContentCode = null;

    /**
     * An interrupt during the initial sleep ends the worker before any request is sent. Once the
     * worker is past the sleep, only stopThread keeps the update popup from showing.
     */
    public synchronized void stopCheck() {
        try {
            onUpdateCheck = false;
            stopThread = true;
            if (updateThread != null) {
                updateThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * pSleepTime is in milliseconds and is passed to Thread.sleep. The call does nothing while a
     * check or download is running, or after the user has declined an update.
     */
    public synchronized void checkForUpdates(final int pSleepTime) {
        if (!onUpdateCheck && !noMoreCheck) {
            onUpdateCheck = true;
            stopThread = false;
            updateThread = new Thread() {
                public void run() {
                    try {
                        sleep(pSleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                    UpdateChecker.this.updateCheck();
                }
            };
            updateThread.start();
        }
    }

    /**
     * check for contents updates
     */
    private void updateCheck() {
        // Any exception, including a reply that lacks one of the expected tags, lands in the catch
        // below, which only clears onUpdateCheck.
        try {
            //read current content version from content_version.tlc file
            TravelContent mTravelContent = TravelContentRepository.readContent(mContext, "content_version.tlc");
            //get current content Code app.prop file
            final String currentContentCode = TTG_App.loadProp(mContext, TTG_App.PROP_CONTENTCODE);

            //create url string for server request
            String url = mContext.getString(R.string.url_content_updates) + "app_provider.php?request_id=contentUpdateCheck&code=" + currentContentCode;
            url += "&platform=android";
            url += "&app_version=" + getVersion();
            //read current content_version.tlc file and add it to the request
            String requestBody = "&content_version=" + URLEncoder.encode(mTravelContent.getTravelItems().get(0).toTlcString(), "UTF-8");
            url += requestBody;
            //get content update information from server
            String xmlPost = callUrl(url);
            // A null result from callUrl (failure) and a reply containing a 200 status both take
            // the else branch. Every other reply is parsed.
            if (xmlPost != null && xmlPost.indexOf("<status>200</status>") == -1) {
                //process update information
                Document doc = loadXMLFromString(xmlPost);
                if (doc != null) {
                    // Each of status, message, url and post_message must exist and have a text
                    // child. Otherwise item(0) or getFirstChild returns null and the resulting
                    // exception ends the check.
                    final String updateStatus = doc.getElementsByTagName("status").item(0).getFirstChild().getNodeValue();
                    final String responseMessage = doc.getElementsByTagName("message").item(0).getFirstChild().getNodeValue();
                    final String udateURL = doc.getElementsByTagName("url").item(0).getFirstChild().getNodeValue();
                    mCurrentPostMessage = doc.getElementsByTagName("post_message").item(0).getFirstChild().getNodeValue();
                    // Statuses 600 and 500 ask the user and offer a cancel option; 300 and 400
                    // offer only Ok. runOnUiThread moves the dialog creation off this worker
                    // thread.
                    if (updateStatus.equals("600")) {//update question with cancel option
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UpdateChecker.this.showUpdatePopup(responseMessage, udateURL, currentContentCode, true, updateStatus);
                            }
                        });
                    } else if (updateStatus.equals("300")) {//update notice, no cancel option
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UpdateChecker.this.showUpdatePopup(responseMessage, udateURL, currentContentCode, false, updateStatus);
                            }
                        });
                    } else if (updateStatus.equals("400")) {//update notice, no cancel option
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UpdateChecker.this.showUpdatePopup(responseMessage, udateURL, currentContentCode, false, updateStatus);
                            }
                        });
                    } else if (updateStatus.equals("500")) {//update question with cancel option
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UpdateChecker.this.showUpdatePopup(responseMessage, udateURL, currentContentCode, true, updateStatus);
                            }
                        });
                    } else {
                        // An unrecognised status shows nothing and simply allows a new check.
                        onUpdateCheck = false;
                    }
                }
            } else {
                // The "already up to date" notice is shown only for a manual check, which is
                // signalled by the presence of a wait dialog.
                if (waitDialog != null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInfoPopup(mContext.getString(R.string.title_update_check_already_ok));
                        }
                    });
                }
                onUpdateCheck = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            onUpdateCheck = false;
        }
    }

    /**
     * Must be called on the UI thread because it creates and shows the progress dialog directly.
     * The zip is read straight from the connection and unpacked entry by entry, without first
     * saving the archive.
     */
    public void getUpdateContent(final String updateURL, final String currentContentCode) {
        this.progressDialog = new ProgressDialog(mContext);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setMessage(mContext.getString(R.string.please_wait));
        // The dialog is not cancelable, so it closes only through the dismiss call at the end of
        // the worker, which then triggers onDismiss.
        this.progressDialog.setCancelable(false);
        this.progressDialog.setOnDismissListener(this);
        this.progressDialog.show();
        //start progress dialog and zip download process
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(updateURL);
                    URLConnection connection = url.openConnection();
                    ZipInputStream zipstream = new ZipInputStream(connection.getInputStream());
                    try {
                    connection.getContentLength();
                    int byteCount = 0;

                    //check if directory exist
                    final String mContentPath = mContext.getApplicationContext().getFilesDir() + "/" + currentContentCode + "/";
                    final File f = new File(mContentPath);
                    f.mkdirs();
                    ZipEntry zentry = null;
                    //extract downloaded files to the content directory
                    while ((zentry = zipstream.getNextEntry()) != null) {
                        // byteCount sums the uncompressed bytes written, while getContentLength
                        // reports the size of the downloaded response. The ratio therefore follows
                        // extracted data, not bytes received.
                        byteCount += writeFile(zentry, zipstream, currentContentCode);

                        mProgressStatus = countProgress(connection.getContentLength(), byteCount);
                        // Update the progress bar
                        mHandler.post(new Runnable() {
                            public void run() {
                                progressDialog.setProgress(mProgressStatus);
                            }
                        });
                    }
                    } finally {
                        zipstream.close();
                    }

                } catch (Exception e) {
                    // A failure opening the connection or reading the zip sets noValidZip. The
                    // dismiss call after this block runs on success and failure alike, so
                    // onDismiss always follows and picks its message from that flag.
                    Log.e("LIB", "LIB Error loading data");
                    e.printStackTrace();
                    noValidZip = true;
                }
                //dismiss the dialog when extraction is completed
                progressDialog.dismiss();
            }
        });
        t.start();

    }

    /**
     * calculate download progress status for progress dialog
     *
     * @return int with progress status 0...100
     */
    public int countProgress(int lenghtOfFile, int byteCount) {
        //download progress
        float progressFraction = ((float) byteCount / lenghtOfFile);
        // Example: 512 bytes of 2048 gives 0.25, returned as 25. A length of 0 with byteCount 0
        // gives NaN, which Math.round turns into 0. An unknown length of -1 gives a negative
        // result.
        return Math.round(progressFraction * 100.0F);
    }

    /**
     * write input stream to file
     *
     * @param zentry
     * @param zipstream
     * @return number of bytes written to file
     */
    public int writeFile(ZipEntry zentry, ZipInputStream zipstream, String currentContentCode) {
        // Reads in 2048-byte chunks. ZipInputStream returns -1 at the end of the current entry,
        // not of the whole archive, so the loop copies exactly one entry.
        byte data[] = new byte[2048];
        int bytesRead;
        int byteCount = 0;
        try {
            final String mContentPath = mContext.getApplicationContext().getFilesDir() + "/" + currentContentCode + "/";
            //get complete target path for files
            String mExtractTargetFile = mContentPath + zentry.getName();
            File targetFile = new File(mExtractTargetFile);
            //skip entries that would be written outside the content directory
            if (!targetFile.getCanonicalPath().startsWith(new File(mContentPath).getCanonicalPath() + File.separator)) {
                Log.e("LIB", "LIB update invalid zip entry " + zentry.getName());
                return byteCount;
            }
            // Directory entries only create the folder and count no bytes.
            if (zentry.isDirectory()) {
                targetFile.mkdirs();
                return byteCount;
            }
            // Parent folders are created here because a file entry can arrive before, or without,
            // an entry for its directory.
            targetFile.getParentFile().mkdirs();
            //create fileoutput stream to copy file
            FileOutputStream fos = new FileOutputStream(targetFile, false);
            try {
                while ((bytesRead = zipstream.read(data, 0, data.length)) != -1) {
                    byteCount += bytesRead;
                    fos.write(data, 0, bytesRead);
                }
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception t) {
            Log.e("LIB", "LIB update Error unzip ");
            t.printStackTrace();
            noValidZip = true;
        }
        return byteCount;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // The progress dialog is the only dialog given this listener, so its dismissal marks the
        // check as finished.
        onUpdateCheck = false;
        if (noValidZip) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // Both result dialogs use this class as their button listener, so pressing their
            // button restarts the app whether or not extraction succeeded.
            builder.setMessage(mContext.getString(R.string.no_connection)).setCancelable(false).setPositiveButton("Ok", this);
            alert = builder.create();
            alert.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(mCurrentPostMessage).setCancelable(false)
                    .setPositiveButton(R.string.travel_content_loaded_next, this);
            alert = builder.create();
            alert.show();

        }

    }

    /**
     * Entity references are kept as nodes instead of being expanded. Malformed XML throws, so a
     * reply that parses always yields a Document.
     */
    public static Document loadXMLFromString(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        return doc;
    }

    /**
     * Returns the body with its line breaks dropped, because readLine strips them, or null on any
     * failure. An empty body gives an empty string.
     */
    private String callUrl(String url) {
        String response = "";
        try {
            URL url_conn = new URL(url);
            URLConnection tc = url_conn.openConnection();
            // Connect and read timeouts are both 8000 ms, so a silent server fails the request
            // instead of holding the worker indefinitely.
            tc.setReadTimeout(8000);
            tc.setConnectTimeout(8000);
            BufferedReader in = new BufferedReader(new InputStreamReader(tc.getInputStream()));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    response += line;
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.d("Error", "lib update Internet Connection " + e.getClass().toString() + e.getMessage());
            // Clears the busy flag so another check can start. The connection error popup appears
            // only when a wait dialog marks a manual check.
            onUpdateCheck = false;
            if (waitDialog != null) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showInfoPopup(mContext.getString(R.string.no_connection));
                    }
                });
            }
            return null;
        }
        return response;
    }

    /**
     * Returns the installed package's versionCode, or 0 if it cannot be read.
     */
    public int getVersion() {
        int v = 0;
        try {
            v = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
        return v;
    }

    /**
     * Runs on the UI thread. Ok starts the download. Cancel, added only when cancelable is true,
     * sets noMoreCheck so this instance never checks again.
     */
    public void showUpdatePopup(String message, final String pUdateURL, final String pCurrentContentCode, boolean cancelable, final String updateStatus) {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getUpdateContent(pUdateURL, pCurrentContentCode);
            }
        });
        if (cancelable) {
            builder.setNegativeButton(R.string.my_guide_send_cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onUpdateCheck = false;
                    noMoreCheck = true;
                }
            });
        }
        alert = builder.create();

        if (!stopThread) {
            alert.show();
        }
    }

    public void showInfoPopup(String message) {
        if (waitDialog != null) {
            waitDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Ok only closes the popup and changes no state.
        builder.setMessage(message).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert = builder.create();
        alert.show();
    }

    /**
     * Shared button handler for the dialogs shown after extraction. It starts the splash screen
     * with a Reload extra and FLAG_ACTIVITY_CLEAR_TOP, so activities above it in the task are
     * closed and the content is loaded again.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        //restart application
        Intent closeActivity = new Intent(mContext.getApplicationContext(), SplashActivity.class);
        closeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        closeActivity.putExtra("Reload", mContext.getString(R.string.reload_app));
        // Takes the splash class's simple name with its leading dot, e.g. ".SplashActivity", and
        // places it in the running app's package. An app whose package differs from this class's
        // package therefore starts its own activity of that name.
        String reloadActivity = closeActivity.getComponent().getClassName().substring(closeActivity.getComponent().getClassName().lastIndexOf("."));
        closeActivity.setClassName(mContext.getPackageName(), mContext.getPackageName() + reloadActivity);
        Log.d("Lid", "Lib update restart with " + reloadActivity);
        // If the app's package has no such activity, startActivity throws and the intent is
        // rebuilt to target SplashActivity directly.
        try {
            mContext.startActivity(closeActivity);
        } catch(Exception e) {
            closeActivity = new Intent(mContext.getApplicationContext(), SplashActivity.class);
            closeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            closeActivity.putExtra("Reload", mContext.getString(R.string.reload_app));
            mContext.startActivity(closeActivity);    
        }
    }

    /**
     * Copies each direct child of startDir into target using copy. A missing source counts as
     * success. A failure to create target or to copy any child returns false, and files already
     * copied stay in place.
     */
    public boolean copyAllFiles(String startDir, String target) {
        File sourceLocation = new File(startDir);
        File targetLocation = new File(target);
        if (!sourceLocation.exists()) {
            return true;
        }
        if (!targetLocation.exists() && !targetLocation.mkdirs()) {
            return false;
        }
        File[] files = sourceLocation.listFiles();
        for (int i = 0; i < files.length; i++) {
            try {
                copy(files[i], targetLocation);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Writes src into target under the same name, replacing any existing file. Both streams are
     * closed in finally blocks even when a read or write fails.
     */
    private static void copy(File src, File target) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            File f2 = new File(target.getPath() + "/" + src.getName());
            OutputStream out = new FileOutputStream(f2);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file and, with a non-empty buffer, never 0, so the > 0
                // test ends the loop exactly at end of input.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
