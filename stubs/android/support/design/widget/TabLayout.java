package android.support.design.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the design library's TabLayout: one tab per page of a ViewPager, side by side; a
 * tap on a tab selects the pager's page, and the pager's page changes select the tab. It draws
 * no selection indicator.
 */
public class TabLayout extends LinearLayout {

    private final List<Tab> mTabs = new ArrayList<>();
    private int mSelectedPosition;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setupWithViewPager(final ViewPager viewPager) {
        removeAllViews();
        mTabs.clear();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            final int position = i;
            Tab tab = new Tab(getContext());
            tab.mView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedPosition = position;
                    viewPager.setCurrentItem(position);
                }
            });
            mTabs.add(tab);
            addView(tab.mView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        mSelectedPosition = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mSelectedPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public int getTabCount() {
        return mTabs.size();
    }

    public Tab getTabAt(int index) {
        return mTabs.get(index);
    }

    public int getSelectedTabPosition() {
        return mSelectedPosition;
    }

    public void setSelectedTabIndicatorHeight(int height) {
    }

    public static class Tab {
        final FrameLayout mView;

        Tab(Context context) {
            mView = new FrameLayout(context);
        }

        public void setCustomView(View view) {
            mView.removeAllViews();
            mView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
