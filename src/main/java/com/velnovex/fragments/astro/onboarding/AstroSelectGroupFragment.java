/*
 * Lets the user choose which groups the timer device will join, and create a new group from a
 * dialog. Only groups that are already astro timers or have no devices are listed. A new group is
 * added to the shared configuration before the server call. It is removed again if the call fails,
 * and the list is rebuilt from the configuration if it succeeds. Next moves on to pairing once the
 * adapter reports a selection.
 */
package com.velnovex.fragments.astro.onboarding;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.adapters.SelectGroupsAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Group;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.utils.AssociationUtils;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.VerticalSpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class AstroSelectGroupFragment extends BaseAstroOnBoardingFragment implements View.OnClickListener {

    public static final String TAG = AstroSelectGroupFragment.class.getSimpleName();
    private RecyclerView groupsRecyclerView;
    /**
     * Starts with the result of getGroups(); after a group is created it is refilled through
     * prepareGroupList rather than replaced.
     */
    private SelectGroupsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_astro_select_group, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);

        ImageView imgAddGroup = (ImageView) view.findViewById(R.id.img_add_group);
        imgAddGroup.setVisibility(View.VISIBLE);
        imgAddGroup.setOnClickListener(this);

        groupsRecyclerView = (RecyclerView) view.findViewById(R.id.groups_recyclerview);
        groupsRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        groupsRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(groupsRecyclerView.getResources().
                getDimensionPixelSize(R.dimen.general_margin_extra_small)));
        groupsRecyclerView.setHasFixedSize(true);

        mAdapter = new SelectGroupsAdapter(getGroups());

        groupsRecyclerView.setAdapter(mAdapter);
        return view;
    }

    /**
     * Filters the configuration's non-deleted groups. A group qualifies if it is an astro timer or
     * has zero devices, so a group that holds only other kinds of devices is left out. A newly
     * created group has no devices, so it passes on the refresh after creation.
     */
    private List<Group> getGroups() {
        List<Group> groups = new ArrayList<>();
        for (Group group : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
            if (group.isAstroTimer() || group.devices.size() == 0)
                groups.add(group);
        }
        return groups;
    }

    @Override
    public void nextEvent() {
        // A null selection shows a toast. Otherwise Next is hidden before the pairing screen is
        // opened.
        if (mAdapter.getSelectedGroups() != null) {
            showNextButton(false);
            mListener.onNext(new AstroPairFragment(), AstroPairFragment.TAG, null, false);
        } else
            Toast.makeText(getActivity(), "Please Select Group", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.img_add_group) {
            showAddGroupPopup();
        }
    }

    /**
     * The dialog's EditText is handed to addGroup, which may rewrite its text to a unique name
     * before the group fields read it.
     */
    private void showAddGroupPopup() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.layout_add_new_group, null);
        dialogBuilder.setView(dialogView);
        final EditText etGroupName = (EditText) dialogView.findViewById(R.id.et_group_name);
        dialogBuilder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addGroup(etGroupName, dialog);
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialogBuilder.show();
    }

    /**
     * A name that is blank after trimming is rejected with a toast, and nothing is created.
     */
    private void addGroup(EditText etGroupName, DialogInterface dialog) {
        if (TextUtils.isEmpty(etGroupName.getText().toString().trim())) {
            Toast.makeText(getContext(), R.string.error_group_name_cannot_be_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // For a name that is taken, the smallest free suffix " (n)" is added. For example, if
        // "Porch" and "Porch (1)" both exist, the result is "Porch (2)". That name is written back
        // into the field, and the field is what name and description read below.
        if (groupNameAlreadyExist(etGroupName.getText().toString().trim())) {
            for (int i = 1; i < Integer.MAX_VALUE; i++) {
                String name = etGroupName.getText().toString() + " (" + i + ")";
                if (!groupNameAlreadyExist(name)) {
                    etGroupName.setText(name);
                    break;
                }
            }
        }
        dialog.dismiss();
        showProgress();
        // The new group is tied to the current configuration by its object ID, UID and object
        // manager. Its description equals its name, and its default brightness is full (1.0).
        final Group newGroup = Group.newGroup();
        newGroup.setName(etGroupName.getText().toString());
        newGroup.setLocation(AssociationUtils.getDefaultLocationAsOther());
        newGroup.setDescript(etGroupName.getText().toString());
        newGroup.setDefaultBrightness(1.0F);
        final Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        newGroup.setConfigurationObjectID(configuration.getObjectID());
        newGroup.setConfigurationUID(configuration.getUID());
        newGroup.setObjectManager(configuration.getObjectManager());
        newGroup.calculateDisplayOrder(false);
        // The group is added locally before the server replies. The failure path removes this same
        // instance, so the local list matches the server result.
        configuration.groups.add(newGroup);

        ConfigurationManager.sharedInstance().createGroup(newGroup, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                hideProgress();
                Toast.makeText(getContext(), "Group created Successfully", Toast.LENGTH_SHORT).show();
                // The adapter refresh is posted to the RecyclerView so it runs on the main thread,
                // and getGroups() is re-run so the new empty group appears.
                groupsRecyclerView.post(() -> mAdapter.prepareGroupList(getGroups()));
            }

            @Override
            public void onFailure(Exception e) {
                hideProgress();
                // This rolls back the optimistic add done before createGroup.
                configuration.groups.remove(newGroup);
                super.onFailure(e);
                Toast.makeText(getContext(), "Unable to Create Group", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Uses an exact, case-sensitive match against non-deleted groups only, so the name of a
     * deleted group can be used again.
     */
    private boolean groupNameAlreadyExist(String name) {
        for (Group group : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
            if (name.equals(group.getName()))
                return true;
        }
        return false;
    }
}
