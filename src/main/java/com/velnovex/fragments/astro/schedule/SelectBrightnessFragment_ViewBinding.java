/*
 * Connects SelectBrightnessFragment's annotated fields to views in an inflated layout and routes
 * clicks on the value area to its onClick. The constructor looks up each required view by id and
 * type, and the lookup fails when a view is absent or of the wrong type. Click handling goes
 * through DebouncingOnClickListener, which ignores rapid repeated clicks. unbind reverses all of
 * this, and it can run only once.
 */
package com.velnovex.fragments.astro.schedule;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class SelectBrightnessFragment_ViewBinding implements Unbinder {
  private SelectBrightnessFragment target;

  /**
   * Kept so that unbind can detach the click listener it installed.
   */
  private View view7f0a0264;

  public SelectBrightnessFragment_ViewBinding(final SelectBrightnessFragment target, View source) {
    this.target = target;

    View view;
    target.sbBrightness = Utils.findRequiredViewAsType(source, R.id.seek_bar, "field 'sbBrightness'", SeekBar.class);
    target.btnPlus = Utils.findRequiredViewAsType(source, R.id.plus_button, "field 'btnPlus'", ImageButton.class);
    target.btnMinus = Utils.findRequiredViewAsType(source, R.id.minus_button, "field 'btnMinus'", ImageButton.class);
    target.tvValue = Utils.findRequiredViewAsType(source, R.id.value, "field 'tvValue'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ll_value, "method 'onClick'");
    view7f0a0264 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    SelectBrightnessFragment target = this.target;
    // A second unbind throws because the first one cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields stops the fragment from holding the views once bindings are released.
    target.sbBrightness = null;
    target.btnPlus = null;
    target.btnMinus = null;
    target.tvValue = null;

    view7f0a0264.setOnClickListener(null);
    view7f0a0264 = null;
  }
}
