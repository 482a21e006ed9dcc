/*
 * Offers a two-item menu for one group, sync or remove, built through the OptionsDialogFragment
 * adapter hook. onCreate resolves the group from the id passed to newInstance and closes the
 * dialog if no such group exists. Both options forward the group to the listener from setListener
 * and then close the dialog. The dismiss overrides let a close be requested while no activity is
 * attached: the request is stored in shouldDismiss and allowStateLoss and carried out in onStart.
 */
package com.velnovex.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Group;

import java.util.ArrayList;
import java.util.List;

public class EditVirtualSubGroupDialog extends OptionsDialogFragment {
    private Group group;
    private OnEditVirtualSubGroupDialog mListener;
    /**
     * Together with shouldDismiss, records a close requested while detached and which variant
     * onStart must replay.
     */
    private boolean allowStateLoss = false;
    private boolean shouldDismiss = false;

    public static EditVirtualSubGroupDialog newInstance(int groupID) {
        EditVirtualSubGroupDialog frag = new EditVirtualSubGroupDialog();
        Bundle args = new Bundle();
        args.putInt("ARG_GROUP_ID", groupID);
        frag.setArguments(args);
        return frag;
    }

    public EditVirtualSubGroupDialog() {
        super();
    }

    public void setListener(OnEditVirtualSubGroupDialog listener){
        mListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int groupID = getArguments().getInt("ARG_GROUP_ID");
            group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(groupID);
            // A missing group ends the dialog at once; the call goes through the override below,
            // which defers the close if no activity is attached yet.
            if(group == null) {
                Log.w(EditVirtualSubGroupDialog.class.getSimpleName(), "Group "+groupID+" is most likely deleted. Dismissing!");
                dismissAllowingStateLoss();
            }
        }
    }

    @Override
    protected OptionsAdapter getAdapter(Context context) {
        OptionsAdapter adapter = new OptionsAdapter(this);
        List<OptionsAdapter.Option> options = new ArrayList<>();

        // A null group gives the title Edit Group with no name; tapping the title does nothing.
        adapter.setTitle(new OptionsAdapter.Title(
                "Edit Group " + (group != null ? group.getName() : ""),
                ContextCompat.getColor(context, R.color.colorPrimary),
                getString(R.string.textview_sub_title_select_your_choice),
                ContextCompat.getColor(context, R.color.colorPrimary), new OptionsAdapter.CodeBlock() {
            @Override
            public void run(OptionsDialogFragment dialog) {
            }
        }));

        options.add(new OptionsAdapter.Option(R.string.sync_virtual_groups, ContextCompat.getColor(context, R.color.btnTextColotBlue), new OptionsAdapter.CodeBlock() {
            @Override
            public void run(OptionsDialogFragment dialog) {
                // The listener is optional, but the dialog closes either way; the state-loss
                // variant lets the tap close it even after the host's state has been saved.
                if(mListener != null)
                    mListener.onSyncVirtualGroups(group);
                dismissAllowingStateLoss();
            }
        }));
        options.add(new OptionsAdapter.Option(R.string.remove_group, ContextCompat.getColor(context, R.color.editTextErrorColor), new OptionsAdapter.CodeBlock() {
            @Override
            public void run(OptionsDialogFragment dialog) {
                if(mListener != null)
                    mListener.onDeleteChannel(group);
                dismissAllowingStateLoss();
            }
        }));

        adapter.setOptions(options);

        return adapter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Replays a close that was requested while detached, using the same variant that was asked
        // for.
        if (shouldDismiss) {
            if (allowStateLoss) {
                dismissAllowingStateLoss();
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void dismiss() {
        // With no activity the parent close is not called; the request is stored instead, and the
        // stored flag is cleared once a real close happens.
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
     * Both callbacks receive the group found in onCreate.
     */
    public interface OnEditVirtualSubGroupDialog {
        void onSyncVirtualGroups(Group remote);
        void onDeleteChannel(Group group);
    }
}
