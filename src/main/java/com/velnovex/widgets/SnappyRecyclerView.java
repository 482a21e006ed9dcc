/*
 * Turns flings and drag releases into smooth scrolls to a position chosen by the layout manager
 * whenever that manager implements ISnappyLayoutManager; with any other manager the view scrolls
 * normally.
 */
package com.velnovex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Snap RecyclerView
 */
public final class SnappyRecyclerView extends RecyclerView {

  public SnappyRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean fling(int velocityX, int velocityY) {
    // Returning true reports the fling as handled, so the normal momentum scroll is replaced by
    // the smooth scroll to the target position.
    if (getLayoutManager() instanceof ISnappyLayoutManager) {
      int targetPos = ((ISnappyLayoutManager) getLayoutManager()).getPositionForVelocity(velocityX,
          velocityY);
      super.smoothScrollToPosition(targetPos);
      return true;
    }
    return super.fling(velocityX, velocityY);
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    boolean ret = super.onTouchEvent(e);

    LayoutManager lm = getLayoutManager();
    if (lm instanceof ISnappyLayoutManager) {

      // A release with the view still idle means no fling began, so the drag is settled at the
      // position the manager reports.
      if ((e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
          && getScrollState() == SCROLL_STATE_IDLE) {

        int targetPos = ((ISnappyLayoutManager) lm).getFixScrollPos();
        smoothScrollToPosition(targetPos);
      }
    }

    return ret;
  }

  public interface ISnappyLayoutManager {
    int getPositionForVelocity(int velocityX, int velocityY);

    int getFixScrollPos();
  }
}
