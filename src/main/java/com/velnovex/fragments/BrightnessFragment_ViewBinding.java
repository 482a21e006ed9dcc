/*
 * Connects BrightnessFragment's annotated view fields and its onClick method to an inflated
 * layout, and undoes that on unbind. The constructor looks up each required view by id and fails
 * if a view is missing or of the wrong type. Clicks on the Next button and the value row go to
 * target.onClick through debouncing listeners. The two clickable views are kept so unbind can
 * remove their listeners.
 */
package com.velnovex.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class BrightnessFragment_ViewBinding implements Unbinder {
  private BrightnessFragment target;

  private View nextButtonView;
  private View llValueView;

  public BrightnessFragment_ViewBinding(final BrightnessFragment target, View source) {
    this.target = target;

    View view;
    target.sbBrightness = Utils.findRequiredViewAsType(source, R.id.seek_bar, "field 'sbBrightness'", SeekBar.class);
    target.btnPlus = Utils.findRequiredViewAsType(source, R.id.plus_button, "field 'btnPlus'", ImageButton.class);
    target.btnMinus = Utils.findRequiredViewAsType(source, R.id.minus_button, "field 'btnMinus'", ImageButton.class);
    target.tvValue = Utils.findRequiredViewAsType(source, R.id.value, "field 'tvValue'", TextView.class);
    // One lookup serves both the btnNext field and the click binding for the same view.
    view = Utils.findRequiredView(source, R.id.next_button, "field 'btnNext' and method 'onClick'");
    target.btnNext = Utils.castView(view, R.id.next_button, "field 'btnNext'", Button.class);
    nextButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_value, "method 'onClick'");
    llValueView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    BrightnessFragment target = this.target;
    // Target is cleared on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sbBrightness = null;
    target.btnPlus = null;
    target.btnMinus = null;
    target.tvValue = null;
    target.btnNext = null;

    // Removing the listeners stops clicks from reaching a fragment whose fields are now null.
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
    llValueView.setOnClickListener(null);
    llValueView = null;
  }
}
