/*
 * ItemTouchHelper drives this callback once attach has stored the directions and the listener.
 * getMovementFlags and canDropOver keep fixed rows out, onMove forwards each swap step,
 * onSelectedChanged records where the drag began, and clearView reports the whole move on release.
 * mFromPosition is the only state carried from the start of a drag to the drop.
 */
package com.velnovex.utils;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Long-press drag to reorder the rows of a RecyclerView. The listener hears every step of a drag
 * (onMove), the start and end of dragging (onDrag) and, once the row is dropped, where it started
 * and where it ended (onMoved). Rows that have a long-press action of their own are neither
 * dragged nor dropped onto.
 */
public class DragHelper extends ItemTouchHelper.Callback {

    private int mDragDirs;
    private OnMoveListener mListener;
    /**
     * Adapter position where the current drag started; -1 while nothing is dragged.
     */
    private int mFromPosition = -1;

    public interface OnMoveListener {
        void onMove(int from, int to);

        void onMoved(int from, int to);

        void onDrag(boolean draggingStart);
    }

    /**
     * dragDirs are ItemTouchHelper directions, for example UP | DOWN for a vertical list.
     */
    public void attach(RecyclerView recyclerView, int dragDirs, OnMoveListener listener) {
        mDragDirs = dragDirs;
        mListener = listener;
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are always 0, so onSwiped never has anything to handle. A fixed row also
        // gets no drag flags, so it cannot be picked up at all.
        return makeMovementFlags(isFixed(viewHolder) ? 0 : mDragDirs, 0);
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        return !isFixed(target);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning true reports each step as carried out; reordering the adapter itself is left
        // to the listener, which receives both current adapter positions.
        mListener.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // The idle state after a drop arrives with a null holder, so only the start of a drag is
        // recorded here.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            mFromPosition = viewHolder.getAdapterPosition();
            mListener.onDrag(true);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The guard limits onMoved to interactions that began as a drag. The field is cleared
        // before notifying, so each drag reports its end once. Example: a row picked up at 2 and
        // dropped at 5 gives onDrag(false), then onMoved(2, 5).
        if (mFromPosition != -1) {
            int from = mFromPosition;
            mFromPosition = -1;
            mListener.onDrag(false);
            mListener.onMoved(from, viewHolder.getAdapterPosition());
        }
    }

    private static boolean isFixed(RecyclerView.ViewHolder holder) {
        // A row that handles long presses itself would clash with the long-press drag, so being
        // long-clickable is what marks it as fixed.
        return holder.itemView.isLongClickable();
    }
}
