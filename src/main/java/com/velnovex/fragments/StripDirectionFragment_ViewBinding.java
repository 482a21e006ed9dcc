/*
 * Connects a StripDirectionFragment to its inflated layout. The constructor looks up the done
 * button, the type list and the title text, stores them in the fragment's fields, and routes
 * clicks on the done and back views to the fragment's onViewClicked. unbind undoes this once.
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

public class StripDirectionFragment_ViewBinding implements Unbinder {
  private StripDirectionFragment target;

  private View doneButtonView;

  private View backButtonView;

  /**
   * Each required lookup fails with the quoted field or method name if its id is absent from
   * source, so the layout must contain all four ids for construction to succeed.
   */
  public StripDirectionFragment_ViewBinding(final StripDirectionFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.doneButton, "field 'mDoneButton' and method 'onViewClicked'");
    target.mDoneButton = Utils.castView(view, R.id.doneButton, "field 'mDoneButton'", Button.class);
    doneButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.rvType = Utils.findRequiredViewAsType(source, R.id.rv_type, "field 'rvType'", RecyclerView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'onViewClicked'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    StripDirectionFragment target = this.target;
    // Because target is nulled on the first call, a second unbind throws instead of clearing
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDoneButton = null;
    target.rvType = null;
    target.tvTitle = null;

    // The two clickable views are kept in fields only so their listeners can be removed here.
    doneButtonView.setOnClickListener(null);
    doneButtonView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
