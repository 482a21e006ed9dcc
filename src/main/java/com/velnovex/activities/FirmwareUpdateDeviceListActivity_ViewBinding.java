/*
 * Connects FirmwareUpdateDeviceListActivity to its layout. The constructor looks up five views
 * into the activity's fields and routes clicks on the skip link and the enable-Bluetooth button to
 * onViewClicked, keeping those two views so unbind can detach their listeners. unbind clears all
 * of this and may run only once.
 */
package com.velnovex.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class FirmwareUpdateDeviceListActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by the first unbind, which is how a second call is detected.
     */
    private FirmwareUpdateDeviceListActivity target;
    private View view7f0a0533;
    private View view7f0a0159;

    public FirmwareUpdateDeviceListActivity_ViewBinding(final FirmwareUpdateDeviceListActivity target, View source) {
        this.target = target;
        // Each lookup throws if the id is missing from source, so a layout without any of these
        // views fails at bind time.
        target.mEnableBluetoothLayout = Utils.findRequiredView(source, R.id.enable_bluetooth_layout, "field 'mEnableBluetoothLayout'");
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
        target.ivClose = Utils.findRequiredViewAsType(source, R.id.img_close, "field 'ivClose'", ImageView.class);
        target.ivRefresh = Utils.findRequiredViewAsType(source, R.id.img_refresh, "field 'ivRefresh'", ImageView.class);
        target.rvDevices = Utils.findRequiredViewAsType(source, R.id.rv_device_list, "field 'rvDevices'", RecyclerView.class);
        View view = Utils.findRequiredView(source, R.id.tv_skip_bluetooth_disabled, "method 'onViewClicked'");
        this.view7f0a0533 = view;
        // Both views share onViewClicked, which tells them apart by view id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        View view2 = Utils.findRequiredView(source, R.id.enable_bluetooth_button, "method 'onViewClicked'");
        this.view7f0a0159 = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    public void unbind() {
        FirmwareUpdateDeviceListActivity target = this.target;
        if (target != null) {
            this.target = null;
            target.mEnableBluetoothLayout = null;
            target.tvTitle = null;
            target.ivClose = null;
            target.ivRefresh = null;
            target.rvDevices = null;
            // Removing the listeners stops these views from calling into the activity after
            // unbinding.
            this.view7f0a0533.setOnClickListener(null);
            this.view7f0a0533 = null;
            this.view7f0a0159.setOnClickListener(null);
            this.view7f0a0159 = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
