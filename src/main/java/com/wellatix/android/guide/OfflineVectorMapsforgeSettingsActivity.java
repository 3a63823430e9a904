/*
 * Downloads the zipped offline map for the current destination, unpacks it into a map directory on
 * external storage, and records the result in the travel-content repository, where it can later be
 * switched on or off or deleted. init builds the server URL from a string resource plus the
 * destination code and hides or shows the download button depending on whether the first stored
 * item has a type. A download click leads to getContent, either directly or after the permission
 * grant arrives in onRequestPermissionsResult. getContent runs a worker thread that streams the
 * file to a .tmp file, renames it to .zip, calls unpackZip and dismisses the progress dialog.
 * onDismiss then shows a result alert, and its OK button reaches onClick(DialogInterface,int),
 * which saves the map state. The worker thread and the UI thread share the progress counters and
 * the flags noValidFile and userCancel.
 */
package com.wellatix.android.guide;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wellatix.android.guide.helper.FooterHelper;
import com.wellatix.android.guide.helper.MenuActionsHelper;
import com.wellatix.android.guide.menuadapter.MenuScreen2Adapter;
import com.wellatix.android.guide.tlc.TravelContent;
import com.wellatix.android.guide.tlc.TravelContentRepository;
import com.wellatix.android.guide.tlc.TravelItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class OfflineVectorMapsforgeSettingsActivity extends Activity implements DialogInterface.OnClickListener, View.OnClickListener, DialogInterface.OnDismissListener {

    private static final int SELECT_DESCRIPTION = 1;
    private static final int SELECT_IMAGE = 2;

    private String mCatName;
    String mImageName;
    public String mTitle;
    String mMailFrom;
    String mMailTo;
    String mMessage;
    String[] countries_codes;
    private String agbLink;
    private String session_id;
    private String destinationCode;
    private String textForDialog;
    private boolean mSearchEnabled;
    private boolean mFastScrollEnabled;
    private boolean mLocationEnabled;
    private final Map<TravelItem, Intent> mContextMap = new HashMap<TravelItem, Intent>();
    /**
     * Read from the "offlinemap" entry, or from the bundled raw resource when that entry is empty.
     * A non-null type on its first item is how init recognises an already downloaded map, and
     * onClick(DialogInterface,int) writes it back to both repository entries.
     */
    TravelContent mTravelContent = null;
    final List<String> StringListe = new LinkedList<String>();
    private ListView aListView;
    private MenuScreen2Adapter mListAdapter;

    private TravelItem mIntroItem;

    private ProgressDialog dialog;
    AlertDialog alert;


    /**
     * Created with the activity on the main thread, so Runnables posted from the download thread
     * run there and may touch the progress dialog.
     */
    private Handler mHandler = new Handler();
    /**
     * Counts whole megabytes processed. mProgressStatusBevor keeps the last value posted, so the
     * dialog only updates when the megabyte count rises. For example, after 2,500,000 bytes the
     * status is 2, and the next post happens once 3,000,000 bytes are passed.
     */
    int mProgressStatusBevor = 0;
    int mProgressStatus = 0;
    int mFullFileSize = 0;

    /**
     * noValidFile is set by the worker when the content length is below 1000 or when an exception
     * occurs. onDismiss reads it to pick the alert, and onClick(DialogInterface,int) reads it to
     * decide whether to save; it is reset to false only in that method's error branch. userCancel
     * is set by the dialog's cancel button and polled after every downloaded chunk.
     */
    boolean sendingOK = true;
    int itemCount = 0;
    boolean noValidFile = false;
    boolean noInternet = false;
    boolean userCancel = false;

   /**
    * The base URL with the destination code and a slash appended by init. For example, "<base>"
    * and code "abc" give "<base>abc/".
    */
   private String serverUrl;

    private String fileUrl = null;
    ProgressDialog progressDialog;
    /**
     * The two request codes separate the request made at startup from the one made by the download
     * button, so that only a grant for the second one goes on to start getContent.
     */
    private static final int PERMISSION_REQUEST_CODE = 32123;
    private static final int PERMISSION_REQUEST_CODE_DOWNLOAD = 432123;



    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runtime permission requests exist only from API 23 on. The request is asynchronous, so
        // onCreate carries on while the system dialog is shown.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (!checkPermission()) {
                requestPermission(false);
            }
        }
        // Window features have to be requested before setContentView, which is called later inside
        // init.
        if (getString(R.string.hide_title).equals("yes")) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        getIntent().getExtras();
        mTitle = getString(R.string.offlinemaps_headline);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setTitle(mTitle);
        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        init();
    }


    @Override
    public boolean onMenuItemSelected(int id, MenuItem menuItem) {
        // Hands every menu selection to the helper and returns true to mark it as consumed.
        MenuActionsHelper.onSelect(this, menuItem);
        return true;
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
        serverUrl = getString(R.string.url_offline_vector_maps);

        // If getCode throws, serverUrl keeps only the resource value without the code, and
        // destinationCode stays null.
        try {

            destinationCode = TravelContentRepository.getCode(this);
            this.serverUrl = this.serverUrl+destinationCode+"/";

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The layout has to be set before loadTlc, because loadTlc looks up maps_exists and the
        // toggle button.
        setContentView(R.layout.main_offline_settings);

        loadTlc();
        // This step and the steps that follow need at least one travel item; with an empty list,
        // get(0) throws IndexOutOfBoundsException.
        List<TravelItem> all = mTravelContent.getTravelItems();
        Log.d("OfflineSettingsActivity", "OfflineMaps mTravelContent.getTravelItems().get(0) " + mTravelContent.getTravelItems().get(0).toString());

        Button but1 = (Button) findViewById(R.id.offlinemap_download_1);

        but1.setText(mTravelContent.getTravelItems().get(0).getDescription());
        but1.setOnClickListener(this);

        Button bb = null;
        boolean mapExists = false;
        // a set type marks the map as already downloaded
        if (all.get(0).getType() != null) {
            bb = (Button) findViewById(R.id.offlinemap_download_1);
            bb.setEnabled(false);
            bb.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.offline_settings_description)).setVisibility(View.GONE);
            mapExists = true;
        }


        // The "map exists" panel stays visible only when the first item has a type.
        if (!mapExists) {
            findViewById(R.id.maps_exists).setVisibility(View.GONE);
        }

    }


    /**
     * A ViewStub can be inflated once, after which it is removed from the hierarchy, so a second
     * call would no longer find footer_stub.
     */
    public void initFooter() {
        final ViewStub footer_stub = (ViewStub) findViewById(R.id.footer_stub);
        footer_stub.setLayoutResource(R.layout.footer_text);
        final View footer = footer_stub.inflate();
        ((TextView) footer.findViewById(R.id.footer_text)).setText(mTitle);

        FooterHelper.adaptHome(this, footer);
    }


    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.offlinemap_download_1) {
            // The URL uses a freshly read destination code, while the file names in getContent use
            // destinationCode as it was cached by init.
            fileUrl = this.serverUrl+"android_map_"+TravelContentRepository.getCode(this)+".zip";
            itemCount = 0;
            // Without permission, the download resumes from onRequestPermissionsResult under
            // PERMISSION_REQUEST_CODE_DOWNLOAD once it is granted.
            if (checkPermission()) {

                getContent();
            } else {
                requestPermission(true);
            }
        }
    }


    /**
     * Returns false when the service is missing, when there is no active network, or when the
     * lookup throws. A network that is still connecting counts as online.
     */
    public boolean isOnline() {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMgr == null) {
                return false;
            }
            if (conMgr.getActiveNetworkInfo() == null) {
                return false;
            }
            return conMgr.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception e) {
            Log.d("OfflineSettingsAction", "no connection available: "+e.getMessage());
            return false;
        }
    }


    public void getContent() {
        // The early return shows no dialog, so onDismiss does not run for this case.
        if (!isOnline()) {
            final Toast toast = Toast.makeText(this, "Internet Problem", Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        progressDialog.setMessage(getString(R.string.p_data_load));
        // Back cannot close the dialog. Closing happens only through the cancel button or the
        // worker's dismiss, and both of these reach onDismiss through the listener.
        progressDialog.setCancelable(false);
        progressDialog.setOnDismissListener(this);
        userCancel = false;

        // Pressing a dialog button also dismisses the dialog. onDismiss sees userCancel and
        // returns, and the worker notices the flag at its next chunk and cleans up.
        progressDialog.setButton(getString(R.string.offlinemaps_download_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface aI, int which) {
                        userCancel = true;
                    }
                });

        progressDialog.show();
        Log.d("OfflineSettingsActivity", "Offmaps serverUrl " + fileUrl);
        // Network and file I/O run on this worker thread rather than the UI thread. UI updates
        // from here go through mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(fileUrl);
                    File file;
                    File sdCard = Environment.getExternalStorageDirectory();
                    File dir = new File(sdCard.getAbsolutePath() + "/" + getString(R.string.map_dir));
                    file = new File(dir, "android_map_" + destinationCode + ".zip");
                    // The .zip, the unpacked .map and the temporary .tmp file all share the name
                    // "android_map_<code>" inside the map directory.
                    File fileMap = new File(dir, "android_map_" + destinationCode + ".map");
                    // A download happens only when neither the zip nor the map exists. If a zip
                    // exists but no map, that zip is unpacked without downloading again. If the
                    // map exists, nothing is unpacked, any leftover zip is deleted, and the dialog
                    // is simply dismissed.
                    if (!file.exists() && !fileMap.exists()) {
                        Log.d("OffmapsSetting", "Path "+dir.getPath());
                        // mkdirs also returns false when the directory already exists, so this log
                        // does not by itself mean a failure.
                        boolean dirCreated = dir.mkdirs();
                        if (!dirCreated) Log.d("OffmapsSetting", "Offmaps DirCreated: "+dirCreated);
                        HttpURLConnection c = (HttpURLConnection) url.openConnection();
                        c.setRequestMethod("GET");
                        c.setDoOutput(false);
                        c.connect();

                        // Data goes to .tmp first, so an interrupted transfer does not leave a
                        // file under the .zip name that the existence check treats as complete.
                        FileOutputStream fos = new FileOutputStream(new File(dir, "/android_map_" + destinationCode + ".tmp"));

                        InputStream is = null;
                        try {
                        is = c.getInputStream();
                        // getContentLength returns -1 when the length is unknown, which gives a
                        // maximum of 0 and also triggers the invalid flag below. A
                        // 250,000,000-byte file gives a maximum of 250.
                        int fullSize = c.getContentLength();
                        mFullFileSize = fullSize;
                        // progress is counted in megabytes
                        progressDialog.setMax(fullSize/1000000);
                        // Anything under 1000 bytes is flagged invalid. The download and unpacking
                        // still run, but onDismiss then shows the error alert and nothing is
                        // saved.
                        if (fullSize <1000) noValidFile = true;
                        Log.d("OfflineSettingsActivity", "Offmaps fullsize "+fullSize);
                        byte[] buffer = new byte[1024];
                        int len1 = 0;
                        int count = 0;
                        while ((len1 = is.read(buffer)) > 0) {
                            fos.write(buffer, 0, len1);
                            count += len1;
                            // On cancel, the streams are closed, the counters reset and the .tmp
                            // file deleted. The method then returns before dismiss, because the
                            // button has already dismissed the dialog.
                            if (userCancel == true) {
                                fos.close();
                                is.close();
                                c.disconnect();
                                mProgressStatus = 0;
                                mProgressStatusBevor = 0;
                                new File(dir, "android_map_"+destinationCode+".tmp").delete();
                                return;
                            }
                            mProgressStatus = count/1000000;
                            if (mProgressStatus >mProgressStatusBevor) {
                                mProgressStatusBevor = mProgressStatus;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        progressDialog.setProgress(mProgressStatus);

                                    }
                                });
                            }
                        }
                        fos.close();
                        Log.d("OfflineSettingsActivity", "Offmaps loaded "+count);
                        } finally {
                            fos.close();
                            if (is != null) is.close();
                            c.disconnect();
                        }
                        // The rename to .zip happens only after the transfer has finished and the
                        // stream is closed.
                        File oldFile = new File(dir, "android_map_" + destinationCode + ".tmp");
                        oldFile.renameTo(file);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setMessage(getString(R.string.p_data_extract));
                            }
                        });

                    }
                    // Unpacking runs only when no .map file exists yet. Afterwards the zip is
                    // deleted, so only the extracted files remain. If unpackZip throws, the catch
                    // below sets noValidFile and the zip is kept.
                    if (!fileMap.exists()) {
                        unpackZip(progressDialog, dir.getPath() + "/", "android_map_" + destinationCode + ".zip");
                    }
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    noValidFile = true;
                }

                // Dismissing the dialog fires onDismiss, which shows the result alert.
                progressDialog.dismiss();
            }
        }).start();


    }

    /**
     * Returns a rounded percentage; for example, count 25 of full 200 gives 12.5, which rounds to
     * 13. With full 0 the float division gives Infinity (which rounds to Integer.MAX_VALUE) or,
     * when count is also 0, NaN (which rounds to 0).
     */
    public int countProgress(int full, int count) {

        float prozent = (float) count / full * 100;
        return Math.round(prozent);
    }


  @Override
  public void onDismiss(DialogInterface dial) {

        // A cancelled download shows no alert at all.
        if (userCancel) return;

        // Restarts at SplashActivity with an "Internet" extra and no history entry, using the
        // application context.
        if (noInternet) {
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            intent.putExtra("Internet", "Internet Problem");
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            getApplicationContext().startActivity(intent);
        } else {

            // Both alerts use this activity as their button listener, so OK in either case reaches
            // onClick(DialogInterface,int), which then branches on noValidFile.
            if (noValidFile) {
                AlertDialog.Builder builder = new AlertDialog.Builder(OfflineVectorMapsforgeSettingsActivity.this);
                builder.setMessage("Technischer Fehler F6")
                        .setCancelable(false)
                        .setPositiveButton("Ok", OfflineVectorMapsforgeSettingsActivity.this);
                alert = builder.create();
                alert.show();

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(OfflineVectorMapsforgeSettingsActivity.this);
            builder.setMessage(R.string.offlinemaps_loaded)
                    .setCancelable(false)
                    .setPositiveButton("Ok", OfflineVectorMapsforgeSettingsActivity.this);
            alert = builder.create();
            alert.show();


        }
    }
    }


    @Override
    public void onClick(DialogInterface arg0, int arg1) {


        // On success, the item with code "1" gets type "1", which is the marker init checks, the
        // download button is hidden, and both repository entries are written. On failure, the flag
        // is cleared so the next attempt starts clean.
        if (noValidFile == false) {
            Log.d("OfflineSettingsAction", "OfflineMaps save offmaps in onClick(DialogInterface arg0, int arg1)");
            try {
                // If no item has code "1", get(0) throws, and the catch below logs the error and
                // skips every later step.
                TravelItem item = mTravelContent.getTravelItemsFromCode(new String[]{"1"}).get(0);
                item.setType("1");
                Log.d("OfflineSettingsActivity", "OfflineMaps save " + item.toString());
                Button bb;
                // itemCount is set to 0 by each download click in onClick(View).
                if (itemCount == 0) {

                    Log.d("OfflineSettingsActivity", "OfflineMaps save itemCount == 0");
                    bb = (Button) findViewById(R.id.offlinemap_download_1);
                    bb.setEnabled(false);
                    bb.setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.offline_settings_description)).setVisibility(View.GONE);
                }

                // "isOffmap" marks offline maps as active (the toggle state). "offlinemap" keeps
                // the item list with its new type, so the next init hides the download button.
                TravelContentRepository.writeContent(this, "isOffmap", mTravelContent);
                TravelContentRepository.writeContent(this, "offlinemap", mTravelContent);

                ToggleButton bt = (ToggleButton) findViewById(R.id.offline_togglebutton);
                bt.setChecked(true);

                findViewById(R.id.maps_exists).setVisibility(View.VISIBLE);
                FooterHelper.showHome(this);


            } catch (Exception e) {
                Log.e(getClass().getName(), "Offmap failed to write isOffmap", e);
            }

        } else {
            Log.d("OfflineSettingsAction", "Offmap error, dont save");
            noValidFile = false;
        }

    }


    /**
     * Falls back to the bundled raw resource when the stored list is null or empty, and hides the
     * "map exists" panel in that case. Every item's headline is then set to "hl", and the toggle
     * is checked when the "isOffmap" entry holds at least one item.
     */
    private void loadTlc() {
        try {
            mTravelContent = TravelContentRepository.readContent(this, "offlinemap");

            if (mTravelContent.getTravelItems() == null || mTravelContent.getTravelItems().size() == 0) {
                Log.d("OfflineSettingsActivity", "OfflineMaps loadTlc generic");
                mTravelContent = TravelContentRepository.readContent(getResources(), R.raw.offlinemap, null);
                findViewById(R.id.maps_exists).setVisibility(View.GONE);
            }

            List<TravelItem> travelItems = mTravelContent.getTravelItems();
            for (int i = 0; i < travelItems.size(); i++) {
                travelItems.get(i).setHeadline("hl");
            }

            // The nested try makes sure that a failed "isOffmap" read does not throw away the
            // content already loaded.
            try {
                TravelContent offmapContent = TravelContentRepository.readContent(this, "isOffmap");
                if (offmapContent != null) {
                    if (offmapContent.getTravelItems() != null) {
                        if (offmapContent.getTravelItems().size() >0) {
                            ToggleButton bt = (ToggleButton) findViewById(R.id.offline_togglebutton);
                            bt.setChecked(true);
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
                } catch (Exception e) {
                    e.printStackTrace();
                }
    }


    /**
     * Public with a single View parameter, which is the signature layout XML onClick attributes
     * need; it only asks for confirmation.
     */
    public  void onDeleteClicked(View v) {
        deleteEntryConfirm();
    }


    /**
     * Deletes the .map and .zip files named after the destinationCode cached by init, removes both
     * repository entries, refreshes the home footer and closes the activity.
     */
    private void deleteMapData() {
        File file;
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File (sdCard.getAbsolutePath() + "/"+getString(R.string.map_dir));
        File file2;
        file = new File(dir, "android_map_"+ destinationCode +".map");
        file2 = new File(dir, "android_map_"+destinationCode+".zip");
        file.delete();
        TravelContentRepository.deleteContent(this, "isOffmap");
        TravelContentRepository.deleteContent(this, "offlinemap");
        file2.delete();
        FooterHelper.showHome(this);
        finish();
    }

    /**
     * "Yes" runs deleteMapData. "No" only cancels the dialog. These listeners are separate from
     * the activity's own onClick, so the download-result logic is not triggered.
     */
    private void deleteEntryConfirm() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.offlinemaps_delete_map_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                deleteMapData();
                            }
                        })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Switching on writes the current content as "isOffmap", and switching off deletes that entry.
     * The activity closes only when the change succeeded; otherwise an error toast is shown.
     */
    public void onToggleClicked(View view) {
        boolean on = ((ToggleButton) view).isChecked();

        if (on) {
            try {
                TravelContentRepository.writeContent(this, "isOffmap", mTravelContent);
                Toast.makeText(this, R.string.offlinemaps_active, Toast.LENGTH_SHORT).show();
                FooterHelper.showHome(this);
                finish();
            } catch (Exception e) {
                final Toast toast = Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG);
                toast.show();
                e.printStackTrace();
            }

        } else {

            if (TravelContentRepository.deleteContent(this, "isOffmap")) {
                Toast.makeText(this, R.string.offlinemaps_inactive, Toast.LENGTH_SHORT).show();
                FooterHelper.showHome(this);
                finish();
            } else {
                final Toast toast = Toast.makeText(this, R.string.error_occurred, Toast.LENGTH_LONG);
                toast.show();
            }

        }


    }


    /**
     * Extracts every entry under the canonical form of path, resolving each name through
     * entryFile. Progress is reported per entry in megabytes, starting from counters reset to 0.
     */
    private void unpackZip(final ProgressDialog progressDialog, String path, String zipname)
            throws Exception {
        InputStream is;
        ZipInputStream zis;
        String filename;
        // dir.getPath() already ends with "/", so this gives a double separator, which
        // getCanonicalFile removes for base.
        path += "/";
        File p = new File(path);
        p.mkdirs();
        File base = p.getCanonicalFile();
        is = new FileInputStream(path + zipname);
        zis = new ZipInputStream(new BufferedInputStream(is));
        ZipEntry ze;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        mProgressStatus = 0;
        mProgressStatusBevor = 0;

        try {
        while ((ze = zis.getNextEntry()) != null) {
            // The cast comes before the division, so a size above Integer.MAX_VALUE wraps before
            // scaling. An unknown size (-1) gives 0.
            int zeSize = (int) ze.getSize()/1000000;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(getString(R.string.p_data_extract));
                    progressDialog.setMax(zeSize);
                    progressDialog.setProgress(1);
                }
            });
            filename = ze.getName();
            if (ze.isDirectory()) {
                // Directory entries also pass through entryFile, so they are created only inside
                // base.
                File cd = entryFile(base, filename);
                cd.mkdirs();
                zis.closeEntry();
                continue;
            }
            final FileOutputStream fout = new FileOutputStream(entryFile(base, filename));
            try {
            int size = 0;
            // baos holds exactly one chunk at a time: it is filled, written to the file, then
            // reset at the end of the loop.
            while ((count = zis.read(buffer)) != -1) {
                size += count;
                baos.write(buffer, 0, count);
                fout.write(baos.toByteArray());

                // mProgressStatusBevor is reset only at the start of unpackZip. For a later entry,
                // updates therefore resume only once its megabyte count passes the highest value
                // reached so far.
                mProgressStatus = size/1000000;
                if (mProgressStatus > mProgressStatusBevor) {
                    mProgressStatusBevor = mProgressStatus;
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            progressDialog.setProgress(mProgressStatus);
                        }
                    });

                }
                baos.reset();
            }
            } finally {
                fout.close();
            }
            zis.closeEntry();

        }
        } finally {
            zis.close();
        }
        baos.close();

    }

    /**
     * Resolves the name to a canonical file and rejects anything that is neither base itself nor
     * below it. For example, "../x.map" throws IOException, which reaches getContent's catch and
     * sets noValidFile. Adding the separator prevents a sibling such as "/maps2" from matching the
     * base "/maps".
     */
    private File entryFile(File base, String name) throws IOException {
        File f = new File(base, name).getCanonicalFile();
        if (!f.equals(base) && !f.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + name);
        }
        return f;
    }


    private boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestPermission(boolean downloadButton) {

        if(downloadButton) {
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_DOWNLOAD);

            return;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            return;
        }

    }

    /**
     * An empty grantResults array, which happens when the request is interrupted, is treated as a
     * denial. Only the download request code goes on to start getContent; the startup code only
     * logs the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_DOWNLOAD:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.e("value", "Permission Granted, Now you can use local drive .");
                    getContent();

                } else {
                    Toast.makeText(this, R.string.offmaps_storage_required, Toast.LENGTH_LONG).show();

                    Log.e("value", "Permission Denied, You cannot use local drive .");
                }
                break;
            case PERMISSION_REQUEST_CODE:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("value", "Permission Granted, Now you can use local drive .");
                } else {
                    Log.e("value", "Permission Denied, You cannot use local drive .");
                }

                break;
        }
    }

}
