package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's Fragment (no registry here serves a version with what the
 * app calls). It owns a framework fragment, Host, that the framework's FragmentManager adds and
 * runs, and that hands each lifecycle call on to it.
 */
public class Fragment {

    final Host mHost = new Host();
    private FragmentManager mChildFragmentManager;

    public Fragment() {
        mHost.mOwner = this;
    }

    /** The framework fragment behind a support Fragment; public and static, as the framework demands. */
    public static class Host extends android.app.Fragment {
        Fragment mOwner;

        /**
         * Only these lifecycle calls reach the owner; onStart, onStop, onViewCreated and
         * onDestroyView, which the support library's Fragment has, are neither forwarded nor
         * declared here.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mOwner.onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mOwner.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return mOwner.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            mOwner.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onResume() {
            super.onResume();
            mOwner.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            mOwner.onPause();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mOwner.onDestroy();
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mOwner.onDetach();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            mOwner.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returns a plain Activity here, where the support library's getActivity returns a
     * FragmentActivity.
     */
    public final Activity getActivity() {
        return mHost.getActivity();
    }

    public Context getContext() {
        return mHost.getContext();
    }

    public final Resources getResources() {
        return mHost.getResources();
    }

    public final String getString(int resId) {
        return mHost.getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return mHost.getString(resId, formatArgs);
    }

    public void setArguments(Bundle args) {
        mHost.setArguments(args);
    }

    public final Bundle getArguments() {
        return mHost.getArguments();
    }

    public void startActivity(Intent intent) {
        mHost.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mHost.startActivityForResult(intent, requestCode);
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = new FragmentManager(mHost.getChildFragmentManager());
        }
        return mChildFragmentManager;
    }
}
