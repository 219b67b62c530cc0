package android.support.v4.app;

import android.view.ViewGroup;

/**
 * Stand-in for the support library's FragmentPagerAdapter: adds a page's fragment to the pager
 * through the manager when the page is first shown, and shows only the current page's fragment.
 */
public abstract class FragmentPagerAdapter {

    private final FragmentManager mFragmentManager;

    public FragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /** The fragment that the pager shows at position; this stand-in restores none, so it is getItem's. */
    public Object instantiateItem(ViewGroup container, int position) {
        return getItem(position);
    }

    /** Called by ViewPager when position becomes its current page. */
    public void showItem(ViewGroup container, int position) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        for (int i = 0; i < getCount(); i++) {
            Fragment fragment = (Fragment) instantiateItem(container, i);
            // Other added pages are hidden; the support adapter hides none, and detaches pages it
            // destroys.
            if (i == position && !fragment.mHost.isAdded()) {
                transaction.add(container.getId(), fragment);
            } else if (i == position) {
                transaction.show(fragment);
            } else if (fragment.mHost.isAdded()) {
                transaction.hide(fragment);
            }
        }
        transaction.commitNow();
    }
}
