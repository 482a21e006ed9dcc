/*
 * Wires the views of one WiFi list row into WiFiListAdapter.ViewHolder fields and clears them
 * again when unbound.
 */
package com.velnovex.adapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class WiFiListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private WiFiListAdapter.ViewHolder target;

  @UiThread
  public WiFiListAdapter$ViewHolder_ViewBinding(WiFiListAdapter.ViewHolder target, View source) {
    this.target = target;

    target.ivEthernetCable = Utils.findRequiredViewAsType(source, R.id.iv_ethernet_cable, "field 'ivEthernetCable'", ImageView.class);
    target.ivConnected = Utils.findRequiredViewAsType(source, R.id.iv_connected, "field 'ivConnected'", ImageView.class);
    target.fmEthernetCable = Utils.findRequiredViewAsType(source, R.id.fm_ethernet_cable, "field 'fmEthernetCable'", FrameLayout.class);
    target.tvWifiName = Utils.findRequiredViewAsType(source, R.id.tv_wifi_name, "field 'tvWifiName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WiFiListAdapter.ViewHolder target = this.target;
    // A second unbind throws instead of silently clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the target first makes this instance unusable for further unbinds.
    this.target = null;

    target.ivEthernetCable = null;
    target.ivConnected = null;
    target.fmEthernetCable = null;
    target.tvWifiName = null;
  }
}
