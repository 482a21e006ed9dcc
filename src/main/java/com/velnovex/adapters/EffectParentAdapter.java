/*
 * Shows a list of collapsible effect groups, each row holding a title and a nested
 * ServerEffectsAdapter that lists the group's effects while the row is expanded. Expanding gives
 * the group's sub-items to the child adapter, and collapsing gives it an empty list, with the
 * arrow icon switched to match. The shared VelnovexWrapper is handed to each child adapter when a
 * holder is created, and again on every bind while it is non-null. A selection in any child
 * adapter goes through its row holder, which records it as the adapter-wide selected effect and
 * forwards it to the outer listener.
 */
package com.velnovex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.adapters.ServerEffectsAdapter.OnSelectEffectListener;
import com.velnovex.blueroots.R;
import com.velnovex.data.models.Effect;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

public class EffectParentAdapter extends RecyclerView.Adapter<EffectParentAdapter.ViewHolder> {

    /**
     * setData stores the caller's list itself, not a copy.
     */
    private List<EffectParentItem> mItems = new ArrayList<>();
    private OnSelectEffectListener mListener;
    private Effect selectedEffect;
    /**
     * May be null. It is passed to child adapters when holders are created, and pushed again on
     * bind only when it is non-null.
     */
    private VelnovexWrapper mWrapper = null;

    public EffectParentAdapter(VelnovexWrapper mWrapper) {
        this.mWrapper = mWrapper;
    }

    public void setListener(OnSelectEffectListener listener) {
        this.mListener = listener;
    }

    public void setData(List<EffectParentItem> items) {
        this.mItems  = items;
        notifyDataSetChanged();
    }

    /**
     * Rebinding every row pushes the new wrapper into each visible child adapter through
     * updateView.
     */
    public void setVelnovexWrapper(VelnovexWrapper mWrapper) {
        this.mWrapper = mWrapper;
        notifyDataSetChanged();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }


    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_layout_effect_parent, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.updateView(mItems.get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // The base implementation calls the two-argument onBindViewHolder, so the row is fully
        // rebound before the payload is checked.
        super.onBindViewHolder(holder, position, payloads);

        // An Integer as the first payload triggers showHideEffectList once more after that full
        // rebind.
        if (payloads.size() > 0 && payloads.get(0) instanceof Integer) {
            holder.showHideEffectList();
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Null until an effect is selected in some child list, and not cleared when the data changes.
     */
    public Effect getSelectedEffect() {
        return selectedEffect;
    }

    /**
     * expanded defaults to false, so groups start collapsed. The holder reads and flips this field
     * directly.
     */
    public static class EffectParentItem {
        private boolean expanded;
        private String title;
        private List<Effect> subItems;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<Effect> getSubItems() {
            return subItems;
        }

        public void setSubItems(List<Effect> subItems) {
            this.subItems = subItems;
        }

        public void setExpanded(boolean expand) {
            this.expanded = expand;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener, OnSelectEffectListener {

        AppCompatTextView selectedMainTitle;
        ImageView expandCollapseButton;

        RecyclerView childrenRecyclerView;

        EffectParentItem item;

        /**
         * Given to the child adapter while collapsed, so its list empties while the group's
         * sub-items stay untouched.
         */
        List<Effect> emptyList = new ArrayList<Effect>();

        private ServerEffectsAdapter childAdapter;

        /**
         * The child adapter receives whatever wrapper is present when the holder is created.
         * Nested scrolling is off, so the child list moves with the outer list instead of
         * scrolling on its own.
         */
        public ViewHolder(@NonNull View itemView, EffectParentAdapter adapter) {
            super(itemView);

            FontUtil.overrideFonts(itemView.getContext(), itemView);

            itemView.getResources().getDimensionPixelOffset(R.dimen.general_margin_small);
            itemView.getResources().getDimensionPixelOffset(R.dimen.general_margin_small);
            itemView.getResources().getDimensionPixelOffset(R.dimen.general_margin_extra_large);
            itemView.getResources().getDimensionPixelOffset(R.dimen.general_margin_small);

            itemView.findViewById(R.id.collapsed_layout).setOnClickListener(this);

            selectedMainTitle = itemView.findViewById(R.id.selected_main_title);
            expandCollapseButton = itemView.findViewById(R.id.expand_collapse_button);

            childrenRecyclerView  = itemView.findViewById(R.id.recyclerview);
            childrenRecyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.VERTICAL, false));
            childrenRecyclerView.setNestedScrollingEnabled(false);
            childrenRecyclerView.setHasFixedSize(true);

            childAdapter = new ServerEffectsAdapter(mWrapper, childrenRecyclerView.getContext());
            childrenRecyclerView.setAdapter(childAdapter);

            // The holder listens to its own child adapter, so selections pass through
            // onEffectSelected below.
            childAdapter.setListener(this);
        }

        /**
         * Binding replaces the holder's item and redraws the child list for that item's expanded
         * state. This matters because a recycled holder may still show another group's effects.
         */
        public void updateView(EffectParentItem item) {

            this.item = item;

            if (childAdapter != null) {

                // set the velnovex wrapper
                if (mWrapper != null) {
                    childAdapter.setVelnovexWrapper(mWrapper);
                }
            }

            selectedMainTitle.setText(item.title);
            showHideEffectList();
        }

        public void showHideEffectList() {

            if (item.expanded) {

                childAdapter.setData(item.getSubItems(), mWrapper);
                expandCollapseButton.setImageResource(R.drawable.ic_menu_top_arrow);

            } else {
                childAdapter.setData(emptyList, mWrapper);
                expandCollapseButton.setImageResource(R.drawable.ic_menu_down_arrow);
            }
        }

        /**
         * Only the collapsed_layout header toggles the group. The new state is stored on the
         * EffectParentItem, so it outlives recycling and is restored by showHideEffectList on the
         * next bind.
         */
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.collapsed_layout) {

                item.expanded = !item.expanded;

                if (item.expanded) {

                    childAdapter.setData(item.getSubItems(), mWrapper);
                    expandCollapseButton.setImageResource(R.drawable.ic_menu_top_arrow);

                } else {
                    childAdapter.setData(emptyList, mWrapper);
                    expandCollapseButton.setImageResource(R.drawable.ic_menu_down_arrow);
                }
            }
        }

        /**
         * Stores the choice on the outer adapter, so getSelectedEffect returns the last effect
         * picked in any group.
         */
        @Override
        public void onEffectSelected(Effect effect) {
            selectedEffect = effect;
            if (mListener != null) {
                mListener.onEffectSelected(selectedEffect);
            }
        }
    }
}
