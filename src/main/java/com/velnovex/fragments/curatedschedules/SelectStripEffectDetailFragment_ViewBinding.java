/*
 * Binds the six view fields of SelectStripEffectDetailFragment to views looked up by resource id
 * inside the given root view, and clears them again in unbind. The constructor fills the target's
 * fields immediately, and unbind may run only once per binding.
 */
package com.velnovex.fragments.curatedschedules;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class SelectStripEffectDetailFragment_ViewBinding implements Unbinder {
  private SelectStripEffectDetailFragment target;

  public SelectStripEffectDetailFragment_ViewBinding(SelectStripEffectDetailFragment target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from source or the view has another type;
    // the quoted text names the field in that error.
    target.sbSpeed = Utils.findRequiredViewAsType(source, R.id.seek_bar, "field 'sbSpeed'", SeekBar.class);
    target.rvColors = Utils.findRequiredViewAsType(source, R.id.rv_colors, "field 'rvColors'", RecyclerView.class);
    target.spinLength = Utils.findRequiredViewAsType(source, R.id.spin_length, "field 'spinLength'", Spinner.class);
    target.tvLength = Utils.findRequiredViewAsType(source, R.id.tv_length, "field 'tvLength'", TextView.class);
    target.mBtnEditColor = Utils.findRequiredViewAsType(source, R.id.btn_edit_color, "field 'mBtnEditColor'", Button.class);
    target.mBtnPreview = Utils.findRequiredViewAsType(source, R.id.btn_preview_effect, "field 'mBtnPreview'", Button.class);
  }

  @Override
  public void unbind() {
    SelectStripEffectDetailFragment target = this.target;
    // A second unbind finds target already null from the first call and fails here instead of
    // clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sbSpeed = null;
    target.rvColors = null;
    target.spinLength = null;
    target.tvLength = null;
    target.mBtnEditColor = null;
    target.mBtnPreview = null;
  }
}
