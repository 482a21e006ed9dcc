/*
 * Binds the street-light sensor fragment's six views by id in ButterKnife's generated style and,
 * unlike the detail binding, wires no click handlers. The constructor throws if a required view is
 * missing or has another type, and unbind nulls the fields.
 */
package com.velnovex.fragments.sensor;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class StreetLightSensorFragment_ViewBinding implements Unbinder {
  private StreetLightSensorFragment target;

  public StreetLightSensorFragment_ViewBinding(StreetLightSensorFragment target, View source) {
    this.target = target;

    // Each lookup throws when its id is absent from the layout or the view has another type.
    target.rvSensorDetails = Utils.findRequiredViewAsType(source, R.id.rv_sensor_details, "field 'rvSensorDetails'", RecyclerView.class);
    target.btnNext = Utils.findRequiredViewAsType(source, R.id.btn_next, "field 'btnNext'", Button.class);
    target.llEdit = Utils.findRequiredViewAsType(source, R.id.editing_layout, "field 'llEdit'", LinearLayout.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.cancel_button, "field 'btnCancel'", Button.class);
    target.btnSave = Utils.findRequiredViewAsType(source, R.id.save_button, "field 'btnSave'", Button.class);
    target.titleTextview = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'titleTextview'", AppCompatTextView.class);
  }

  @Override
  public void unbind() {
    StreetLightSensorFragment target = this.target;
    // Clearing target first makes a second unbind throw instead of silently running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvSensorDetails = null;
    target.btnNext = null;
    target.llEdit = null;
    target.btnCancel = null;
    target.btnSave = null;
    target.titleTextview = null;
  }
}
