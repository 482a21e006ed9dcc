/*
 * Connects SetIpAddressActivity to its layout. The constructor finds each view by ID in source,
 * casts it to the field's type and stores it in the activity's package-private field. It then
 * attaches a debouncing click listener to the up button that calls onUpButton. unbind reverses
 * this, nulling the same fields and detaching that listener. The constructor must run before the
 * activity touches the fields, and unbind may run only once.
 */
package com.velnovex.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.velnovex.blueroots.R;

public class SetIpAddressActivity_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind; a null target marks the bindings as already released.
     */
    private SetIpAddressActivity target;

    /**
     * Kept only so unbind can remove the click listener from the up button.
     */
    private View view7f0a0558;

    public SetIpAddressActivity_ViewBinding(final SetIpAddressActivity target, View source) {
        this.target = target;

        View view;
        // Each lookup passes the name of the field it fills, so the error for a missing view or a
        // wrong type can say which field failed.
        target.tilIpAddress = Utils.findRequiredViewAsType(source, R.id.til_ipaddress, "field 'tilIpAddress'", TextInputLayout.class);
        target.etIpAddress = Utils.findRequiredViewAsType(source, R.id.et_ipaddress, "field 'etIpAddress'", EditText.class);
        target.tilSubnetmask = Utils.findRequiredViewAsType(source, R.id.til_subnetmask, "field 'tilSubnetmask'", TextInputLayout.class);
        target.etSubnetMask = Utils.findRequiredViewAsType(source, R.id.et_subnetmask, "field 'etSubnetMask'", EditText.class);
        target.tilDefaultAddress = Utils.findRequiredViewAsType(source, R.id.til_defaultaddress, "field 'tilDefaultAddress'", TextInputLayout.class);
        target.etDefaultAddress = Utils.findRequiredViewAsType(source, R.id.et_defaultaddress, "field 'etDefaultAddress'", EditText.class);
        target.spinIpType = Utils.findRequiredViewAsType(source, R.id.spin_type, "field 'spinIpType'", Spinner.class);
        target.btnSave = Utils.findRequiredViewAsType(source, R.id.save_button, "field 'btnSave'", Button.class);
        target.tvSkipBluetoothDisabled = Utils.findRequiredViewAsType(source, R.id.tv_skip_bluetooth_disabled, "field 'tvSkipBluetoothDisabled'", AppCompatTextView.class);
        target.enableBluetoothButton = Utils.findRequiredViewAsType(source, R.id.enable_bluetooth_button, "field 'enableBluetoothButton'", Button.class);
        target.enableBluetoothLayout = Utils.findRequiredViewAsType(source, R.id.enable_bluetooth_layout, "field 'enableBluetoothLayout'", FrameLayout.class);
        target.titleTextview = Utils.findRequiredViewAsType(source, R.id.title_textview, "field 'titleTextview'", AppCompatTextView.class);
        view = Utils.findRequiredView(source, R.id.up_button, "method 'onUpButton'");
        view7f0a0558 = view;
        // Debouncing drops rapid repeated taps, so one burst of clicks does not call onBackPressed
        // several times.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onUpButton();
            }
        });
    }

    @Override
    public void unbind() {
        SetIpAddressActivity target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tilIpAddress = null;
        target.etIpAddress = null;
        target.tilSubnetmask = null;
        target.etSubnetMask = null;
        target.tilDefaultAddress = null;
        target.etDefaultAddress = null;
        target.spinIpType = null;
        target.btnSave = null;
        target.tvSkipBluetoothDisabled = null;
        target.enableBluetoothButton = null;
        target.enableBluetoothLayout = null;
        target.titleTextview = null;

        // Detaches the listener so the up button no longer holds a reference to the activity
        // through the anonymous listener.
        view7f0a0558.setOnClickListener(null);
        view7f0a0558 = null;
    }
}
