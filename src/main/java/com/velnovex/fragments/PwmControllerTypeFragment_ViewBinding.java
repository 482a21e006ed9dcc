/*
 * Connects PwmControllerTypeFragment to its inflated view through Butter Knife's Unbinder
 * contract. The constructor must run after the view exists and fails if any bound id is missing.
 * unbind must run once, when the view goes away; a second call throws.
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

/**
 * Binds the type list, title and done button, and forwards taps on done and back to
 * onViewClicked. unbind clears the fields and detaches the listeners.
 */
public class PwmControllerTypeFragment_ViewBinding implements Unbinder {
  private PwmControllerTypeFragment target;

  /**
   * Kept only so unbind can take the click listeners off these views.
   */
  private View doneButtonView;
  private View ivBackView;

  public PwmControllerTypeFragment_ViewBinding(final PwmControllerTypeFragment target, View source) {
    this.target = target;

    View view;
    target.rvType = Utils.findRequiredViewAsType(source, R.id.rv_type, "field 'rvType'", RecyclerView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    // Looked up once and used both as the field value and as the click target.
    view = Utils.findRequiredView(source, R.id.doneButton, "field 'mDoneButton' and method 'onViewClicked'");
    target.mDoneButton = Utils.castView(view, R.id.doneButton, "field 'mDoneButton'", Button.class);
    doneButtonView = view;
    // The debouncing listener lets rapid repeated taps reach onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The back arrow has no field; it is bound only for its click.
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'onViewClicked'");
    ivBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    PwmControllerTypeFragment target = this.target;
    // target doubles as the bound flag: null means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvType = null;
    target.tvTitle = null;
    target.mDoneButton = null;

    doneButtonView.setOnClickListener(null);
    doneButtonView = null;
    ivBackView.setOnClickListener(null);
    ivBackView = null;
  }
}
