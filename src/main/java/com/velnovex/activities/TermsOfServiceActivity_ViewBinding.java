/*
 * ButterKnife binder for the terms screen: it fills the text-view and close-button fields from the
 * given root view and sends debounced close clicks to the activity's onViewClicked. unbind clears
 * both fields and detaches the click listener, and it may run only once per binder.
 */
package com.velnovex.activities;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class TermsOfServiceActivity_ViewBinding implements Unbinder {
  private TermsOfServiceActivity target;

  /**
   * Keeps the close button so unbind can remove its listener after the target's field has been
   * cleared.
   */
  private View view7f0a00c0;

  public TermsOfServiceActivity_ViewBinding(final TermsOfServiceActivity target, View source) {
    this.target = target;

    View view;
    target.tvTermsView = Utils.findRequiredViewAsType(source, R.id.tv_terms_service, "field 'tvTermsView'", AppCompatTextView.class);
    view = Utils.findRequiredView(source, R.id.button_close, "field 'buttonClose' and method 'onViewClicked'");
    target.buttonClose = Utils.castView(view, R.id.button_close, "field 'buttonClose'", AppCompatButton.class);
    view7f0a00c0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    TermsOfServiceActivity target = this.target;
    // A second unbind finds target already null and throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTermsView = null;
    target.buttonClose = null;

    view7f0a00c0.setOnClickListener(null);
    view7f0a00c0 = null;
  }
}
