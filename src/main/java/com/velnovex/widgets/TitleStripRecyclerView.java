/*
 * Shows the ViewPager's page titles in a horizontal, snapping RecyclerView and keeps the two in
 * step both ways. Adapter positions are page numbers plus one because of the blank entry at the
 * start, so every conversion adds or subtracts one. Selecting a page highlights its title and
 * scrolls the strip; when the strip stops scrolling or a title is tapped, the pager moves to the
 * matching page. The adapter exists only while the view is attached, and the page-change listener
 * is registered on attach and removed on detach.
 */
package com.velnovex.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velnovex.blueroots.R;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal strip of page titles kept in sync with a ViewPager. The titles are taken from the
 * pager adapter's getPageTitle, with a blank entry added at both ends so the first and last titles
 * can be snapped to the center.
 */
public class TitleStripRecyclerView extends RecyclerView implements ViewPager.OnPageChangeListener {
    private LinearSnapHelper mSnapHelper;
    private ViewPager mPager;
    private TitleStripAdapter mAdapter;

    public TitleStripRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The snap helper settles each scroll with one title in the center, and onScrollStateChanged
     * reads which one.
     */
    private void init() {
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mSnapHelper = new LinearSnapHelper();
        mSnapHelper.attachToRecyclerView(this);
    }

    public void setPager(ViewPager viewPager) {
        // Listeners are swapped only while attached; before attachment mAdapter is null and
        // onAttachedToWindow registers the listener on the stored pager instead.
        if (mAdapter != null) {
            if (mPager != null) {
                mPager.removeOnPageChangeListener(this);
            }
            if (viewPager != null) {
                viewPager.addOnPageChangeListener(this);
            }
        }
        mPager = viewPager;
        updateAdapter();
    }

    private void updateAdapter() {
        if (mAdapter == null) {
            return;
        }

        if (mPager != null) {
            mAdapter.populateTitles(mPager);
        } else {
            mAdapter.clearTitles();
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A fresh adapter is built on every attach, because onDetachedFromWindow drops it.
        mAdapter = new TitleStripAdapter();
        if (mPager != null) {
            mPager.addOnPageChangeListener(this);
            updateAdapter();
            // Pager page n is adapter position n + 1, so page 0 highlights position 1.
            mAdapter.setCurrentItem(mPager.getCurrentItem()+1);
        }

        setAdapter(mAdapter);
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
        // Putting the item before the current one at the left edge leaves the current title in the
        // middle when the strip spans the screen, since each item is bound to a third of the
        // display width.
        linearLayoutManager.scrollToPositionWithOffset(mAdapter.mCurrentItem-1, 0);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAdapter = null;

        if (mPager != null) {
            mPager.removeOnPageChangeListener(this);
        }

        setAdapter(null);
    }

    public void onPageScrolled(int i, float v, int i1) {

    }

    public void onPageSelected(int i) {
        // For example, selecting page 2 highlights position 3 and scrolls position 2 to the left
        // edge, which centers position 3; any scroll in progress is stopped before the jump.
        if (mAdapter != null) {
            mAdapter.setCurrentItem(i+1);
            stopScroll();
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
            linearLayoutManager.scrollToPositionWithOffset(i, 0);
        }
    }

    public void onPageScrollStateChanged(int i) {
    }

    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        if (state == SCROLL_STATE_IDLE && mPager != null) {
            // The snapped view is the centered title; its adapter position minus one is the page,
            // so a snap to position 3 selects page 2.
            View viewOut = mSnapHelper.findSnapView(getLayoutManager());

            final int pos = getChildAdapterPosition(viewOut);

            // skip the blank item that was added at the start of the list so the first title can
            // be shown in the center of the recycler view
            mPager.setCurrentItem(pos-1);
        }
    }

    /**
     * Holds the titles with a blank entry at each end; mCurrentItem is the adapter position to
     * highlight, or -1 for none.
     */
    public class TitleStripAdapter extends RecyclerView.Adapter<TitleStripAdapter.PagerTitleStripViewHolder> {
        private List<CharSequence> mTitles;
        private int mCurrentItem;

        public TitleStripAdapter() {
            mTitles = new ArrayList<>();
            mCurrentItem = -1;
        }

        public TitleStripAdapter.PagerTitleStripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            AppCompatTextView view = new AppCompatTextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            view.setSingleLine();
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
            view.setEllipsize(TextUtils.TruncateAt.END);

            int dpSize32 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32.0F, view.getResources().getDisplayMetrics());
            TitleStripRecyclerView.LayoutParams lp = new TitleStripRecyclerView.LayoutParams(dpSize32, ViewGroup.LayoutParams.MATCH_PARENT);
            // onBindViewHolder later replaces this width with a third of the display width.
            lp.width = (int) (UiUtils.sScreenWidth / 5.0f);
            view.setLayoutParams(lp);

            final PagerTitleStripViewHolder holder = new PagerTitleStripViewHolder(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int newPos = holder.getAdapterPosition();
                    // The check rejects NO_POSITION and both blank entries; with three pages there
                    // are five items, and only positions 1 to 3 map to pages 0 to 2.
                    if (newPos != -1 && newPos >= 1 && newPos < TitleStripAdapter.this.getItemCount()-1) {

                        // skip the blank item that was added at the start of the list so the first
                        // title can be shown in the center of the recycler view
                        mPager.setCurrentItem(newPos-1);
                    }
                }
            });

            return holder;
        }

        public void onBindViewHolder(TitleStripAdapter.PagerTitleStripViewHolder holder, int position) {
            holder.actv.setText(this.mTitles.get(position));

            ViewGroup.LayoutParams params = holder.actv.getLayoutParams();
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
            // A third of the display width, so three titles fill a full-width strip.
            params.width = displaymetrics.widthPixels/3;
            holder.actv.setLayoutParams(params);

            // Both branches set color and scale because a recycled view may still carry the
            // highlight from an earlier position.
            if (position == mCurrentItem) {
                holder.actv.setTextColor(ContextCompat.getColor(holder.actv.getContext(), R.color.whiteWithOpacity));

                ViewCompat.setScaleX(holder.actv, 1.2f);
                ViewCompat.setScaleY(holder.actv, 1.2f);
            }
            else {
                holder.actv.setTextColor(ContextCompat.getColor(holder.actv.getContext(), R.color.whiteWithTransparency));

                ViewCompat.setScaleX(holder.actv, 1.0f);
                ViewCompat.setScaleY(holder.actv, 1.0f);
            }
        }

        public int getItemCount() {
            return this.mTitles.size();
        }

        /**
         * Requires the pager to have an adapter. Three pages titled A, B and C give the list
         * blank, A, B, C, blank, and the whole list is rebuilt and rebound.
         */
        public void populateTitles(ViewPager pager) {
            mTitles.clear();

            mTitles.add("");

            PagerAdapter adapter = pager.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                mTitles.add(adapter.getPageTitle(i));
            }

            mTitles.add("");
            notifyDataSetChanged();
        }

        public void clearTitles() {
            this.mTitles.clear();
            notifyDataSetChanged();
        }

        /**
         * Rebinds every item so the old highlight is cleared and the new one drawn.
         */
        public void setCurrentItem(int item) {
            this.mCurrentItem = item;
            notifyDataSetChanged();
        }

        public class PagerTitleStripViewHolder extends RecyclerView.ViewHolder {
            AppCompatTextView actv;
            public PagerTitleStripViewHolder(View itemView) {
                super(itemView);

                actv = (AppCompatTextView)itemView;
            }
        }
    }
}
