/*
 * Shifts every RecyclerView item except adapter position 0 sideways by offset through its left
 * inset, so a negative offset makes each item overlap the one before it.
 */
package com.velnovex.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class OverlapDecoration extends RecyclerView.ItemDecoration {

  private int offset = -90;

  public OverlapDecoration(int offset) {
    this.offset =offset;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

    int itemPosition = parent.getChildAdapterPosition(view);

    if (itemPosition != 0) {
      //NOT first item. So, offset.
      outRect.set(offset, 0, 0, 0);
    }
  }
}
