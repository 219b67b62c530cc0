package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's FragmentActivity: an activity whose support fragments run
 * on the framework's FragmentManager.
 */
public class FragmentActivity extends Activity {

    /**
     * A new wrapper each call; the support library returns one manager.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
