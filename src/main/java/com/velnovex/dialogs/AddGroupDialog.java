/*
 * Renames or deletes one group through a dialog, and reuses the same layout for an add variant.
 * onCreate fetches the group from the shared configuration by the "group_id" argument.
 * onCreateView fills the name and sets titles and buttons from "edit_mode". onClick checks the
 * trimmed name before calling the listener found in onAttach. Arguments must be supplied before
 * the dialog is shown, because getArguments() is used without a null check.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Group;
import com.velnovex.widgets.VelnovexTextInputLayout;

public class AddGroupDialog extends DialogFragment implements View.OnClickListener {

    private VelnovexTextInputLayout tilGroup;
    private EditText etGroup;
    private int groupId;
    private Group group;
    private boolean isEdit;
    /**
     * Null when neither the activity nor the target fragment implements the interface. Save and
     * delete then have no effect and the dialog stays open.
     */
    private OnGroupDialogListener mListener;
    public AddGroupDialog() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is checked first, so it takes precedence over a target fragment that also
        // implements the listener.
        if (context instanceof OnGroupDialogListener) {
            mListener = (OnGroupDialogListener) context;
        } else if (getTargetFragment() instanceof OnGroupDialogListener) {
            mListener = (OnGroupDialogListener) getTargetFragment();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An absent "group_id" reads as 0, and a null lookup result just leaves the name field
        // empty.
        groupId = getArguments().getInt("group_id");
        group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(groupId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_edit_network, container, false);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Window features must be requested before the dialog's content is set, and that
            // happens after this method returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View ivNetwork = view.findViewById(R.id.img_network);
        // Hidden with INVISIBLE, so the icon's space in the shared layout is kept.
        ivNetwork.setVisibility(View.INVISIBLE);
        ImageView ivClose = (ImageView) view.findViewById(R.id.img_close);
        ivClose.setOnClickListener(this);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        Button btnDelete = view.findViewById(R.id.btn_delete);
        Button btnSave = view.findViewById(R.id.btn_save);
        tilGroup = view.findViewById(R.id.til_network);
        tilGroup.setShouldUseErrorCenter(true);
        etGroup = view.findViewById(R.id.et_network);
        isEdit = getArguments().getBoolean("edit_mode");
        if (group != null) {
            etGroup.setText(group.getName());
        }
        // Add mode hides the save button without collapsing its space, renames the delete button
        // to "Add" and tints it green.
        if (!isEdit) {
            btnSave.setVisibility(View.INVISIBLE);
            tvTitle.setText(getString(R.string.add_group));
            btnDelete.setText("Add");
            btnDelete.setBackgroundTintList(getResources().getColorStateList(R.color.colorGreen2, null));
        } else {
            tvTitle.setText(getString(R.string.edit_group));
        }
        btnDelete.setOnClickListener(this);

        btnSave.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_close) {
            dismiss();
        } else if (v.getId() == R.id.btn_save) {
            String name = etGroup.getText().toString().trim();
            boolean isValid = isValid(name);
            if (isValid) {
                if (mListener != null) {
                    // Here the listener runs before dismiss, while the dialog is still showing;
                    // the delete branch below does the reverse.
                    mListener.onEditGroup(group, name);
                    dismiss();
                }
            }
        } else if (v.getId() == R.id.btn_delete) {
            if (isEdit) {
                if (mListener != null) {
                    dismiss();
                    mListener.onDeleteGroup(group);
                }
            }
        }
    }

    /**
     * Receives trimmed text, so whitespace such as "  " becomes "" and fails. The error then shows
     * under the field and the dialog stays open.
     */
    private boolean isValid(String name) {
        if (TextUtils.isEmpty(name)) {
            tilGroup.setError(getString(R.string.error_name_cannot_be_empty));
            return false;
        }
        return true;
    }

    public interface OnGroupDialogListener {
        void onEditGroup(Group group, String name);

        void onDeleteGroup(Group group);
    }
}
