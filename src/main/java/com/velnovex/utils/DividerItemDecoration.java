/*
 * getItemOffsets gives every row except the last adapter item a bottom gap as tall as the divider.
 * onDraw then paints the divider into those gaps for each attached child except the last one on
 * screen. Both the gap and the painted height come from mDivider's intrinsic height.
 */
package com.velnovex.utils;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the given drawable as a divider below every row of a vertical list but the last, across
 * the list's width inside its padding. Subclasses may override onDraw and use mDivider.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    protected Drawable mDivider;

    public DividerItemDecoration(Drawable divider) {
        mDivider = divider;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        // childCount counts attached views only, so the child skipped here is the last one laid
        // out, not necessarily the last adapter item.
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starting below the bottom margin puts the divider in the gap reserved by
            // getItemOffsets rather than over the row.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    /**
     * Makes room for the divider below each row, so it does not overlap the next one.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example: with 5 items, positions 0 to 3 get a bottom offset of the divider height and
        // position 4 gets none.
        if (parent.getChildAdapterPosition(view) != state.getItemCount() - 1) {
            outRect.bottom = mDivider.getIntrinsicHeight();
        }
    }
}
