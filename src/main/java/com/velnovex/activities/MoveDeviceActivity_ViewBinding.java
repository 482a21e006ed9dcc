/*
 * Connects MoveDeviceActivity to its layout. The constructor looks up each required view in the
 * source view and assigns the annotated fields. It also attaches debounced click listeners that
 * forward to onViewClicked or onBackPress. The clickable views are kept in private fields so
 * unbind can detach their listeners and clear every reference, after which the binding cannot be
 * reused.
 */
package com.velnovex.activities;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class MoveDeviceActivity_ViewBinding implements Unbinder {
    private MoveDeviceActivity target;

    private View view7f0900c0;
    private View view7f0900df;
    private View view7f09019b;

    /**
     * Each lookup throws if its id is absent from source, so the layout must contain all five ids.
     */
    public MoveDeviceActivity_ViewBinding(final MoveDeviceActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.tv_skip_bluetooth_disabled, "field 'tvSkipBluetoothDisabled' and method 'onViewClicked'");
        target.tvSkipBluetoothDisabled = Utils.castView(view, R.id.tv_skip_bluetooth_disabled, "field 'tvSkipBluetoothDisabled'", AppCompatTextView.class);
        view7f0900c0 = view;
        // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double tap
        // reaches onViewClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        view = Utils.findRequiredView(source, R.id.enable_bluetooth_button, "field 'enableBluetoothButton' and method 'onViewClicked'");
        target.enableBluetoothButton = Utils.castView(view, R.id.enable_bluetooth_button, "field 'enableBluetoothButton'", Button.class);
        view7f0900df = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        target.enableBluetoothLayout = Utils.findRequiredViewAsType(source, R.id.enable_bluetooth_layout, "field 'enableBluetoothLayout'", FrameLayout.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.container, "field 'container'", FrameLayout.class);

        // up_button has no field. It is looked up only to attach the listener that calls
        // onBackPress.
        view = Utils.findRequiredView(source, R.id.up_button, "method 'onBackPress'");
        view7f09019b = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onBackPress();
            }
        });
    }

    @Override
    public void unbind() {
        MoveDeviceActivity target = this.target;
        // A second call throws, because the first call nulls target, which makes unbind
        // single-use.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvSkipBluetoothDisabled = null;
        target.enableBluetoothButton = null;
        target.enableBluetoothLayout = null;
        target.container = null;

        view7f0900c0.setOnClickListener(null);
        view7f0900c0 = null;
        view7f0900df.setOnClickListener(null);
        view7f0900df = null;
        view7f09019b.setOnClickListener(null);
        view7f09019b = null;
    }
}
