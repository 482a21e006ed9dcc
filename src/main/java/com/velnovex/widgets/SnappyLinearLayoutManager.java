/*
 * Tells a SnappyRecyclerView which item to settle on, from the first laid-out child and the scroll
 * axis of this linear layout. A fling counts only by the sign of its velocity along that axis,
 * while a resting scroll compares how much of the first child is hidden with half its decorated
 * size. Both results are clamped to the adapter's item range, and both give 0 when nothing is laid
 * out.
 */
package com.velnovex.widgets;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager for SnappyRecyclerView: a fling moves one item in its direction, and a drag
 * that ends between two items settles on the one that shows more than half.
 */
public class SnappyLinearLayoutManager extends LinearLayoutManager implements SnappyRecyclerView.ISnappyLayoutManager {

    public SnappyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public int getPositionForVelocity(int velocityX, int velocityY) {
        // With no children there is no first item to measure, so position 0 is returned.
        if (getChildCount() == 0) {
            return 0;
        }
        int velocity = getOrientation() == HORIZONTAL ? velocityX : velocityY;
        int position = findFirstVisibleItemPosition();
        // A forward fling moves past the partly shown first item; a backward fling settles on it.
        if (velocity > 0) {
            position++;
        }
        // Clamps to 0 .. itemCount-1. With first visible 9 of 10 items, a forward fling gives 10,
        // which is clamped to 9.
        return Math.max(0, Math.min(position, getItemCount() - 1));
    }

    @Override
    public int getFixScrollPos() {
        if (getChildCount() == 0) {
            return 0;
        }
        View child = getChildAt(0);
        int position = getPosition(child);
        boolean horizontal = getOrientation() == HORIZONTAL;
        int size = horizontal ? getDecoratedMeasuredWidth(child) : getDecoratedMeasuredHeight(child);
        // How far the first child's decorated edge lies before the start of the list, taken as a
        // positive number.
        int hidden = horizontal ? -getDecoratedLeft(child) : -getDecoratedTop(child);
        // More than half of the first item scrolled out: settle on the next one.
        if (hidden > size / 2) {
            position++;
        }
        // Only the upper bound is checked here, since position starts from an attached child and
        // only grows.
        return Math.min(position, getItemCount() - 1);
    }
}
