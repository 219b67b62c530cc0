/*
 * Shows one store web page in a WebView and relays events between the app and that page.
 * newInstance stores the page name and title resource id; onCreate reads them and sets the title;
 * onCreateView configures the WebView, attaches the JavaScript handler and loads the page URL.
 * Once onPageReady registers the receiver, local broadcasts about downloads, installs, removals
 * and login or logout are turned into JavaScript calls into the page, until onDestroy unregisters
 * it. A file upload from the page opens an image chooser with a camera option, and
 * onActivityResult hands the chosen or captured image back to the stored callback.
 */
package com.prilarel.vrstore.mainui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prilarel.vrstore.R;
import com.prilarel.vrstore.activities.NetworkErrorActivity;
import com.prilarel.vrstore.js.JavaScriptHandler;
import com.prilarel.vrstore.utils.UrlManager;

import java.io.File;

import timber.log.Timber;

public class MainWebviewFragment extends RootFragment {

    // the fragment initialization parameters
    protected static final String ARG_PAGE_NAME              = "page";
    protected static final String ARG_PAGE_TITLE             = "title";
    /**
     * Passed to startActivityForResult by the file chooser and matched again in onActivityResult
     * to recognise its result.
     */
    protected static final int    FILECHOOSER_RESULTCODE     = 2888;

    private String mPageName;
    private String mOriginalTitle;

    private WebView mWebview;

    /** File upload callback of the web page's file chooser */
    private ValueCallback<Uri> mUploadMessage;
    /** Target URI for a picture taken with the camera */
    private Uri mCapturedImageURI = null;

    /**
     * Set in onCreate, so onPageReady and onDestroy both depend on onCreate having run first.
     */
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Turns each app broadcast into a JavaScript call that only runs if the page has defined the
     * matching handler on window._fvas, so pages without a handler ignore it.
     */
    private BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive before onCreateView has created the WebView, and such
            // broadcasts are dropped.
            if (null == mWebview)
                return;

            if (intent.getAction().equals("com.prilarel.vrstore.PACKAGE_DOWNLOAD_PROGRESS")) {
                String packageId = intent.getStringExtra("packageId");
                // Missing extras default to progress 1 and a running download status.
                int progress = intent.getIntExtra("progress", 1);
                int status = intent.getIntExtra("status", DownloadManager.STATUS_RUNNING);
                // For packageId "p", progress 40 and STATUS_RUNNING (2), the page receives
                // onDownloadingProgress('p', 40, 2); the id is quoted as a string, while progress
                // and status are passed as numbers.
                String js = String.format("javascript:(function () {    if (typeof window._fvas === 'object' && typeof window._fvas.onDownloadingProgress === 'function') {         window._fvas.onDownloadingProgress('%s', %d, %d);     }})()", packageId, progress, status);
                mWebview.loadUrl(js);
            } else if (intent.getAction().equals("com.prilarel.vrstore.user_login")) {
                String js = String.format("javascript:(function () {    if (typeof window._fvas === 'object' && typeof window._fvas.onUserLogin === 'function') {         window._fvas.onUserLogin();     }})()");
                mWebview.loadUrl(js);
            } else if (intent.getAction().equals("com.prilarel.vrstore.user_logout")) {
                String js = String.format("javascript:(function () {    if (typeof window._fvas === 'object' && typeof window._fvas.onUserLogout === 'function') {         window._fvas.onUserLogout();     }})()");
                mWebview.loadUrl(js);
            } else {
                // Given the filter built in onPageReady, only the installed and removed actions
                // reach this branch, and they map to the statuses "installed" and "untouched".
                String packageId = intent.getStringExtra("packageId");
                String status = "";
                if (intent.getAction().equals("com.prilarel.vrstore.PACKAGE_INSTALLED")) {
                    status = "installed";
                } else if (intent.getAction().equals("com.prilarel.vrstore.PACKAGE_REMOVED")) {
                    status = "untouched";
                }
                String js = String.format("javascript:(function () {    if (typeof window._fvas === 'object' && typeof window._fvas.onPackageStatusUpdated === 'function') {         window._fvas.onPackageStatusUpdated('%s', '%s');     }})()", packageId, status);
                mWebview.loadUrl(js);
            }
        }
    };

    public MainWebviewFragment() {
    }

    /**
     * The title id is unboxed by putInt, so a null pageTitleStringId throws NullPointerException.
     */
    public static MainWebviewFragment newInstance(String pageName, Integer pageTitleStringId) {
        MainWebviewFragment fragment = new MainWebviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PAGE_NAME, pageName);
        args.putInt(ARG_PAGE_TITLE, pageTitleStringId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The page receives no native events until this registers the receiver. It needs
     * mBroadcastManager, which onCreate sets.
     */
    public void onPageReady()
    {
        IntentFilter iFilter = new IntentFilter("com.prilarel.vrstore.PACKAGE_DOWNLOAD_PROGRESS");
        iFilter.addAction("com.prilarel.vrstore.PACKAGE_INSTALLED");
        iFilter.addAction("com.prilarel.vrstore.PACKAGE_REMOVED");
        iFilter.addAction("com.prilarel.vrstore.user_login");
        iFilter.addAction("com.prilarel.vrstore.user_logout");
        mBroadcastManager.registerReceiver(downloadProgressReceiver, iFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPageName = getArguments().getString(ARG_PAGE_NAME);
            // The stored int is resolved as a string resource, so it must be a valid string id.
            mOriginalTitle = getString(getArguments().getInt(ARG_PAGE_TITLE));
            setTitle(mOriginalTitle);
        }

        mBroadcastManager = LocalBroadcastManager.getInstance(getContext());
    }

    @Override
    public void onDestroy(){
        mBroadcastManager.unregisterReceiver(downloadProgressReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_webview, container, false);
        contentView.setBackgroundColor(getResources().getColor(R.color.white));

        mWebview = (WebView) contentView.findViewById(R.id.webview);
        WebSettings settings = mWebview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);

        WebView.setWebContentsDebuggingEnabled(false);

        // shouldOverrideUrlLoading always returns true, so the WebView never navigates on its own:
        // store URLs are reloaded in place and every other URL goes to an external app through
        // ACTION_VIEW.
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // only the store's pages load here, where AndroidNativeAPI reaches them
                if (UrlManager.getInstance().isStoreUrl(url)) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only failures on the site's own pages replace the host activity with the network
                // error screen; failures on other URLs leave the page as it is.
                if (failingUrl.contains(".prilarel.com/site")) {
                    Intent intent = new Intent(getActivity(), NetworkErrorActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        mWebview.setWebChromeClient(new WebChromeClient() {
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                try{
                    File imageStorageDir = new File(
                            Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES)
                            , "vrstore");

                    if (!imageStorageDir.exists()) {
                        imageStorageDir.mkdirs();
                    }

                    // The current time in milliseconds gives each capture its own file name under
                    // Pictures/vrstore.
                    File file = new File(
                            imageStorageDir + File.separator + "IMG_"
                                    + String.valueOf(System.currentTimeMillis())
                                    + ".jpg");
                    // Remembered because a camera that writes to EXTRA_OUTPUT may return no data
                    // Uri, and onActivityResult then falls back to this file.
                    mCapturedImageURI = Uri.fromFile(file); // save to the private variable

                    final Intent captureIntent = new Intent(
                            android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                    // Create file chooser intent
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");

                    // Create the chooser intent
                    Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
                    // Set camera intent to file chooser
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS
                            , new Parcelable[] { captureIntent });
                    // On select image call onActivityResult method of activity
                    startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }

            // The single-argument and three-argument overloads both delegate to the two-argument
            // version and drop the extra arguments.
            public void openFileChooser(ValueCallback<Uri> uploadMsg){
                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg, acceptType);
            }

            // Adapts the array-based callback to the single-Uri flow: a picked Uri becomes a
            // one-element array and a cancel stays null. Returning true tells the WebView that the
            // callback will be invoked.
            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                openFileChooser(new ValueCallback<Uri>() {
                    @Override
                    public void onReceiveValue(Uri value) {
                        filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
                    }
                });
                return true;
            }

            // Sends page console output to Timber with its source and line; returning true stops
            // the WebView from logging it itself.
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Timber.d("CONSOLE(%s[%d]): %s", cm.sourceId(), cm.lineNumber(), cm.message());
                return true;
            }
        });

        // The handler is given the activity, the WebView and this fragment, and the page reaches
        // it as AndroidNativeAPI.
        JavaScriptHandler jsHandler = new JavaScriptHandler(getActivity(), mWebview, this);
        mWebview.addJavascriptInterface(jsHandler, "AndroidNativeAPI");

        // The page URL is built from the page name, with the original title added as the "title"
        // parameter.
        String url = UrlManager.getInstance().getUrl(mPageName, "title", mOriginalTitle);
        mWebview.loadUrl(url);

        return contentView;
    }

    public void showAppDetail(long appId) {
        // The id is formatted with %d, so the page receives a numeric argument, not a string.
        String js = String.format("javascript:(function () {    if (typeof window._fvas === 'object' && typeof window._fvas.onOpenAppDetail === 'function') {         window._fvas.onOpenAppDetail(%d);     }})()", appId);
        mWebview.loadUrl(js);
    }

    public boolean canGoBack() {
        return mWebview != null && mWebview.canGoBack();
    }

    public void goBack() {
        if (mWebview != null && mWebview.canGoBack()) {
            mWebview.goBack();
        }
    }

    /**
     * Hides the soft keyboard before loading the search page, with the keyword passed as the
     * "keyword" parameter.
     */
    public void search(String keyword) {
        // use input manager to hide the soft keyboard
        InputMethodManager inputManager =
                (InputMethodManager) getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mWebview.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        // start search page template with arg
        String url = UrlManager.getInstance().getUrl("search", "keyword", keyword);
        mWebview.loadUrl(url);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Keeps the WebView in step with the fragment lifecycle; mWebview must already have been
        // created in onCreateView.
        mWebview.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mWebview.onResume();
    }

    /**
     * Processing results returned by the selected file
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode==FILECHOOSER_RESULTCODE)
        {
            // If no upload is pending, the result is ignored.
            if (null == mUploadMessage) return;

            Uri result=null;

            try{
                // A cancelled chooser delivers null, which tells the page that no file was chosen.
                if (resultCode != Activity.RESULT_OK) {
                    result = null;
                } else {
                    // retrieve from the private variable if the intent has no data
                    result = intent == null || intent.getData() == null ? mCapturedImageURI : intent.getData();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            // The callback is answered once and then cleared, so a later result cannot reuse it.
            mUploadMessage.onReceiveValue(result);
            mUploadMessage=null;
        }else if (requestCode == 9527){
            Timber.d("receive activity result from app archive list activity");
        }
    }
}
