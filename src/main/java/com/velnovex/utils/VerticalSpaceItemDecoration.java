/*
 * Spaces the rows of a RecyclerView apart by giving every item except the final one a fixed bottom
 * offset, so no gap follows the last row.
 */
package com.velnovex.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of the given height in pixels below every row but the last.
 */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mVerticalSpaceHeight;

    public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
        mVerticalSpaceHeight = verticalSpaceHeight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The adapter position is compared with the state's item count. With 5 items, positions 0
        // to 3 get the gap and position 4 gets none.
        if (parent.getChildAdapterPosition(view) != state.getItemCount() - 1) {
            outRect.bottom = mVerticalSpaceHeight;
        }
    }
}
