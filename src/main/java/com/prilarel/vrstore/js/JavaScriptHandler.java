/*
 * Exposes methods that the page in the store's WebView calls from JavaScript, and forwards each
 * call to the archive manager, the downloader, session storage or the host fragment. Methods that
 * return a value answer at once on the thread the WebView uses for JavaScript calls. Methods that
 * touch the UI, start activities or change downloads post a Runnable to the host activity's main
 * thread and return before it runs. Login and logout are not handled here; they are relayed as
 * in-process broadcasts for other components to receive.
 */
package com.prilarel.vrstore.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.prilarel.vrstore.activities.AppArchiveListActivity;
import com.prilarel.vrstore.mainui.MainWebviewFragment;
import com.prilarel.vrstore.utils.AppArchiveManager;
import com.prilarel.vrstore.utils.ArchiveDownloader;
import com.prilarel.vrstore.utils.DownloadManagerPro;
import com.prilarel.vrstore.utils.SessionStorage;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class JavaScriptHandler {
    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * app's process see them, and the intents carry no extras.
     */
    public static final String ACTION_USER_LOGIN = "com.prilarel.vrstore.user_login";
    public static final String ACTION_USER_LOGOUT = "com.prilarel.vrstore.user_logout";

    /**
     * The host activity posts work to the main thread and also provides the context for system
     * services, settings and starting activities.
     */
    private Activity mHostActivity;
    private WebView mWebview;
    private MainWebviewFragment mHostFragment;
    private LocalBroadcastManager localBroadcastManager;

    public JavaScriptHandler(Activity parentActivity, WebView webView, MainWebviewFragment hostFragment) {
        this.mHostActivity = parentActivity;
        this.mWebview = webView;
        this.mHostFragment = hostFragment;

        // The manager is fetched with the application context, which gives the app-wide instance.
        // Receivers of the login and logout actions must register with that same instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(parentActivity.getApplicationContext());
    }

    /**
     * JavaScript-callable methods run on a WebView background thread, not the main thread, and
     * this one returns the status string to the caller synchronously.
     */
    @JavascriptInterface
    public String getPackageStatus(final String packageId, final int packageVersion) {
        return AppArchiveManager.getInstance().getPackageStatus(packageId, packageVersion);
    }

    @JavascriptInterface
    public void installPackage(final String packageId) {
        // The install is posted to the main thread because it works with the activity, so the
        // JavaScript call returns before the install begins.
        mHostActivity.runOnUiThread(new Runnable() {
           @Override
           public void run() {
               AppArchiveManager.getInstance().installPackage(mHostActivity, packageId);
           }
        });
    }

    @JavascriptInterface
    public void openApp(final String packageId) {
        mHostActivity.runOnUiThread(new Runnable() {
           @Override
           public void run() {
               AppArchiveManager.getInstance().openApp(packageId);
           }
        });
    }


    @JavascriptInterface
    public void onPageReady() {
        // The fragment is only touched on the main thread, so the page-ready notice is posted
        // there.
        mHostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHostFragment.onPageReady();
            }
        });
    }

    @JavascriptInterface
    public void onUserLogin() {
        mHostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The broadcast is sent from the main thread, so receivers registered there handle
                // it in order with other UI work.
                Intent i = new Intent(ACTION_USER_LOGIN);
                localBroadcastManager.sendBroadcast(i);
            }
        });
    }

    @JavascriptInterface
    public void onUserLogout() {
        mHostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(ACTION_USER_LOGOUT);
                localBroadcastManager.sendBroadcast(i);
            }
        });
    }

    /**
     * Expects appInfo to be JSON object text holding name, package_id, package_version, icon,
     * apk_download_url, apk_file_name, apk_file_md5, apk_file_size and app_id. Parsing happens on
     * the main thread after this method has returned.
     */
    @JavascriptInterface
    public void downloadPackage(final String appInfo) {
        Timber.d("appInfo: %s", appInfo);
        mHostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject app = new JSONObject(appInfo);
                    String appName = app.getString("name");
                    String packageId = app.getString("package_id");
                    int versionCode = app.getInt("package_version");
                    String iconUrl = app.getString("icon");
                    String apkUrl = app.getString("apk_download_url");
                    String apkFileName = app.getString("apk_file_name");
                    String apkFileMd5 = app.getString("apk_file_md5");
                    long apkFileSize = app.getLong("apk_file_size");
                    long appId = app.getLong("app_id");

                    AppArchiveManager.getInstance().downloadPackage(
                            appId, appName, packageId, versionCode, iconUrl, apkUrl, apkFileName, apkFileMd5, apkFileSize);

                } catch (JSONException e) {
                    // A missing key or a value of the wrong type ends up here. The stack trace is
                    // printed, no download starts, and the page is not told.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The page polls this method, and it answers synchronously with JSON object text built from
     * the downloader's progress array.
     */
    @JavascriptInterface
    public String getDownloadingProgress(final String packageId) {
        long[] progress = ArchiveDownloader.getInstance().getDownloadingProgress(packageId);
        JSONObject result = new JSONObject();

        try{
            // A null array, or one with fewer than four entries, is reported only as errorCode 404
            // with no other fields.
            if(progress == null || progress.length < 4) {
                result.put("errorCode", 404);
            } else {
                // The array is read by position: 0 is bytes downloaded, 1 is total bytes, 2 is
                // progress and 3 is status. For example, {512, 1024, 50, 2} yields those four
                // fields plus errorCode 0.
                result.put("bytesDownloaded", progress[0]);
                result.put("bytesTotal", progress[1]);
                result.put("progress", progress[2]);
                result.put("status", progress[3]);
                result.put("errorCode", 0);
            }
            return result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // Falls back to an empty object so the caller still receives parseable JSON text.
            return "{}";
        }
    }

    @JavascriptInterface
    public void openAppMangeActivity () {
        mHostActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // The apps list is started as a plain activity, with no result expected back.
                Intent intent = new Intent(mHostActivity, AppArchiveListActivity.class);
                mHostActivity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public boolean isExistPauseAndResumeMethod(){
        // A static check that needs no package id, answered on the calling thread without posting
        // to the main thread.
        return DownloadManagerPro.isExistPauseAndResumeMethod();
    }

    @JavascriptInterface
    public void pauseDownload(final String packageId){
        mHostActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Pause, resume and retry each post to the main thread and pass only the package
                // id on to AppArchiveManager.
                AppArchiveManager.getInstance().pauseDownload(packageId);
            }
        });
    }
    @JavascriptInterface
    public void resumeDownload(final String packageId){
        mHostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppArchiveManager.getInstance().resumeDownload(packageId);
            }
        });
    }

    @JavascriptInterface
    public void retryDownloadPackage(final String packageId) {
        mHostActivity.runOnUiThread(new Runnable(){
            @Override
            public  void run() {
                AppArchiveManager.getInstance().retryDownloadPackage(packageId);
            }
        });
    }

    @JavascriptInterface
    public String getDeviceInfo(){
        // Returns one-field JSON object text carrying Settings.Secure.ANDROID_ID, built by string
        // concatenation.
        String androidId = Settings.Secure.getString(mHostActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return "{\"android_id\": \"" + androidId + "\"}";
    }

    @JavascriptInterface
    public void setSessionItem(String key, String item) {
        // Session items are written and read directly on the JavaScript thread, with no hop to the
        // main thread.
        SessionStorage.getInstance().setSessionItem(key,item);
    }

    @JavascriptInterface
    public String getSessionItem(String key) {
        return SessionStorage.getInstance().getSessionItem(key);
    }

    @JavascriptInterface
    public void updateTitleBar(final String title, final boolean searchActive) {
        mHostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Timber.d("update title bar, title: %s", title);

                // A null or empty title leaves the fragment's current title in place. The search
                // flag is applied on every call, and the bar is refreshed after both.
                if(title != null && !TextUtils.isEmpty(title)) {
                    mHostFragment.setTitle(title);
                }

                mHostFragment.setCanShowSearchBox(searchActive);
                mHostFragment.invokeUpdateTitleBar();
            }
        });
    }

    @JavascriptInterface
    public void updateSearchKeyword(final String keyword) {
        // Logged on the calling thread before the hand-off, and the keyword is passed through
        // unchanged, even if null.
        Timber.d("javascript call update keyword: %s", keyword);

        mHostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHostFragment.invokeUpdateKeyword(keyword);
            }
        });
    }

    @JavascriptInterface
    public boolean isWifiEnabled() {
        WifiManager wifi = (WifiManager) mHostActivity.getSystemService(Context.WIFI_SERVICE);
        // Reports whether the Wi-Fi radio is switched on, not whether the device is connected to a
        // network.
        return wifi.isWifiEnabled();
    }

}
