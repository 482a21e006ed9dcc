package com.velnovex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.models.Group;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list of groups. The selection is stored as a row position, not as a Group, so it
 * refers to whatever group sits at that index in the current list.
 */
public class SelectGroupsAdapter
    extends RecyclerView.Adapter<SelectGroupsAdapter.ViewHolder>
{
    /**
     * Starts at 0, so the first group is selected by default. prepareGroupList(groups) keeps the
     * current value when the list is replaced, unless it is past the end of the new list, in which
     * case it goes back to 0.
     */
    private int selectedGroupPos = 0;
    private List<Group> groups = new ArrayList<>();

    public SelectGroupsAdapter(List<Group> groups) {
        prepareGroupList(groups);
    }

    public SelectGroupsAdapter(List<Group> groups, int selectedGroup) { prepareGroupList(groups, selectedGroup); }

    public void prepareGroupList(List<Group> groups) {
        this.groups.clear();
        // The caller's list is copied into the adapter's own list, so later changes to the
        // caller's list do not show here until prepareGroupList is called again.
        this.groups.addAll(groups);
        if (selectedGroupPos >= this.groups.size()) {
            selectedGroupPos = 0;
        }
        this.notifyDataSetChanged();
    }

    public void prepareGroupList(List<Group> groups, int selectedGroupPosition) {
        this.selectedGroupPos = selectedGroupPosition;
        this.groups.clear();
        this.groups.addAll(groups);
        this.notifyDataSetChanged();
    }

    @Override
    public SelectGroupsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_groups, parent, false);
        FontUtil.overrideFonts(parent.getContext(), view);

        final ViewHolder vh = new ViewHolder(view);
        vh.rootView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The check skips a full rebind when the tapped row is already selected. The full
                // notify is needed so the previously checked row is redrawn unchecked.
                if (vh.getAdapterPosition() != RecyclerView.NO_POSITION && selectedGroupPos != vh.getAdapterPosition()){
                    selectedGroupPos = vh.getAdapterPosition();
                    notifyDataSetChanged();
                }
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(SelectGroupsAdapter.ViewHolder holder, int position)
    {
        Group group = groups.get(position);

        holder.group = group;
        holder.groupRadioButton.setText(group.getName());
        // The checked state is set on every bind because recycled holders keep whatever state they
        // were last given.
        holder.groupRadioButton.setChecked(position == selectedGroupPos);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public Group getSelectedGroups()
    {
        // No option for a user to deselect a group: if there are groups, exactly one group will always be selected.
        // A null selected group will only ever be returned if there are no groups available.
        return groups.size() == 0 ? null : groups.get(selectedGroupPos);
    }

    class ViewHolder
        extends RecyclerView.ViewHolder
    {
        View rootView;
        AppCompatRadioButton groupRadioButton;
        Group group;

        public ViewHolder(View rootView)
        {
            super(rootView);
            this.rootView = rootView;
            this.groupRadioButton = rootView.findViewById(R.id.group_name_radiobutton);

        }
    }
}
