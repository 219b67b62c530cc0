/*
 * Base fragment for the main screens. It keeps a title and a search-box flag and talks to its host
 * activity through OnFragmentInteractionListener. onAttach requires the host to implement that
 * interface, throwing otherwise, and links every child back-stack change to a title-bar refresh.
 * onDetach clears the listener, which turns the invoke methods into no-ops. canGoBack, goBack and
 * showAppDetail do nothing here, and subclasses such as the webview fragment override them.
 */
package com.prilarel.vrstore.mainui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import timber.log.Timber;

public class RootFragment extends Fragment {

    protected OnFragmentInteractionListener mListener;

    /**title shown for this fragment*/
    private String mTitle = "";

    private boolean mShowSearchBox = false;

    public boolean canGoBack() {
        return false;
    }

    public boolean canShowSearchBox() {
        return mShowSearchBox;
    }

    public void setCanShowSearchBox(boolean showSearchBox) {
        mShowSearchBox = showSearchBox;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void goBack(){
        //do nothing in fragment
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Timber.d("on attach.........");
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // A host activity that does not implement the listener fails at attach time instead of
            // later.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // Each change to this fragment's child back stack asks the host to redraw its title bar.
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                invokeUpdateTitleBar();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Does nothing while the fragment is detached, because mListener is null then.
     */
    public void invokeUpdateTitleBar(){
        if(mListener != null) {
            mListener.updateTitleBar();
        }
    }

    public void showAppDetail(long appId) {}

    /**
     * send keyword to activity
     */
    public void invokeUpdateKeyword(String keyword) {
        if(mListener != null) {
            mListener.updateKeyword(keyword);
        }
    }

    public interface OnFragmentInteractionListener {
        void updateKeyword(String keyword);

        void updateTitleBar();
    }

}
