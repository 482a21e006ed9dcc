/*
 * Looks up the five views of an edit-row holder by id when constructed, failing if any is missing,
 * and nulls them all on unbind. The target reference is dropped before the fields are cleared, so
 * unbind can run only once.
 */
package com.velnovex.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class CustomColorEditAdapter$CustomColorEditHolder_ViewBinding implements Unbinder {
  private CustomColorEditAdapter.CustomColorEditHolder target;

  public CustomColorEditAdapter$CustomColorEditHolder_ViewBinding(
      CustomColorEditAdapter.CustomColorEditHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view is of another class; the
    // quoted field name appears in that error message.
    target.ivColor = Utils.findRequiredViewAsType(source, R.id.img_color, "field 'ivColor'", ImageView.class);
    target.imgDelete = Utils.findRequiredViewAsType(source, R.id.img_delete, "field 'imgDelete'", ImageView.class);
    target.tvColor = Utils.findRequiredViewAsType(source, R.id.tv_color_value, "field 'tvColor'", TextView.class);
    target.tvColorLabel = Utils.findRequiredViewAsType(source, R.id.tv_color_label, "field 'tvColorLabel'", TextView.class);
    target.tvIndex = Utils.findRequiredViewAsType(source, R.id.tv_index, "field 'tvIndex'", TextView.class);
  }

  @Override
  public void unbind() {
    CustomColorEditAdapter.CustomColorEditHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivColor = null;
    target.imgDelete = null;
    target.tvColor = null;
    target.tvColorLabel = null;
    target.tvIndex = null;
  }
}
