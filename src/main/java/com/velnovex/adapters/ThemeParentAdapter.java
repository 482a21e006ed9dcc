/*
 * Shows themes as collapsible sections in a list, where each row holds a title, an arrow and a
 * nested list driven by its own SelectThemeAdapter. The parent adapter keeps the selected theme id
 * and brightness, and passes them to a row's child adapter whenever that row is bound or toggled.
 * A child reports a pick back through onSelectedTheme, which stores the new selection, forwards
 * the theme to the click listener and redraws every row. Open or closed state is kept on each
 * ThemeParentItem, so it survives view recycling.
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

import com.velnovex.blueroots.R;
import com.velnovex.models.OnItemClickListener;
import com.velnovex.models.themes.Theme;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

public class ThemeParentAdapter extends RecyclerView.Adapter<ThemeParentAdapter.ViewHolder> implements
        SelectThemeAdapter.OnThemeBrightnessSelectListener {

    private OnItemClickListener<Theme> mOnItemClickListener;
    /**
     * One section: its title, the themes listed under it and whether it is open. expanded has no
     * getter, so only this file's ViewHolder reads or flips it.
     */
    public static class ThemeParentItem {
        private String title;
        private List<Theme> subItems;
        private boolean expanded;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<Theme> getSubItems() {
            return subItems;
        }

        public void setSubItems(List<Theme> subItems) {
            this.subItems = subItems;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }
    }

    private List<ThemeParentItem> mItems = new ArrayList<>();
    /**
     * Selection shared by all sections. Rows read these fields when they bind, so a change shows
     * on screen only after a rebind.
     */
    private String mThemeId;
    private int mBrightness;
    private boolean mShouldShowBrighnessUi;

    /**
     * Stores the id without notifying, so visible rows keep the old selection until they are bound
     * again. The two-argument overload redraws at once.
     */
    public void setSelectedId(String themeId) {
        this.mThemeId = themeId;
    }

    public void setSelectedBrightness(int brightness) {
        this.mBrightness = brightness;
    }

    public void setSelectedId(String themeId, int brightness) {
        this.mThemeId = themeId;
        this.mBrightness = brightness;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener<Theme> listener) {
        this.mOnItemClickListener = listener;
    }

    public ThemeParentAdapter(boolean shouldShowBrighnessUi) {
        this.mShouldShowBrighnessUi = shouldShowBrighnessUi;
    }

    /**
     * Keeps the caller's list object itself, so later edits to that list change what getItemCount
     * reports even before another notify call.
     */
    public void setData(List<ThemeParentItem> items) {
        this.mItems = items;
        this.notifyDataSetChanged();
    }

    public int getmBrightness() {
        return mBrightness;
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
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_layout_effect_parent, parent, false);

        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.updateView(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Called by the child adapters. The new id and brightness are stored only when a click
     * listener is set; with none, the pick is dropped and nothing redraws. Storing before
     * notifyDataSetChanged lets every section rebind with the new selection, so a theme picked in
     * one section shows as selected in all of them.
     */
    @Override
    public void onSelectedTheme(Theme theme, int brightness) {
        if (mOnItemClickListener != null) {
            mThemeId = theme.getPatternId();
            mBrightness = brightness;
            mOnItemClickListener.onItemClick(theme);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Non-static, so it reads the adapter's brightness-UI flag and current selection directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        AppCompatTextView selectedMainTitle;
        RecyclerView childrenRecyclerView;
        ImageView expandCollapseButton;
        ThemeParentItem item;
        SelectThemeAdapter childAdapter;
        List<Theme> emptyList = new ArrayList<>();
        /**
         * Builds one child adapter per holder and reuses it across binds, with the parent adapter
         * registered as its pick listener. The brightness of 100 and the id set here are only
         * starting values, because every bind and toggle passes mBrightness and mThemeId through
         * setData.
         */
        public ViewHolder(@NonNull View itemView, ThemeParentAdapter parentAdapter) {
            super(itemView);

            FontUtil.overrideFonts(itemView.getContext(), itemView);

            int marginTop = itemView.getResources()
                    .getDimensionPixelOffset(R.dimen.general_margin_extra_large);
            int margin = itemView.getResources()
                    .getDimensionPixelOffset(R.dimen.general_margin_small);
            int marginBottom = itemView.getResources()
                    .getDimensionPixelOffset(R.dimen.general_margin_small);
            int marginLeft = itemView.getResources()
                    .getDimensionPixelOffset(R.dimen.general_margin_small);

            itemView.findViewById(R.id.item_layout);

            itemView.findViewById(R.id.collapsed_layout).setOnClickListener(this);

            selectedMainTitle = itemView.findViewById(R.id.selected_main_title);
            expandCollapseButton = itemView.findViewById(R.id.expand_collapse_button);
            childrenRecyclerView = itemView.findViewById(R.id.recyclerview);
            childrenRecyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.VERTICAL, false));
            // Turned off so the child list does not run nested scrolling with the outer list.
            childrenRecyclerView.setNestedScrollingEnabled(false);
            childrenRecyclerView.setHasFixedSize(true);

        childAdapter =  new SelectThemeAdapter(mShouldShowBrighnessUi);
        childAdapter.setOnThemeBrightnessSelectedListener(parentAdapter);
    childAdapter.setSelectedBrightness(100);
    childAdapter.setSelectedId(mThemeId);
        childrenRecyclerView.setAdapter(childAdapter);

        }

        /**
         * A closed section hands the child adapter an empty list in place of its sub-items, and
         * the arrow icon is chosen to match. Because holders are recycled, the open state is read
         * from the item on every bind rather than kept in the holder.
         */
        public void updateView(ThemeParentItem item) {

            //We reset it every time it is updated
            this.item = item;
            selectedMainTitle.setText(item.getTitle());
            if(item.expanded) {
                childAdapter.setData(item.getSubItems(), mBrightness, mThemeId);
                expandCollapseButton.setImageResource(R.drawable.ic_menu_top_arrow);
            } else {
                childAdapter.setData(emptyList, mBrightness, mThemeId);
                expandCollapseButton.setImageResource(R.drawable.ic_menu_down_arrow);
            }

        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.collapsed_layout: {
                    // Flips the state on the item itself and refreshes only this holder's child
                    // list, without notifying the parent adapter. The branch mirrors updateView,
                    // so a later rebind shows the same thing.
                    item.expanded = !item.expanded;

                    if(item.expanded) {
                        childAdapter.setData(item.getSubItems(), mBrightness, mThemeId);
                        expandCollapseButton.setImageResource(R.drawable.ic_menu_top_arrow);
                    } else {
                        childAdapter.setData(emptyList, mBrightness, mThemeId);
                        expandCollapseButton.setImageResource(R.drawable.ic_menu_down_arrow);
                    }
                    break;
                }
            }
        }
    }
}
