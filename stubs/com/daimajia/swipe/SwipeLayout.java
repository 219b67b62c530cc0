package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for AndroidSwipeLayout's SwipeLayout: its first child is the bottom view, its last the
 * surface view above it. A horizontal drag slides the surface to the left, by at most the bottom
 * view's width, and it settles open or closed; a tap that is no drag clicks the layout.
 */
public class SwipeLayout extends FrameLayout {

    private final int mTouchSlop;
    private float mDownX;
    private float mDownTranslation;
    private boolean mDragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void close(boolean smooth) {
        View surface = getChildAt(getChildCount() - 1);
        if (smooth) {
            surface.animate().translationX(0);
        } else {
            surface.setTranslationX(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownTranslation = getChildAt(getChildCount() - 1).getTranslationX();
            mDragging = false;
        }
        return isDragging(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean wasDragging = mDragging;
        if (!isDragging(event)) {
            return super.onTouchEvent(event);
        }
        if (!wasDragging) {
            // a drag is no click
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        View surface = getChildAt(getChildCount() - 1);
        // The surface only slides left to uncover the first child, while the real SwipeLayout also
        // drags from other edges.
        float open = -getChildAt(0).getWidth();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            surface.setTranslationX(Math.max(open, Math.min(0, mDownTranslation + event.getX() - mDownX)));
        } else if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            surface.setTranslationX(surface.getTranslationX() < open / 2 ? open : 0);
            mDragging = false;
        }
        return true;
    }

    private boolean isDragging(MotionEvent event) {
        if (!mDragging && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - mDownX) > mTouchSlop) {
            mDragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }
}
