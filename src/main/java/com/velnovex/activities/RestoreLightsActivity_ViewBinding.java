/*
 * Wires RestoreLightsActivity's views through Butter Knife. It looks up each required view by id
 * under a source view, casts it into the activity's fields, and hooks the back, try-again and
 * enable-Bluetooth views to the activity's onViewClicked. The views that get listeners are also
 * kept here, so that unbind can detach their listeners after clearing the activity's fields.
 */
package com.velnovex.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;
import com.velnovex.widgets.CenteredLeftDrawableButton;

/**
 * Binds the restore screen's views and routes taps on back, enable-Bluetooth and try-again to
 * onViewClicked. unbind clears the fields and detaches the listeners.
 */
public class RestoreLightsActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind, and unbind uses this to reject a second call.
   */
  private RestoreLightsActivity target;

  private View ivBackView;
  private View tvTryAgainView;
  private View enableBluetoothButtonView;

  /**
   * Binding from the activity alone searches its whole window through the decor view.
   */
  public RestoreLightsActivity_ViewBinding(RestoreLightsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public RestoreLightsActivity_ViewBinding(final RestoreLightsActivity target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method for the error raised when the id is
    // missing from the layout.
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'ivBack' and method 'onViewClicked'");
    target.ivBack = Utils.castView(view, R.id.iv_back, "field 'ivBack'", ImageView.class);
    ivBackView = view;
    // Every tap goes to the single onViewClicked with the tapped view, so the activity tells the
    // buttons apart by id. The debouncing listener drops a tap that follows another too closely.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvSearchBulbs = Utils.findRequiredViewAsType(source, R.id.tv_search_btns, "field 'tvSearchBulbs'", TextView.class);
    target.tvLoader = Utils.findRequiredViewAsType(source, R.id.tv_loader, "field 'tvLoader'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_try_again, "field 'tvTryAgain' and method 'onViewClicked'");
    target.tvTryAgain = Utils.castView(view, R.id.tv_try_again, "field 'tvTryAgain'", CenteredLeftDrawableButton.class);
    tvTryAgainView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvRestoreLightsMessage = Utils.findRequiredViewAsType(source, R.id.tv_restore_lights_message, "field 'tvRestoreLightsMessage'", TextView.class);
    target.mEnableBluetoothLayout = Utils.findRequiredView(source, R.id.enable_bluetooth_layout, "field 'mEnableBluetoothLayout'");
    // This button gets a listener but no field in the activity.
    view = Utils.findRequiredView(source, R.id.enable_bluetooth_button, "method 'onViewClicked'");
    enableBluetoothButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    RestoreLightsActivity target = this.target;
    // A second unbind throws instead of clearing things twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBack = null;
    target.tvSearchBulbs = null;
    target.tvLoader = null;
    target.tvTryAgain = null;
    target.tvRestoreLightsMessage = null;
    target.mEnableBluetoothLayout = null;

    // The listeners are detached so the views no longer hold the activity through their inner
    // classes.
    ivBackView.setOnClickListener(null);
    ivBackView = null;
    tvTryAgainView.setOnClickListener(null);
    tvTryAgainView = null;
    enableBluetoothButtonView.setOnClickListener(null);
    enableBluetoothButtonView = null;
  }
}
