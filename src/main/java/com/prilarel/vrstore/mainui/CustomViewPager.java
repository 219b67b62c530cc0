package com.prilarel.vrstore.mainui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the main screen's store pages (fragment_main's container).
 */
public class CustomViewPager extends ViewPager {

    /**
     * The two-argument constructor lets the layout inflater build the pager from XML.
     */
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
