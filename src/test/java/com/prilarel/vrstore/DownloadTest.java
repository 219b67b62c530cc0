/*
 * Robolectric tests of the store's download path, driven by a page through the JavaScript bridge.
 * They cover status queries, starting a download, polled progress, md5 checks on finished files,
 * retry, and the self-update receiver. LocalFileDownloadManager replaces the DownloadManager
 * shadow so that queries return file names and byte counts. Each test sets a task's state with
 * downloadState and then calls poll, so the downloader's next check, and the page callback it
 * posts, both run before the asserts.
 */
package com.prilarel.vrstore;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.prilarel.vrstore.activities.MainActivity;
import com.prilarel.vrstore.js.JavaScriptHandler;
import com.prilarel.vrstore.model.AppArchive;
import com.prilarel.vrstore.model.ArchiveStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static com.prilarel.vrstore.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.LocalFileDownloadManager.class)
public class DownloadTest {

    /**
     * Content of the expected download. The page's JSON carries md5(APK), so only these exact
     * bytes pass the check.
     */
    private static final byte[] APK = "the apk".getBytes();

    @Test
    public void pageQueriesAreAnswered() throws Exception {
        MainActivity activity = startMain();
        JavaScriptHandler page = bridge(currentPage(activity));

        // A package with no stored archive that is not installed reads as untouched.
        assertEquals("untouched", page.getPackageStatus("com.vr.none", 1));
        // Progress for an unknown package still parses, with errorCode 0 and status pending rather
        // than an error.
        JSONObject progress = new JSONObject(page.getDownloadingProgress("com.vr.none"));
        assertEquals(0, progress.getInt("errorCode"));
        assertEquals(DownloadManager.STATUS_PENDING, progress.getInt("status"));
        // The id is set after the page exists, so the bridge reads secure settings when it is
        // asked, not when it is created.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", new JSONObject(page.getDeviceInfo()).getString("android_id"));
        page.setSessionItem("token", "t1");
        assertEquals("t1", page.getSessionItem("token"));
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertFalse(page.isWifiEnabled());
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        assertTrue(page.isWifiEnabled());
        // The Robolectric DownloadManager in this environment reports no pause or resume support.
        assertFalse(page.isExistPauseAndResumeMethod());

        // A non-search page sets the title text. With the search flag set, the search box is shown
        // instead of the title.
        page.updateTitleBar("VR Game", false);
        assertEquals("VR Game", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
        page.updateTitleBar("", true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_box_view).getVisibility());
    }

    @Test
    public void packageStatusFollowsTheStoredArchiveAndTheDevice() throws Exception {
        JavaScriptHandler page = bridge(currentPage(startMain()));
        // Every seeded row has stored version 3. Only b.apk is written into Downloads; c.apk never
        // is.
        archive("com.vr.a", ArchiveStatus.DOWNLOADING, "a.apk", 1);
        archive("com.vr.b", ArchiveStatus.DOWNLOADED, "b.apk", 2);
        downloadsFile("b.apk", APK);
        archive("com.vr.c", ArchiveStatus.DOWNLOADED, "c.apk", 3);
        archive("com.vr.d", ArchiveStatus.INSTALLED, "d.apk", 4);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.vr.d";
        installed.versionCode = 5;
        shadowOf(app().getPackageManager()).installPackage(installed);

        assertEquals("downloading", page.getPackageStatus("com.vr.a", 3));
        // b is stored as downloaded and its file exists, so it reads as downloaded.
        assertEquals("downloaded", page.getPackageStatus("com.vr.b", 3));
        // c is stored as downloaded but its file is absent, so the stored status alone is not
        // enough, and it reads as untouched.
        assertEquals("untouched", page.getPackageStatus("com.vr.c", 3));
        // For d (stored version 3, device versionCode 5), the answer depends on the version asked:
        // 3 gives installed, 4 gives outdated and 6 gives untouched.
        assertEquals("installed", page.getPackageStatus("com.vr.d", 3));
        assertEquals("outdated", page.getPackageStatus("com.vr.d", 4));
        assertEquals("untouched", page.getPackageStatus("com.vr.d", 6));
    }

    @Test
    public void downloadIsStoredReportsProgressAndEndsDownloaded() throws Exception {
        MainActivity activity = startMain();
        JavaScriptHandler page = bridge(currentPage(activity));
        // Marks the page ready; the tests that inspect what was sent to the page call this first.
        page.onPageReady();

        page.downloadPackage(appJson("com.vr.game", md5(APK)));
        long id = find("com.vr.game").dmTaskId;
        assertEquals(ArchiveStatus.DOWNLOADING, find("com.vr.game").status);
        // The request to DownloadManager uses apk_download_url from the page's JSON.
        assertEquals(Uri.parse("https://www.prilarel.com/f/com.vr.game.apk"), shadowOf(shadowOf(downloadManager()).getRequest(id)).getUri());

        downloadState(id, DownloadManager.STATUS_RUNNING, 50, 200, null);
        poll();
        // 50 of 200 bytes gives 25 percent. The trailing 2 is DownloadManager.STATUS_RUNNING.
        assertTrue(lastUrl(activity).contains("onDownloadingProgress('com.vr.game', 25, 2)"));

        downloadState(id, DownloadManager.STATUS_SUCCESSFUL, 200, 200, APK);
        poll();
        // The query for the finished task ran on a looper other than the main looper.
        assertNotSame(Looper.getMainLooper(), LocalFileDownloadManager.queriedOn);
        // The file's md5 matches md5(APK), so the stored archive moves to DOWNLOADED.
        assertEquals(ArchiveStatus.DOWNLOADED, find("com.vr.game").status);
        assertEquals("downloaded", page.getPackageStatus("com.vr.game", 3));
    }

    @Test
    public void aFinishedFileWithAnotherMd5IsReportedFailed() throws Exception {
        MainActivity activity = startMain();
        JavaScriptHandler page = bridge(currentPage(activity));
        page.onPageReady();
        page.downloadPackage(appJson("com.vr.bad", md5(APK)));

        // These bytes differ from APK, so their md5 no longer matches the md5 in appJson.
        downloadState(find("com.vr.bad").dmTaskId, DownloadManager.STATUS_SUCCESSFUL, 200, 200, "another apk".getBytes());
        poll();

        // The archive is not advanced; it stays DOWNLOADING while the progress it reports is a
        // failure.
        assertEquals(ArchiveStatus.DOWNLOADING, find("com.vr.bad").status);
        assertEquals(DownloadManager.STATUS_FAILED, new JSONObject(page.getDownloadingProgress("com.vr.bad")).getInt("status"));
        // All 200 of 200 bytes arrived, giving 100 percent, but the reported status is 16,
        // DownloadManager.STATUS_FAILED.
        assertTrue(lastUrl(activity).contains("onDownloadingProgress('com.vr.bad', 100, 16)"));
    }

    @Test
    public void progressWaitsForAKnownSizeAndIsFloored() throws Exception {
        JavaScriptHandler page = bridge(currentPage(startMain()));
        page.downloadPackage(appJson("com.vr.big", md5(APK)));
        long id = find("com.vr.big").dmTaskId;

        // A total size of 0 means the size is still unknown.
        downloadState(id, DownloadManager.STATUS_RUNNING, 10, 0, null);
        poll();
        // So the status stays pending, and no percent is derived from the 10 bytes received.
        assertEquals(DownloadManager.STATUS_PENDING, new JSONObject(page.getDownloadingProgress("com.vr.big")).getInt("status"));

        // 999 of 1000 is 99.9 percent.
        downloadState(id, DownloadManager.STATUS_RUNNING, 999, 1000, null);
        poll();
        JSONObject progress = new JSONObject(page.getDownloadingProgress("com.vr.big"));
        // It is reported as 99, so the percent is floored, not rounded.
        assertEquals(99, progress.getInt("progress"));
        assertEquals(999, progress.getInt("bytesDownloaded"));
        assertEquals(DownloadManager.STATUS_RUNNING, progress.getInt("status"));

        // Sizes above the int range of about 2.1 billion.
        downloadState(id, DownloadManager.STATUS_RUNNING, 3000000000L, 4000000000L, null);
        poll();
        progress = new JSONObject(page.getDownloadingProgress("com.vr.big"));
        // 3000000000 of 4000000000 still gives 75, and bytesTotal comes back unchanged, so the
        // counts and the percent math stay in long.
        assertEquals(75, progress.getInt("progress"));
        assertEquals(4000000000L, progress.getLong("bytesTotal"));
    }

    @Test
    public void pageRetriesAFailedDownloadAndPausesOnlyWhereThePlatformCan() throws Exception {
        JavaScriptHandler page = bridge(currentPage(startMain()));
        // An older, installed record of the same package with a different URL. The new
        // downloadPackage must replace it, because the retry below uses the new URL.
        AppArchive earlier = archive("com.vr.retry", ArchiveStatus.INSTALLED, "old.apk", 1);
        earlier.downloadUrl = "https://www.prilarel.com/f/old.apk";
        earlier.save();
        page.downloadPackage(appJson("com.vr.retry", md5(APK)));
        long first = find("com.vr.retry").dmTaskId;
        downloadState(first, DownloadManager.STATUS_RUNNING, 50, 200, null);

        // With no platform pause support, pause and resume leave the task running.
        page.pauseDownload("com.vr.retry");
        page.resumeDownload("com.vr.retry");
        assertEquals(DownloadManager.STATUS_RUNNING, shadowOf(shadowOf(downloadManager()).getRequest(first)).getStatus());

        downloadState(first, DownloadManager.STATUS_FAILED, 50, 200, null);
        poll();
        page.retryDownloadPackage("com.vr.retry");

        long second = find("com.vr.retry").dmTaskId;
        // Retry enqueues a new task under a new id and removes the failed task from
        // DownloadManager.
        assertNotEquals(first, second);
        assertNull(shadowOf(downloadManager()).getRequest(first));
        assertEquals(Uri.parse("https://www.prilarel.com/f/com.vr.retry.apk"), shadowOf(shadowOf(downloadManager()).getRequest(second)).getUri());
        // The new task starts out pending.
        assertEquals(DownloadManager.STATUS_PENDING, new JSONObject(page.getDownloadingProgress("com.vr.retry")).getInt("status"));
    }

    @Test
    public void downloadInfoWithoutAFieldStoresNothing() throws Exception {
        JavaScriptHandler page = bridge(currentPage(startMain()));

        // Renaming apk_file_md5 to md5 leaves the JSON without that field. Neither an archive row
        // is saved nor a download enqueued.
        page.downloadPackage(appJson("com.vr.part", md5(APK)).replace("\"apk_file_md5\"", "\"md5\""));

        assertNull(find("com.vr.part"));
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());
    }

    @Test
    public void completedSelfUpdateOpensTheInstaller() throws Exception {
        // Records task 77 as the pending self-update, with its file and the matching md5.
        File apk = selfUpdate(77, md5(APK));

        // The completion of task 77, whose file matches the recorded md5, starts the package
        // installer on that file.
        completeDownload(77);

        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void selfUpdateIgnoresAnotherDownloadAndAWrongMd5() throws Exception {
        selfUpdate(77, md5(APK));
        // 78 is not the recorded task id, so no activity starts.
        completeDownload(78);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // This time the id matches, but the recorded md5 is for other content, so the file fails
        // the check and no installer opens.
        selfUpdate(77, md5("another apk".getBytes()));
        completeDownload(77);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Writes APK into Downloads and stores the task id, path and md5 under the preference keys
     * that the completion receiver reads.
     */
    private static File selfUpdate(long id, String md5) throws Exception {
        File apk = downloadsFile("vrstore.apk", APK);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putLong("self_update_download_manager_task_id", id)
                .putString("self_update_package_file_name", apk.getPath())
                .putString("self_update_package_md5", md5)
                .commit();
        return apk;
    }

    /**
     * Delivers the completion broadcast that DownloadManager sends for a task, through the
     * manifest's receivers.
     */
    private static void completeDownload(long id) throws Exception {
        deliver(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}
