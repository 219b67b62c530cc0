package android.support.v4.app;

/**
 * Stand-in for the support library's FragmentTransaction: a framework transaction on the
 * fragments' hosts.
 */
public class FragmentTransaction {

    private final android.app.FragmentTransaction mTransaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        mTransaction = transaction;
    }

    /**
     * Only add, show and hide exist here; the library's transaction also offers remove, replace
     * and addToBackStack.
     */
    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        mTransaction.add(containerViewId, fragment.mHost);
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        mTransaction.show(fragment.mHost);
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        mTransaction.hide(fragment.mHost);
        return this;
    }

    public int commit() {
        return mTransaction.commit();
    }

    public void commitNow() {
        mTransaction.commitNow();
    }
}
