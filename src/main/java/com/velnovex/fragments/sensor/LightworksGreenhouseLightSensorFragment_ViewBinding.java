/*
 * Connects LightworksGreenhouseLightSensorFragment's view fields to views in the inflated layout
 * by resource ID, and routes up-button clicks to onUpButton through Butter Knife's debouncing
 * listener. findRequiredViewAsType throws if a view is missing or has the wrong type, so the
 * layout must contain all seven IDs. unbind reverses the binding and keeps the up-button view only
 * so that it can detach its listener.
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

public class LightworksGreenhouseLightSensorFragment_ViewBinding implements Unbinder {
  private LightworksGreenhouseLightSensorFragment target;

  private View upButtonView;

  public LightworksGreenhouseLightSensorFragment_ViewBinding(
      final LightworksGreenhouseLightSensorFragment target, View source) {
    this.target = target;

    View view;
    target.rvSensorDetails = Utils.findRequiredViewAsType(source, R.id.rv_sensor_details, "field 'rvSensorDetails'", RecyclerView.class);
    target.btnNext = Utils.findRequiredViewAsType(source, R.id.next_button, "field 'btnNext'", Button.class);
    target.llEdit = Utils.findRequiredViewAsType(source, R.id.editing_layout, "field 'llEdit'", LinearLayout.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.cancel_button, "field 'btnCancel'", Button.class);
    target.btnSave = Utils.findRequiredViewAsType(source, R.id.save_button, "field 'btnSave'", Button.class);
    target.titleTextview = Utils.findRequiredViewAsType(source, R.id.title_textview, "field 'titleTextview'", AppCompatTextView.class);
    // The up button is not stored on the fragment; this class keeps it so unbind can remove the
    // click handler.
    view = Utils.findRequiredView(source, R.id.up_button, "method 'onUpButton'");
    upButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpButton();
      }
    });
  }

  @Override
  public void unbind() {
    // Clearing target first makes a second unbind throw IllegalStateException instead of nulling
    // the fields again.
    LightworksGreenhouseLightSensorFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvSensorDetails = null;
    target.btnNext = null;
    target.llEdit = null;
    target.btnCancel = null;
    target.btnSave = null;
    target.titleTextview = null;

    // Removing the listener drops the reference to the fragment that the click handler held.
    upButtonView.setOnClickListener(null);
    upButtonView = null;
  }
}
