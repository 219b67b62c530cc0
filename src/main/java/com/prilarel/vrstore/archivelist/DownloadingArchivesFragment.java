/*
 * Shows in-progress downloads as a swipeable list, and updates each row in place as progress
 * broadcasts arrive instead of requerying the database. The adapter fills a map from package id to
 * ListItemView during bindView. The receiver's PACKAGE_DOWNLOAD_PROGRESS branch looks up the row
 * in that map and passes the extras on. A PACKAGE_DOWNLOADED broadcast, a retry or a cancel
 * instead calls refreshList, which empties the map and swaps in a new cursor. Each row keeps the
 * last download status it was given, and that status decides what its progress button does when
 * clicked.
 */
package com.prilarel.vrstore.archivelist;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapProgressBar;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.CursorSwipeAdapter;
import com.prilarel.vrstore.R;
import com.prilarel.vrstore.model.AppArchive;
import com.prilarel.vrstore.utils.AppArchiveManager;
import com.prilarel.vrstore.utils.ArchiveDownloader;
import com.prilarel.vrstore.utils.DownloadImageTask;
import com.prilarel.vrstore.utils.DownloadManagerPro;
import com.prilarel.vrstore.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class DownloadingArchivesFragment extends ArchiveListFragment {

    /**
     * This typed adapter is used both for the progress updates and for refreshList; it stays null
     * until onCreateView runs.
     */
    private ListViewAdapter adapter;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress broadcasts carry their values as extras. A missing extra falls back to 0,
            // or for status to STATUS_RUNNING.
            if(intent.getAction().equals("com.prilarel.vrstore.PACKAGE_DOWNLOAD_PROGRESS")) {
                // The guard drops progress broadcasts that arrive before the view, and with it the
                // adapter, has been created.
                if(adapter != null) {
                    String packageId = intent.getStringExtra("packageId");
                    int progress = intent.getIntExtra("progress", 0);
                    long bytesDownloaded = intent.getLongExtra("bytesDownloaded", 0);
                    long bytesTotal = intent.getLongExtra("bytesTotal", 0);
                    int status = intent.getIntExtra("status", DownloadManager.STATUS_RUNNING);
                    adapter.onPackageDownloadProgress(packageId, bytesDownloaded, bytesTotal, progress, status);
                }
            } else if(intent.getAction().equals("com.prilarel.vrstore.PACKAGE_DOWNLOADED")) {
                // A finished download changes the downloading cursor's rows, so the whole list is
                // requeried rather than updating one row.
                refreshList();
            }
        }
    };

    @Override
    public void refreshList() {
        // The map is emptied first so that rows from the old cursor stop receiving progress; it
        // refills as the new cursor's rows are bound.
        adapter.clearCachedViews();
        adapter.changeCursor(AppArchive.fetchDownloadingCursor());
        updateLayout();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_my_downloading_apps, container, false);

        adapter = new ListViewAdapter(getActivity(), AppArchive.fetchDownloadingCursor());

        initWithCreatedView(contentView, adapter, R.string.list_title_downloading_count);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("com.prilarel.vrstore.PACKAGE_DOWNLOAD_PROGRESS");
        intentFilter.addAction("com.prilarel.vrstore.PACKAGE_DOWNLOADED");
        broadcastManager.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onPause(){
        super.onPause();
        broadcastManager.unregisterReceiver(receiver);
    }

    private class ListViewAdapter extends CursorSwipeAdapter {

        /**
         * Maps each package id to the row that was bound for it most recently. When a package id
         * is bound again, only the newest ListItemView is kept.
         */
        private Map<String, ListItemView> views = new HashMap<String, ListItemView>();

        public ListViewAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.my_apps_downloading_item_view, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String packageId = cursor.getString(cursor.getColumnIndex("package_id"));
            // Each bind builds a new ListItemView. That object reads the row, wires the buttons
            // and pulls the current progress, so a rebound view shows the latest state right away.
            ListItemView itemView = new ListItemView(view, cursor);
            views.put(packageId, itemView);
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe;
        }

        @Override
        public void closeAllItems() {

        }

        public void clearCachedViews() {
            views.clear();
        }

        /**
         * Progress for a package with no bound row, such as one never bound or one cleared by
         * refreshList, is ignored.
         */
        public void onPackageDownloadProgress(String packageId, long bytesDownloaded, long bytesTotal, int progress, int status) {
            ListItemView v = views.get(packageId);
            if(null != v) {
                v.updateDownloadingProgress(bytesDownloaded, bytesTotal, progress, status);
            }
        }

        class ListItemView {
            View _view;

            ImageView _icon;

            TextView _appName;

            BootstrapProgressBar _progressbar;

            TextView _progressText;

            TextView _statusText;

            Button _btnPause;

            Button _btnCancel;

            SwipeLayout _swipeLayout;

            String _packageId;

            /**
             * The last status passed to updateDownloadingProgress; the progress button's click
             * handler branches on it.
             */
            int _downloadStatus;

            ListItemView(View view, Cursor cursor) {
                _view = view;
                _icon = (ImageView) view.findViewById(R.id.img_icon);
                _appName = (TextView) view.findViewById(R.id.txt_app_name);
                _progressbar = (BootstrapProgressBar) view.findViewById(R.id.downloading_progress);
                _progressText = (TextView) view.findViewById(R.id.txt_downloading_progress);
                _statusText = (TextView) view.findViewById(R.id.txt_downloading_status);
                _btnPause = (Button) view.findViewById(R.id.btn_progress);
                _btnCancel = (Button) view.findViewById(R.id.btn_erase);
                _swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);

                _packageId = cursor.getString(cursor.getColumnIndex("package_id"));
                // dm_task_id is the id that the pause and resume calls on ArchiveDownloader
                // receive.
                final long dmTaskId = cursor.getLong(cursor.getColumnIndex("dm_task_id"));
                String iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
                String appName = cursor.getString(cursor.getColumnIndex("name"));
                long apkFileSize = cursor.getLong(cursor.getColumnIndex("apk_file_size"));
                final long appId = cursor.getLong(cursor.getColumnIndex("app_id"));

                String humanReadableTotal = Utils.humanReadableByteCount(apkFileSize, true);

                _appName.setText(appName);
                // Shows a placeholder built from the stored apk_file_size, for example "0/12.3
                // MB". It is overwritten a few lines below by the downloader's own totals.
                _progressText.setText("0/" + humanReadableTotal);

                new DownloadImageTask(_icon).execute(iconUrl);

                // The returned array is read as bytes downloaded, total bytes, percent and status,
                // in that order.
                long[] progress = ArchiveDownloader.getInstance().getDownloadingProgress(_packageId);
                _downloadStatus = (int) progress[3];
                updateDownloadingProgress(progress[0], progress[1], (int) progress[2], (int) progress[3]);

                _btnPause.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Pause and resume are only attempted when DownloadManagerPro
                                // reports support for them: a running task is paused and a paused
                                // one is resumed. The button's label and state change only when
                                // the next progress broadcast updates _downloadStatus.
                                if(DownloadManagerPro.isExistPauseAndResumeMethod()) {
                                    if (_downloadStatus == DownloadManager.STATUS_RUNNING) {
                                        ArchiveDownloader.getInstance().pausePackageDownloadTask(dmTaskId);
                                    } else if (_downloadStatus == DownloadManager.STATUS_PAUSED) {
                                        ArchiveDownloader.getInstance().resumePackageDownloadTask(dmTaskId);
                                    }
                                }

                                // Retry does not depend on pause support. After a retry the list
                                // is requeried so that a fresh row is bound for the restarted
                                // download.
                                if(_downloadStatus == DownloadManager.STATUS_FAILED) {
                                    AppArchiveManager.getInstance().retryDownloadPackage(_packageId);
                                    refreshList();
                                }
                            }
                        }
                );

                _btnCancel.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The swipe is closed before removal because refreshList rebinds
                                // the row views.
                                _swipeLayout.close(false);
                                AppArchiveManager.getInstance().removeDownloadingPackage(_packageId);
                                refreshList();
                            }
                        }
                );

                _swipeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(appId > 0) {
                            showAppDetail(appId);
                        }
                    }
                });
            }

            public void updateDownloadingProgress(long bytesDownloaded, long bytesTotal, int progress, int status) {
                _downloadStatus = status;

                // The "running" text is set first, and the switch below overrides it for the five
                // known statuses; any other status value keeps this text.
                _statusText.setText(R.string.download_status_running);

                String humanReadableDownloaded = Utils.humanReadableByteCount(bytesDownloaded, true);
                String humanReadableTotal = Utils.humanReadableByteCount(bytesTotal, true);
                _progressText.setText(humanReadableDownloaded + "/" + humanReadableTotal);
                // For example, progress 42 sets the bar to 42 and the button label to "42%". The
                // switch below relabels the button only when it was disabled before.
                _progressbar.setProgress(progress);
                _btnPause.setText(progress + "%");

                switch(status) {
                    case DownloadManager.STATUS_PAUSED:
                        _statusText.setText(R.string.download_status_paused);
                        _statusText.setTextColor(getResources().getColor(R.color.font_light));

                        // The Resume label only appears when the button moves from disabled to
                        // enabled. An already enabled button keeps showing its percentage but
                        // still resumes on click, because _downloadStatus is now PAUSED.
                        if(DownloadManagerPro.isExistPauseAndResumeMethod()) {
                            if (!_btnPause.isEnabled()) {
                                _btnPause.setEnabled(true);
                                _btnPause.setText(R.string.resume);
                            }
                        }
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        _statusText.setText(R.string.download_status_running);
                        _statusText.setTextColor(getResources().getColor(R.color.font_light));

                        // Likewise, Pause is shown only on the transition from a disabled button,
                        // for example the first running update after a pending one.
                        if(DownloadManagerPro.isExistPauseAndResumeMethod()) {
                            if (!_btnPause.isEnabled()) {
                                _btnPause.setEnabled(true);
                                _btnPause.setText(R.string.pause);
                            }
                        }
                        break;
                    case DownloadManager.STATUS_PENDING:
                        // Disabling the button while pending prevents pause or resume clicks; the
                        // next non-pending status re-enables it.
                        _btnPause.setEnabled(false);
                        _statusText.setText(R.string.download_status_pending);
                        _statusText.setTextColor(getResources().getColor(R.color.font_light));
                        break;
                    case DownloadManager.STATUS_FAILED:
                        // Retry text and the green background are applied only when the button was
                        // disabled. An enabled button keeps its percentage label, yet a click
                        // still retries because _downloadStatus is FAILED.
                        if(!_btnPause.isEnabled()) {
                            _btnPause.setEnabled(true);
                            _btnPause.setText(R.string.retry);
                            _btnPause.setBackgroundResource(R.drawable.btn_rounded_green);
                        }
                        _statusText.setText(R.string.download_status_failed);
                        _statusText.setTextColor(getResources().getColor(R.color.font_red));
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        // A completed download leaves the button disabled, so clicks no longer
                        // reach the pause, resume or retry branches.
                        _btnPause.setEnabled(false);
                        _statusText.setText(R.string.download_status_successful);
                        _statusText.setTextColor(getResources().getColor(R.color.bg_green));
                        break;
                }
            }
        }
    }

}
