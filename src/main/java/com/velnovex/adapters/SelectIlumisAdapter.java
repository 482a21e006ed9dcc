/*
 * Shows groups as expandable rows of radio buttons, each with its devices as child rows in a
 * nested list that uses a second instance of this same adapter. The public constructor builds the
 * item tree from the groups and the preselected group and device IDs, and the Item objects hold
 * the live check and expand state that later binds and getSelectedDevices()/getSelectedGroups()
 * read. Each top-level row owns a child adapter built with the private constructor, which links it
 * back to the top-level adapter. Device rows report unchecks to that top-level adapter, which can
 * veto them through validateAndUpdate() and redraws the whole list.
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

public class SelectIlumisAdapter
        extends RecyclerView.Adapter<SelectIlumisAdapter.ViewHolder>
{
    /**
     * Top-level items for the public constructor, or the shared children list of one group item
     * for a nested child adapter.
     */
    private List<Item> mItems = new ArrayList<>();
    private List<Integer> mSelectedGroupIds = new ArrayList<>();
    private List<Integer> mSelectedDeviceIds = new ArrayList<>();
    /**
     * Set only by the private constructor, so it is null on the top-level adapter and points to
     * the top-level adapter on every nested one; onBindViewHolder hands it to each holder.
     */
    private SelectIlumisAdapter mParentAdapter;

    private SelectIlumisAdapter(SelectIlumisAdapter adapter)
    {
        mParentAdapter = adapter;
    }

    public SelectIlumisAdapter(List<Group> groups, List<Integer> selectedGroupIds, List<Integer> selectedDeviceIds)
    {
        mSelectedGroupIds = selectedGroupIds;
        mSelectedDeviceIds = selectedDeviceIds;

        // For each group, add a parent item and all its devices as child items, except for the Gateway.
        for (Group group : groups)
        {
            if (!group.isGateway())
            {
                // A group row starts checked only when its ID is among the preselected group IDs.
                Item groupItem = new Item(new VelnovexGroup(group), selectedGroupIds.contains(group.getGroupID()));
                if (group.nonDeletedDevices() != null)
                {
                    groupItem.children = new ArrayList<>();
                    for (Device device : group.nonDeletedDevices())
                    {
                        // A device starts checked if its own ID is preselected or its group row is
                        // checked, so checking group 5 checks all of its devices even when none
                        // are listed.
                        groupItem.children.add(new Item(new VelnovexBulb(device),
                                (!selectedDeviceIds.contains(device.getDeviceID()) && groupItem.isChecked) || selectedDeviceIds.contains(device.getDeviceID())));
                    }
                }
                mItems.add(groupItem);
            }
        }
    }

    public void setItems(List<Item> items, List<Integer> selectedGroupIds, List<Integer> selectedDeviceIds)
    {
        // The list is kept by reference, so a child adapter edits the same Item objects that the
        // top-level adapter reads in getSelectedDevices().
        mItems = items;
        mSelectedGroupIds = selectedGroupIds;
        mSelectedDeviceIds = selectedDeviceIds;
        this.notifyDataSetChanged();
    }

    public List<Device> getSelectedDevices()
    {
        // Group items contribute only their checked children; a top-level item that wraps a bulb
        // is added without looking at its check state.
        List<Device> selectedDevices = new ArrayList<>();
        for (Item item : mItems)
        {
            VelnovexWrapper wrapper = item.wrapper;
            if (wrapper instanceof VelnovexGroup && item.children != null)
            {
                for (Item childItem : item.children)
                {
                    if (childItem.isChecked)
                    {
                        selectedDevices.add((Device) childItem.wrapper.getWrappedObject());
                    }
                }
            }
            else if (wrapper instanceof VelnovexBulb)
            {
                selectedDevices.add((Device) wrapper.getWrappedObject());
            }
        }
        return selectedDevices;
    }

    public List<Group> getSelectedGroups()
    {
        // Reads only the cached isChecked of top-level group items, which updateView() and
        // onCheckedChanged() keep current.
        List<Group> selectedGroups = new ArrayList<>();
        for (Item item : mItems)
        {
            if (item.wrapper instanceof VelnovexGroup && item.isChecked)
            {
                selectedGroups.add((Group) item.wrapper.getWrappedObject());
            }
        }
        return selectedGroups;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        // Dropping the link means holders bound after this get a null parentAdapter and refresh
        // their own child list instead of the top-level one.
        mParentAdapter = null;
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder)
    {
        super.onViewDetachedFromWindow(holder);
        // Cleared while the row is off screen; onBindViewHolder sets it again before the row is
        // shown.
        holder.parentAdapter = null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Passing this adapter makes it the parent of the new row's nested child adapter.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_select_ilumis_list_item, parent, false), this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        holder.updateView(mItems.get(position), mSelectedGroupIds, mSelectedDeviceIds);
        // Set after updateView(), so the listener attached inside updateView() sees the value from
        // the previous bind until this line runs.
        holder.parentAdapter = mParentAdapter;
    }

    @Override
    public int getItemCount()
    {
        return mItems.size();
    }

    /**
     * Called on the top-level adapter after a device is unchecked. It keeps a selected group from
     * ending up with no checked devices. If no child of the owner group item is still checked,
     * the device is re-checked and true is returned. For example, with group 5 selected and
     * devices A and B checked: unchecking A returns false; unchecking B afterwards re-checks B and
     * returns true.
     */
    private boolean validateAndUpdate(VelnovexWrapper wrapper)
    {
        if (!(wrapper instanceof VelnovexBulb)) return false;
        // The owner group is looked up in the shared configuration by the device's group object
        // ID, not by walking this adapter's items.
        Group ownerGroup = ConfigurationManager.sharedInstance().configuration.groupByObjectID(((Device) wrapper.getWrappedObject()).getGroupObjectID());
        if (ownerGroup == null) return false;
        // Only groups that were preselected when the adapter was built are protected from having
        // every device unchecked.
        if (!mSelectedGroupIds.contains(ownerGroup.getGroupID())) return false;

        boolean validationNeeded = true;
        Item ownerItem = null;
        for (Item item : mItems)
        {
            // Only the item of the device's owner group is inspected.
            if (!Integer.valueOf(ownerGroup.getGroupID()).equals(item.wrapper.getId())) continue;
            ownerItem = item;
            for (Item child : item.children)
            {
                if (child.isChecked)
                {
                    validationNeeded = false;
                    break;
                }
            }
        }
        // When no child is checked, the device just unchecked is flipped back so that at least one
        // stays checked.
        if (validationNeeded && ownerItem != null)
        {
            for (Item child : ownerItem.children)
            {
                if (child.wrapper.getId() == wrapper.getId())
                {
                    child.isChecked = true;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Handles both group and device rows; a group row hosts a nested list of its devices that is
     * filled only while the row is expanded.
     */
    public static class ViewHolder
            extends RecyclerView.ViewHolder
            implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
    {
        View itemLayoutView;
        AppCompatRadioButton selectedRadioButton;
        View colorIndicatorView;
        AppCompatImageButton expandCollapseButton;
        RecyclerView childrenRecyclerView;
        /**
         * Built once per holder and reused for whatever group this holder is later bound to.
         */
        SelectIlumisAdapter childAdapter;

        Item item;
        SelectIlumisAdapter parentAdapter;
        /**
         * Given to the child adapter while the row is collapsed so that the nested list shows no
         * rows.
         */
        List<Item> emptyList = new ArrayList<>();
        private List<Integer> selectedGroupIds = new ArrayList<>();
        private List<Integer> selectedDeviceIds = new ArrayList<>();

        int paddingStartForParent;
        int paddingStartForChild;
        int paddingTopAndBottomForParent;
        int paddingTopAndBottomForChild;

        public ViewHolder(final View itemView, final SelectIlumisAdapter parentAdapter)
        {
            super(itemView);

            FontUtil.overrideFonts(itemView.getContext(), itemView);
            paddingStartForChild = itemView.getResources().getDimensionPixelOffset(R.dimen.general_margin_extra_large);
            paddingStartForParent = itemView.getResources().getDimensionPixelOffset(R.dimen.general_margin_small);
            paddingTopAndBottomForChild = itemView.getResources().getDimensionPixelOffset(R.dimen.general_margin_small);
            paddingTopAndBottomForParent = itemView.getResources().getDimensionPixelOffset(R.dimen.general_margin_large);
            itemLayoutView = itemView.findViewById(R.id.item_layout);
            itemView.setOnClickListener(this);
            selectedRadioButton = itemView.findViewById(R.id.selected_radiobutton);
            selectedRadioButton.setClickable(false);
            colorIndicatorView = itemView.findViewById(R.id.color_indicator_view);
            expandCollapseButton = itemView.findViewById(R.id.expand_collapse_button);
            expandCollapseButton.setOnClickListener(this);
            childrenRecyclerView = itemView.findViewById(R.id.recyclerview);
            childrenRecyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.VERTICAL, false));
            childrenRecyclerView.setNestedScrollingEnabled(false);
            childrenRecyclerView.setHasFixedSize(true);
            // The nested adapter takes the adapter that created this holder as its parent, so
            // device rows inside it call back into that adapter.
            childAdapter = new SelectIlumisAdapter(parentAdapter);
            childrenRecyclerView.setAdapter(childAdapter);
        }

        public void updateView(Item item, List<Integer> selectedGroupIds, List<Integer> selectedDeviceIds)
        {
            this.selectedGroupIds = selectedGroupIds;
            this.selectedDeviceIds = selectedDeviceIds;
            this.item = item;
            selectedRadioButton.setText(item.wrapper.getName());
            // Detached first so that setting the state from the model below does not fire
            // onCheckedChanged and rewrite the model.
            selectedRadioButton.setOnCheckedChangeListener(null);

            if (item.children != null)
            {
                itemLayoutView.setPadding(paddingStartForParent, paddingTopAndBottomForParent, itemLayoutView.getPaddingRight(), paddingTopAndBottomForParent);
                boolean expandArrowVisible = false;
                for (Item child : item.children)
                {
                    if (child.isChecked)
                    {
                        expandArrowVisible = true;
                        break;
                    }
                }
                // A group row is checked if any of its devices is checked or its ID was
                // preselected; the expand arrow appears only in the first case.
                item.isChecked = expandArrowVisible || selectedGroupIds.contains(item.wrapper.getId());

                expandCollapseButton.setVisibility(expandArrowVisible ? View.VISIBLE : View.INVISIBLE);
                childrenRecyclerView.setVisibility(View.VISIBLE);
                colorIndicatorView.setVisibility(View.GONE);
                // The expanded flag lives on the Item, not the holder, so a recycled holder shows
                // the state of the group it is now bound to.
                if (this.item.expanded)
                {
                    childAdapter.setItems(item.children, this.selectedGroupIds, this.selectedDeviceIds);
                    expandCollapseButton.setImageResource(R.drawable.ic_menu_top_arrow);
                }
                else
                {
                    childAdapter.setItems(emptyList, this.selectedGroupIds, this.selectedDeviceIds);
                    expandCollapseButton.setImageResource(R.drawable.ic_menu_down_arrow);
                }
            }
            else
            {
                childrenRecyclerView.setVisibility(View.GONE);
                colorIndicatorView.setVisibility(View.VISIBLE);
                expandCollapseButton.setVisibility(View.INVISIBLE);
                itemLayoutView.setPadding(paddingStartForChild, paddingTopAndBottomForChild, itemLayoutView.getPaddingRight(), paddingTopAndBottomForChild);
                // Device rows get a colour swatch, a deeper start indent and smaller vertical
                // padding than group rows.
                colorIndicatorView.setBackgroundColor(item.wrapper.getColor().getColor());
            }

            selectedRadioButton.setChecked(item.isChecked);
            selectedRadioButton.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (item.wrapper instanceof VelnovexGroup)
            {
                // Checking or unchecking a group applies the same state to every one of its
                // devices.
                item.isChecked = isChecked;
                if (item.children != null)
                {
                    for (Item child : item.children)
                    {
                        child.isChecked = this.item.isChecked;
                    }
                }
            }
            else if (item.wrapper instanceof VelnovexBulb)
            {
                item.isChecked = isChecked;
                if (!isChecked)
                {
                    // If the top-level adapter re-checks the device, the button is set back to
                    // checked; the listener is still attached, so this call runs onCheckedChanged
                    // again with true.
                    if (parentAdapter.validateAndUpdate(item.wrapper))
                    {
                        buttonView.setChecked(true);
                    }
                }
            }

            // Device rows inside a nested list hold the top-level adapter and redraw everything,
            // which also updates the group row's own check and arrow; top-level rows hold null and
            // refresh only their nested list.
            if (parentAdapter != null)
            {
                parentAdapter.notifyDataSetChanged();
            }
            else
            {
                childAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onClick(View v)
        {
            // The radio button itself is not clickable, so a click anywhere on the row toggles it
            // and the change flows through onCheckedChanged().
            if (v.getId() != R.id.expand_collapse_button)
            {
                selectedRadioButton.setChecked(!selectedRadioButton.isChecked());
            }
            else
            {
                // Expanding swaps the shared children list into the nested adapter and collapsing
                // swaps in the empty list; the items and their check states are kept either way.
                item.expanded = !item.expanded;
                if (item.expanded)
                {
                    childAdapter.setItems(item.children, selectedGroupIds, selectedDeviceIds);
                    expandCollapseButton.setImageResource(R.drawable.ic_menu_top_arrow);
                }
                else
                {
                    childAdapter.setItems(emptyList, selectedGroupIds, selectedDeviceIds);
                    expandCollapseButton.setImageResource(R.drawable.ic_menu_down_arrow);
                }
            }
        }
    }

    static class Item
    {
        VelnovexWrapper wrapper;
        boolean isChecked;
        boolean expanded = false;
        /**
         * Null for device items; group items get a list, possibly empty, when the group's device
         * list is not null.
         */
        List<Item> children = null;

        public Item(VelnovexWrapper wrapper, boolean isChecked)
        {
            this.wrapper = wrapper;
            this.isChecked = isChecked;
        }

    }
}
