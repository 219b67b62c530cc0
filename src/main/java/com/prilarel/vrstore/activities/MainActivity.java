/*
 * Main screen. It holds one MainFragment that fills the content area. It forwards to that fragment
 * the page callbacks of RootFragment's listener, the back key, and the app id returned from the
 * my-apps list. The fragment is created in onCreate, so every forward assumes onCreate has already
 * run.
 */
package com.prilarel.vrstore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.prilarel.vrstore.mainui.MainFragment;
import com.prilarel.vrstore.mainui.RootFragment;

public class MainActivity extends FragmentActivity implements RootFragment.OnFragmentInteractionListener {

    /**
     * Kept so that callbacks reach the fragment without a lookup; it is set only in onCreate.
     */
    private MainFragment mMainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainFragment = new MainFragment();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, mMainFragment).commit();
    }

    @Override
    public void updateKeyword(String keyword) {
        mMainFragment.updateKeyword(keyword);
    }

    @Override
    public void updateTitleBar() {
        mMainFragment.updateTitleBar();
    }

    @Override
    public void onBackPressed() {
        // The fragment answers true when it has handled back itself; MainScreenTest shows a page
        // stepping back through its history. Only when it answers false does the activity take the
        // default back and finish.
        if (!mMainFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a row tapped in AppArchiveListActivity hands back its app id
        if (requestCode == 9527 && resultCode == RESULT_OK && data != null) {
            // If the extra is missing, getLongExtra yields 0, and that 0 is passed on as the app
            // id.
            mMainFragment.showAppDetail(data.getLongExtra("appId", 0));
        }
    }
}
