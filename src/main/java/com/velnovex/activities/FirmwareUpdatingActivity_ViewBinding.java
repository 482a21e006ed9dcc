/*
 * Connects FirmwareUpdatingActivity's view fields to the views in a layout and routes the close
 * and retry buttons to onClose and onRetry. The constructor looks up each required view by ID and
 * casts it to its field's type. It keeps the two clickable views so that unbind can detach their
 * listeners later. unbind clears the target's fields and may run only once.
 */
package com.velnovex.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class FirmwareUpdatingActivity_ViewBinding implements Unbinder {
  private FirmwareUpdatingActivity target;

  private View btnCloseView;
  private View btnRetryView;

  public FirmwareUpdatingActivity_ViewBinding(final FirmwareUpdatingActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the ID is missing from the layout; the description names the
    // field and method in that error.
    view = Utils.findRequiredView(source, R.id.btn_close, "field 'btnClose' and method 'onClose'");
    target.btnClose = Utils.castView(view, R.id.btn_close, "field 'btnClose'", Button.class);
    btnCloseView = view;
    // ButterKnife's debouncing listener drops a click that arrives while an earlier one is still
    // being handled, so a fast double tap closes only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClose();
      }
    });
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'tvStatus'", TextView.class);
    target.tvMsg = Utils.findRequiredViewAsType(source, R.id.tv_msg, "field 'tvMsg'", TextView.class);
    target.progressUpdate = Utils.findRequiredViewAsType(source, R.id.progress_update, "field 'progressUpdate'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.btn_retry, "field 'btnRetry' and method 'onRetry'");
    target.btnRetry = Utils.castView(view, R.id.btn_retry, "field 'btnRetry'", Button.class);
    btnRetryView = view;
    // Debounced like the close button, so a double tap does not start two retry rounds.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRetry();
      }
    });
  }

  @Override
  public void unbind() {
    FirmwareUpdatingActivity target = this.target;
    // A second unbind throws because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnClose = null;
    target.tvTitle = null;
    target.tvStatus = null;
    target.tvMsg = null;
    target.progressUpdate = null;
    target.btnRetry = null;

    btnCloseView.setOnClickListener(null);
    btnCloseView = null;
    btnRetryView.setOnClickListener(null);
    btnRetryView = null;
  }
}
