/*
 * Builds the store's main screen: a title bar that switches between a title with a back button and
 * a search box, above a pager of web tabs linked to a TabLayout. onCreateView only finds views and
 * wires the search box, while onActivityCreated creates the pager adapter and the tabs. The search
 * listeners therefore depend on the adapter existing by the time the user acts. Every handler
 * looks up the fragment at the selected tab position and forwards back, search or detail requests
 * to it. The tab fragments in turn call updateTitleBar and updateKeyword through the listener
 * interface to keep the bar in step with their page.
 */
package com.prilarel.vrstore.mainui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.prilarel.vrstore.R;
import com.prilarel.vrstore.activities.AppArchiveListActivity;
import com.prilarel.vrstore.utils.SearchKeywordsCache;

import timber.log.Timber;

public class MainFragment extends Fragment implements RootFragment.OnFragmentInteractionListener {
    private ImageButton mBtnBack;
    private TextView mTxtTitle;
    private CustomViewPager mViewPager;
    /**
     * Created in onActivityCreated, not in onCreateView, and every listener below reads it only
     * after that point.
     */
    private MainViewPagerAdapter mPagerAdapter;
    private TabLayout mTabLayout;
    private ImageButton mBtnGotoApps;

    private View mTitleBar;
    private View mSearchBoxView;
    private AutoCompleteTextView mSearchBox;
    private ImageButton mBtnClearInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        mTxtTitle = (TextView)rootView.findViewById(R.id.main_title);
        mBtnBack = (ImageButton)rootView.findViewById(R.id.nav_back);
        mBtnGotoApps = (ImageButton)rootView.findViewById(R.id.goto_apps);
        mViewPager = (CustomViewPager)rootView.findViewById(R.id.container);
        mTabLayout = (TabLayout)rootView.findViewById(R.id.tabs);
        mTitleBar = rootView.findViewById(R.id.title_bar);
        mSearchBoxView = rootView.findViewById(R.id.search_box_view);
        mSearchBox = (AutoCompleteTextView) rootView.findViewById(R.id.search_box);
        ArrayAdapter<String> adapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_list_item_1, SearchKeywordsCache.getInstance().searchKeywords);
        mSearchBox.setAdapter(adapter);
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event为空时，不执行动作。
                boolean handled = false;
                if (event != null) {
                    int currentTabIndex = mTabLayout.getSelectedTabPosition();
                    // getItem creates every tab as a MainWebviewFragment, so this cast holds for
                    // the adapter's fragments.
                    MainWebviewFragment fragment = (MainWebviewFragment) mPagerAdapter.getCurrentFragment(currentTabIndex);

                    // handle click search button when returning home page
                    if(TextUtils.isEmpty(v.getText()) && fragment.canGoBack()) {
                        fragment.goBack();
                    } else if(!TextUtils.isEmpty(v.getText())){
                        fragment.search(v.getText().toString());
                    }

                    // lost focus to dismiss input keyboard
                    mViewPager.requestFocus();

                    // The action is consumed in all three cases, including empty text with nothing
                    // to go back to.
                    handled = true;
                }

                return handled;
            }
        });

        // search the picked suggestion in the current tab
        mSearchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int currentTabIndex = mTabLayout.getSelectedTabPosition();
                MainWebviewFragment fragment = (MainWebviewFragment) mPagerAdapter.getCurrentFragment(currentTabIndex);
                // The adapter holds plain strings, so the picked item's toString is the keyword
                // itself.
                fragment.search(parent.getAdapter().getItem(position).toString());

                // lost focus to dismiss input keyboard
                mViewPager.requestFocus();
            }
        });

        mBtnClearInput = (ImageButton) rootView.findViewById(R.id.btn_clear_input);
        mBtnClearInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchBox.setText("");
                mViewPager.requestFocus();

                // hint web fragment back
                int currentTabIndex = mTabLayout.getSelectedTabPosition();
                // Clearing the text also steps the current tab back once, but only when that tab
                // has history.
                RootFragment fragment = mPagerAdapter.getCurrentFragment(currentTabIndex);
                if(fragment.canGoBack()) {
                    Timber.d("web view go back due to clear text button clicked");
                    fragment.goBack();
                }
            }
        });

        return  rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back at most one step in the current tab, then refreshes the bar so the
                // back arrow and title match the new state.
                int currentTabIndex = mTabLayout.getSelectedTabPosition();
                RootFragment fragment = mPagerAdapter.getCurrentFragment(currentTabIndex);
                if(fragment.canGoBack()) {
                    fragment.goBack();
                }

                updateTitleBar();
            }
        });

        mBtnGotoApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AppArchiveListActivity.class);
                // Started from the activity, so the result goes to the activity's onActivityResult
                // rather than to this fragment's.
                getActivity().startActivityForResult(intent, 9527);
            }
        });

        // The child fragment manager is used because the tab fragments are nested inside this
        // fragment.
        mPagerAdapter = new MainViewPagerAdapter(this.getChildFragmentManager(),
                this.getContext(), getResources());

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Restyles the tab indicators first, then refreshes the bar for the newly selected
                // tab.
                mPagerAdapter.onTabSelected(position);
                updateTitleBar();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The adapter must be set before setupWithViewPager, which builds one tab per page and
        // takes each tab's text from getPageTitle. That call goes through getItem, so all five tab
        // fragments are created here.
        mViewPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        for(int i=0; i<mTabLayout.getTabCount(); i++) {
            // Custom views replace the default tab content, and getTabIndicatorView records each
            // one in the adapter so onTabSelected can restyle it.
            mTabLayout.getTabAt(i).setCustomView(mPagerAdapter.getTabIndicatorView(i));
        }
        // The initial page raises no page-selected event, so its styling is applied here by hand.
        // If no tab is selected, the position is -1 and every tab is drawn unselected.
        mPagerAdapter.onTabSelected(mTabLayout.getSelectedTabPosition());
        // Hides the sliding underline, leaving the icon and text color as the only sign of
        // selection.
        mTabLayout.setSelectedTabIndicatorHeight(0);

        updateTitleBar();
    }

    @Override
    public void updateTitleBar() {
        int currentTabIndex = mTabLayout.getSelectedTabPosition();
        RootFragment fragment = mPagerAdapter.getCurrentFragment(currentTabIndex);

        mTitleBar.setVisibility(View.VISIBLE);
        // When the tab allows search, the search box replaces the back button, title and apps
        // button. Otherwise the tab's title and the apps button show, and the back arrow appears
        // only if the tab can go back. INVISIBLE rather than GONE keeps each view's space in the
        // layout.
        if(fragment.canShowSearchBox()) {
            mSearchBoxView.setVisibility(View.VISIBLE);
            mBtnBack.setVisibility(View.INVISIBLE);
            mTxtTitle.setVisibility(View.INVISIBLE);

            mBtnGotoApps.setVisibility(View.INVISIBLE);
        } else {
            mSearchBoxView.setVisibility(View.INVISIBLE);
            mBtnGotoApps.setVisibility(View.VISIBLE);

            mTxtTitle.setText(mPagerAdapter.getPageTitle(currentTabIndex));
            mTxtTitle.setVisibility(View.VISIBLE);

            if(fragment.canGoBack()) {
                mBtnBack.setVisibility(View.VISIBLE);
            } else {
                mBtnBack.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void updateKeyword(String keyword) {
        // Skips setText when the box already holds the keyword, so an unchanged keyword does not
        // replace the text being edited.
        if(!mSearchBox.getText().toString().equals(keyword)) {
            mSearchBox.setText(keyword);
        }
    }

    /**
     * Returns true when the current tab used the back press to step back in its history, and false
     * so the caller handles back itself.
     */
    public boolean onBackPressed() {
        RootFragment fragment = (RootFragment) mPagerAdapter.getItem(mTabLayout.getSelectedTabPosition());

        boolean canGoBack = false;

        if(fragment != null && fragment.canGoBack()) {
            fragment.goBack();
            canGoBack = true;
        }

        return canGoBack;
    }

    public void showAppDetail(long appId) {
        // Opens the detail view in whichever tab is selected. getItem creates that tab's fragment
        // if it does not exist yet.
        RootFragment fragment = (RootFragment) mPagerAdapter.getItem(mTabLayout.getSelectedTabPosition());
        fragment.showAppDetail(appId);
    }
}
