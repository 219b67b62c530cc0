/*
 * Drives the lifecycle of store downloads through a lazily created singleton that must get init
 * before use and that keeps the context and local broadcast manager its methods share. Most
 * operations look up the AppArchive row by package id and ask ArchiveDownloader to start, cancel,
 * pause or resume its task. Status changes are saved inside an ActiveAndroid transaction, and most
 * are announced by a local broadcast with a packageId extra. A downloaded APK goes straight to the
 * system installer, while a zip is unpacked in the background, its OBB files are moved under
 * Android/obb/<packageId>/ and its single APK is installed.
 */
package com.prilarel.vrstore.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.prilarel.vrstore.R;
import com.prilarel.vrstore.model.AppArchive;
import com.prilarel.vrstore.model.ArchiveStatus;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import timber.log.Timber;

public class AppArchiveManager {

    /**
     * Holder idiom: the instance is built when getInstance first touches Holder, and JVM class
     * initialisation makes that creation thread-safe.
     */
    private static class Holder {
        final static AppArchiveManager ourInstance = new AppArchiveManager();
    }

    public static AppArchiveManager getInstance() {
        return Holder.ourInstance;
    }

    private LocalBroadcastManager broadcastManager;
    private Context context;

    /**
     * Local broadcast actions; each one is sent with the affected package id in the "packageId"
     * extra.
     */
    public static final String ACTION_PACKAGE_DOWNLOADED = "com.prilarel.vrstore.PACKAGE_DOWNLOADED";
    public static final String ACTION_PACKAGE_INSTALLED = "com.prilarel.vrstore.PACKAGE_INSTALLED";
    public static final String ACTION_PACKAGE_REMOVED = "com.prilarel.vrstore.PACKAGE_REMOVED";

    private AppArchiveManager() {

    }

    /**
     * Call this before the other methods: context and broadcastManager stay null until then, and
     * every method that broadcasts, shows a toast, queries PackageManager or starts an activity
     * uses them.
     */
    public void init(Context context) {
        this.context = context;
        broadcastManager =  LocalBroadcastManager.getInstance(context);
        List<Long> downloadingTaskIds = new ArrayList<>(20);
        // Collects the task id of every row still DOWNLOADING and hands them to
        // ArchiveDownloader.init, so downloads started before a restart stay linked to their rows.
        List<AppArchive> appArchives = new Select().from(AppArchive.class).where("status = ?", ArchiveStatus.DOWNLOADING).execute();

        if (appArchives != null) {
            for (AppArchive appArchive: appArchives) {
                downloadingTaskIds.add(appArchive.dmTaskId);
            }
        }
        ArchiveDownloader.getInstance().init(context, downloadingTaskIds);
    }

    public void downloadPackage(long appId,
                                String appName,
                                String packageId,
                                int version,
                                String iconUrl,
                                String url,
                                String fileName,
                                String md5,
                                long fileSize) {
        // The enqueue and the row update share one transaction; if downloadPackage throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back, so no row is written.
        ActiveAndroid.beginTransaction();
        try {
            long downId = ArchiveDownloader.getInstance().downloadPackage(url, appName, packageId, version, fileName, md5);

            // Reuses the existing row for this package, because package_id is unique, so a new
            // download overwrites the metadata and task id instead of inserting a second row.
            AppArchive appArchive = new Select().from(AppArchive.class).where("package_id = ?", packageId).executeSingle();
            if (appArchive == null) {
                appArchive = new AppArchive();
                appArchive.packageId = packageId;
            }
            appArchive.downloadUrl = url;
            appArchive.name = appName;
            appArchive.packageVersion = version;
            appArchive.apkFileName = fileName;
            appArchive.apkFileMd5 = md5;
            appArchive.apkFileSize = fileSize;
            appArchive.iconUrl = iconUrl;
            appArchive.dmTaskId = downId;
            appArchive.appId = appId;
            appArchive.status = ArchiveStatus.DOWNLOADING;
            appArchive.save();
            ActiveAndroid.setTransactionSuccessful();
        } catch (IllegalArgumentException ex) { // download manager is invalid
            Toast.makeText(context, R.string.enable_download_manager_hint, Toast.LENGTH_LONG).show();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Replaces the row's old DownloadManager task with a new one built from the stored metadata
     * and returns the new task id, or -1 when no row exists for the package.
     */
    public long retryDownloadPackage(String packageId) {
        AppArchive appArchive = new Select().from(AppArchive.class).where("package_id = ?", packageId).executeSingle();
        long downId = -1;
        if (appArchive != null) {
            ArchiveDownloader.getInstance().removePackageDownloadTask(appArchive.dmTaskId);
            downId = ArchiveDownloader.getInstance().downloadPackage(
                    appArchive.downloadUrl,
                    appArchive.name,
                    appArchive.packageId,
                    appArchive.packageVersion,
                    appArchive.apkFileName,
                    appArchive.apkFileMd5);
            appArchive.dmTaskId = downId;
            appArchive.status = ArchiveStatus.DOWNLOADING;
            appArchive.save();
        }
        return downId;
    }

    /**
     * Cancels the task and marks the row REMOVED; unlike removeDownloadedPackage it touches no
     * file on disk.
     */
    public void removeDownloadingPackage(String packageId) {
        AppArchive appArchive = new Select().from(AppArchive.class).where("package_id = ?", packageId).executeSingle();
        if (appArchive != null) {
            ArchiveDownloader.getInstance().removePackageDownloadTask(appArchive.dmTaskId);
            ActiveAndroid.beginTransaction();
            try {
                appArchive.status = ArchiveStatus.REMOVED;
                appArchive.save();
                ActiveAndroid.setTransactionSuccessful();

                Intent i = new Intent(ACTION_PACKAGE_REMOVED);
                i.putExtra("packageId", packageId);
                broadcastManager.sendBroadcast(i);
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Marks the row DOWNLOADED and notifies local listeners; an unknown package id changes nothing
     * and sends nothing.
     */
    public void onPackageDownloaded(String packageId) {
        AppArchive appArchive = new Select().from(AppArchive.class).where("package_id = ?", packageId).executeSingle();
        if (appArchive != null) {
            ActiveAndroid.beginTransaction();
            try {
                appArchive.status = ArchiveStatus.DOWNLOADED;
                appArchive.save();
                ActiveAndroid.setTransactionSuccessful();

                Intent i = new Intent(ACTION_PACKAGE_DOWNLOADED);
                i.putExtra("packageId", packageId);
                broadcastManager.sendBroadcast(i);
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    public void removeDownloadedPackage(String packageId) {
        AppArchive appArchive = new Select().from(AppArchive.class).where("package_id = ?", packageId).executeSingle();

        if (appArchive != null) {
            ArchiveDownloader.getInstance().removePackageDownloadTask(appArchive.dmTaskId);
            // The file is found by its stored name under the public Downloads folder; the
            // isInsideDirectory check means a name such as "../x.apk", whose canonical path lands
            // outside Downloads, is never deleted.
            String downloadedFilePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + appArchive.apkFileName;
            File downloadedFile = new File(downloadedFilePath);
            if (downloadedFile.exists() && isInsideDirectory(getDownloadsDirectory(), downloadedFile)) {
                downloadedFile.delete();
            }

            ActiveAndroid.beginTransaction();
            try {
                appArchive.status = ArchiveStatus.REMOVED;
                appArchive.save();
                ActiveAndroid.setTransactionSuccessful();

                Intent i = new Intent(ACTION_PACKAGE_REMOVED);
                i.putExtra("packageId", packageId);
                broadcastManager.sendBroadcast(i);
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Sets every INSTALLED row to REMOVED when its package is missing or its versionCode is below
     * the stored version, all in one transaction and without any broadcast.
     */
    public void checkInstalledPackages() {
        ActiveAndroid.beginTransaction();
        try {
            List<AppArchive> installedApps = new Select()
                    .from(AppArchive.class)
                    .where("status = ?", ArchiveStatus.INSTALLED)
                    .execute();

            for (AppArchive appArchive : installedApps) {
                if (!isPackageInstalled(appArchive.packageId, appArchive.packageVersion)) {
                    appArchive.status = ArchiveStatus.REMOVED;
                    appArchive.save();
                }
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Reacts to a system uninstall: the row becomes REMOVED and listeners are told, with no task
     * or file cleanup here.
     */
    public void onPackageRemoved(String packageId) {
        AppArchive appArchive = new Select().from(AppArchive.class).where("package_id = ?", packageId).executeSingle();

        if (appArchive != null) {
            ActiveAndroid.beginTransaction();
            try {
                appArchive.status = ArchiveStatus.REMOVED;
                appArchive.save();
                ActiveAndroid.setTransactionSuccessful();

                Intent i = new Intent(ACTION_PACKAGE_REMOVED);
                i.putExtra("packageId", packageId);
                broadcastManager.sendBroadcast(i);
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * For any installed package that has a row, whether or not the store installed it, drops the
     * download task and the leftover file, then marks the row INSTALLED.
     */
    public void onPackageInstalled(String packageId) {
        AppArchive appArchive = new Select().from(AppArchive.class).where("package_id = ?", packageId).executeSingle();

        if (appArchive != null) {
            ArchiveDownloader.getInstance().removePackageDownloadTask(appArchive.dmTaskId);
            String downloadedFilePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + appArchive.apkFileName;
            File downloadedFile = new File(downloadedFilePath);
            if (downloadedFile.exists() && isInsideDirectory(getDownloadsDirectory(), downloadedFile)) {
                downloadedFile.delete();
            }

            ActiveAndroid.beginTransaction();
            try {
                appArchive.status = ArchiveStatus.INSTALLED;
                appArchive.save();
                ActiveAndroid.setTransactionSuccessful();

                Intent i = new Intent(ACTION_PACKAGE_INSTALLED);
                i.putExtra("packageId", packageId);
                broadcastManager.sendBroadcast(i);
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * True only when the package exists and its versionCode is at least packageVersion; for
     * example versionCode 5 against 6 gives false, and NameNotFoundException also leaves false.
     */
    public boolean isPackageInstalled(String packageName, int packageVersion) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        boolean installed = false;
        try {
            info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            installed = info != null && info.versionCode >= packageVersion;

        } catch (PackageManager.NameNotFoundException e) {
        }

        return installed;
    }

    /**
     * Returns "untouched", "downloading", "downloaded", "installed" or "outdated"; REMOVED,
     * DOANLOAD_FAILED, a missing row or a DOWNLOADED row whose file is gone all give "untouched".
     */
    public String getPackageStatus(String packageId, int packageVersion) {
        String status = "untouched";
        AppArchive appArchive = new Select().from(AppArchive.class).where("package_id = ?", packageId).executeSingle();
        if (appArchive != null) {
            switch (appArchive.status)
            {
                case DOWNLOADING:
                    status = "downloading";
                    break;
                case DOWNLOADED:
                    String downloadedFilePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + appArchive.apkFileName;
                    File downloadedFile = new File(downloadedFilePath);
                    if (downloadedFile.exists() && isInsideDirectory(getDownloadsDirectory(), downloadedFile)) {
                        status = "downloaded";
                    }
                    break;
                case INSTALLED:
                    if (isPackageInstalled(packageId, packageVersion)) {
                        // The device check uses the argument, not the stored version: with 3
                        // stored and 4 passed, a device versionCode of 5 gives "outdated", while
                        // versionCode 3 fails the check above and leaves "untouched".
                        status = packageVersion > appArchive.packageVersion ? "outdated" : "installed";
                    }
                    break;
            }
        }
        return status;
    }

    /**
     * Installs the row's downloaded file: zips are unpacked and checked first, any other file goes
     * straight to the installer, and a file that is missing or outside Downloads is only logged.
     */
    public void installPackage(final Activity context, String packageId) {
        AppArchive appArchive = new Select().from(AppArchive.class).where("package_id = ?", packageId).executeSingle();
        if (appArchive != null) {
            final String downloadedFilePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + appArchive.apkFileName;
            File downloadedFile = new File(downloadedFilePath);

            if (downloadedFile.exists() && isInsideDirectory(getDownloadsDirectory(), downloadedFile)) {
                if (downloadedFilePath.endsWith(".zip")) {
                    // Rejects a package id whose unzip folder would resolve outside Downloads,
                    // such as "../x".
                    if (!isInsideDirectory(getDownloadsDirectory(), new File(getDownloadsDirectory(), packageId))) {
                        Timber.e("invalid package id %s", packageId);
                        return;
                    }
                    // Non-cancellable spinner, so the user cannot leave while the unzip runs;
                    // every path through onPostExecute dismisses it.
                    ProgressDialog pd = new ProgressDialog(context);
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.setCancelable(false);
                    pd.setIndeterminate(false);
                    pd.setTitle(R.string.unzipping_download_file);
                    pd.setMessage(context.getString(R.string.unzipping));
                    pd.show();

                    // Unzip target is Downloads/<packageId>/, the same folder checked above; the
                    // trailing slash lets "apks/" be appended below.
                    final String tempPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + packageId + "/";
                    // Unzipping runs off the main thread, while onPostExecute runs on the UI
                    // thread, where moving files, starting the installer and dismissing the dialog
                    // take place.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            Decompress decompress = new Decompress(downloadedFilePath, tempPath);
                            decompress.unzip();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            // 检查解压出来的文件目录是否有效
                            File temp = new File(tempPath + "apks/");
                            // matches() needs the whole name to fit, so "game.apk" counts but
                            // "game.apk.tmp" does not.
                            final Pattern patApk = Pattern.compile(".*\\.apk");
                            File[] apkFiles = temp.listFiles( new FileFilter() {
                                @Override
                                public boolean accept( File file )
                                {
                                    return patApk.matcher(file.getName()).matches();
                                }
                            } );

                            final Pattern patObb = Pattern.compile(".*\\.obb");
                            File[] obbFiles = temp.listFiles( new FileFilter() {
                                @Override
                                public boolean accept( File file )
                                {
                                    return patObb.matcher(file.getName()).matches();
                                }
                            } );

                            // Needs exactly one APK and at least one OBB in the apks/ subfolder;
                            // listFiles returns null when that folder does not exist, and any
                            // other layout installs nothing.
                            if (apkFiles != null && obbFiles != null && apkFiles.length == 1 && obbFiles.length > 0) {
                                // 开始安装APK文件
                                File apkFile = apkFiles[0];

                                // 移动obb文件 到独立储存目录
                                File obbInstallPath = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + packageId + "/");
                                // Stops before creating folders or moving files if the package id
                                // would place the OBB folder outside Android/obb.
                                if (!isInsideDirectory(new File(Environment.getExternalStorageDirectory() + "/Android/obb/"), obbInstallPath)) {
                                    Timber.e("invalid obb install path for package %s", packageId);
                                    pd.dismiss();
                                    return;
                                }
                                if (!obbInstallPath.isDirectory()) {
                                    obbInstallPath.mkdirs();
                                }

                                for (int i = 0; i < obbFiles.length; i++ ) {
                                    File obbFile = obbFiles[i];
                                    File newFile = new File(obbInstallPath.getAbsolutePath() + "/" + obbFile.getName());
                                    // Moves each OBB into the package's OBB folder, keeping its
                                    // file name.
                                    obbFile.renameTo(newFile);
                                }

                                // The OBB files are moved before the installer opens, so they are
                                // already in place when the APK is installed.
                                installApkFile(apkFile.getAbsolutePath());
                            } else {
                                Timber.e("invalid zip file, no apk file or obb file found.");
                            }
                            pd.dismiss();
                        }
                    }.execute();
                }
                else {
                    installApkFile(downloadedFilePath);
                }
            }
            else {
                Timber.e("downloaded file %s not exists!", downloadedFilePath);
            }
        }
    }

    /**
     * Same base folder that the download paths above are built on, so the containment checks
     * compare like with like.
     */
    private static File getDownloadsDirectory() {
        return new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * The trailing separator stops prefix matches on sibling folders: for a base of
     * /sdcard/Download, /sdcard/Downloads2/a.apk fails, and the base itself does not count as
     * inside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) {
        try {
            // Canonical paths resolve ".." segments and symbolic links before comparing; if either
            // path cannot be resolved, the answer is false.
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Starts the installer through the context stored by init rather than an Activity, which is
     * why FLAG_ACTIVITY_NEW_TASK is set; a missing file is skipped without notice.
     */
    private void installApkFile(String apkFilePath) {
        File apkFile = new File(apkFilePath);
        if (apkFile.exists()) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(install);
        }
    }

    /**
     * getLaunchIntentForPackage returns null when the package is absent or has no launcher
     * activity, and then nothing starts.
     */
    public void openApp(String packageId) {
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageId);
        if (launchIntent != null) {
            context.startActivity(launchIntent);
        }
    }

    /**
     * Pauses the row's task by its id; a package with no row is ignored.
     */
    public void pauseDownload(String packageId) {
        AppArchive appArchive = new Select().from(AppArchive.class).where("package_id = ?", packageId).executeSingle();
        if (appArchive != null)
            ArchiveDownloader.getInstance().pausePackageDownloadTask(appArchive.dmTaskId);
    }

    /**
     * Resumes the row's paused task by its id; a package with no row is ignored.
     */
    public void resumeDownload(String packageId) {
        AppArchive appArchive = new Select().from(AppArchive.class).where("package_id = ?", packageId).executeSingle();
        if (appArchive != null)
            ArchiveDownloader.getInstance().resumePackageDownloadTask(appArchive.dmTaskId);
    }
}
