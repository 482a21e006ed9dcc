/*
 * Connects Mr16TypeFragment's layout to its fields and click handler, and undoes that connection
 * on request. The constructor finds the done button, title, list and back icon in the inflated
 * view and stores them on the fragment. Both clickable views forward to onViewClicked. unbind
 * nulls those fields and detaches the listeners, and can run only once.
 */
package com.velnovex.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class Mr16TypeFragment_ViewBinding implements Unbinder {
  private Mr16TypeFragment target;

  /**
   * Kept only so unbind can remove their click listeners.
   */
  private View doneButtonView;
  private View backButtonView;

  public Mr16TypeFragment_ViewBinding(final Mr16TypeFragment target, View source) {
    this.target = target;
    View view;
    // findRequiredView throws when the id is absent, and the description string names the field
    // and method in that error.
    view = Utils.findRequiredView(source, R.id.doneButton, "field 'mDoneButton' and method 'onViewClicked'");
    target.mDoneButton = Utils.castView(view, R.id.doneButton, "field 'mDoneButton'", Button.class);
    doneButtonView = view;
    // ButterKnife's debouncing listener ignores a click that arrives right after another one, so a
    // double tap runs onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.rvType = Utils.findRequiredViewAsType(source, R.id.rv_type, "field 'rvType'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'onViewClicked'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  public void unbind() {
    Mr16TypeFragment target = this.target;
    // A second unbind throws, because target was cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDoneButton = null;
    target.tvTitle = null;
    target.rvType = null;

    doneButtonView.setOnClickListener(null);
    doneButtonView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
