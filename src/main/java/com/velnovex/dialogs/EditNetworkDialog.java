/*
 * Shows a single-field dialog for naming a network, in edit mode or add mode as chosen by the
 * boolean "edit_mode" argument. In edit mode the field starts with the configuration's display
 * name, the save button renames and the delete button deletes. In add mode the save button is
 * hidden and the delete button, labeled "Add", adds. Before a rename or add is reported, the
 * trimmed name is checked against existing display names and given the first free numeric suffix.
 * Results go to the host activity through the listener, and the dialog closes itself before
 * calling it.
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

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.models.sharedconfigs.SharedConfig;
import com.velnovex.models.sharedconfigs.SharedConfigImpl;
import com.velnovex.utils.InterfaceSerializer;
import com.velnovex.widgets.VelnovexTextInputLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EditNetworkDialog extends DialogFragment implements View.OnClickListener {

    /**
     * The network being edited. It is set through setConfig before the dialog is shown and read by
     * the rename and delete paths.
     */
    private SharedConfig config;
    private OnNetworkDialogListener mListener;
    private EditText etNetwork;
    /**
     * Read from the arguments in onCreate, so a bundle must have been set.
     */
    private boolean isEdit;
    private VelnovexTextInputLayout tilNetwork;

    public interface OnNetworkDialogListener {
        void onEditNetwork(SharedConfig sharedConfig, String name);
        void onDelete(SharedConfig config);
        void onAddNetwork(String name);
    }

    public void setConfig(SharedConfig config) {
        this.config = config;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host activity that implements the listener is kept. Otherwise save, add and
        // delete still validate the name, but they neither close the dialog nor report anything.
        if (context instanceof OnNetworkDialogListener) {
            mListener = (OnNetworkDialogListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isEdit = getArguments().getBoolean("edit_mode");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_edit_network, container, false);

        // requestFeature only works before the dialog window has content, which is why it runs
        // here, before this view is handed to the dialog.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        etNetwork = (EditText) v.findViewById(R.id.et_network);
        tilNetwork = (VelnovexTextInputLayout) v.findViewById(R.id.til_network);
        tilNetwork.setShouldUseErrorCenter(true);

        if (config != null) {
            etNetwork.setText(config.getDisplayName());
        }

        ImageView imgClose = (ImageView) v.findViewById(R.id.img_close);
        imgClose.setOnClickListener(this);

        TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);

        Button btnDelete = (Button) v.findViewById(R.id.btn_delete);
        Button btnSave = (Button) v.findViewById(R.id.btn_save);

        if (!isEdit) {
            btnSave.setVisibility(View.INVISIBLE);
            tvTitle.setText(getString(R.string.button_add_network));
            btnDelete.setText("Add");
            btnDelete.setBackgroundTintList(getResources().getColorStateList(R.color.colorGreen2, null));
        }

        btnDelete.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_close) {
            dismiss();
        } else if (v.getId() == R.id.btn_save) {
            String name = etNetwork.getText().toString().trim();
            if (isValid(name)) {
                // The rename check skips the entry with the same name as the edited configuration,
                // so keeping the current display name is not a clash. On a clash, suffixes are
                // tried from 1 upward: if "Home" and "Home (1)" are taken, "Home (2)" is used.
                if (isNetworkNameAlreadyExist(config, name)) {
                    for (int i=1; i<Integer.MAX_VALUE; i++) {
                        String newName = name + " (" +i+")";
                        if (!isNetworkNameAlreadyExist(config, newName)) {
                            name = newName;
                            break;
                        }
                    }
                }

                if (mListener != null) {
                    dismiss();
                    mListener.onEditNetwork(config, name);
                }
            }
        } else if (v.getId() == R.id.btn_delete){
            if (!isEdit) {
                String name = etNetwork.getText().toString().trim();
                if (isValid(name)) {
                    // Adding compares against a list freshly built from the account, not the
                    // stored list that rename uses.
                    if (isNetworkNameAlreadyExist(name)) {
                        for (int i=1; i<Integer.MAX_VALUE; i++) {
                            String newName = name + " (" +i+")";
                            if (!isNetworkNameAlreadyExist(newName)) {
                                name = newName;
                                break;
                            }
                        }
                    }

                    if (mListener != null) {
                        dismiss();
                        mListener.onAddNetwork(name);
                    }
                }
            } else {
                if (mListener != null) {
                    dismiss();
                    mListener.onDelete(config);
                }
            }
        }
    }

    /**
     * A name that is empty after trimming is invalid; the error appears on the input layout and
     * nothing is reported.
     */
    private boolean isValid(String name) {
        if (TextUtils.isEmpty(name)) {
            tilNetwork.setError(getString(R.string.error_name_cannot_be_empty));
            return false;
        }

        return true;
    }

    private boolean isNetworkNameAlreadyExist(String name) {
        List<SharedConfig> textItems = new ArrayList<>();
        getFreshNetworkList(textItems);
        for (SharedConfig sharedConfig : textItems) {
            if (name.trim().equals(sharedConfig.getDisplayName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the stored list when present, otherwise the account list. The entry whose name equals
     * the edited configuration's name is skipped so it never clashes with itself, and a null
     * newName falls back to that configuration's display name.
     */
    private boolean isNetworkNameAlreadyExist(SharedConfig sharedConfig, String newName) {
        List<SharedConfig> textItems = getTextItems(false);

        for (SharedConfig item : textItems) {
            if (sharedConfig.getName().equals(item.getName())) {
                continue;
            }

            if (newName == null) {
                newName = sharedConfig.getDisplayName();
            }

            if (newName.trim().equals(item.getDisplayName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * With isFresh the list is rebuilt from the account. Otherwise the JSON stored under
     * "NetworkList" is parsed with the shared-config Gson. The account list is used only when that
     * string is empty and the account has configurations; otherwise the result is an empty list.
     */
    protected List<SharedConfig> getTextItems(final boolean isFresh) {
        Gson gson = InterfaceSerializer.getGsonForSharedConfig();
        List<SharedConfig> textItems = new ArrayList<>();

        if (isFresh) {
            getFreshNetworkList(textItems);
            return textItems;
        }

        String temp = SharedPrefManager.sharedManager().getSharedDataString("NetworkList");

        if (!TextUtils.isEmpty(temp)) {
            textItems = gson.fromJson(temp, new TypeToken<ArrayList<SharedConfig>>() {}.getType());
        } else if (AccountManager.sharedInstance().account != null && AccountManager.sharedInstance().account.sharedConfigurations != null) {
            getFreshNetworkList(textItems);
        }

        return textItems;
    }

    /**
     * Adds to the passed list, turning each matching JSON entry into a SharedConfigImpl built from
     * its privilegeType, uidEx, uid, name and ownershipType fields, with a null last argument. It
     * requires a non-null account with configurations.
     */
    private void getFreshNetworkList(List<SharedConfig> textItems) {
        if (textItems == null) {
            textItems = new ArrayList<>();
        }

        for (JSONObject sharedConfiguration : AccountManager.sharedInstance().account.sharedConfigurations) {
            // Only configurations with privilege type 1 are listed
            if (sharedConfiguration.optInt("privilegeType") == 1 ) {
                SharedConfig config = new SharedConfigImpl(sharedConfiguration.optInt("privilegeType"),
                        sharedConfiguration.optString("uidEx"),
                        sharedConfiguration.optString("uid"),
                        sharedConfiguration.optString("name"),
                        sharedConfiguration.optInt("ownershipType"),
                        null);

                textItems.add(config);
            }
        }
    }
}
