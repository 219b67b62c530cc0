/*
 * Hosts the "my apps" screen. The layout supplies three containers, and each container gets its
 * own fragment that lists the archives in one state: downloading, downloaded or installed. A row
 * that asks for an app's detail ends this activity with a result that MainActivity reads.
 */
package com.prilarel.vrstore.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.prilarel.vrstore.R;
import com.prilarel.vrstore.archivelist.DownloadedArchivesFragment;
import com.prilarel.vrstore.archivelist.DownloadingArchivesFragment;
import com.prilarel.vrstore.archivelist.InstalledArchivesFragment;

/**
 * "My apps": the downloading, downloaded and installed archives, one list above the other.
 */
public class AppArchiveListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_archive_list);
        // All three fragments go in one transaction, so they are added together. commit() only
        // schedules that work on the main thread, so the lists appear after onCreate returns.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.downloading_list, new DownloadingArchivesFragment())
                .add(R.id.downloaded_list, new DownloadedArchivesFragment())
                .add(R.id.installed_list, new InstalledArchivesFragment())
                .commit();
    }
}
