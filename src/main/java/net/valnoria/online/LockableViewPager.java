/*
 * A pager that, while paging is off, neither steals touches from its children nor handles them
 * itself, so a child view keeps drag gestures.
 */
package net.valnoria.online;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off (ContactsFragment's map takes the gestures).
 */
public class LockableViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When paging is disabled the short-circuit skips super entirely, so ViewPager never
        // starts tracking a drag.
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onTouchEvent(event);
    }
}
