/*
 * Shows one of two lists, chosen by the virtual-group id argument. With -1 it shows the
 * configuration's non-deleted virtual groups in display order; with any other id it shows the
 * member groups of that one virtual group. Each row is a VelnovexGroup wrapper given to a
 * VirtualGroupAdapter, whose first argument (0 or 1) follows the same mode and which sends row
 * taps straight to the host listener. The add button and editWrapper open dialogs that answer
 * through the implemented dialog interfaces. Every handler that changes data ends with refresh,
 * which rebuilds the list from ConfigurationManager's shared configuration.
 */
package com.velnovex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.adapters.VirtualGroupAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Group;
import com.velnovex.dialogs.EditVirtualGroupDialog;
import com.velnovex.dialogs.EditVirtualSubGroupDialog;
import com.velnovex.dialogs.SelectGroupForVirtualFragment;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Either the list of virtual groups (add, rename, delete) or, for one virtual group, the list of
 * its member groups (add groups, re-sync or remove one). Rows are handed to the host's
 * VirtualGroupAdapter.VirtualGroupListener; changes go to the devices through BulbManager and to
 * the server through the configuration's pending changes.
 */
public class VirtualGroupListFragment extends ConfigurationChangeObserverFragment implements
        EditVirtualGroupDialog.OnVirtualGroupListener, EditVirtualSubGroupDialog.OnEditVirtualSubGroupDialog {

    public static final String LOG_TAG = VirtualGroupListFragment.class.getSimpleName();
    /**
     * Key the factory writes the id under; onCreate reads it back with a default of -1, so a
     * fragment created without arguments lists the virtual groups.
     */
    private static final String ARG_VIRTUAL_GROUP_ID = "ARG_VIRTUAL_GROUP_ID";

    /**
     * -1 lists the virtual groups; any other value lists the members of that virtual group.
     */
    private int mVirtualGroupId = -1;
    /**
     * Created in onCreateView and null before that, which is why refresh checks it before doing
     * anything.
     */
    private VirtualGroupAdapter mAdapter;
    /**
     * Set from the host in onAttach and handed to each adapter when it is built, so row taps reach
     * the host without passing through this fragment; cleared in onDetach.
     */
    private VirtualGroupAdapter.VirtualGroupListener mListener;

    public static VirtualGroupListFragment getInstanceForVirtualGroups() {
        // The top-level list is only the member-list factory with -1, so both modes share one
        // construction path.
        return getInstanceForVirtualGroupsChildGroups(-1);
    }

    public static VirtualGroupListFragment getInstanceForVirtualGroupsChildGroups(int virtualGroupId) {
        VirtualGroupListFragment fragment = new VirtualGroupListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_VIRTUAL_GROUP_ID, virtualGroupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (getArguments() != null) {
            // Same -1 default as the field, so a Bundle missing the key keeps the top-level mode.
            mVirtualGroupId = getArguments().getInt(ARG_VIRTUAL_GROUP_ID, -1);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws at once, so mListener is
        // never null while the fragment is attached.
        if (context instanceof VirtualGroupAdapter.VirtualGroupListener) {
            mListener = (VirtualGroupAdapter.VirtualGroupListener) context;
        } else {
            throw new RuntimeException(context + " must implement VirtualGroupAdapter.VirtualGroupListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_virtual_group_list, container, false);
        RecyclerView rv = view.findViewById(R.id.recyclerview);
        rv.setLayoutManager(new LinearLayoutManager(rv.getContext()));
        // 0 selects top-level rows and 1 selects member rows; the listener captured here is the
        // one the adapter keeps for its lifetime.
        mAdapter = new VirtualGroupAdapter(isTopLevel() ? 0 : 1, mListener);
        rv.setAdapter(mAdapter);
        Button btnAdd = view.findViewById(R.id.btn_add);
        btnAdd.setText(isTopLevel() ? R.string.add_virtual_group : R.string.add_group);
        btnAdd.setOnClickListener(v -> {
            if (isTopLevel()) {
                // false with id 0 opens the dialog for a new virtual group; the entered name comes
                // back through onAddVirtualGroup.
                EditVirtualGroupDialog dialog = EditVirtualGroupDialog.getInstance(false, 0);
                dialog.setListener(this);
                dialog.show(getChildFragmentManager(), null);
            } else {
                // No callback to this fragment is set for adding members here; the list only
                // changes when a later refresh runs, through onResume or onConfigurationUpdated.
                SelectGroupForVirtualFragment.newInstanceForEdit(mVirtualGroupId).show(getChildFragmentManager(), null);
            }
        });
        // Fills the list as soon as the adapter exists; onResume refreshes again, so edits made on
        // other screens show up when the user returns.
        refresh();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private boolean isTopLevel() {
        return mVirtualGroupId == -1;
    }

    private Group getVirtualGroup() {
        // Returns null when the id no longer names a virtual group; both callers check for that.
        return ConfigurationManager.sharedInstance().configuration.virtualGroupByGroupID(mVirtualGroupId);
    }

    private void refresh() {
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        // Returns silently before the view exists or before a configuration is loaded; the next
        // onResume or onConfigurationUpdated tries again.
        if (mAdapter == null || configuration == null) {
            return;
        }
        List<Group> groups;
        if (isTopLevel()) {
            groups = configuration.nonDeletedVirtualGroups();
            // Sorts the returned list in place, ascending by display order, so orders 3, 1, 2
            // appear as 1, 2, 3. Collections.sort is stable, so groups with equal orders keep the
            // order the configuration gave them.
            Collections.sort(groups, (a, b) -> Integer.compare(a.getDisplayOrder(), b.getDisplayOrder()));
        } else {
            Group virtualGroup = getVirtualGroup();
            // Member groups keep the order getSubGroups returns; a virtual group that has vanished
            // gives an empty list instead of an error.
            groups = virtualGroup != null ? virtualGroup.getSubGroups() : new ArrayList<>();
        }
        ArrayList<VelnovexWrapper> wrappers = new ArrayList<>();
        for (Group g : groups) {
            wrappers.add(new VelnovexGroup(g));
        }
        mAdapter.setWrappers(wrappers);
    }

    /**
     * Called by the host when a row's edit icon is tapped.
     */
    public void editWrapper(VelnovexWrapper wrapper) {
        if (isTopLevel()) {
            // true plus the row's id opens the dialog in edit mode; a rename or delete comes back
            // through onEditVirtualGroup or onDeleteVirtualGroup.
            EditVirtualGroupDialog dialog = EditVirtualGroupDialog.getInstance(true, wrapper.getId());
            dialog.setListener(this);
            dialog.show(getChildFragmentManager(), null);
        } else {
            // In member mode the row id is the member group's id; the dialog answers through
            // onSyncVirtualGroups or onDeleteChannel.
            EditVirtualSubGroupDialog dialog = EditVirtualSubGroupDialog.newInstance(wrapper.getId());
            dialog.setListener(this);
            dialog.show(getChildFragmentManager(), null);
        }
    }

    @Override
    public void onAddVirtualGroup(String name) {
        // Nothing is created here; the chosen name is only passed on to
        // SelectGroupForVirtualFragment in add mode.
        SelectGroupForVirtualFragment.newInstanceForAdd(name).show(getChildFragmentManager(), null);
    }

    @Override
    public void onEditVirtualGroup(Group group, String name) {
        // The name and the description both get the new name; only the Group object is changed
        // here before the list is rebuilt.
        group.setName(name);
        group.setDescript(name);
        refresh();
    }

    /**
     * Takes the virtual group id off the member devices, then removes the group; the removal is
     * queued for the server as a pending change.
     */
    @Override
    public void onDeleteVirtualGroup(Group group) {
        // Runs before removeVirtualGroup, so the member list and the id are read from the group
        // while it is still in the configuration.
        BulbManager.sharedInstance().delGroupId(group.getSubGroups(), group.getGroupID());
        ConfigurationManager.sharedInstance().configuration.removeVirtualGroup(group);
        refresh();
    }

    /**
     * Writes the virtual group id onto the member group's devices again.
     */
    @Override
    public void onSyncVirtualGroups(Group group) {
        // The id written is this screen's virtual group id, not the row's own id, because the row
        // here is a member group.
        BulbManager.sharedInstance().setGroupId(mVirtualGroupId, Collections.singletonList(group));
    }

    /**
     * Removes one member group: its devices drop the virtual group id and the id leaves the
     * virtual group's comma-separated member list.
     */
    @Override
    public void onDeleteChannel(Group group) {
        Group virtualGroup = getVirtualGroup();
        if (virtualGroup == null) {
            return;
        }
        // The member's devices drop the id first; the stored member list is then rebuilt from the
        // remaining groups.
        BulbManager.sharedInstance().delGroupId(Collections.singletonList(group), virtualGroup.getGroupID());
        List<String> ids = new ArrayList<>();
        for (Group g : virtualGroup.getSubGroups()) {
            // Matching is by id, so every member with that id is dropped. For example, members 4,
            // 7 and 9 with 7 removed give "4,9"; removing the only member gives an empty string.
            if (g.getGroupID() != group.getGroupID()) {
                ids.add(String.valueOf(g.getGroupID()));
            }
        }
        virtualGroup.setSubGroupIds(TextUtils.join(",", ids));
        refresh();
    }

    @Override
    public void onConfigurationUpdated() {
        refresh();
    }

    /**
     * Left empty; device state changes do not alter these lists.
     */
    @Override
    public void onStatesUpdated() {

    }
}
