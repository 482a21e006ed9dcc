/*
 * Connects GatewaySetupViaSshFragment to its layout. It assigns seven view fields by id and routes
 * clicks on the try-again, skip and back views to the fragment's onClick through debouncing
 * listeners. The three clickable views are kept so that unbind can detach their listeners after it
 * nulls the fields. A lookup whose id is absent from the layout throws, so the layout must contain
 * every listed view.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class GatewaySetupViaSshFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind call is detected.
   */
  private GatewaySetupViaSshFragment target;

  /**
   * Kept only so that unbind can remove this view's click listener.
   */
  private View view7f0a00b1;

  private View view7f0a00b0;

  private View view7f0a01b7;

  @UiThread
  public GatewaySetupViaSshFragment_ViewBinding(final GatewaySetupViaSshFragment target,
      View source) {
    this.target = target;

    View view;
    target.mTvConnectingMessage = Utils.findRequiredViewAsType(source, R.id.tv_connecting_wifi_desc, "field 'mTvConnectingMessage'", TextView.class);
    target.mLlConnecting = Utils.findRequiredViewAsType(source, R.id.ll_connecting, "field 'mLlConnecting'", LinearLayout.class);
    target.mRvIpList = Utils.findRequiredViewAsType(source, R.id.rv_list_ip, "field 'mRvIpList'", RecyclerView.class);
    target.mLlFailed = Utils.findRequiredViewAsType(source, R.id.ll_failed, "field 'mLlFailed'", LinearLayout.class);
    // The description string appears in the exception message if the view is missing.
    view = Utils.findRequiredView(source, R.id.btn_try_again, "field 'mBtnTryAgain' and method 'onClick'");
    target.mBtnTryAgain = Utils.castView(view, R.id.btn_try_again, "field 'mBtnTryAgain'", Button.class);
    view7f0a00b1 = view;
    // DebouncingOnClickListener suppresses rapid repeated clicks, so a burst of taps reaches
    // onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_skip, "field 'mBtnSkip' and method 'onClick'");
    target.mBtnSkip = Utils.castView(view, R.id.btn_skip, "field 'mBtnSkip'", Button.class);
    view7f0a00b0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mTvMessage = Utils.findRequiredViewAsType(source, R.id.tv_msg_gateway, "field 'mTvMessage'", TextView.class);
    // The back view is bound for its click only and is not stored in any fragment field.
    view = Utils.findRequiredView(source, R.id.gateway_socket_conn_back, "method 'onClick'");
    view7f0a01b7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    GatewaySetupViaSshFragment target = this.target;
    // A second call fails immediately instead of dereferencing cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvConnectingMessage = null;
    target.mLlConnecting = null;
    target.mRvIpList = null;
    target.mLlFailed = null;
    target.mBtnTryAgain = null;
    target.mBtnSkip = null;
    target.mTvMessage = null;

    // Removing the listeners drops the views' references to the fragment through the anonymous
    // listeners.
    view7f0a00b1.setOnClickListener(null);
    view7f0a00b1 = null;
    view7f0a00b0.setOnClickListener(null);
    view7f0a00b0 = null;
    view7f0a01b7.setOnClickListener(null);
    view7f0a01b7 = null;
  }
}
