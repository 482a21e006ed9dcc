/*
 * A GestureDetector that turns fling gestures into callbacks for up, down, left and right swipes.
 * Each detector creates its own private gesture listener and hands it to the base class. It stores
 * the caller's OnSwipeListener in that listener through a soft reference. The base class calls
 * onFling; onFling picks the dominant axis, checks distance and speed thresholds, and calls at
 * most one swipe method. The other gesture callbacks return false or do nothing. As with any
 * GestureDetector, touch events must be fed to onTouchEvent for anything to fire.
 */
package com.velnovex.customlistener;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import java.lang.ref.SoftReference;

public final class SwipeGestureDetector extends GestureDetector
{
    /**
     * Owned by this detector, so each detector delivers swipes only to its own OnSwipeListener.
     */
    private final MyOnGestureListener mGestureListener;

    public SwipeGestureDetector(Context context, OnSwipeListener listener)
    {
        // Chains to a private constructor because the same listener instance must go to super,
        // which has to come first, and also be stored in the field.
        this(context, listener, new MyOnGestureListener());
    }

    private SwipeGestureDetector(Context context, OnSwipeListener listener,
                                 MyOnGestureListener gestureListener)
    {
        // Passes the application context, so the base detector holds no Activity context.
        super(context.getApplicationContext(), gestureListener);
        mGestureListener = gestureListener;
        mGestureListener.setMainActivity(listener);
    }

    public interface OnSwipeListener
    {
        void onSwipeTop();
        void onSwipeBottom();
        void onSwipeLeft();
        void onSwipeRight();
    }

    private static class MyOnGestureListener implements OnGestureListener
    {
        /**
         * A soft reference lets the collector reclaim the listener under memory pressure; after
         * that, swipes are silently ignored.
         */
        private SoftReference<OnSwipeListener> mListenerRef;
        /**
         * Converted from dp to pixels once, at class load, with the system display metrics. At
         * density 2.0 it gives 200 px of travel and 50 px/s of speed; fling velocities are in
         * pixels per second.
         */
        private static final int SWIPE_DISTANCE_THRESHOLD = (int) TypedValue.applyDimension
                (TypedValue.COMPLEX_UNIT_DIP, 100, Resources.getSystem().getDisplayMetrics());
        private static final int SWIPE_VELOCITY_THRESHOLD = (int) TypedValue.applyDimension
                (TypedValue.COMPLEX_UNIT_DIP, 25, Resources.getSystem().getDisplayMetrics());

        public void setMainActivity(OnSwipeListener activity)
        {
            // Null clears an existing reference. Otherwise the value is wrapped, so a first null
            // call stores a reference whose get returns null, which onFling treats as no listener.
            if (activity == null && null != mListenerRef)
            {
                mListenerRef.clear();
                mListenerRef = null;
            }
            else
            {
                mListenerRef = new SoftReference<>(activity);
            }
        }
        @Override
        public boolean onDown(@NonNull MotionEvent motionEvent)
        {
            return false;
        }

        @Override
        public void onShowPress(@NonNull MotionEvent motionEvent)
        {
            // Do nothing
        }

        @Override
        public boolean onSingleTapUp(@NonNull MotionEvent motionEvent)
        {
            return false;
        }

        public boolean onScroll(@NonNull MotionEvent e1, @NonNull MotionEvent e2,
                                float distanceX, float distanceY)
        {
            return false;
        }

        @Override
        public void onLongPress(@NonNull MotionEvent motionEvent)
        {
            // Do nothing
        }

        public boolean onFling(
                @NonNull MotionEvent event1,  @NonNull MotionEvent event2,
                float velocityX, float velocityY)
        {
            // Travel from where the fling started to where it ended, in screen coordinates, where
            // positive x is right and positive y is down.
            float deltaX = event2.getX() - event1.getX();
            float deltaY = event2.getY() - event1.getY();
            boolean onSwipeHandled = false;

            // The referenced listener may already have been reclaimed, in which case nothing is
            // called.
            OnSwipeListener actPtr = mListenerRef == null ? null : mListenerRef.get();

            if(null != actPtr)
            {
                // Left or right swipe happened
                if (Math.abs(deltaX) > Math.abs(deltaY) &&
                        Math.abs(deltaX) > SWIPE_DISTANCE_THRESHOLD &&
                        Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
                {
                    if (deltaX > 0)
                    {
                        actPtr.onSwipeRight();
                    }
                    else
                    {
                        actPtr.onSwipeLeft();
                    }
                    onSwipeHandled = true;
                }
                // Top or bottom swipe happened
                else if (Math.abs(deltaY) > Math.abs(deltaX) &&
                        Math.abs(deltaY) > SWIPE_DISTANCE_THRESHOLD &&
                        Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)
                {
                    if (deltaY > 0)
                    {
                        actPtr.onSwipeBottom();
                    }
                    else
                    {
                        actPtr.onSwipeTop();
                    }
                    onSwipeHandled = true;
                }
            }

            // True only when a swipe callback ran.
            return onSwipeHandled;
        }
    }
}
