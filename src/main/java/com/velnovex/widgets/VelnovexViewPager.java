package com.velnovex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.velnovex.blueroots.R;

/**
 * This class can be used as a normal view pager if setRestrictedSwipeEnabled is set to true. If
 * its set to false , then the left and rights swipes won't work on the pager, users can only swipe
 * inside the allowed swipe region at the left or right edge of the pager view to trigger left and
 * right swipes/movements.
 */
public class VelnovexViewPager extends ViewPager {
    private boolean mEnabled = true;
    private boolean mAcceptingEvents = false;
    private float mAllowedSwipeRegionWidth;

    public VelnovexViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        mAllowedSwipeRegionWidth = getResources().getDimension(R.dimen.allowed_swipe_region_width);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // mEnabled is true by default, and then the pager intercepts like a plain ViewPager.
        if (mEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        // With restricted swiping, a gesture is only forwarded to the parent's
        // onInterceptTouchEvent if its ACTION_DOWN happened inside one of the allowed swipe
        // regions; it then keeps being forwarded until ACTION_UP or ACTION_CANCEL.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // getLeft() is added to the event x, which is relative to this view.
            float touchPositionFromRootView = (getLeft() + event.getX());
            mAcceptingEvents =
                    touchPositionFromRootView < mAllowedSwipeRegionWidth ||
                            touchPositionFromRootView > getWidth()-mAllowedSwipeRegionWidth;
        }

        // The up/cancel event is still passed to super after the flag is reset, so the pager can
        // finish the drag.
        if (mAcceptingEvents) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                mAcceptingEvents = false;
            }
            return super.onInterceptTouchEvent(event);
        } else {
            // Gestures starting outside the regions are never intercepted and stay with the child
            // views.
            return false;
        }
    }

    /**
     * Sets whether this pager can be swiped freely.
     *
     * @param enabled True to allow swiping anywhere on this pager, false to allow it only from the
     *                edge regions.
     */
    public void setRestrictedSwipeEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
