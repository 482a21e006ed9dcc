/*
 * Binds the fragment's pointer, palette, title and list views from the inflated view tree, and
 * hooks both the up button and the select button to onUpButton, which tells them apart by view id.
 * The two button views are kept so that unbind can detach their listeners; unbind then clears
 * every bound field and can run only once.
 */
package com.velnovex.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class ChooseCustomColorDialogFragment_ViewBinding implements Unbinder {
  private ChooseCustomColorDialogFragment target;

  private View view7f0a0558;

  private View view7f0a00ab;

  public ChooseCustomColorDialogFragment_ViewBinding(final ChooseCustomColorDialogFragment target,
      View source) {
    this.target = target;

    View view;
    // Each lookup requires the view to exist and have the given type, so the layout must contain
    // all four ids.
    target.mColorPointerView = Utils.findRequiredViewAsType(source, R.id.color_pointer_imageview, "field 'mColorPointerView'", ImageView.class);
    target.mColorPaletteImageView = Utils.findRequiredViewAsType(source, R.id.color_palette_imageview, "field 'mColorPaletteImageView'", ImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title_textview, "field 'tvTitle'", TextView.class);
    target.rvCustomColors = Utils.findRequiredViewAsType(source, R.id.rv_custom_colors, "field 'rvCustomColors'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.up_button, "method 'onUpButton'");
    view7f0a0558 = view;
    // A DebouncingOnClickListener drops a click that arrives while another is still pending, so a
    // quick double tap calls onUpButton once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpButton(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_select, "method 'onUpButton'");
    view7f0a00ab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUpButton(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ChooseCustomColorDialogFragment target = this.target;
    // A second unbind throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mColorPointerView = null;
    target.mColorPaletteImageView = null;
    target.tvTitle = null;
    target.rvCustomColors = null;

    // Removing the listeners stops the button views from keeping references back to the fragment.
    view7f0a0558.setOnClickListener(null);
    view7f0a0558 = null;
    view7f0a00ab.setOnClickListener(null);
    view7f0a00ab = null;
  }
}
