/*
 * Connects the four clickable views of GatewayLocalConnectionFailedFragment to its onViewClicked
 * method and can later detach them. The constructor looks up each view by id in the inflated
 * layout, keeps a reference to it, and installs a debouncing listener that forwards the clicked
 * view. unbind drops the target and every listener and reference. Calling unbind a second time
 * throws IllegalStateException instead of running again.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class GatewayLocalConnectionFailedFragment_ViewBinding implements Unbinder {
  private GatewayLocalConnectionFailedFragment target;

  /**
   * Each field holds one bound view so that unbind can clear its listener; all four must still be
   * set when unbind runs.
   */
  private View view7f0a01ae;

  private View view7f0a00b0;

  private View view7f0a00b1;

  private View view7f0a00aa;

  @UiThread
  public GatewayLocalConnectionFailedFragment_ViewBinding(
      final GatewayLocalConnectionFailedFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the layout lacks the id, and this text names the method that
    // needed it in the error message.
    view = Utils.findRequiredView(source, R.id.gateway_found_back, "method 'onViewClicked'");
    view7f0a01ae = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_skip, "method 'onViewClicked'");
    view7f0a00b0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_try_again, "method 'onViewClicked'");
    view7f0a00b1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_scan_gateway, "method 'onViewClicked'");
    view7f0a00aa = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view7f0a01ae.setOnClickListener(null);
    view7f0a01ae = null;
    view7f0a00b0.setOnClickListener(null);
    view7f0a00b0 = null;
    view7f0a00b1.setOnClickListener(null);
    view7f0a00b1 = null;
    view7f0a00aa.setOnClickListener(null);
    view7f0a00aa = null;
  }
}
