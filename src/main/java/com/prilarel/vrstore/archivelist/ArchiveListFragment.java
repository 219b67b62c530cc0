/*
 * Base for the my-apps lists. A subclass builds its view, then calls initWithCreatedView with a
 * swipe-cursor adapter and a title format, and the base shows the row count in the title.
 * broadcastManager is ready from onAttach onward for subclasses to use, and subclasses supply
 * refreshList.
 */
package com.prilarel.vrstore.archivelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.adapters.CursorSwipeAdapter;
import com.prilarel.vrstore.R;

/**
 * One list of "my apps": a title with the row count above the rows of listViewAdapter.
 */
public abstract class ArchiveListFragment extends Fragment {

    protected CursorSwipeAdapter listViewAdapter;
    protected LocalBroadcastManager broadcastManager;

    private TextView mTitle;
    private int mTitleFormatId;

    public abstract void refreshList();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set on attach, so it is available before any view code in a subclass runs.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Must run once the view exists. updateLayout reads mTitle, mTitleFormatId and the adapter,
     * and all three are set only here.
     */
    protected void initWithCreatedView(View contentView, CursorSwipeAdapter adapter, int titleFormatId) {
        listViewAdapter = adapter;
        mTitle = (TextView) contentView.findViewById(R.id.txt_list_title);
        mTitleFormatId = titleFormatId;
        ((ListView) contentView.findViewById(R.id.list_view)).setAdapter(adapter);
        updateLayout();
    }

    protected void updateLayout() {
        // The format resource takes the row count as its argument. For example, a format
        // "Installed (%d)" with 3 rows gives "Installed (3)". Call this again after the cursor
        // changes so the count stays current.
        mTitle.setText(getString(mTitleFormatId, listViewAdapter.getCount()));
    }

    /** Returns to the main screen, which shows the app's detail page (request 9527's result). */
    protected void showAppDetail(long appId) {
        Intent data = new Intent();
        data.putExtra("appId", appId);
        // RESULT_OK with appId is what MainActivity.onActivityResult checks before it opens the
        // detail page.
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }
}
