/*
 * Connects StripTypeFragment to its inflated view through Butter Knife's Unbinder contract,
 * binding the list and done button but no title. The constructor needs the view already inflated
 * and fails on a missing id. unbind must be called once; a second call throws.
 */
package com.velnovex.fragments;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

/**
 * Binds the type list and done button, and forwards taps on done and back to onViewClicked.
 * unbind clears the fields and detaches the listeners.
 */
public class StripTypeFragment_ViewBinding implements Unbinder {
  private StripTypeFragment target;

  /**
   * Kept only so unbind can detach the click listeners.
   */
  private View doneButtonView;
  private View ivBackView;

  public StripTypeFragment_ViewBinding(final StripTypeFragment target, View source) {
    this.target = target;

    View view;
    target.rvType = Utils.findRequiredViewAsType(source, R.id.rv_type, "field 'rvType'", RecyclerView.class);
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
    // Bound for its click only; the fragment has no field for it.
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
    StripTypeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so a second unbind fails the null check above.
    this.target = null;

    target.rvType = null;
    target.mDoneButton = null;

    doneButtonView.setOnClickListener(null);
    doneButtonView = null;
    ivBackView.setOnClickListener(null);
    ivBackView = null;
  }
}
