/*
 * Shows the archives that have finished downloading, as a swipeable list backed by the cursor from
 * AppArchive.fetchDownloadedCursor. Each row shows the name, the icon and the size of the APK on
 * disk, and offers install, erase and detail actions. The whole list is requeried through
 * refreshList in three cases: when the erase button is pressed, and when a download-finished or
 * install broadcast arrives. The receiver is registered in onResume and removed in onPause, so
 * broadcasts sent while the fragment is paused are not seen.
 */
package com.prilarel.vrstore.archivelist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.CursorSwipeAdapter;
import com.prilarel.vrstore.R;
import com.prilarel.vrstore.model.AppArchive;
import com.prilarel.vrstore.utils.AppArchiveManager;
import com.prilarel.vrstore.utils.DownloadImageTask;
import com.prilarel.vrstore.utils.Utils;

import java.io.File;

public class DownloadedArchivesFragment extends ArchiveListFragment {

    /**
     * Both actions in the filter are handled the same way, by a full requery, so the intent's
     * action and extras are not read.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    @Override
    public void refreshList() {
        // changeCursor swaps in a fresh query and lets the adapter close the old cursor.
        // updateLayout runs afterwards so that the inherited layout state reflects the new row
        // set.
        listViewAdapter.changeCursor(AppArchive.fetchDownloadedCursor());
        updateLayout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_my_downloaded_apps, container, false);

        // The adapter must exist before initWithCreatedView, because that call receives it;
        // refreshList later relies on this inherited field being set.
        listViewAdapter = new ListViewAdapter(getActivity(), AppArchive.fetchDownloadedCursor());

        initWithCreatedView(contentView, listViewAdapter, R.string.list_title_downloaded_count);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration is paired with the unregister in onPause, so each resume/pause cycle
        // registers the same receiver exactly once.
        IntentFilter intentFilter = new IntentFilter("com.prilarel.vrstore.PACKAGE_DOWNLOADED");
        intentFilter.addAction("com.prilarel.vrstore.PACKAGE_INSTALLED");
        broadcastManager.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onPause(){
        super.onPause();
        broadcastManager.unregisterReceiver(receiver);
    }

    private class ListViewAdapter extends CursorSwipeAdapter {

        public ListViewAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.my_apps_downloaded_item_view, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Columns are looked up by name, so the downloaded cursor must expose apk_file_name,
            // package_id, icon_url, app_id and name.
            final String apkFileName = cursor.getString(cursor.getColumnIndex("apk_file_name"));
            final String packageId = cursor.getString(cursor.getColumnIndex("package_id"));
            String iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
            final long appId = cursor.getLong(cursor.getColumnIndex("app_id"));
            // The path is rebuilt from the external storage root, the Downloads folder name and
            // the stored file name; for example, root "/sdcard" and "game.apk" give
            // "/sdcard/Download/game.apk".
            String apkFilePath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS  + "/" + apkFileName;
            File apkFile = new File(apkFilePath);
            // File.length() returns 0 when the file is missing, so a deleted APK still gets a row,
            // showing a zero size.
            String humanReadableFileSize = Utils.humanReadableByteCount(apkFile.length(), true);

            ImageView imgIcon = (ImageView)view.findViewById(R.id.img_icon);
            TextView txtAppName = (TextView)view.findViewById(R.id.txt_app_name);
            TextView txtPackageSize = (TextView)view.findViewById(R.id.txt_package_size);
            Button btnOpen = (Button)view.findViewById(R.id.btn_open);
            Button btnErase = (Button)view.findViewById(R.id.btn_erase);

            final SwipeLayout swipe = (SwipeLayout)view.findViewById(R.id.swipe);

            txtAppName.setText(cursor.getString(cursor.getColumnIndex("name")));
            txtPackageSize.setText(humanReadableFileSize);

            // A new asynchronous icon load starts on every bind, including when a recycled row
            // view is rebound.
            new DownloadImageTask(imgIcon).execute(iconUrl);

            btnOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Installation is requested by package id rather than by the file path
                    // computed above.
                    AppArchiveManager.getInstance().installPackage(getActivity(), packageId);
                }
            });

            btnErase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The swipe is closed before the data changes, because after refreshList this
                    // row view may be rebound to another archive.
                    swipe.close(false);
                    AppArchiveManager.getInstance().removeDownloadedPackage(packageId);
                    // Removal is not in the receiver's filter, so the list is requeried here
                    // directly.
                    refreshList();
                }
            });

            swipe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only rows with a positive app_id open the detail screen; a zero or negative
                    // id makes the tap do nothing.
                    if(appId > 0) {
                        showAppDetail(appId);
                    }
                }
            });
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Tells the swipe adapter which child of each row view is the SwipeLayout it manages.
            return R.id.swipe;
        }

        @Override
        public void closeAllItems() {

        }
    }
}
