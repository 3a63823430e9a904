/*
 * Shows the page named by the "web_url" extra in an embedded WebView with JavaScript and an app
 * cache enabled, but only after a connectivity check; when offline it shows a dialog that closes
 * the activity. MyWebClient takes over every navigation. Custom-scheme action URLs become native
 * dialogs and may set the activity result, http links are loaded again in the same view, and any
 * other URL, load error or SSL error ends in a dialog that finishes the activity.
 * MyWebChromeClient turns page alerts into native dialogs and copies the page title to the action
 * bar or the header view. The page stays hidden from onPageStarted until onPageFinished while a
 * progress indicator spins.
 */
package com.wellatix.android.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.wellatix.android.guide.gttg.TTG_App;
import com.wellatix.android.guide.helper.MenuHelper;
import com.wellatix.android.guide.helper.TabletHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebActivityLight extends Activity {

    /**
     * Result codes passed to setResult when the page reports registration or logout; a login
     * reports RESULT_OK instead.
     */
    public static final int RESULT_REGISTERED = 102;
    public static final int RESULT_LOGOUT = 101;
    public String mUrl;
    WebView mMyWebView;
    MyWebClient mMyWebClient;
    MyWebChromeClient mMyWebChromeClient;
    /**
     * Set to this in the constructor so the inner client classes can build dialogs against the
     * activity.
     */
    final Context mContext;
    /**
     * Assigned only when the layout header is kept (API 11 or lower, or a tablet); with the action
     * bar this stays null and the title goes to the action bar.
     */
    TextView mTitle;
    /**
     * Matched by prefix with startsWith, so any parameters that follow the action still match.
     */
    private final String ACTION_LOGIN = "wellatix://?action=login";
    private final String ACTION_LOGOUT = "wellatix://?action=logout";
    private final String ACTION_POPUP = "wellatix://?action=popup";
    private final String ACTION_REGISTERED = "wellatix://?action=registered";
    private final String ACTION_WEBBACK = "wellatix://?action=webback";
    private final String ACTION_CLOSEVIEW = "wellatix://?action=closeview";

    public WebActivityLight() {
        mContext = this;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.web_view_light);
        setProgressBarIndeterminateVisibility(true);

        // On phones above API 11 the action bar takes over from the layout header, so the header
        // is hidden.
        if (Build.VERSION.SDK_INT > 11 && !TabletHelper.isTablet(this)) {
            findViewById(R.id.header).setVisibility(View.GONE);
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_bg)));
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            mTitle = (TextView) findViewById(R.id.title);
        }

        Bundle bundle = getIntent().getExtras();
        // Precondition: the launching intent must carry extras, because getExtras is dereferenced
        // without a check.
        mUrl = bundle.getString("web_url");

        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up navigation starts the activity returned by MenuHelper with CLEAR_TOP, using its
        // simple class name re-rooted under this app's package. If that fails it retries the plain
        // component, and if that fails too it logs and tries the re-rooted name again.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, MenuHelper.getStartActivity(this));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // For the component "a.b.StartActivity", lastIndexOf gives ".StartActivity", so the
            // target becomes getPackageName() + ".StartActivity".
            String classNameFor = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));

            intent.setClassName(getPackageName(), getPackageName() + classNameFor);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                startActivity(intent);
            } catch (Exception e) {
                try {
                    intent = new Intent(this, MenuHelper.getStartActivity(this));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } catch (Exception ex) {
                    classNameFor = intent.getComponent().getClassName().substring(intent.getComponent().getClassName().lastIndexOf("."));
                    Log.e("Package", "classNameFor Intent: " + classNameFor);
                    intent.setClassName(getPackageName(), getPackageName() + classNameFor);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        }
        // Reached for every item, including home, so the return value always comes from the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    protected void init() {
        // When offline the WebView is never set up and mMyWebView stays null, which onBackPressed
        // checks before using it.
        if (!isOnline()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.no_connection));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        } else {
            mMyWebView = (WebView) findViewById(R.id.webview);

            mMyWebClient = new MyWebClient();
            mMyWebView.setWebViewClient(mMyWebClient);

            mMyWebView.setWebChromeClient(new MyWebChromeClient());

            WebSettings webSettings = mMyWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(false);

            if (Build.VERSION.SDK_INT > 11) {
                webSettings.setDisplayZoomControls(false);
            }

            webSettings.setUseWideViewPort(true);

            // 8 * 1024 * 1024 = 8,388,608 bytes, and the password setting is changed only on those
            // older API levels.
            if (Build.VERSION.SDK_INT < 18) {
                //deprecated in API 18.
                webSettings.setAppCacheMaxSize(8 * 1024 * 1024);

                webSettings.setSavePassword(false);
            }

            // Keeps the WebView app cache inside the app's private cache directory.
            webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
            webSettings.setAllowFileAccess(true);
            webSettings.setAppCacheEnabled(true);

            mMyWebView.loadUrl(mUrl);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and leaves the activity only when there is no
        // earlier page.
        if (mMyWebView != null && mMyWebView.canGoBack()) {
            mMyWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no network, so both the null case and a
        // network that is not connected count as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(mContext)
                    .setMessage(message)
                    .setPositiveButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            }
                    )
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Empty titles are skipped; the shown text is read back from view.getTitle rather than
            // the parameter.
            if (!TextUtils.isEmpty(title)) {
                if (Build.VERSION.SDK_INT > 11 && !TabletHelper.isTablet(getApplicationContext())) {
                    setTitle(view.getTitle());
                } else {
                    mTitle.setText(view.getTitle());
                }
            }
        }
    }

    public class MyWebClient extends WebViewClient {

        boolean stop = true;

        /* (non-Javadoc)
         * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
         */
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Any load error closes the activity once OK is tapped; the suffix tells this case
            // apart from SSL1 and ECM1.
            showPopup(mContext.getString(R.string.error_occurred) + " - ERC1", true);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError e) {
            // Cancelling stops the load of the page with the certificate error before the closing
            // dialog appears.
            handler.cancel();
            showPopup(mContext.getString(R.string.error_occurred) + " - SSL1", true);
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setProgressBarIndeterminateVisibility(true);
            setProgressBarVisibility(true);
            // The view is hidden during each load and made visible again in onPageFinished.
            view.setVisibility(View.INVISIBLE);
        }

        /**
         * The message is URL-decoded as UTF-8, so "Thanks%21+all" shows as "Thanks! all"; if
         * decoding throws, the raw text is kept. pForceFinish decides whether OK also finishes the
         * activity.
         */
        private void showPopup(String pMessage, final boolean pForceFinish) {
            String message = pMessage;
            try {
                message = URLDecoder.decode(pMessage, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
            adb.setMessage(message)
                    .setPositiveButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (pForceFinish)
                                        finish();
                                }
                            }
                    )
                    .setCancelable(false)
                    .create()
                    .show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returns true for every URL, so the WebView never navigates on its own and even http
            // links go through loadUrl. For login, everything from the first '&' is saved:
            // "…action=login&u=7&t=a" saves "&u=7&t=a", and with no '&' it saves "".
            if (url.startsWith(ACTION_LOGIN)) {
                int amp = url.indexOf("&");
                String userUrlParams = amp >= 0 ? url.substring(amp) : "";
                TTG_App.saveProp(getApplicationContext(), TTG_App.PROP_COMMENTS_IS_USER_LOGGED_IN, "true");
                TTG_App.saveProp(getApplicationContext(), TTG_App.PROP_COMMENTS_USER_URL_PARA, userUrlParams);
                setResult(RESULT_OK);
                showPopup(getString(R.string.comments_login_success), true);
            } else if (url.startsWith(ACTION_REGISTERED)) {
                // 9 is the length of "&message=", so the substring starts just after that marker;
                // for a URL ending "&message=Done%21" the popup shows "Done!".
                int i = url.indexOf("&message=") + 9;
                String message = url.substring(i);
                setResult(RESULT_REGISTERED);
                showPopup(message, true);
            } else if (url.startsWith(ACTION_LOGOUT)) {
                int i = url.indexOf("&message=") + 9;
                String message = url.substring(i);
                setResult(RESULT_LOGOUT);
                showPopup(message, true);
            } else if (url.startsWith(ACTION_POPUP)) {
                int i = url.indexOf("&message=") + 9;
                String message = url.substring(i);
                showPopup(message, false);
            } else if (url.startsWith(ACTION_WEBBACK)) {
                int i = url.indexOf("&message=") + 9;
                String message = url.substring(i);
                showPopup(message, false);
                view.goBack();
            } else if (url.startsWith(ACTION_CLOSEVIEW)) {
                // Closes the activity after OK without setting a result.
                int i = url.indexOf("&message=") + 9;
                String message = url.substring(i);
                showPopup(message, true);
            } else if (!url.startsWith("http")) {
                showPopup(mContext.getString(R.string.error_occurred) + " - ECM1", true);
            } else {
                mMyWebView.loadUrl(url);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Shows the page again once loading ends and stops the progress indicators.
            view.setVisibility(View.VISIBLE);
            setProgressBarIndeterminateVisibility(false);
            setProgressBarVisibility(false);

        }

    }


}
