/*
 * Binds the add-row holder's index label to its view by id when constructed and clears that
 * reference on unbind; the label is usable only between these two calls.
 */
package com.velnovex.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class CustomColorEditAdapter$CustomColorAddHolder_ViewBinding implements Unbinder {
  private CustomColorEditAdapter.CustomColorAddHolder target;

  public CustomColorEditAdapter$CustomColorAddHolder_ViewBinding(CustomColorEditAdapter.CustomColorAddHolder target,
      View source) {
    this.target = target;

    target.tvIndex = Utils.findRequiredViewAsType(source, R.id.tv_index, "field 'tvIndex'", TextView.class);
  }

  @Override
  public void unbind() {
    CustomColorEditAdapter.CustomColorAddHolder target = this.target;
    // A second unbind throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvIndex = null;
  }
}
