/*
 * Shows one form for naming a virtual group, in add or edit mode as chosen by the arguments from
 * getInstance. onCreate reads those arguments and, for edit mode with a positive id, loads the
 * group from the shared configuration. onCreateView then shapes the buttons to the mode, and
 * onClick checks the typed name and hands the result to the listener set through setListener. In
 * add mode the name is first made unique among the non-deleted virtual groups.
 */
package com.velnovex.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Group;
import com.velnovex.widgets.VelnovexTextInputLayout;

import java.util.List;

/**
 * Display a pop up dialog to add, edit or delete a Virtual Group
 */
public class EditVirtualGroupDialog extends DialogFragment implements View.OnClickListener {

    private boolean isEdit;
    private int mGroupId;
    private Group mVirtualGroup;
    private OnVirtualGroupListener mListener;
    private EditText etNetwork;
    private VelnovexTextInputLayout tilNetwork;

    /**
     * Puts the mode and group id in the fragment arguments rather than fields, so onCreate reads
     * them back, also when the fragment is recreated from those arguments.
     */
    public static EditVirtualGroupDialog getInstance(boolean isEdit, int groupId) {

        EditVirtualGroupDialog dialog = new EditVirtualGroupDialog();

        Bundle args = new Bundle();
        args.putBoolean("edit_mode", isEdit);
        args.putInt("virtual_groupid", groupId);
        dialog.setArguments(args);

        return dialog;
    }

    public void setListener(OnVirtualGroupListener listener) {
        mListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isEdit = getArguments().getBoolean("edit_mode");
        mGroupId = getArguments().getInt("virtual_groupid");
        // The group is looked up only when editing with an id above zero; in add mode
        // mVirtualGroup stays null, and the add path never passes it on.
        if (mGroupId > 0 && isEdit)
            mVirtualGroup = ConfigurationManager.sharedInstance().configuration.virtualGroupByGroupID(mGroupId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_edit_network, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        etNetwork = view.findViewById(R.id.et_network);
        tilNetwork = view.findViewById(R.id.til_network);
        tilNetwork.setShouldUseErrorCenter(true);
        view.findViewById(R.id.img_close).setOnClickListener(this);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        Button btnDelete = view.findViewById(R.id.btn_delete);
        Button btnSave = view.findViewById(R.id.btn_save);
        view.findViewById(R.id.img_network).setVisibility(View.GONE);

        // Add mode hides the save button and reuses the delete button as the add button,
        // relabelled and tinted green, so btn_delete clicks must check isEdit to tell add from
        // delete.
        if (!isEdit) {
            btnSave.setVisibility(View.INVISIBLE);
            tvTitle.setText(R.string.add_virtual_group);
            btnDelete.setText(R.string.add);
            btnDelete.setBackgroundTintList(getResources().getColorStateList(R.color.colorGreen2, null));
        } else {
            etNetwork.setText(mVirtualGroup.getName());
            tvTitle.setText(R.string.edit_virtual_group);
        }

        btnDelete.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.img_close)
            dismiss();
        else if (view.getId() == R.id.btn_save) {
            // The name is trimmed before it is checked, so input of only spaces counts as empty.
            String name = etNetwork.getText().toString().trim();
            if (isValid(name))
                if (mListener != null) {
                    // The dialog is closed before the listener is called; with no listener set,
                    // both steps are skipped and the dialog stays open.
                    dismiss();
                    mListener.onEditVirtualGroup(mVirtualGroup, name);
                }
        } else if (view.getId() == R.id.btn_delete) {
            if (isEdit) {
                if (mListener != null) {
                    dismiss();
                    mListener.onDeleteVirtualGroup(mVirtualGroup);
                }
            } else {
                String name = etNetwork.getText().toString().trim();
                if (isValid(name)) {
                    // Duplicates are checked case-insensitively and resolved by trying numbered
                    // suffixes in order: if Lamps and lamps (1) exist, the first free name is
                    // Lamps (2).
                    if (nameAlreadyExist(name)) {
                        for (int i = 1; i < Integer.MAX_VALUE; i++) {
                            String n = name + " (" + i + ")";
                            if (!nameAlreadyExist(n)) {
                                name = n;
                                break;
                            }
                        }
                    }
                    if (mListener != null) {
                        dismiss();
                        mListener.onAddVirtualGroup(name);
                    }
                }
            }
        }
    }

    /**
     * Compares against each non-deleted virtual group in the shared configuration, ignoring case,
     * so deleted groups never block a name.
     */
    private boolean nameAlreadyExist(String name) {
        List<Group> groups = ConfigurationManager.sharedInstance().configuration.nonDeletedVirtualGroups();
        for (Group g : groups) {
            if (name.equalsIgnoreCase(g.getName()))
                return true;
        }
        return false;
    }

    /**
     * Shows an empty name as an error on the input layout and returns false; a non-empty name
     * returns true without clearing an earlier error.
     */
    private boolean isValid(String name) {
        if (TextUtils.isEmpty(name)) {
            tilNetwork.setError(getString(R.string.error_name_cannot_be_empty));
            return false;
        }
        return true;
    }

    /**
     * Edit and delete receive the group loaded in onCreate; add receives only the final name,
     * which may carry a suffix.
     */
    public interface OnVirtualGroupListener {

        void onEditVirtualGroup(Group group, String name);

        void onAddVirtualGroup(String name);

        void onDeleteVirtualGroup(Group group);

    }

}
