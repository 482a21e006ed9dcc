/*
 * Lets the user pick one group for a device and hands it to the host. onCreate reads the
 * arguments, finds the device's current group and builds mGroups from the configuration's
 * non-deleted light groups, preselecting any whose object id was passed in. The inline adapter
 * shows each group as a radio button checked from mSelected, and a tap replaces the selection with
 * that one group. Done checks the selection against the current group before calling
 * onSelectGroups on the listener attached in onAttach.
 */
package com.velnovex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Group;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the one group a device moves to (the listener takes a single group, so the multi-select
 * flag is kept in the arguments only). Groups whose object id is in the passed list start
 * selected; Done hands the chosen group to the host's OnSelectGroupInteractionListener, unless the
 * device is already in it.
 */
public class SelectGroupFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_DEVICE_ID = "ARG_DEVICE_ID";
    private static final String ARG_ALLOW_MULTI_SELECT = "ARG_ALLOW_MULTI_SELECT";
    private static final String ARG_SELECTED_GROUP_IDS = "ARG_SELECTED_GROUP_IDS";

    /**
     * Filled once in onCreate and not changed afterwards; adapter positions index into it.
     */
    private final List<Group> mGroups = new ArrayList<>();
    /**
     * Holds the checked groups. Several can start checked from the arguments, but any tap leaves
     * exactly one, and Done uses only the first.
     */
    private final List<Group> mSelected = new ArrayList<>();
    /**
     * Compared by reference on Done, so it must be the same object the configuration lists.
     */
    private Group mCurrentGroup;
    private OnSelectGroupInteractionListener mListener;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;

    public static SelectGroupFragment newInstance(int deviceId, boolean allowMultiSelect, ArrayList<String> selectedGroupIds) {
        SelectGroupFragment fragment = new SelectGroupFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DEVICE_ID, deviceId);
        args.putBoolean(ARG_ALLOW_MULTI_SELECT, allowMultiSelect);
        args.putStringArrayList(ARG_SELECTED_GROUP_IDS, selectedGroupIds);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument Bundle is read as empty: no preselection and device id 0.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        List<String> selectedIds = args.getStringArrayList(ARG_SELECTED_GROUP_IDS);
        mCurrentGroup = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(args.getInt(ARG_DEVICE_ID));
        for (Group g : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
            // A device can only move into an ordinary light group.
            if (g.isGateway() || g.isAstroTimer() || g.isRepeaterOnly()) {
                continue;
            }
            mGroups.add(g);
            // Ids that match no listed group, including those of skipped group kinds, are ignored.
            if (selectedIds != null && selectedIds.contains(g.getObjectID())) {
                mSelected.add(g);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_group_dialog, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        ((TextView) view.findViewById(R.id.title_textview)).setText(R.string.select_group);
        // Shows the title bar and hides the add-group and skip controls of this layout.
        view.findViewById(R.id.titlebar).setVisibility(View.VISIBLE);
        view.findViewById(R.id.img_add_group).setVisibility(View.GONE);
        view.findViewById(R.id.skip_textview).setVisibility(View.GONE);
        view.findViewById(R.id.up_button).setOnClickListener(this);
        view.findViewById(R.id.done_button).setOnClickListener(this);

        RecyclerView recyclerView = view.findViewById(R.id.groups_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_groups, parent, false);
                RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
                };
                // The listener is set once per holder and asks for the position at tap time, so a
                // recycled row reports the group it shows now.
                row.findViewById(R.id.group_name_radiobutton).setOnClickListener(v -> onGroupClicked(holder.getAdapterPosition()));
                return holder;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                AppCompatRadioButton rb = holder.itemView.findViewById(R.id.group_name_radiobutton);
                rb.setText(mGroups.get(position).getName());
                // The checked state comes only from mSelected, so the radio button's own toggling
                // is overwritten on the next bind.
                rb.setChecked(mSelected.contains(mGroups.get(position)));
            }

            @Override
            public int getItemCount() {
                return mGroups.size();
            }
        });
        return view;
    }

    private void onGroupClicked(int position) {
        // NO_POSITION comes from a tap during a layout change; it is ignored instead of being used
        // as a list index.
        if (position == RecyclerView.NO_POSITION) return;
        mSelected.clear();
        mSelected.add(mGroups.get(position));
        // Rebinds every row so the previously checked radio button is cleared.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.up_button) {
            // Up acts as a system back press on the host activity.
            getActivity().onBackPressed();
        } else if (v.getId() == R.id.done_button) {
            if (mSelected.isEmpty()) {
                Toast.makeText(getContext(), "Please select a group", Toast.LENGTH_SHORT).show();
            } else if (mSelected.get(0) == mCurrentGroup) {
                Toast.makeText(getContext(), "The device is already in this group", Toast.LENGTH_SHORT).show();
            } else if (mListener != null) {
                mListener.onSelectGroups(mSelected.get(0));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSelectGroupInteractionListener) {
            mListener = (OnSelectGroupInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnSelectGroupInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnSelectGroupInteractionListener {
        void onSelectGroups(Group group);
    }
}
