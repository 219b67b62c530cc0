/*
 * Handles DownloadManager completion broadcasts for the app's own self-update download, which it
 * identifies by a task id kept in default shared preferences next to the saved APK path and MD5.
 * When the ids match, the file exists and its checksum agrees, it opens the system package
 * installer on that file.
 */
package com.prilarel.vrstore.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.prilarel.vrstore.utils.Utils;

import java.io.File;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        //检查是否为自身的Task
        if (TextUtils.equals(intent.getAction(), DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            long selfUpdateDownId = preferences.getLong("self_update_download_manager_task_id", 0);
            // Both sides default to 0, so requiring a positive id stops an intent that lacks the
            // extra from matching when no update task id is stored.
            if (downId == selfUpdateDownId && downId > 0) {
                String apkFilePath = preferences.getString("self_update_package_file_name", "");
                String apkFileMd5 = preferences.getString("self_update_package_md5", "");
                File apkFile = new File(apkFilePath);

                if (apkFile.exists() && Utils.checkFileMd5(apkFile, apkFileMd5)) {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    // A receiver's context is not an Activity, so starting an activity from it
                    // needs a new task.
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(install);
                }
            }
        }
    }
}
