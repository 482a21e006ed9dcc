/*
 * ButterKnife binder that fills the virtual-group activity's eight view fields from a root view
 * and clears them on unbind. Widgets used through their own class are found with typed lookups,
 * and the three Bluetooth-related views use plain View lookups. No click listeners are attached
 * here; the back image gets its listener in the activity's setupToolbar.
 */
package com.velnovex.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class VirtualGroupActivity_ViewBinding implements Unbinder {
  private VirtualGroupActivity target;

  /**
   * Every lookup is a required one: if a view id is absent from the layout, ButterKnife throws,
   * and the quoted field name appears in the error message.
   */
  public VirtualGroupActivity_ViewBinding(VirtualGroupActivity target, View source) {
    this.target = target;

    target.imgBack = Utils.findRequiredViewAsType(source, R.id.img_back, "field 'imgBack'", ImageView.class);
    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mTvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTvTitle'", TextView.class);
    // These three fields are declared as plain View, so no cast is needed and any view type with
    // that id is accepted.
    target.tvSkipBluetoothDisabled = Utils.findRequiredView(source, R.id.tv_skip_bluetooth_disabled, "field 'tvSkipBluetoothDisabled'");
    target.enableBluetoothButton = Utils.findRequiredView(source, R.id.enable_bluetooth_button, "field 'enableBluetoothButton'");
    target.enableBluetoothLayout = Utils.findRequiredView(source, R.id.enable_bluetooth_layout, "field 'enableBluetoothLayout'");
    target.rvMenu = Utils.findRequiredViewAsType(source, R.id.rv_menu, "field 'rvMenu'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    VirtualGroupActivity target = this.target;
    // unbind may run only once; a second call finds the target cleared and throws instead of
    // nulling fields on a released activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every bound field keeps the activity from holding views after unbind; any later use
    // of these fields would hit null.
    target.imgBack = null;
    target.mDrawerLayout = null;
    target.mToolbar = null;
    target.mTvTitle = null;
    target.tvSkipBluetoothDisabled = null;
    target.enableBluetoothButton = null;
    target.enableBluetoothLayout = null;
    target.rvMenu = null;
  }
}
