/*
 * Shows a device list and a group list, each in its own RecyclerView, and opens the add-group
 * dialog when the group adapter reports an add request through onAddGroup. The Bluetooth, state
 * and configuration callbacks required by the base activity do nothing here.
 */
package com.velnovex.activities;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.adapters.AddDeviceAdapter;
import com.velnovex.adapters.AddDeviceGroupAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.dialogs.AddGroupDialog;

public class AddToGroupActivity extends BaseActivity implements AddDeviceGroupAdapter.GroupListEventListener {

    @Override
    void onBluetoothEnabled() {

    }

    @Override
    void onBluetoothDisabled() {

    }

    @Override
    void onStatesUpdated() {

    }

    @Override
    void onConfigurationUpdated() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_to_group);
        RecyclerView deviceList = findViewById(R.id.rv_device_list);
        deviceList.setAdapter(new AddDeviceAdapter());

        RecyclerView groupList = findViewById(R.id.rv_groups);
        AddDeviceGroupAdapter adapter = new AddDeviceGroupAdapter();
        // Registering this activity as the listener is what lets the group adapter reach
        // onAddGroup.
        adapter.setGroupListEventListener(this);
        groupList.setAdapter(adapter);

        setToolbar(R.id.toolbar);
    }

    @Override
    public void onAddGroup() {
        AddGroupDialog dialog = new AddGroupDialog();

        Bundle bundle = new Bundle();
        // Passes edit_mode false in the dialog's arguments, because this path only adds a group.
        bundle.putBoolean("edit_mode", false);
        dialog.setArguments(bundle);

        // The dialog is shown without a tag, so nothing here looks it up again later.
        dialog.show(getSupportFragmentManager(), null);
    }
}
