/*
 * Connects HomeActivity to its layout: the constructor looks up each view by id, casts it to the
 * field's type and stores it on the target, and a missing required view makes the lookup throw.
 * Both overlay controls get a debouncing click listener that forwards to onViewClicked. unbind
 * clears the fields and detaches those listeners, and a second call throws.
 */
package com.velnovex.activities;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;
import com.velnovex.widgets.SoftKayboardReporterFrameLayout;

public class HomeActivity_ViewBinding implements Unbinder {
  private HomeActivity target;

  /**
   * Kept only so unbind can remove the click listeners set on these views.
   */
  private View view7f0a0533;

  private View view7f0a0159;

  public HomeActivity_ViewBinding(final HomeActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup names the field in its message, so a missing or wrongly typed view
    // points to the field at fault.
    target.mTabsViewPager = Utils.findRequiredViewAsType(source, R.id.tabs_viewpager, "field 'mTabsViewPager'", ViewPager.class);
    target.contentsViewPager = Utils.findRequiredViewAsType(source, R.id.container, "field 'contentsViewPager'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.tv_skip_bluetooth_disabled, "field 'tvSkipBluetoothDisabled' and method 'onViewClicked'");
    target.tvSkipBluetoothDisabled = Utils.castView(view, R.id.tv_skip_bluetooth_disabled, "field 'tvSkipBluetoothDisabled'", AppCompatTextView.class);
    view7f0a0533 = view;
    // DebouncingOnClickListener drops taps that come too soon after the previous click, so a quick
    // double tap reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.enable_bluetooth_button, "field 'enableBluetoothButton' and method 'onViewClicked'");
    target.enableBluetoothButton = Utils.castView(view, R.id.enable_bluetooth_button, "field 'enableBluetoothButton'", Button.class);
    view7f0a0159 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.enableBluetoothLayout = Utils.findRequiredViewAsType(source, R.id.enable_bluetooth_layout, "field 'enableBluetoothLayout'", FrameLayout.class);
    target.mainContent = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mainContent'", SoftKayboardReporterFrameLayout.class);
  }

  @Override
  public void unbind() {
    HomeActivity target = this.target;
    // A null target means unbind has already run, so a second call throws instead of clearing
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTabsViewPager = null;
    target.contentsViewPager = null;
    target.tvSkipBluetoothDisabled = null;
    target.enableBluetoothButton = null;
    target.enableBluetoothLayout = null;
    target.mainContent = null;

    // Detaches the listeners, which would otherwise still hold the cleared target.
    view7f0a0533.setOnClickListener(null);
    view7f0a0533 = null;
    view7f0a0159.setOnClickListener(null);
    view7f0a0159 = null;
  }
}
