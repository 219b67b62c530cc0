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
 * tap on a tab selects the pager's page, and the selected tab is the pager's page. It draws no
 * selection indicator.
 */
public class TabLayout extends LinearLayout {

    private final List<Tab> mTabs = new ArrayList<>();
    private ViewPager mViewPager;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setupWithViewPager(final ViewPager viewPager) {
        mViewPager = viewPager;
        removeAllViews();
        mTabs.clear();
        // Tabs get no text here, unlike the design library, which titles each tab from
        // getPageTitle.
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            final int position = i;
            Tab tab = new Tab(getContext());
            tab.mView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            mTabs.add(tab);
            addView(tab.mView, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    public int getTabCount() {
        return mTabs.size();
    }

    public Tab getTabAt(int index) {
        return mTabs.get(index);
    }

    public int getSelectedTabPosition() {
        return mViewPager.getCurrentItem();
    }

    /**
     * Empty in this stub, so no indicator is drawn; in the design library this sets the selected
     * tab indicator's height.
     */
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
