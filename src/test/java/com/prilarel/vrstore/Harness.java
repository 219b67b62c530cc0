/*
 * Shared helpers that drive the app the way a person and a store page would. They start
 * MainActivity, find the shown page's WebView and its JavaScript bridge, seed and read
 * ActiveAndroid archive rows, write files into public Downloads, and replace DownloadManager's
 * cursor and the media store. Posted work runs only when a helper idles a looper, so tests call
 * idle or poll after each step whose effect is posted.
 */
package com.prilarel.vrstore;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.activeandroid.query.Select;
import com.prilarel.vrstore.activities.MainActivity;
import com.prilarel.vrstore.js.JavaScriptHandler;
import com.prilarel.vrstore.model.AppArchive;
import com.prilarel.vrstore.model.ArchiveStatus;
import com.prilarel.vrstore.utils.ArchiveDownloader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Drives the app as a person and a store page would. */
final class Harness {

    /**
     * Tests compare loaded URLs against this value, so it must equal R.string.root_url, which the
     * application hands to UrlManager.
     */
    static final String ROOT_URL = "https://www.prilarel.com/site/";

    private Harness() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static MainActivity startMain() {
        // as on a device, the public folders lie in the external storage directory
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // the downloader outlives a test here, while DownloadManager's ids start again at 1 in each
        ReflectionHelpers.<List<?>>getField(ArchiveDownloader.getInstance(), "downloadingTaskIds").clear();
        // setup() runs create, start, resume and visible. idle then runs what those steps posted,
        // such as the first page load.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs every task now due on the main looper, such as page calls posted from elsewhere.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ArchiveDownloader poll DownloadManager once, then delivers what it sent. */
    static void poll() {
        Handler poller = ReflectionHelpers.getField(ArchiveDownloader.getInstance(), "handler");
        // The downloader's handler has a looper other than the main one. Advancing that looper's
        // clock by 300 ms lets one scheduled check run, and the main-looper idle that follows
        // delivers what it posted to the page.
        shadowOf(poller.getLooper()).idleFor(Duration.ofMillis(300));
        idle();
    }

    /** The WebView of the page that the pager shows. */
    static WebView currentPage(Activity activity) {
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.container);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The first VISIBLE child is taken as the shown page. If no child is visible, the test
            // fails.
            if (pager.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (WebView) pager.getChildAt(i).findViewById(R.id.webview);
            }
        }
        throw new AssertionError("no page shown");
    }

    static JavaScriptHandler bridge(WebView page) {
        // Looks the bridge up under the name the page calls it by. The cast accepts the result
        // even if it is null.
        return (JavaScriptHandler) shadowOf(page).getJavascriptInterface("AndroidNativeAPI");
    }

    static String lastUrl(Activity activity) {
        // Calls into the page also arrive through loadUrl, so tests search this URL for the text
        // of a call.
        return shadowOf(currentPage(activity)).getLastLoadedUrl();
    }

    static void clickTab(Activity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(index).performClick();
        // Lets the page change that the click posted run before the caller asserts.
        idle();
    }

    static AppArchive archive(String packageId, ArchiveStatus status, String fileName, long appId) {
        AppArchive archive = new AppArchive();
        archive.packageId = packageId;
        archive.name = "Game " + packageId;
        // Every seeded row has version 3, the same as appJson's package_version.
        archive.packageVersion = 3;
        archive.apkFileName = fileName;
        // The task id is appId + 1000; for example, appId 4 gives task 1004, well above the ids
        // from 1 up that DownloadManager gives in each test.
        archive.dmTaskId = appId + 1000;
        archive.appId = appId;
        archive.status = status;
        archive.save();
        return archive;
    }

    static AppArchive find(String packageId) {
        // executeSingle gives null when no row matches, which
        // downloadInfoWithoutAFieldStoresNothing relies on.
        return new Select().from(AppArchive.class).where("package_id = ?", packageId).executeSingle();
    }

    static File downloadsFile(String name, byte[] content) throws IOException {
        // The app looks for an archive's apk file here; the b.apk and c.apk cases in DownloadTest
        // depend on it.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    static String appJson(String packageId, String md5) {
        // The app JSON a page sends. apk_download_url and apk_file_name follow from packageId, and
        // the version, size and app id are fixed. Callers rename a field by string replace to test
        // JSON that lacks it.
        return "{\"name\": \"VR Game\", \"package_id\": \"" + packageId + "\", \"package_version\": 3,"
                + " \"icon\": \"\", \"apk_download_url\": \"https://www.prilarel.com/f/" + packageId + ".apk\","
                + " \"apk_file_name\": \"" + packageId + ".apk\", \"apk_file_md5\": \"" + md5 + "\","
                + " \"apk_file_size\": 200, \"app_id\": 42}";
    }

    /** Hands a broadcast to each receiver that the manifest declares for it, as the system does. */
    static void deliver(Intent intent) throws Exception {
        // A fresh receiver instance is made for each intent. Only receivers declared in the
        // manifest get the intent; receivers registered at run time do not.
        for (ResolveInfo receiver : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app(), intent);
        }
        idle();
    }

    static String md5(byte[] content) throws Exception {
        // Lower-case hex padded to 32 digits: BigInteger drops leading zeros, so a digest whose
        // top byte is 0x0a would otherwise lose its leading 0.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
    }

    static DownloadManager downloadManager() {
        return (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** Sets what DownloadManager reports for task id; the file, if given, is what it downloaded. */
    static void downloadState(long id, int status, long bytesSoFar, long totalSize, byte[] file) throws IOException {
        // A task with this id must exist; otherwise getRequest gives null and the calls below
        // throw.
        DownloadManager.Request request = shadowOf(downloadManager()).getRequest(id);
        shadowOf(request).setStatus(status);
        shadowOf(request).setBytesSoFar(bytesSoFar);
        shadowOf(request).setTotalSize(totalSize);
        if (file != null) {
            // Writes to the destination the app gave DownloadManager, so the app's md5 check reads
            // exactly these bytes.
            try (FileOutputStream out = new FileOutputStream(shadowOf(request).getDestination().getPath())) {
                out.write(file);
            }
        }
    }

    /** Robolectric's DownloadManager whose cursor answers the file name and byte counts as a real one does. */
    @Implements(DownloadManager.class)
    public static class LocalFileDownloadManager extends ShadowDownloadManager {
        /**
         * Looper of the latest query; DownloadTest reads it to assert that the query ran off the
         * main looper.
         */
        static Looper queriedOn;

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            queriedOn = Looper.myLooper();
            return new CursorWrapper(super.query(query)) {
                @Override
                public String getString(int column) {
                    // Columns other than the local file name pass straight through.
                    if (column != getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)) {
                        return super.getString(column);
                    }
                    long id = getLong(getColumnIndex(DownloadManager.COLUMN_ID));
                    // The file name is taken from the destination of the request whose id is in
                    // the current row.
                    return shadowOf(getRequest(id)).getDestination().getPath();
                }

                @Override
                public int getInt(int column) {
                    // Every column except status is read with getLong and narrowed to int; for
                    // example, a bytesSoFar of 999 comes back as 999.
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
                }
            };
        }
    }

    /** The device's media store, as far as a camera intent needs it: scan_file gives a content URI. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Every call gets this same content URI under EXTRA_STREAM, whatever the method and
            // arguments.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            // true tells the framework the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The remaining operations have no data: queries give null and counts give 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
