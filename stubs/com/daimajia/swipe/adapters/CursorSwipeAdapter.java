package com.daimajia.swipe.adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * Stand-in for AndroidSwipeLayout's CursorSwipeAdapter: a CursorAdapter whose rows are
 * SwipeLayouts.
 */
public abstract class CursorSwipeAdapter extends CursorAdapter {

    protected CursorSwipeAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    public abstract int getSwipeLayoutResourceId(int position);

    /**
     * Abstract here, while the library implements it.
     */
    public abstract void closeAllItems();
}
