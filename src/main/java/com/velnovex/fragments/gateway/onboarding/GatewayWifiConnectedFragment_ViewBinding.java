/*
 * Connects GatewayWifiConnectedFragment's btnNext field to the layout and sends debounced clicks
 * to onViewClicked. unbind clears the field and listener, and it throws if called twice.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;
import com.velnovex.widgets.CenteredLeftDrawableButton;

public class GatewayWifiConnectedFragment_ViewBinding implements Unbinder {
  private GatewayWifiConnectedFragment target;

  /**
   * Kept only so that unbind can detach the click listener.
   */
  private View view7f0a009f;

  @UiThread
  public GatewayWifiConnectedFragment_ViewBinding(final GatewayWifiConnectedFragment target,
      View source) {
    this.target = target;

    View view;
    // Throws if the layout has no btn_next, naming both the field and the method in the message.
    view = Utils.findRequiredView(source, R.id.btn_next, "field 'btnNext' and method 'onViewClicked'");
    target.btnNext = Utils.castView(view, R.id.btn_next, "field 'btnNext'", CenteredLeftDrawableButton.class);
    view7f0a009f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    GatewayWifiConnectedFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnNext = null;

    view7f0a009f.setOnClickListener(null);
    view7f0a009f = null;
  }
}
