/*
 * Shows a two-level schedule list in which top-level rows expand and collapse in place and child
 * rows open the schedule-creation screen of the owning fragment. Each ViewHolder builds its own
 * nested adapter through the private constructor and hands it the adapter that created the holder
 * as its parent. As a result, rows of a nested list carry a non-null parentAdapter and rows of the
 * outer list carry null. onBindViewHolder and onViewAttachedToWindow copy the adapter's parent and
 * fragment into the holder, and onClick branches on that parent to choose between toggling and
 * navigating. The expanded flag lives on each item, so rebinding restores the open or closed
 * state.
 */
package com.velnovex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.fragments.curatedschedules.AddToScheduleFragment;
import com.velnovex.models.AddSchedMainItem;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

public class AddToScheduleAdapter extends RecyclerView.Adapter<AddToScheduleAdapter.ViewHolder> {

    /**
     * Static, so one setWrapper call on any instance, outer or nested, sets the value that every
     * child row passes to showCreateScheduleScreen.
     */
    private static VelnovexWrapper mWrapper;
    private AddToScheduleFragment mFragment;
    private List<AddSchedMainItem> mItems = new ArrayList<>();

    /**
     * Null for the outer adapter built by the public constructor. For a nested adapter it is the
     * adapter whose ViewHolder created it, and holders copy it to tell child rows from top-level
     * rows.
     */
    private AddToScheduleAdapter mParentAdapter;

    /**
     * Used only by ViewHolder to build nested adapters; mItems stays the empty list from the field
     * initializer until updateView calls setItems.
     */
    private AddToScheduleAdapter( AddToScheduleAdapter parent, AddToScheduleFragment fr) {
        mParentAdapter = parent;
        mFragment = fr;
    }

    public AddToScheduleAdapter(List<AddSchedMainItem> list, AddToScheduleFragment fr) {
        mItems = list;
        mFragment = fr;
    }

    /**
     * Replaces the list reference and redraws every row; nested adapters receive either an item's
     * sub-items or the holder's empty list here.
     */
    public void setItems(List<AddSchedMainItem> list) {
        mItems = list;
        notifyDataSetChanged();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // After this, holders bound or attached later receive null for both the parent adapter and
        // the fragment.
        mParentAdapter = null;
        mFragment = null;
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Cleared on detach; onViewAttachedToWindow and onBindViewHolder assign both again.
        holder.parentAdapter = null;
        holder.fr = null;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.parentAdapter = mParentAdapter;
        holder.fr = mFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes this adapter as the parent of the holder's nested adapter, so rows in that nested
        // list see a non-null parentAdapter.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_main_add_sched_list_item, parent, false), this, mFragment);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        holder.fr = mFragment;
        holder.parentAdapter = mParentAdapter;
        holder.updateView(mItems.get(i));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setWrapper(VelnovexWrapper wrapper) {
        mWrapper = wrapper;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

        /**
         * Handed to the nested adapter to hide sub-items while collapsed, leaving the item's own
         * sub-item list untouched.
         */
        List<AddSchedMainItem> emptyList = new ArrayList<>();
        AddSchedMainItem item;
        RecyclerView childrenRecyclerView;
        AddToScheduleAdapter childAdapter, parentAdapter;
        AddToScheduleFragment fr;
        AppCompatTextView selectedMainTitle, selectedMainSubTitle;
        AppCompatImageView iconView;
        ImageView itemBackgroundImg, subItemBackgroundImg;
        AppCompatImageButton expandCollapseButton;
        View itemLayoutView;

        /**
         * Pixel paddings read once per holder: leaf rows get the extra-large start inset and small
         * vertical padding, parent rows the small start inset and large vertical padding.
         */
        int paddingStartForChild, paddingStartForParent;
        int paddingTopAndBottomForChild, paddingTopAndBottomForParent;


        public ViewHolder(View itemView, AddToScheduleAdapter parent, AddToScheduleFragment fr) {
            super(itemView);
            FontUtil.overrideFonts(itemView.getContext(), itemView);
            paddingStartForChild = itemView.getResources().getDimensionPixelOffset(R.dimen.general_margin_extra_large);
            paddingStartForParent = itemView.getResources().getDimensionPixelOffset(R.dimen.general_margin_small);
            paddingTopAndBottomForChild = itemView.getResources().getDimensionPixelOffset(R.dimen.general_margin_small);
            paddingTopAndBottomForParent = itemView.getResources().getDimensionPixelOffset(R.dimen.general_margin_large);
            itemLayoutView = itemView.findViewById(R.id.item_layout);
            itemView.findViewById(R.id.collapsed_layout).setOnClickListener(this);
            selectedMainTitle = itemView.findViewById(R.id.selected_main_title);
            selectedMainSubTitle = itemView.findViewById(R.id.selected_main_subtitle);
            itemBackgroundImg = itemView.findViewById(R.id.on_off_indicator_imageview);
            subItemBackgroundImg = itemView.findViewById(R.id.on_off_indicator_sub_imageview);
            expandCollapseButton = itemView.findViewById(R.id.expand_collapse_button);
            childrenRecyclerView = itemView.findViewById(R.id.recyclerview);
            // Nested scrolling is turned off so the outer list handles scrolling for the inner
            // one.
            childrenRecyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.VERTICAL, false));
            childrenRecyclerView.setNestedScrollingEnabled(false);
            childrenRecyclerView.setHasFixedSize(true);
            this.fr = fr;
            childAdapter = new AddToScheduleAdapter(parent, fr);
            childrenRecyclerView.setAdapter(childAdapter);
            iconView = itemView.findViewById(R.id.icon_imageview);

        }

        /**
         * Styling comes from two separate tests. item.child picks the icon over the subtitle, and
         * a null getSubItems() marks a leaf row with no expander. Any non-null list, even an empty
         * one, gets the parent layout.
         */
        public void updateView(AddSchedMainItem item) {
            this.item = item;
            selectedMainTitle.setText(item.getTitle());
            if (item.child) {
                iconView.setImageResource(item.iconId);
                selectedMainSubTitle.setVisibility(View.GONE);
            } else {
                iconView.setVisibility(View.GONE);
                selectedMainSubTitle.setText(item.getSubTitle());
            }
            if (item.getSubItems() == null) {
                childrenRecyclerView.setVisibility(View.GONE);
                expandCollapseButton.setVisibility(View.INVISIBLE);
                // Keeps the current right padding and replaces the start, top and bottom padding.
                itemLayoutView.setPadding(paddingStartForChild, paddingTopAndBottomForChild, itemLayoutView.getPaddingRight(), paddingTopAndBottomForChild);
                itemBackgroundImg.setVisibility(View.GONE);
                subItemBackgroundImg.setVisibility(View.VISIBLE);
            } else {
                itemLayoutView.setPadding(paddingStartForParent, paddingTopAndBottomForParent, itemLayoutView.getPaddingRight(), paddingTopAndBottomForParent);
                itemBackgroundImg.setVisibility(View.VISIBLE);
                subItemBackgroundImg.setVisibility(View.GONE);
                expandCollapseButton.setVisibility(View.VISIBLE);
                childrenRecyclerView.setVisibility(View.VISIBLE);
                // Mirrors onClick so a recycled or rebound row shows the state stored on the item:
                // the up arrow when open, the down arrow when closed.
                if (item.expanded) {
                    childAdapter.setItems(item.getSubItems());
                    expandCollapseButton.setImageResource(R.drawable.ic_menu_top_arrow);
                } else {
                    childAdapter.setItems(emptyList);
                    expandCollapseButton.setImageResource(R.drawable.ic_menu_down_arrow);
                }
            }

        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.collapsed_layout) {
                // A null parent marks a row of the outer list, which expands in place; any other
                // row navigates.
                if (parentAdapter == null) {
                    // The assignment inside the condition flips the stored flag and tests the new
                    // value. For example, a collapsed item (false) becomes true and gets its
                    // sub-items and the up arrow.
                    if (item.expanded = !item.expanded) {
                        childAdapter.setItems(item.getSubItems());
                        expandCollapseButton.setImageResource(R.drawable.ic_menu_top_arrow);
                    } else {
                        childAdapter.setItems(emptyList);
                        expandCollapseButton.setImageResource(R.drawable.ic_menu_down_arrow);
                    }
                } else {
                    // Sends the static wrapper and the item's child_type; getActivity returns null
                    // if no Activity is reachable from the view's context.
                    fr.showCreateScheduleScreen(getActivity(v), item.child_type, mWrapper);
                }
            }
        }


        /**
         * Walks the chain of ContextWrapper base contexts until one is an Activity, since a view's
         * context may be a wrapper around it; returns null when the chain ends without one.
         */
        private Activity getActivity(View view) {
            Context context = view.getContext();
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }
    }

}
