/*
 * Robolectric tests of the downloaded-apps screen, driven from both sides: the page's
 * JavaScriptHandler bridge on MainActivity, and the rows of AppArchiveListActivity's downloading,
 * downloaded and installed sections. Each test starts MainActivity through Harness and seeds
 * archive records and files in the downloads folder. It then opens the list through openMyApps,
 * changes download states or delivers package broadcasts, and reads the resulting rows, section
 * titles, started intents and page URLs. Each download state change is followed by poll() before
 * rows are read. The zip install tests run AsyncTask work inline through ShadowPausedAsyncTask.
 */
package com.prilarel.vrstore;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prilarel.vrstore.activities.AppArchiveListActivity;
import com.prilarel.vrstore.activities.MainActivity;
import com.prilarel.vrstore.js.JavaScriptHandler;
import com.prilarel.vrstore.model.ArchiveStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.prilarel.vrstore.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.LocalFileDownloadManager.class)
public class MyAppsTest {

    /**
     * Content for the apk files the tests write; its md5 goes into the app JSON of bridge
     * downloads, so those requests carry the checksum of these exact bytes.
     */
    private static final byte[] APK = "the apk".getBytes();

    /** Opens my apps with the title bar's apps button. */
    private static AppArchiveListActivity openMyApps(MainActivity main) {
        main.findViewById(R.id.goto_apps).performClick();
        // The click starts the list for a result. The request is taken from the activity's record
        // and must use request code 9527; its result comes back to MainActivity later.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(9527, request.requestCode);
        // The same start also sits in the application's list of started activities; draining it
        // here keeps later nextStarted checks from seeing this launch.
        nextStarted();
        // Robolectric only records started activities, so the list is built by hand from the
        // recorded intent and taken through create, start and resume.
        AppArchiveListActivity list = Robolectric.buildActivity(AppArchiveListActivity.class, request.intent).setup().get();
        idle();
        return list;
    }

    /**
     * Removes and returns the oldest activity start recorded for the application, or null when
     * there is none, which the tests use to prove that nothing was launched.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Each section id names a container with its own list_view. The first child is the section's
     * only row in these tests, and is null when the section is empty or not laid out yet. Idling
     * first applies updates the list has posted.
     */
    private static View row(Activity list, int listId) {
        idle();
        return ((ListView) list.findViewById(listId).findViewById(R.id.list_view)).getChildAt(0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void myAppsListsTheArchivesAndATappedRowShowsItsDetail() throws Exception {
        MainActivity main = startMain();
        // A bridge download of com.vr.loading makes the one entry in the downloading section.
        bridge(currentPage(main)).downloadPackage(appJson("com.vr.loading", md5(APK)));
        // A downloaded archive with a 1500-byte file and an installed one; the installed record's
        // last argument, 42, comes back below in onOpenAppDetail(42).
        archive("com.vr.ready", ArchiveStatus.DOWNLOADED, "ready.apk", 2);
        File ready = downloadsFile("ready.apk", new byte[1500]);
        archive("com.vr.done", ArchiveStatus.INSTALLED, "done.apk", 42);

        AppArchiveListActivity list = openMyApps(main);
        assertEquals("Downloading (1)", text(list.findViewById(R.id.downloading_list), R.id.txt_list_title));
        assertEquals("Downloaded (1)", text(list.findViewById(R.id.downloaded_list), R.id.txt_list_title));
        assertEquals("Installed (1)", text(list.findViewById(R.id.installed_list), R.id.txt_list_title));
        // 1500 bytes read as 1.5 kB, so sizes are shown in units of 1000 bytes.
        assertEquals("1.5 kB", text(row(list, R.id.downloaded_list), R.id.txt_package_size));

        // Reports the task as running with 50 of 200 bytes; poll() has the app read that state
        // before the row is checked.
        downloadState(find("com.vr.loading").dmTaskId, DownloadManager.STATUS_RUNNING, 50, 200, null);
        poll();
        assertEquals("50 B/200 B", text(row(list, R.id.downloading_list), R.id.txt_downloading_progress));
        assertEquals("Downloading", text(row(list, R.id.downloading_list), R.id.txt_downloading_status));
        // Erasing a row that is still downloading takes it out of the section and marks its
        // archive REMOVED.
        row(list, R.id.downloading_list).findViewById(R.id.btn_erase).performClick();
        assertEquals("Downloading (0)", text(list.findViewById(R.id.downloading_list), R.id.txt_list_title));
        assertEquals(ArchiveStatus.REMOVED, find("com.vr.loading").status);

        // Erasing a downloaded row deletes its file from the downloads folder.
        row(list, R.id.downloaded_list).findViewById(R.id.btn_erase).performClick();
        assertFalse(ready.exists());
        assertEquals("Downloaded (0)", text(list.findViewById(R.id.downloaded_list), R.id.txt_list_title));

        // The list does not remove an installed app itself: erasing its row asks the system to
        // uninstall it with ACTION_DELETE on a package: URI.
        row(list, R.id.installed_list).findViewById(R.id.btn_erase).performClick();
        Intent uninstall = nextStarted();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.vr.done"), uninstall.getData());

        // Tapping an installed row finishes the list with a result. Robolectric does not pass
        // results between activities built by hand, so the test hands the result to MainActivity.
        // MainActivity then loads page script that opens the detail of app 42.
        row(list, R.id.installed_list).performClick();
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(lastUrl(main).contains("window._fvas.onOpenAppDetail(42)"));

        // The bridge call openAppMangeActivity also starts the list activity.
        bridge(currentPage(main)).openAppMangeActivity();
        assertEquals(AppArchiveListActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aFailedDownloadIsRetriedFromItsRow() throws Exception {
        MainActivity main = startMain();
        bridge(currentPage(main)).downloadPackage(appJson("com.vr.retry", md5(APK)));
        long first = find("com.vr.retry").dmTaskId;
        AppArchiveListActivity list = openMyApps(main);

        downloadState(first, DownloadManager.STATUS_RUNNING, 50, 200, null);
        poll();
        TextView button = (TextView) row(list, R.id.downloading_list).findViewById(R.id.btn_progress);
        // 50 of 200 bytes gives 25%, and the button stays disabled while the task runs.
        assertEquals("25%", button.getText().toString());
        assertFalse(button.isEnabled());

        // A failed task turns the same button into Retry.
        downloadState(first, DownloadManager.STATUS_FAILED, 50, 200, null);
        poll();
        button = (TextView) row(list, R.id.downloading_list).findViewById(R.id.btn_progress);
        assertEquals("Retry", button.getText().toString());
        button.performClick();

        // Retry enqueues a new task under a new id, drops the old request from the download
        // manager and sets the row back to Waiting.
        assertNotEquals(first, find("com.vr.retry").dmTaskId);
        assertNull(shadowOf(downloadManager()).getRequest(first));
        assertEquals("Waiting", text(row(list, R.id.downloading_list), R.id.txt_downloading_status));
    }

    @Test
    public void installOpensTheInstallerForAnApkAndUnpacksAZip() throws Exception {
        MainActivity main = startMain();
        archive("com.vr.apk", ArchiveStatus.DOWNLOADED, "game.apk", 1);
        File apk = downloadsFile("game.apk", APK);
        AppArchiveListActivity list = openMyApps(main);

        // The open button of a downloaded .apk sends the installer straight to that file.
        row(list, R.id.downloaded_list).findViewById(R.id.btn_open).performClick();
        assertInstaller(apk, nextStarted());

        // AsyncTask background work now runs at once on the test thread, while its completion is
        // still posted to the main looper. This is why the progress dialog stays up until idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        archive("com.vr.zip", ArchiveStatus.DOWNLOADED, "game.zip", 2);
        // A zip with one apk and one obb under apks/; each entry holds its own name as content.
        zip("game.zip", "apks/x.apk", "apks/main.obb");
        bridge(currentPage(main)).installPackage("com.vr.zip");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idle();

        assertFalse(progress.isShowing());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // After unpacking, the obb sits in Android/obb/com.vr.zip/ on external storage and the
        // zip's contents sit under Downloads/com.vr.zip/. The installer opens the extracted apk.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/obb/com.vr.zip/main.obb").exists());
        assertInstaller(new File(downloads, "com.vr.zip/apks/x.apk"), nextStarted());
    }

    @Test
    public void aZipWithoutAnObbOrWithTwoApksInstallsNothing() throws Exception {
        JavaScriptHandler page = bridge(currentPage(startMain()));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        archive("com.vr.noobb", ArchiveStatus.DOWNLOADED, "noobb.zip", 1);
        zip("noobb.zip", "apks/x.apk");
        archive("com.vr.twoapks", ArchiveStatus.DOWNLOADED, "twoapks.zip", 2);
        zip("twoapks.zip", "apks/x.apk", "apks/y.apk", "apks/main.obb");

        // The first zip lacks an obb and the second has two apks; after both install calls and an
        // idle, no activity has been started.
        page.installPackage("com.vr.noobb");
        page.installPackage("com.vr.twoapks");
        idle();

        assertNull(nextStarted());
    }

    @Test
    public void packageEventsUpdateTheArchiveTheListsAndThePages() throws Exception {
        MainActivity main = startMain();
        bridge(currentPage(main)).onPageReady();
        archive("com.vr.game", ArchiveStatus.DOWNLOADED, "game.apk", 1);
        File apk = downloadsFile("game.apk", APK);
        AppArchiveListActivity list = openMyApps(main);

        // The package-added broadcast marks the archive INSTALLED and deletes the downloaded apk.
        // It also tells the page 'installed' and moves the row from the downloaded to the
        // installed section.
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.vr.game")));
        assertEquals(ArchiveStatus.INSTALLED, find("com.vr.game").status);
        assertFalse(apk.exists());
        assertTrue(lastUrl(main).contains("onPackageStatusUpdated('com.vr.game', 'installed')"));
        assertEquals("Installed (1)", text(list.findViewById(R.id.installed_list), R.id.txt_list_title));
        assertEquals("Downloaded (0)", text(list.findViewById(R.id.downloaded_list), R.id.txt_list_title));

        // Removal marks the archive REMOVED and reports 'untouched' to the page.
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.vr.game")));
        assertEquals(ArchiveStatus.REMOVED, find("com.vr.game").status);
        assertTrue(lastUrl(main).contains("onPackageStatusUpdated('com.vr.game', 'untouched')"));
        assertEquals("Installed (0)", text(list.findViewById(R.id.installed_list), R.id.txt_list_title));
    }

    @Test
    public void openLaunchesTheInstalledApp() throws Exception {
        MainActivity main = startMain();
        archive("com.vr.done", ArchiveStatus.INSTALLED, "done.apk", 42);
        AppArchiveListActivity list = openMyApps(main);
        // With no launcher activity registered for the package, neither the bridge's openApp nor
        // the row's open button starts anything.
        bridge(currentPage(main)).openApp("com.vr.done");
        row(list, R.id.installed_list).findViewById(R.id.btn_open).performClick();
        assertNull(nextStarted());

        // Registers an activity with a MAIN and LAUNCHER filter for the package in Robolectric's
        // package manager, so both paths below resolve and start it.
        ComponentName launcher = new ComponentName("com.vr.done", "com.vr.done.Main");
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(launcher, filter);
        bridge(currentPage(main)).openApp("com.vr.done");
        assertEquals(launcher, nextStarted().getComponent());
        row(list, R.id.installed_list).findViewById(R.id.btn_open).performClick();
        assertEquals(launcher, nextStarted().getComponent());
    }

    /**
     * An install request is ACTION_VIEW on a file URI with the Android package MIME type.
     */
    private static void assertInstaller(File apk, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(apk), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    private static void zip(String name, String... entries) throws Exception {
        // Creates the file empty in the downloads folder, then overwrites it with the zip; each
        // entry's bytes are its own name, so no entry is empty.
        File file = downloadsFile(name, new byte[0]);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes());
            }
        }
    }
}
