/*
 * Edits or deletes one device's name in a dialog, and reuses the same layout for an add variant.
 * onCreate looks up the device from the shared configuration by the "device_id" argument.
 * onCreateView fills the name field and sets the title and buttons from "edit_mode". onClick
 * checks the trimmed name before calling the listener found in onAttach. Both arguments must be
 * set before the dialog is shown, because getArguments() is used without a null check.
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
import com.velnovex.data.models.Device;
import com.velnovex.widgets.VelnovexTextInputLayout;

public class AddDeviceDialog extends DialogFragment implements View.OnClickListener {

    private VelnovexTextInputLayout tilDevice;
    private EditText etDevice;
    private int deviceId;
    private Device device;
    private boolean isEdit;
    /**
     * Set once in onAttach. It stays null when neither the host activity nor the target fragment
     * implements the interface, and then save and delete clicks do nothing and leave the dialog
     * open.
     */
    private OnDeviceDialogListener mListener;

    public AddDeviceDialog() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is checked first, so it wins when both it and the target fragment
        // implement the listener.
        if (context instanceof OnDeviceDialogListener) {
            mListener = (OnDeviceDialogListener) context;
        } else if (getTargetFragment() instanceof OnDeviceDialogListener) {
            mListener = (OnDeviceDialogListener) getTargetFragment();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "device_id" key reads as 0. If the lookup returns null, onCreateView leaves
        // the name field blank.
        deviceId = getArguments().getInt("device_id");
        device = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(deviceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_edit_network, container, false);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Window features have to be requested before the dialog's content view is set, and
            // that happens after onCreateView returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View ivNetwork = view.findViewById(R.id.img_network);
        // INVISIBLE hides the icon but keeps its space in the shared network layout.
        ivNetwork.setVisibility(View.INVISIBLE);
        ImageView ivClose = (ImageView) view.findViewById(R.id.img_close);
        ivClose.setOnClickListener(this);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        Button btnDelete = view.findViewById(R.id.btn_delete);
        Button btnSave = view.findViewById(R.id.btn_save);
        tilDevice = view.findViewById(R.id.til_network);
        tilDevice.setShouldUseErrorCenter(true);
        etDevice = view.findViewById(R.id.et_network);
        isEdit = getArguments().getBoolean("edit_mode");
        if (device != null) {
            etDevice.setText(device.getName());
        }
        // In add mode the delete button is relabelled "Add" and tinted green, and the save button
        // is hidden but keeps its place.
        if (!isEdit) {
            btnSave.setVisibility(View.INVISIBLE);
            tvTitle.setText(getString(R.string.add_device));
            btnDelete.setText("Add");
            btnDelete.setBackgroundTintList(getResources().getColorStateList(R.color.colorGreen2, null));
        } else {
            tvTitle.setText(getString(R.string.edit_device));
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
            String name = etDevice.getText().toString().trim();
            boolean isValid = isValid(name);
            if (isValid) {
                if (mListener != null) {
                    // The dialog is dismissed before the listener runs, so the callback happens
                    // while the dialog is already closing.
                    dismiss();
                    mListener.onEditDevice(device, name);
                }
            }
        } else if (v.getId() == R.id.btn_delete) {
            if (isEdit) {
                if (mListener != null) {
                    dismiss();
                    mListener.onDeleteDevice(device);
                }
            }
        }
    }

    /**
     * Receives text that was trimmed first, so a name of only spaces such as "   " arrives as ""
     * and is rejected. The error then shows under the field and the dialog stays open.
     */
    private boolean isValid(String name) {
        if (TextUtils.isEmpty(name)) {
            tilDevice.setError(getString(R.string.error_name_cannot_be_empty));
            return false;
        }
        return true;
    }

    public interface OnDeviceDialogListener {
        void onEditDevice(Device device, String name);

        void onDeleteDevice(Device device);
    }
}
