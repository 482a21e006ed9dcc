/*
 * Shows a full-screen dialog that lists groups the user can pick, either to build a new virtual
 * group or to add members to an existing one. onCreate builds the candidate list from the shared
 * configuration, and the private adapter then owns the selection. The done button goes through
 * applyVirtualGroup to the add path or the edit path. Both paths show the activity's progress
 * dialog, push the selection to BulbManager through sendAddCommand, and close after three seconds
 * per selected group, posted on mHandler, which onDestroy clears. The dismiss overrides put off
 * closing until onStart when no activity is attached.
 */
package com.velnovex.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.activities.BaseActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Group;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.utils.AssociationUtils;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.VerticalSpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SelectGroupForVirtualFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Read only in edit mode, where it holds the ID of the existing virtual group.
     */
    private static final String ARG_GROUP_ID = "ARG_GROUP_ID";
    /**
     * Read only in add mode; the new virtual group uses it as both its name and its description.
     */
    private static final String ARG_GROUP_NAME = "ARG_GROUP_NAME";

    private static final String ARG_IS_EDIT = "ARG_IS_EDIT";
    private GroupsAdapter mAdapter;
    /**
     * Built once in onCreate; the adapter copies it, so later changes to this list are not shown.
     */
    private ArrayList<Group> mGroups;

    /**
     * Stays empty here; the adapter copies it into its own list, so the live selection exists only
     * inside the adapter.
     */
    private ArrayList<Group> mSelectedGroups;
    private boolean mIsEdit;
    /**
     * Created in onCreate on the thread running the lifecycle and set to null in onDestroy; the
     * success callback checks for null before posting.
     */
    private Handler mHandler;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     */
    public static SelectGroupForVirtualFragment newInstanceForAdd(String groupName) {
        SelectGroupForVirtualFragment fragment = new SelectGroupForVirtualFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GROUP_NAME, groupName);
        args.putBoolean(ARG_IS_EDIT, false);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Edit mode stores only the ID, and the virtual group is looked up from the configuration
     * again in onCreate and in editVirtualGroup.
     */
    public static SelectGroupForVirtualFragment newInstanceForEdit(int virtualGroupID) {
        SelectGroupForVirtualFragment fragment = new SelectGroupForVirtualFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_GROUP_ID, virtualGroupID);
        args.putBoolean(ARG_IS_EDIT, true);
        fragment.setArguments(args);
        return fragment;
    }

    public SelectGroupForVirtualFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.EditVelnovexDialogStyle);
        mHandler = new Handler();
        if (getArguments() != null) {

            mIsEdit = getArguments().getBoolean(ARG_IS_EDIT);
            mGroups = new ArrayList<>();
            mSelectedGroups = new ArrayList<>();

            // Gateway groups are never offered, in either mode.
            List<Group> allGroups = ConfigurationManager.sharedInstance().configuration.allGroupsExceptGateway();
            if(mIsEdit){

                Group virtualGroup = ConfigurationManager.sharedInstance().configuration.virtualGroupByGroupID(getArguments().getInt(ARG_GROUP_ID));
                List<Group> subGroups = null;
                if(virtualGroup != null){
                    subGroups = virtualGroup.getSubGroups();
                }
                // An unknown virtual group ID, or a virtual group with no sub-groups, falls back
                // to the same list as add mode.
                if(subGroups == null){
                    // Only groups that belong to fewer than three virtual groups are offered, so a
                    // group already in three is hidden.
                    mGroups.addAll(allGroups.stream().filter(g -> g.getVirtualGroupsForGroup().size() < 3).collect(Collectors.toList()));
                } else{
                    List<Group> finalGroups = subGroups;
                    // Existing sub-groups are also hidden, so an edit can only add members.
                    // finalGroups exists because the lambda needs an effectively final reference.
                    mGroups.addAll(allGroups.stream().filter(g -> (!finalGroups.contains(g) && g.getVirtualGroupsForGroup().size() < 3)).collect(Collectors.toList()));
                }


            } else {
                mGroups.addAll(allGroups.stream().filter(g -> g.getVirtualGroupsForGroup().size() < 3).collect(Collectors.toList()));
            }



        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_select_group_dialog, container, false);
        view.findViewById(R.id.titlebar).setVisibility(View.VISIBLE);
        Button doneBtn = view.findViewById(R.id.done_button);
        // The done button is relabelled Add, and the skip text below becomes a select-all action.
        doneBtn.setText(getString(R.string.add));
        view.findViewById(R.id.up_button).setOnClickListener(v -> {
            dismiss();
        });
        doneBtn.setOnClickListener(this);
        TextView titleTextView = view.findViewById(R.id.title_textview);
        titleTextView.setText(getString(R.string.select_group));
        TextView skipTextView = view.findViewById(R.id.skip_textview);
        skipTextView.setText(R.string.select_all);
        skipTextView.setVisibility(View.VISIBLE);
        skipTextView.setOnClickListener(this);

        RecyclerView recyclerView = view.findViewById(R.id.groups_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(recyclerView.getResources().getDimensionPixelSize(R.dimen.general_margin_extra_small)));
        recyclerView.setHasFixedSize(true);

        // The adapter copies both lists, so the lists built in onCreate are not changed by later
        // taps.
        mAdapter = new GroupsAdapter(mGroups, mSelectedGroups);
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.done_button:
                
                // An empty selection shows a toast and leaves the dialog open.
                if (mAdapter.getSelectedGroups().size() == 0) {
                    Toast.makeText(getContext(), "Please select a group", Toast.LENGTH_SHORT).show();
                } else {
                    applyVirtualGroup();
                }

                break;

            case R.id.skip_textview:
                mAdapter.selectAll();
                break;
        }
    }

    private void applyVirtualGroup() {

        if (mIsEdit) {
            editVirtualGroup();
        } else {
            addVirtualGroup();
        }

    }

    /**
     * Appends the IDs of the newly chosen groups to the virtual group's comma-separated sub-group
     * string. For example, an existing "4,7" plus a selected 9 gives "4,7,9". With a null or empty
     * string, no comma comes first, so selecting 9 and 12 gives "9,12".
     */
    private void editVirtualGroup() {
        showProgress();
        Group virtualGroup = ConfigurationManager.sharedInstance().configuration.virtualGroupByGroupID(getArguments().getInt(ARG_GROUP_ID));
        String substr = virtualGroup.getSubGroupIds();
        StringBuilder newSubIds = new StringBuilder(substr == null? "":substr);

        for(Group g:mAdapter.getSelectedGroups()){
            if(TextUtils.isEmpty(newSubIds)){
                newSubIds.append(g.getGroupID());
            } else {
                newSubIds.append(",").append(g.getGroupID());
            }

        }
        // Only the newly selected groups are sent, not the sub-groups that were already there.
        sendAddCommand(mAdapter.getSelectedGroups(), virtualGroup);
        // The dialog stays open for three seconds per selected group; two groups give 6000 ms.
        int delay = mAdapter.getSelectedGroups().size() * 3000;
        virtualGroup.setSubGroupIds(newSubIds.toString());
        // State loss is allowed because the delayed close may run after the activity has saved its
        // state.
        mHandler.postDelayed(() ->{
            hideProgress();
            dismissAllowingStateLoss();
        }, delay);
    }

    /**
     * Builds a new virtual group from the selection and the name argument, adds it to the
     * configuration, and then either registers it locally or creates it through
     * ConfigurationManager, depending on reachability.
     */
    private void addVirtualGroup() {
        showProgress();
        List<Group> selectedGroups = mAdapter.getSelectedGroups();

        Group vGroup = Group.newGroup();
        String name = getArguments().getString(ARG_GROUP_NAME);

        vGroup.setName(name);
        // Joins the selected group IDs with commas, the same way editVirtualGroup does; selecting
        // 3 and 5 gives "3,5".
        StringBuilder subIds = new StringBuilder();

        for(Group g:mAdapter.getSelectedGroups()){
            if(TextUtils.isEmpty(subIds)){
                subIds.append(g.getGroupID());
            } else {
                subIds.append(",").append(g.getGroupID());
            }

        }

        vGroup.setSubGroupIds(subIds.toString());

        // The new group gets the default "other" location, a colour derived from that location,
        // and full brightness (1.0).
        vGroup.setLocation(AssociationUtils.getDefaultLocationAsOther());
        vGroup.setDescript(name);
        vGroup.setDefaultColor(AssociationUtils.getColorForLocation(vGroup.getLocation()));
        vGroup.setDefaultBrightness(1.0F);


        Configuration configuration = ConfigurationManager.sharedInstance().configuration;

        // Links the group to the current configuration's object ID, UID and object manager before
        // it is added.
        vGroup.setConfigurationObjectID(configuration.getObjectID());

        vGroup.setConfigurationUID(configuration.getUID());

        vGroup.setObjectManager(configuration.getObjectManager());

        vGroup.calculateDisplayOrder(true);

        // The group is added to virtualGroups before the reachability check, so both branches
        // below start from a list that contains it.
        configuration.virtualGroups.add(vGroup);
        // When reachability is not ready, the group is taken out of the list again and handed to
        // configuration.addVirtualGroup instead, the command is sent, and the dialog closes after
        // the delay; createVirtualGroup is not called, and isNew is not cleared on this path.
        if (!ReachabilityManager.sharedInstance().isReady()) {
            configuration.virtualGroups.remove(vGroup);
            configuration.addVirtualGroup(vGroup);
            int delay = selectedGroups.size()*3000;
            sendAddCommand(selectedGroups, vGroup);
            mHandler.postDelayed(() ->{
                hideProgress();
                dismissAllowingStateLoss();
            }, delay);
          return;
        }

        // isNew is cleared only on the path that goes through createVirtualGroup.
        vGroup.isNew = false;
        ConfigurationManager.sharedInstance().createVirtualGroup(vGroup, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                int delay = selectedGroups.size()*3000;
                sendAddCommand(selectedGroups, vGroup);
                // onDestroy sets the handler to null, so if the dialog was destroyed while the
                // request ran, the command is still sent but no close is posted.
                if (mHandler == null) {
                    return;
                }
                mHandler.postDelayed(() ->{
                    hideProgress();
                    dismissAllowingStateLoss();
                }, delay);
            }


            @Override
            public void onFailure(Exception exception) {
                hideProgress();
                // A failed create removes the group from virtualGroups, undoing the add made
                // before the request; the toast appears only if the fragment still has a context.
                configuration.virtualGroups.remove(vGroup);
                super.onFailure(exception);
                if (getContext() != null) {
                    Toast.makeText(getContext(), "Unable to Create Group", Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * Passes the virtual group's ID and the given groups to BulbManager.setGroupId; here the
     * virtual group's ID comes first and the selected groups follow.
     */
    private void sendAddCommand(List<Group> selectedGroups, Group virtualGroup) {

        List<Group> subGroups = selectedGroups;

        BulbManager.sharedInstance().setGroupId(virtualGroup.getGroupID(), subGroups);
    }

    /**
     * Records a dismiss that was requested while no activity was attached; onStart replays it with
     * the same state-loss choice.
     */
    private boolean allowStateLoss = false;
    private boolean shouldDismiss = false;

    @Override
    public void onStart() {
        super.onStart();
        if (shouldDismiss) {
            if (allowStateLoss) {
                dismissAllowingStateLoss();
            } else {
                dismiss();
            }
        }
    }

    /**
     * With no attached activity, the request is stored instead of calling the superclass, and it
     * runs on the next onStart.
     */
    @Override
    public void dismiss() {
        if (getActivity() != null) {
            shouldDismiss = false;
            super.dismiss();
        } else {
            shouldDismiss = true;
            allowStateLoss = false;
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (getActivity() != null) {
            shouldDismiss = false;
            super.dismissAllowingStateLoss();
        } else {
            shouldDismiss = true;
            allowStateLoss = true;
        }
    }


    /**
     * Multi-select list: each tap toggles one group in or out of the selection, and select all
     * replaces the selection with every listed group.
     */
    private static class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.ViewHolder> {

        private final List<Group> mSelectedGroups = new ArrayList<>();
        private final ArrayList<Group> mGroups = new ArrayList<>();

        public GroupsAdapter(ArrayList<Group> groups, List<Group> selectedGroups) {
            this.mGroups.addAll(groups);
            this.mSelectedGroups.addAll(selectedGroups);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_groups, parent, false);
            FontUtil.overrideFonts(parent.getContext(), view);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.bindTo(position);
        }

        @Override
        public int getItemCount() {
            return mGroups.size();
        }

        /**
         * Returns the adapter's live list, so the caller sees every later toggle.
         */
        public List<Group> getSelectedGroups() {
            return mSelectedGroups;
        }


        public void selectAll() {
            this.mSelectedGroups.clear();
            this.mSelectedGroups.addAll(mGroups);
            notifyDataSetChanged();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            private final AppCompatRadioButton groupRadioButton;
            private final View rootView;

            public ViewHolder(@NonNull View rootView) {
                super(rootView);
                this.rootView = rootView;
                groupRadioButton = rootView.findViewById(R.id.group_name_radiobutton);
                final View view = rootView.findViewById(R.id.view);

                // Membership is tested with contains and remove, so it depends on Group equality.
                rootView.setOnClickListener(v -> {
                    Group group = mGroups.get(getAdapterPosition());
                    if (mSelectedGroups.contains(group)) {
                        mSelectedGroups.remove(group);
                    } else {

                        mSelectedGroups.add(group);
                    }

                    notifyDataSetChanged();
                });
            }

            public void bindTo(int position) {

                // The checked state is worked out again on every bind, so a recycled row never
                // keeps another group's check.
                groupRadioButton.setChecked(mSelectedGroups.contains(mGroups.get(position)));
                groupRadioButton.setText(mGroups.get(position).getName());
            }
        }
    }

    /**
     * Posts to the UI thread. If the fragment is detached, getActivity() returns null and the
     * exception this throws is caught and ignored.
     */
    private void hideProgress() {
        try {
            getActivity().runOnUiThread(() ->
                    ((BaseActivity) getActivity()).hideProgressDialog());
        } catch (Exception e) {
        }
    }

    private void showProgress() {
        try {
            getActivity().runOnUiThread(() ->
                    ((BaseActivity) getActivity()).showProgressDialog());
        } catch (Exception e) {
        }
    }

    /**
     * Removing every pending callback stops a delayed close from running after destruction, and
     * setting the handler to null signals the create callback to skip posting.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }
}
