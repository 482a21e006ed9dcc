/*
 * Connects the back view of GatewayOnboardingConnectionFragment to its no-argument onViewClicked
 * through a debouncing click listener, and detaches it in unbind, which that fragment calls from
 * onDestroyView. A second unbind throws IllegalStateException.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class GatewayOnboardingConnectionFragment_ViewBinding implements Unbinder {
  private GatewayOnboardingConnectionFragment target;

  private View view7f0a01b7;

  @UiThread
  public GatewayOnboardingConnectionFragment_ViewBinding(
      final GatewayOnboardingConnectionFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the layout lacks gateway_socket_conn_back, naming the method
    // that needed it.
    view = Utils.findRequiredView(source, R.id.gateway_socket_conn_back, "method 'onViewClicked'");
    view7f0a01b7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view7f0a01b7.setOnClickListener(null);
    view7f0a01b7 = null;
  }
}
