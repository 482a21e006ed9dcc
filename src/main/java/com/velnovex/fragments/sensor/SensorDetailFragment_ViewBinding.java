/*
 * Binds the sensor detail fragment's views from an inflated layout in ButterKnife's generated
 * style. The constructor looks up each required view by id, assigns it to the fragment's fields
 * and wires the up button to onUpButton. unbind undoes all of this and may run only once.
 */
package com.velnovex.fragments.sensor;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class SensorDetailFragment_ViewBinding implements Unbinder {
    private SensorDetailFragment target;

    private View view7f0a0558;

    public SensorDetailFragment_ViewBinding(final SensorDetailFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws when the id is absent or the view has another type, so the
        // layout must contain all six views.
        target.rvSensorDetails = Utils.findRequiredViewAsType(source, R.id.rv_sensor_details, "field 'rvSensorDetails'", RecyclerView.class);
        target.btnNext = Utils.findRequiredViewAsType(source, R.id.next_button, "field 'btnNext'", Button.class);
        target.llEdit = Utils.findRequiredViewAsType(source, R.id.editing_layout, "field 'llEdit'", LinearLayout.class);
        target.btnCancel = Utils.findRequiredViewAsType(source, R.id.cancel_button, "field 'btnCancel'", Button.class);
        target.btnSave = Utils.findRequiredViewAsType(source, R.id.save_button, "field 'btnSave'", Button.class);
        target.titleTextview = Utils.findRequiredViewAsType(source, R.id.title_textview, "field 'titleTextview'", AppCompatTextView.class);
        view = Utils.findRequiredView(source, R.id.up_button, "method 'onUpButton'");
        // Kept so unbind can remove the click listener later.
        view7f0a0558 = view;
        // DebouncingOnClickListener ignores rapid repeat clicks, so a double tap calls onUpButton
        // once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onUpButton();
            }
        });
    }

    @Override
    public void unbind() {
        SensorDetailFragment target = this.target;
        // Clearing target first makes a second unbind throw instead of silently running again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvSensorDetails = null;
        target.btnNext = null;
        target.llEdit = null;
        target.btnCancel = null;
        target.btnSave = null;
        target.titleTextview = null;

        // Removing the listener stops the up button from holding a reference to the fragment.
        view7f0a0558.setOnClickListener(null);
        view7f0a0558 = null;
    }
}
