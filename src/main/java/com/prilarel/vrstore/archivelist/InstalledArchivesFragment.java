/*
 * Lists the installed archives from AppArchive.fetchInstalledCursor in swipeable rows that can
 * launch, uninstall or show details for each app. The list is requeried when a PACKAGE_INSTALLED
 * or PACKAGE_REMOVED broadcast arrives while the fragment is resumed; the receiver lives between
 * onResume and onPause. The erase button only starts the system uninstall screen. The row
 * therefore disappears only after a removal broadcast arrives, not when the dialog closes.
 */
package com.prilarel.vrstore.archivelist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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
import com.prilarel.vrstore.utils.DownloadImageTask;

public class InstalledArchivesFragment extends ArchiveListFragment {

    /**
     * The broadcast's action and extras are ignored; both filtered actions lead to the same full
     * requery.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    @Override
    public void refreshList() {
        // The old cursor is replaced by a fresh query before updateLayout, so the layout reflects
        // the new row count.
        listViewAdapter.changeCursor(AppArchive.fetchInstalledCursor());
        updateLayout();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_my_installed_apps, container, false);

        // The adapter must be created before initWithCreatedView, which receives it; refreshList
        // later uses the same inherited field.
        listViewAdapter = new ListViewAdapter(getActivity(), AppArchive.fetchInstalledCursor());

        initWithCreatedView(contentView, listViewAdapter, R.string.list_title_installed_count);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unlike the other archive lists, this one listens for removals, because uninstalls are
        // finished by the system outside this fragment.
        IntentFilter intentFilter = new IntentFilter("com.prilarel.vrstore.PACKAGE_INSTALLED");
        intentFilter.addAction("com.prilarel.vrstore.PACKAGE_REMOVED");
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
            return LayoutInflater.from(context).inflate(R.layout.my_apps_installed_item_view, parent, false);
        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor) {
            ImageView imgIcon = (ImageView)view.findViewById(R.id.img_icon);
            TextView txtAppName = (TextView)view.findViewById(R.id.txt_app_name);
            Button btnOpen = (Button)view.findViewById(R.id.btn_open);
            Button btnErase = (Button)view.findViewById(R.id.btn_erase);

            txtAppName.setText(cursor.getString(cursor.getColumnIndex("name")));
            new DownloadImageTask(imgIcon).execute(cursor.getString(cursor.getColumnIndex("icon_url")));

            // packageId and appId are copied into final locals because the click listeners run
            // after the cursor has moved to other rows.
            final String packageId =  cursor.getString(cursor.getColumnIndex("package_id"));
            final long appId = cursor.getLong(cursor.getColumnIndex("app_id"));

            // The PackageManager is taken from the activity at bind time, so the fragment must be
            // attached whenever rows are bound.
            final PackageManager pm = getActivity().getPackageManager();
            final SwipeLayout swipe = (SwipeLayout)view.findViewById(R.id.swipe);

            btnOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getLaunchIntentForPackage returns null for packages without a launcher
                    // activity, which have nothing to open.
                    Intent launchIntent = pm.getLaunchIntentForPackage(packageId);
                    if (launchIntent != null) {
                        startActivity(launchIntent);
                    }
                }
            });

            btnErase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The swipe is closed before the uninstall screen opens, so the row is not
                    // left open when the user returns.
                    swipe.close(false);
                    // Builds a package-scheme URI; for example, package id "com.example.game"
                    // gives "package:com.example.game", which ACTION_DELETE uses to find the app
                    // to uninstall.
                    Uri packageURI = Uri.parse("package:" + packageId);
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    startActivity(uninstallIntent);
                }
            });

            swipe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a positive app_id opens the detail screen; for other ids the tap does
                    // nothing.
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
