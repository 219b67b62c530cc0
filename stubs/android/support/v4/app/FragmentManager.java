package android.support.v4.app;

/**
 * Stand-in for the support library's FragmentManager: wraps the framework's manager that runs
 * the fragments' hosts.
 */
public class FragmentManager {

    private final android.app.FragmentManager mManager;

    FragmentManager(android.app.FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mManager.beginTransaction());
    }

    /**
     * The stub has no removeOnBackStackChangedListener, unlike the library, so listeners added
     * here stay.
     */
    public void addOnBackStackChangedListener(final OnBackStackChangedListener listener) {
        mManager.addOnBackStackChangedListener(new android.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                listener.onBackStackChanged();
            }
        });
    }

    public interface OnBackStackChangedListener {
        void onBackStackChanged();
    }
}
