/*
 * Shows knowledge-base entries as a vertical list in which each row is a horizontal snapping
 * RecyclerView. Each row's inner ItemRowAdapter shows one title card built from the row's string.
 * setWrapperList turns the strings into Item records, onBindViewHolder gives the inner adapter its
 * string and scrolls the inner list to the stored position, and a touch on any inner list calls
 * resetRowSelectedPositions, which uses the outer layout manager's visible range to mark rows for
 * a smooth scroll on their next bind.
 */
package com.velnovex.adapters;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.fragments.KnowledgeBaseFragment;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.UiUtils;
import com.velnovex.widgets.SnappyLinearLayoutManager;
import com.velnovex.widgets.SnappyRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class KnowledgeItemsAdapter extends RecyclerView.Adapter<KnowledgeItemsAdapter.ViewHolder>
        implements KnowledgeBaseFragment.OnKnowledgeInteractionListener {

    private List<Item> mItems = new ArrayList<>();
    /**
     * Cached row height in pixels; 0 means it has not been read from resources yet.
     */
    private int mSelectedHeight = 0;

    /**
     * Per-row state that outlives the recycled holders: the string, the inner scroll position and
     * whether the next bind should animate.
     */
    private static class Item {
        String wrapper;
        int selectedPosition;
        /**
         * Set by resetRowSelectedPositions and cleared by the next bind, so only one bind
         * animates.
         */
        boolean useSmoothScroll = false;

        public Item(String wrapper, int position, boolean isOnTop) {
            this.wrapper = wrapper;
            this.selectedPosition = position;
        }
    }

    /**
     * Inner adapter for one row; it always reports a single item, built from the string set
     * through setWrapper.
     */
    static class ItemRowAdapter extends RecyclerView.Adapter<ItemRowAdapter.ViewHolder> {

        private String mVelnovexWrapper;
        /**
         * Card height in pixels, read from resources on first view creation and then reused.
         */
        private int mListItemHeight = 0;


        public ItemRowAdapter() {
        }

        public void setWrapper(String velnovexWrapper) {
            mVelnovexWrapper = velnovexWrapper;
        }

        public abstract static class ViewHolder extends RecyclerView.ViewHolder {
            String wrapper;
            View rootView;

            public ViewHolder(View itemView) {
                super(itemView);
                this.rootView = itemView;
            }

            abstract void updateView();
        }

        public static class KnowledgeViewHolder extends ViewHolder {

            TextView knowledgeTitle;

            public KnowledgeViewHolder(View rootView) {
                super(rootView);
                this.rootView = rootView;

                knowledgeTitle = this.rootView.findViewById(R.id.knowledgeTitle);

                this.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }

            @Override
            void updateView() {
                // instanceof is false for null, so a null wrapper leaves the recycled card's text
                // and tag unchanged.
                if (this.wrapper instanceof String) {
                    knowledgeTitle.setText(this.wrapper);
                    // The tag holds the title, so code that only has the view can read which entry
                    // it shows.
                    this.rootView.setTag(this.wrapper);
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final ViewHolder holder;

            // View type 0 is the only one with a layout; any other type is logged and gets no
            // holder.
            if (viewType == 0) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_knowledge, parent, false);
                FontUtil.overrideFonts(parent.getContext(), view);
                holder = new KnowledgeViewHolder(view);
            } else {
                holder = null;
                Log.e("ItemRowAdapter", "We shouldn't reach here. Unexpected viewType: " + viewType);
            }

            // Adjust size
            if (mListItemHeight == 0) {
                mListItemHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.list_item_dashboard_height);
            }

            if (holder != null) {
                ViewGroup.LayoutParams lp = holder.rootView.getLayoutParams();

                // Fill the screen width minus the parent's horizontal padding
                lp.width = UiUtils.sScreenWidth - parent.getPaddingStart() - parent.getPaddingEnd();
                lp.height = mListItemHeight;
                holder.rootView.setLayoutParams(lp);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The string is stored on the holder before updateView reads it.
            holder.wrapper = mVelnovexWrapper;
            holder.updateView();
        }

        @Override
        public int getItemCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            // With a single item the position is always 0, so the view type is always 0.
            return position;
        }
    }

    /**
     * Row holder that sets up its own inner horizontal list and adapter once, so binds only
     * replace the string.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        Item item;
        SnappyRecyclerView recyclerView;
        ItemRowAdapter adapter;

        View rootView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;

            recyclerView = this.rootView.findViewById(R.id.recyclerview);
            // Nested scrolling is turned off so the inner list handles its horizontal gestures
            // itself and leaves vertical scrolling to the outer list.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setLayoutManager(new SnappyLinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
            adapter = new ItemRowAdapter();
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Used by resetRowSelectedPositions to read the visible range, so it should be the layout
     * manager of the list that shows this adapter.
     */
    private final LinearLayoutManager mLayoutManager;

    public KnowledgeItemsAdapter(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    public void setWrapperList(List<String> wrapperList) {
        // A null list throws NullPointerException with this message before the current rows are
        // cleared.
        Objects.requireNonNull(wrapperList, "wrappers cannot be null");
        mItems.clear();
        for (String knowledge : wrapperList) {
            // Each row starts at SELECTED_POSITION, the same value resetRowSelectedPositions
            // restores.
            final Item item = new Item(knowledge, 1, false);
            mItems.add(item);
        }
        notifyDataSetChanged();
    }

    private static final int SELECTED_POSITION = 1;

    /**
     * Puts every row back to SELECTED_POSITION and flags rows whose position had changed, within
     * the checked range, for a smooth scroll on their next bind.
     */
    public void resetRowSelectedPositions() {
        int firstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();

        List<Integer> changedItems = new ArrayList<>();
        for (int i = 0; i < mItems.size(); i++) {
            Item item = mItems.get(i);
            if (item.selectedPosition != SELECTED_POSITION) {
                if (i >= firstVisiblePosition || i >= lastVisiblePosition) {
                    changedItems.add(i);
                    item.useSmoothScroll = true;
                }
            }
            item.selectedPosition = SELECTED_POSITION;
        }
        if (!changedItems.isEmpty()) {
            notifyItemRangeChanged(0, changedItems.size() - 1);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_snappyrecyclerview, parent, false);
        FontUtil.overrideFonts(parent.getContext(), view);
        final ViewHolder holder = new ViewHolder(view);

        // Read from resources once and then reused for every created row.
        if (mSelectedHeight == 0) {
            mSelectedHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.list_item_dashboard_height);
        }
        ViewGroup.LayoutParams lp = holder.rootView.getLayoutParams();
        lp.width = UiUtils.sScreenWidth;
        // The row is tall enough for the card plus the inner list's top and bottom padding.
        lp.height = mSelectedHeight +
                holder.recyclerView.getPaddingTop() +
                holder.recyclerView.getPaddingBottom() ;
        holder.rootView.setLayoutParams(lp);


        // Every touch on an inner list resets the rows; returning false lets the touch reach the
        // inner list as usual.
        holder.recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                resetRowSelectedPositions();
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Item item = mItems.get(position);
        holder.item = item;
        holder.adapter.setWrapper(holder.item.wrapper);
        // The inner adapter is reused across rows, so it is told to rebind after the string
        // changes.
        holder.adapter.notifyDataSetChanged();

        holder.recyclerView.setHasFixedSize(true);

        // The flag is cleared before scrolling so that only the first bind after a reset animates;
        // later binds jump straight to the position.
        if (item.useSmoothScroll) {
            item.useSmoothScroll = false;
            holder.recyclerView.smoothScrollToPosition(item.selectedPosition);
        } else {
            holder.recyclerView.scrollToPosition(item.selectedPosition);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
