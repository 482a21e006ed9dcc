/*
 * Shows groups and their non-deleted bulbs as a two-level checklist, each group row holding a
 * nested RecyclerView with its own adapter for the bulbs. Item objects carry check and expand
 * state, and child adapters receive a group's children list itself, so both levels change the same
 * objects. Child adapters remember the top-level adapter as mParentAdapter; bulb rows use it to
 * re-check bulbs through validateAndUpdate and refresh the tree, group rows to count selected
 * groups. getSelectedGroups returns the top-level groups left checked.
 */
package com.velnovex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

public class CreateNewFavoriteItemsAdapter extends RecyclerView.Adapter<CreateNewFavoriteItemsAdapter.ViewHolder> {

    /**
     * Null on the top-level adapter; set only on child adapters, pointing at the top-level one.
     */
    private CreateNewFavoriteItemsAdapter mParentAdapter;

    private List<Item> mItems = new ArrayList<>();

    private int mSelectedGroupId = -1;
    private int mSelectedDeviceId = -1;

    public CreateNewFavoriteItemsAdapter(List<Group> groups, int selectedGroupId, int selectedDeviceId) {
        mSelectedGroupId = selectedGroupId;
        mSelectedDeviceId = selectedDeviceId;

        // wrap each group as an VelnovexGroup inside an Item
        for (Group group : groups) {
            // A group starts checked only when its id equals selectedGroupId; groups without bulbs
            // keep null children and render as leaf rows.
            Item item = new Item(new VelnovexGroup(group), group.getGroupID() == selectedGroupId ? true : false);
            // A group with bulbs expands into them; they start checked with their group, or when
            // preselected themselves.
            List<Device> devices = group.nonDeletedDevices();
            if (!devices.isEmpty()) {
                item.children = new ArrayList<>();
                for (Device device : devices) {
                    item.children.add(new Item(new VelnovexBulb(device), item.isChecked || device.getDeviceID() == selectedDeviceId));
                }
            }
            mItems.add(item);
        }
    }

    /**
     * Used for the nested bulb lists; items stay empty until a holder calls setItems.
     */
    private CreateNewFavoriteItemsAdapter(CreateNewFavoriteItemsAdapter parentAdapter) {
        mParentAdapter = parentAdapter;
    }

    /**
     * Keeps the given list itself rather than a copy, which is how child rows share Item objects
     * with their group.
     */
    public void setItems(List<Item> items, int selectedGroupId, int selectedDeviceId) {
        mItems = items;
        mSelectedGroupId = selectedGroupId;
        mSelectedDeviceId = selectedDeviceId;
        notifyDataSetChanged();
    }

    /**
     * Only top-level items wrap groups, so a child adapter returns an empty list.
     */
    public List<Group> getSelectedGroups() {
        List<Group> groups = new ArrayList<>();
        for (Item item : mItems) {
            if (item.wrapper instanceof VelnovexGroup && item.isChecked) {
                groups.add((Group) item.wrapper.getWrappedObject());
            }
        }
        return groups;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Dropping the parent link here and the holder link below; onBindViewHolder sets the
        // holder link again.
        mParentAdapter = null;
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.parentAdapter = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_favorites_list_item, parent, false);
        return new ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Top-level rows therefore get null and bulb rows get the top-level adapter.
        holder.parentAdapter = mParentAdapter;
        Item item = mItems.get(position);
        holder.updateView(item, mSelectedGroupId, mSelectedDeviceId);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Acts only for a bulb of the selected group: it finds that group's item and, if none of its
     * bulbs is still checked, re-checks this bulb and returns true. With bulbs A and B where B is
     * already unchecked, unchecking A re-checks A.
     */
    private boolean validateAndUpdate(VelnovexWrapper wrapper) {

        if (wrapper instanceof VelnovexBulb) {
            Group group = ConfigurationManager.sharedInstance().configuration.groupByObjectID(((Device) wrapper.getWrappedObject()).getGroupObjectID());
            if (group != null && group.getGroupID() == mSelectedGroupId) {
                // if no bulb of the selected group is checked, check this one again

                Item groupItem = null;
                boolean isContainCheckedItem = false;
                for (Item item : mItems) {
                    if (item.wrapper.getId() == mSelectedGroupId) {
                        for (Item childItem : item.children) {
                            if (childItem.isChecked) {
                                isContainCheckedItem = true;
                                break;
                            }
                        }
                        groupItem = item;
                    }
                }
                if (!isContainCheckedItem) {
                    for (Item childItem : groupItem.children) {
                        if (childItem.wrapper.getId() == wrapper.getId()) {
                            childItem.isChecked = true;
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * children stays null for bulbs and for groups with no bulbs; expanded only matters for
     * groups.
     */
    static class Item {
        VelnovexWrapper wrapper;
        boolean isChecked;

        boolean expanded = false;
        List<Item> children = null;

        public Item(VelnovexWrapper wrapper, boolean isChecked) {
            this.wrapper = wrapper;
            this.isChecked = isChecked;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

        AppCompatRadioButton selectedRadioButton;
        AppCompatImageButton expandCollapseButton;
        View itemLayoutView;
        RecyclerView childrenRecyclerView;
        CreateNewFavoriteItemsAdapter childAdapter;
        CreateNewFavoriteItemsAdapter parentAdapter;
        Item item;
        /**
         * Given to the child adapter while collapsed, so the nested list is empty while the
         * children keep their state.
         */
        List<Item> emptyList = new ArrayList<>();

        /**
         * Group rows get small start and large vertical padding, bulb rows extra-large start and
         * small vertical padding, giving the indentation.
         */
        int paddingTopAndBottomForChild;
        int paddingTopAndBottomForParent;
        int paddingStartForChild;
        int paddingStartForParent;

        private int selectedGroupId = -1;
        private int selectedDeviceId = -1;

        public ViewHolder(View itemView, CreateNewFavoriteItemsAdapter parentAdapter) {
            super(itemView);
            FontUtil.overrideFonts(itemView.getContext(), itemView);
            paddingStartForChild = itemView.getResources().getDimensionPixelOffset(R.dimen.general_margin_extra_large);
            paddingStartForParent = itemView.getResources().getDimensionPixelOffset(R.dimen.general_margin_small);
            paddingTopAndBottomForChild = itemView.getResources().getDimensionPixelOffset(R.dimen.general_margin_small);
            paddingTopAndBottomForParent = itemView.getResources().getDimensionPixelOffset(R.dimen.general_margin_large);
            itemLayoutView = itemView.findViewById(R.id.item_layout);
            itemView.setOnClickListener(this);
            selectedRadioButton = (AppCompatRadioButton) itemView.findViewById(R.id.selected_radiobutton);
            // The radio button takes no clicks itself; a tap on the row toggles it through
            // onClick.
            selectedRadioButton.setClickable(false);

            itemView.findViewById(R.id.color_indicator_view);
            expandCollapseButton = (AppCompatImageButton) itemView.findViewById(R.id.expand_collapse_button);
            expandCollapseButton.setOnClickListener(this);

            childrenRecyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerview);
            childrenRecyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.VERTICAL, false));
            childrenRecyclerView.setNestedScrollingEnabled(false);
            childrenRecyclerView.setHasFixedSize(true);
            // The child adapter links to the adapter that created this holder, which for group
            // rows is the top-level one.
            childAdapter = new CreateNewFavoriteItemsAdapter(parentAdapter);
            childrenRecyclerView.setAdapter(childAdapter);
        }

        /**
         * Group rows recompute their check from their bulbs: checked if any bulb is checked or the
         * group is the selected one, so a group with no checked bulb that is not selected shows
         * unchecked.
         */
        public void updateView(Item item, int selectedGroupId, int selectedDeviceId) {
            this.selectedGroupId = selectedGroupId;
            this.selectedDeviceId = selectedDeviceId;
            this.item = item;
            selectedRadioButton.setText(item.wrapper.getName());
            selectedRadioButton.setOnCheckedChangeListener(null);// changing checked state will cause the check event to be called.
            if (item.children != null) {
                itemLayoutView.setPadding(paddingStartForParent, paddingTopAndBottomForParent, itemLayoutView.getPaddingRight(), paddingTopAndBottomForParent);
                boolean isContainCheckedChild = false;
                for (Item childItem : item.children) {
                    if (childItem.isChecked) {
                        isContainCheckedChild = true;
                        break;
                    }
                }
                item.isChecked = isContainCheckedChild || item.wrapper.getId() == selectedGroupId ? true : false;
                expandCollapseButton.setVisibility(View.VISIBLE);
                childrenRecyclerView.setVisibility(View.VISIBLE);
                // set the items for the child adapter.
                if (item.expanded) {
                    childAdapter.setItems(item.children, selectedGroupId, selectedDeviceId);
                    expandCollapseButton.setImageResource(R.drawable.ic_menu_top_arrow);
                } else {
                    childAdapter.setItems(emptyList, selectedGroupId, selectedDeviceId);
                    expandCollapseButton.setImageResource(R.drawable.ic_menu_down_arrow);
                }
            } else {
                childrenRecyclerView.setVisibility(View.GONE);
                expandCollapseButton.setVisibility(View.INVISIBLE);
                itemLayoutView.setPadding(paddingStartForChild, paddingTopAndBottomForChild, itemLayoutView.getPaddingRight(), paddingTopAndBottomForChild);
            }
            // Set while the listener is detached, so binding never runs onCheckedChanged.
            selectedRadioButton.setChecked(item.isChecked);
            selectedRadioButton.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // getSelectedGroups counts the states before this change: unchecking one of two
            // checked groups sees 2 and is allowed, while unchecking the only checked group sees 1
            // and is undone. Children then follow the group's final state.
            if (item.wrapper instanceof VelnovexGroup) {
                // keep the group checked while fewer than two groups are selected.
                List<Group> groups = childAdapter.mParentAdapter.getSelectedGroups();
                if (groups.size() < 2) {
                    item.isChecked = true;
                    buttonView.setChecked(true);
                } else {
                    item.isChecked = isChecked;
                }
                if (item.children != null) {
                    for (Item child : item.children) {
                        child.isChecked = item.isChecked;
                    }
                }
            } else if (item.wrapper instanceof VelnovexBulb) {
                // The preselected bulb can never be unchecked.
                if (item.wrapper.getId() == selectedDeviceId) {
                    item.isChecked = true;
                    buttonView.setChecked(true);
                } else {
                    item.isChecked = isChecked;
                    if (!isChecked) {
                        // re-check the bulb if no other bulb of the selected group stays checked
                        boolean update = parentAdapter.validateAndUpdate(item.wrapper);
                        if (update) {
                            buttonView.setChecked(true);
                        }
                    }
                }
            }
            // Bulb rows refresh the whole top-level list so group checks are recomputed in
            // updateView; group rows have no parent link and refresh only their nested list.
            if (parentAdapter != null) {
                parentAdapter.notifyDataSetChanged();
            } else {
                childAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onClick(View v) {
            // A tap anywhere but the arrow flips the radio button, which runs onCheckedChanged.
            if (v.getId() != R.id.expand_collapse_button) {
                selectedRadioButton.setChecked(!selectedRadioButton.isChecked());
            } else {
                // Expanding hands the shared children list to the nested adapter; collapsing swaps
                // in emptyList.
                item.expanded = !item.expanded;
                if (item.expanded) {
                    childAdapter.setItems(item.children, selectedGroupId, selectedDeviceId);
                    expandCollapseButton.setImageResource(R.drawable.ic_menu_top_arrow);
                } else {
                    childAdapter.setItems(emptyList, selectedGroupId, selectedDeviceId);
                    expandCollapseButton.setImageResource(R.drawable.ic_menu_down_arrow);
                }
            }
        }
    }
}
