package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's ViewPager: a view that shows the current page of its
 * adapter (pages change through setCurrentItem; there is no swiping).
 */
public class ViewPager extends FrameLayout {

    private FragmentPagerAdapter mAdapter;
    private int mCurItem;
    private final List<OnPageChangeListener> mListeners = new ArrayList<>();

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentPagerAdapter adapter) {
        mAdapter = adapter;
        mCurItem = 0;
        mAdapter.showItem(this, mCurItem);
    }

    public FragmentPagerAdapter getAdapter() {
        return mAdapter;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        // Unlike the support library's ViewPager, this stub does not clamp item to the adapter's
        // pages and calls only onPageSelected, never onPageScrolled or onPageScrollStateChanged.
        if (item == mCurItem) {
            return;
        }
        mCurItem = item;
        mAdapter.showItem(this, item);
        for (OnPageChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onPageSelected(item);
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
