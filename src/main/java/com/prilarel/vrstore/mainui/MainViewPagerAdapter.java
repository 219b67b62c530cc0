/*
 * Supplies the five fixed tabs of the main pager, each a web fragment created once and cached by
 * position, plus the tab strip's icon-and-title indicator views. The parallel arrays are all
 * indexed by tab position and must each hold PAGE_COUNT entries. onTabSelected restyles only the
 * indicators already made by getTabIndicatorView.
 */
package com.prilarel.vrstore.mainui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilarel.vrstore.R;

public class MainViewPagerAdapter extends FragmentPagerAdapter {
    private static final int PAGE_COUNT = 5;
    private Context context;
    private Resources resources;

    private View[] tabIndicators = { null, null, null, null, null };
    /**
     * Filled lazily by getItem, then overwritten by instantiateItem with the instance the pager
     * actually shows.
     */
    private RootFragment[] tabViews = { null, null, null, null, null };
    /**
     * Page names passed to MainWebviewFragment.newInstance, paired by index with the title
     * resources below.
     */
    private String[] pages = { "home", "category", "rank", "searchPage", "account" };
    private Integer[] titles = { R.string.page_title_recommend, R.string.page_title_category, R.string.page_title_rank, R.string.page_title_search, R.string.page_title_mine };
    private int[] iconIds = { R.drawable.ic_home, R.drawable.ic_category, R.drawable.ic_rank, R.drawable.ic_search, R.drawable.ic_mine };
    private int[] selectedIconIds = { R.drawable.ic_home_selected, R.drawable.ic_category_selected, R.drawable.ic_rank_selected, R.drawable.ic_search_selected, R.drawable.ic_mine_selected };

    private ColorStateList defaultTitleTextColors;

    public MainViewPagerAdapter(FragmentManager fm, Context context, Resources resources) {
        super(fm);
        this.context = context;
        this.resources = resources;
    }

    @Override
    public Fragment getItem(int position) {
        if(tabViews[position] == null) {
            tabViews[position] = MainWebviewFragment.newInstance(pages[position], titles[position]);
            // Position 3, the searchPage entry, starts with its search box enabled, while the
            // other tabs start without it.
            if(position == 3){
                tabViews[position].setCanShowSearchBox(true);
            }
        }
        return tabViews[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After a recreation the pager hands back the fragments that it restored, not getItem's.
        tabViews[position] = (RootFragment) super.instantiateItem(container, position);
        return tabViews[position];
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Creates the fragment through getItem if needed, because the title comes from the
        // fragment rather than from the titles array.
        return getCurrentFragment(position).getTitle();
    }

    public RootFragment getCurrentFragment(int tabIndex) {
        return (RootFragment) getItem(tabIndex);
    }

    public View getTabIndicatorView(int position) {
        // Inflates a new view on every call and overwrites the stored one, so only the latest view
        // for a position gets restyled.
        View v = LayoutInflater.from(context).inflate(R.layout.tab_with_icon, null);
        tabIndicators[position] = v;
        return v;
    }

    /**
     * For example, with selectedTabIndex 2 the rank tab gets its selected icon and the primary
     * color, while the other tabs get plain icons and the unselected color. A value of -1 leaves
     * every tab unselected.
     */
    public void onTabSelected(int selectedTabIndex) {
        boolean isSelected = false;

        for (int i=0; i<PAGE_COUNT; i++) {
            View v = tabIndicators[i];
            if(v == null)
                continue;

            ImageView tabIcon = (ImageView)v.findViewById(R.id.tab_icon);
            TextView tabTitle = (TextView)v.findViewById(R.id.tab_title);
            if(i == selectedTabIndex) {
                isSelected = true;
            } else {
                isSelected = false;
            }

            // The tab text is reset from the string resource on every pass, independent of the
            // fragment's own title.
            tabTitle.setText(titles[i]);
            if(isSelected) {
                tabIcon.setImageResource(selectedIconIds[i]);
                tabTitle.setTextColor(resources.getColor(R.color.primary));
            } else {
                tabIcon.setImageResource(iconIds[i]);
                tabTitle.setTextColor(resources.getColor(R.color.unselected));
            }
        }
    }
}
