/*
 * Shows a dialog that lists groups and returns the chosen ones through
 * OnSelectGroupInteractionListener. onCreate builds the list and the starting selection from the
 * shared configuration. It narrows the list by the type of the preselected group, and by
 * isGroupSupportEffect when an effect ID is given. The adapter copies both lists and holds the
 * selection from then on. Done hands the selection as an array to the target fragment, or else to
 * the activity, and then dismisses. The dismiss overrides put off closing until onStart when no
 * activity is attached.
 */
package com.velnovex.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.Group;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.VerticalSpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class SelectGroupFragment extends DialogFragment implements View.OnClickListener {

    private static final String ARG_ALLOW_MULTI_SELECT = "ARG_ALLOW_MULTI_SELECT";
    /**
     * A numeric group ID used to pick the list mode and to preselect; the value -1 means every
     * listed group is preselected.
     */
    private static final String ARG_SELECTED_GROUP_ID = "ARG_SELECTED_GROUP_ID";
    /**
     * Object IDs, not numeric group IDs, matched against getObjectID() when preselecting.
     */
    private static final String ARG_SELECTED_GROUP_IDS = "ARG_SELECTED_GROUP_IDS";
    private static final String ARG_EFFECT_ID = "ARG_EFFECT_ID";
    private GroupsAdapter mAdapter;
    private ArrayList<Group> mGroups;

    private ArrayList<Group> mSelectedGroups;
    /**
     * Zero when the argument is absent; only a positive value turns on effect filtering.
     */
    int effectId;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param allowMultiSelect if multiple selection has to be allowed
     * @param selectedGroupId         in case a group has been already selected.
     */
    public static SelectGroupFragment newInstance(boolean allowMultiSelect, int selectedGroupId) {
        SelectGroupFragment fragment = new SelectGroupFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ALLOW_MULTI_SELECT, allowMultiSelect);
        args.putInt(ARG_SELECTED_GROUP_ID, selectedGroupId);
        fragment.setArguments(args);
        return fragment;
    }


    public static SelectGroupFragment newInstance(boolean allowMultiSelect, int selectedGroupId, int effectId) {
        SelectGroupFragment fragment = new SelectGroupFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ALLOW_MULTI_SELECT, allowMultiSelect);
        args.putInt(ARG_SELECTED_GROUP_ID, selectedGroupId);
        args.putInt(ARG_EFFECT_ID, effectId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param allowMultiSelect if multiple selection has to be allowed
     * @param alreadySelectedGroupIds  in case a group has been already selected.
     */
    public static SelectGroupFragment newInstance(boolean allowMultiSelect, ArrayList<String> alreadySelectedGroupIds) {
        // A null list is rejected when the fragment is made, so onCreate never receives a null
        // from this factory.
        if (alreadySelectedGroupIds == null) {
            throw new IllegalArgumentException("alreadySelectedGroupObjectIds cannot be null");
        }
        SelectGroupFragment fragment = new SelectGroupFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ALLOW_MULTI_SELECT, allowMultiSelect);
        args.putStringArrayList(ARG_SELECTED_GROUP_IDS, alreadySelectedGroupIds);
        fragment.setArguments(args);
        return fragment;
    }

    public SelectGroupFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.EditVelnovexDialogStyle);
        if (getArguments() != null) {
            // Defaults to 0 when the argument is absent, as with the list-based factory, whose
            // groups are preselected by object id instead.
            int selectedGroupId = getArguments().getInt(ARG_SELECTED_GROUP_ID);
            ArrayList<String> selectedGroupIds = getArguments().getStringArrayList(ARG_SELECTED_GROUP_IDS);
            effectId = getArguments().getInt(ARG_EFFECT_ID);
            mGroups = new ArrayList<>();
            mSelectedGroups = new ArrayList<>();
            // The group behind the preselected ID picks the mode. A street-light group or an AC
            // PWM group restricts the list to its own type; anything else, including a lookup that
            // returns null, uses the general list.
            Group tempGroup = ConfigurationManager.sharedInstance().configuration.groupByGroupID(selectedGroupId);
            // Lists every non-deleted street-light group, with no device-count or effect filter,
            // and preselects only the one whose ID matches.
            if(tempGroup != null && tempGroup.isMeshtekStreetLight()){
                    for(Group sG:ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()){
                        if(sG.isMeshtekStreetLight()){
                            mGroups.add(sG);
                            if(sG.getGroupID() == selectedGroupId)
                                mSelectedGroups.add(sG);
                        }
                    }
            } else if(tempGroup != null && tempGroup.isAcPwm()){
                for(Group sG:ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()){
                    if(sG.isAcPwm()){
                        mGroups.add(sG);
                        if(sG.getGroupID() == selectedGroupId)
                            mSelectedGroups.add(sG);
                    }
                }
            }
            else {
                for(Group g : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()){
                    // Gateways, astro timers, smart plugs, repeater-only, street-light and AC PWM
                    // groups, and groups with no non-deleted devices are never listed in the
                    // general mode.
                    if(g.isGateway() || g.isAstroTimer() || g.isSmartPlug() || g.isRepeaterOnly() || g.isMeshtekStreetLight()
                    || g.isAcPwm()  || g.nonDeletedDevices().size() <= 0) {
                        continue;
                    }
                    // -1 preselects every group that is listed, whether or not an effect ID is
                    // given.
                    if(selectedGroupId == -1 && effectId <= 0){
                        mSelectedGroups.add(g);
                    }
                    // With an effect ID, only groups that support the effect are listed, and a
                    // group is preselected if its ID matches or the ID is -1. If the effect lookup
                    // returns null, no group is listed at all.
                    if(effectId>0){
                        final Effect effect = ServerEffectManager.sharedInstance().getEffectForIndex(effectId);
                        if(effect!=null){
                            if(isGroupSupportEffect(g,effect)){
                                mGroups.add(g);
                                if(g.getGroupID() == selectedGroupId || selectedGroupId == -1){
                                    mSelectedGroups.add(g);
                                }
                            }
                        }
                    }else{
                        mGroups.add(g);
                        // Without an effect, every remaining group is listed and preselected by a
                        // matching numeric ID or by its object ID appearing in the string list.
                        if(g.getGroupID() == selectedGroupId || (selectedGroupIds != null && selectedGroupIds.contains(g.getObjectID()))){
                            mSelectedGroups.add(g);
                        }
                    }

                }
            }

        }
    }

    /**
     * Strip effects need at least one strip device in the group. Any other effect is refused if
     * the group holds any MR16 device. For example, a group with one strip and one MR16 passes a
     * strip effect but fails other effects, and a group with no devices fails a strip effect but
     * passes the others.
     */
    private boolean isGroupSupportEffect(Group g,Effect effect) {
        if(effect.isStripEffect()){
            for(Device d:g.nonDeletedDevices()){
                if(d.isStrip()){
                    return true;
                }
            }
            return false;
        }else{
            for(Device d:g.nonDeletedDevices()){
                if(d.isMr16()){
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_select_group_dialog, container, false);
        view.findViewById(R.id.titlebar).setVisibility(View.VISIBLE);
        Button doneBtn = view.findViewById(R.id.done_button);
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

        // The adapter copies both lists, so the selection built in onCreate is only a starting
        // point.
        mAdapter = new GroupsAdapter(mGroups, mSelectedGroups);
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.done_button:
                // An empty selection shows a toast and keeps the dialog open.
                if (mAdapter.getSelectedGroups().length == 0) {
                    Toast.makeText(getContext(), "Please select a group to apply!", Toast.LENGTH_SHORT).show();
                } else {
                    // The target fragment is tried before the activity. If neither implements the
                    // listener, an error is logged and the dialog still closes.
                    Fragment targetFragment = getTargetFragment();
                    if (targetFragment instanceof OnSelectGroupInteractionListener) {
                        ((OnSelectGroupInteractionListener) targetFragment).onSelectGroups(mAdapter.getSelectedGroups());
                    } else if (getActivity() instanceof OnSelectGroupInteractionListener) {
                        ((OnSelectGroupInteractionListener) getActivity()).onSelectGroups(mAdapter.getSelectedGroups());
                    } else {
                        Log.e("SelectGroupFragment", "Target fragment does not implement OnSelectGroupInteractionListener");
                    }
                    dismissAllowingStateLoss();
                }
                break;

            case R.id.skip_textview:
                mAdapter.selectAll();
                break;
        }
    }

    /**
     * Records a dismiss requested while no activity was attached; onStart replays it with the
     * recorded state-loss choice.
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
     * With no attached activity, the request is stored and runs on the next onStart instead of
     * now.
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
     * Implemented by the target fragment or the host activity to receive the groups chosen with
     * done.
     */
    public interface OnSelectGroupInteractionListener {
        /**
         * Method to be called when the user has selected a group(s).
         *
         * @param groups the selected groups
         */
        void onSelectGroups(Group[] groups);
    }

    /**
     * List whose taps keep exactly one group selected, while select all can set every listed group
     * at once.
     */
    private static class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.ViewHolder> {

        private final List<Group> mSelectedGroups = new ArrayList<>();
        private ArrayList<Group> mGroups = new ArrayList<>();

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
         * Builds a new array on each call, so the array given to the listener does not change with
         * later taps.
         */
        public Group[] getSelectedGroups() {
            Group[] groups = new Group[mSelectedGroups.size()];
            mSelectedGroups.toArray(groups);
            return groups;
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

                // A tap replaces the whole selection with the tapped group. After select all, one
                // tap leaves only that group, and tapping the group that is already selected keeps
                // it selected.
                rootView.setOnClickListener(v -> {
                    mSelectedGroups.clear();
                    mSelectedGroups.add(mGroups.get(getAdapterPosition()));
                    notifyDataSetChanged();
                });
            }

            public void bindTo(int position) {


                // The checked state is worked out again on every bind, so a recycled row shows
                // only its own group's state.
                if (mSelectedGroups.contains(mGroups.get(position))) {
                    groupRadioButton.setChecked(true);
                } else
                    groupRadioButton.setChecked(false);

                groupRadioButton.setText(mGroups.get(position).getName());

            }
        }
    }
}
