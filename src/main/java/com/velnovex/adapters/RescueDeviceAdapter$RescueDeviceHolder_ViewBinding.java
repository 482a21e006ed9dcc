/*
 * Wires a RescueDeviceHolder to its row layout. The constructor looks up each required view,
 * stores it in the holder's fields, and routes clicks on the connect, blink and reset views to the
 * holder's single onClick. Those three views are also kept here so that unbind can detach their
 * listeners; unbind may run only once, and it leaves the holder's fields null.
 */
package com.velnovex.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class RescueDeviceAdapter$RescueDeviceHolder_ViewBinding implements Unbinder {
  private RescueDeviceAdapter.RescueDeviceHolder target;

  private View tvConnectView;

  private View tvBlinkView;

  private View tvResetView;

  public RescueDeviceAdapter$RescueDeviceHolder_ViewBinding(final RescueDeviceAdapter.RescueDeviceHolder target,
      View source) {
    this.target = target;

    View view;
    // Required lookups throw if the id is absent from the inflated layout, so a missing view fails
    // when the row is created rather than later as a null field.
    target.tvMac = Utils.findRequiredViewAsType(source, R.id.tv_mac, "field 'tvMac'", TextView.class);
    target.tvRssi = Utils.findRequiredViewAsType(source, R.id.tv_rssi, "field 'tvRssi'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_connect, "field 'tvConnect' and method 'onClick'");
    target.tvConnect = Utils.castView(view, R.id.tv_connect, "field 'tvConnect'", TextView.class);
    tvConnectView = view;
    // The debouncing listener drops repeat clicks arriving in quick succession, so a fast double
    // tap does not fire onClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_blink, "field 'tvBlink' and method 'onClick'");
    target.tvBlink = Utils.castView(view, R.id.tv_blink, "field 'tvBlink'", TextView.class);
    tvBlinkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_reset, "field 'tvReset' and method 'onClick'");
    target.tvReset = Utils.castView(view, R.id.tv_reset, "field 'tvReset'", TextView.class);
    tvResetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.connectedGroup = Utils.findRequiredViewAsType(source, R.id.connected_group, "field 'connectedGroup'", Group.class);
  }

  @Override
  public void unbind() {
    RescueDeviceAdapter.RescueDeviceHolder target = this.target;
    // A second unbind finds target already null and throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvMac = null;
    target.tvRssi = null;
    target.tvConnect = null;
    target.tvBlink = null;
    target.tvReset = null;
    target.connectedGroup = null;

    // Clearing the listeners releases the anonymous listeners, which hold a reference to the
    // holder, along with the views.
    tvConnectView.setOnClickListener(null);
    tvConnectView = null;
    tvBlinkView.setOnClickListener(null);
    tvBlinkView = null;
    tvResetView.setOnClickListener(null);
    tvResetView = null;
  }
}
