/*
 * Connects the effect-details activity's fields to the views in its layout and forwards taps from
 * six views to the activity's single onViewClicked handler, which receives the tapped View and
 * must tell the views apart by it. The constructor must run after the content view is set, because
 * every lookup is required and fails at once if an id is missing or has the wrong type. Each
 * clickable view is kept in its own field so unbind can remove its listener, and unbind may run
 * only once.
 */
package com.velnovex.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;
import com.velnovex.widgets.CenteredLeftDrawableButton;

/**
 * Binds the effect detail views and routes taps on the up, apply, preview, edit-colour and
 * effect-swatch buttons to onViewClicked. unbind clears the fields and detaches the listeners.
 */
public class StripEffectDetailsActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, and a null here marks the binding as already released.
   */
  private StripEffectDetailsActivity target;

  /**
   * These raw views carry the click listeners and are held apart from the typed activity fields,
   * so unbind can still detach the listeners after it has nulled those fields.
   */
  private View upButtonView;
  private View btnPreviewView;
  private View btnApplyView;
  private View btnEditColorView;
  private View btnPreviewEffectView;
  /**
   * The swatch view has no field on the activity, so this is the only reference to it.
   */
  private View btnEffectSwatchView;

  public StripEffectDetailsActivity_ViewBinding(StripEffectDetailsActivity target) {
    // The window's decor view is the search root, so any id anywhere in the activity's window can
    // be found.
    this(target, target.getWindow().getDecorView());
  }

  public StripEffectDetailsActivity_ViewBinding(final StripEffectDetailsActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws IllegalStateException quoting the field description if the id
    // is absent or the view is not an AppCompatTextView.
    target.titleTextview = Utils.findRequiredViewAsType(source, R.id.title_tv, "field 'titleTextview'", AppCompatTextView.class);
    view = Utils.findRequiredView(source, R.id.up_button, "field 'upButton' and method 'onViewClicked'");
    target.upButton = Utils.castView(view, R.id.up_button, "field 'upButton'", ImageButton.class);
    upButtonView = view;
    // DebouncingOnClickListener ignores further taps until the main thread has handled the current
    // one, so a double tap reaches onViewClicked only once, and p0 is the tapped view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_preview, "field 'btnPreview' and method 'onViewClicked'");
    // btnPreview (btn_preview) and mBtnPreview (btn_preview_effect) are different views that share
    // one handler, so onViewClicked must compare their ids.
    target.btnPreview = Utils.castView(view, R.id.btn_preview, "field 'btnPreview'", CenteredLeftDrawableButton.class);
    btnPreviewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_apply, "field 'btnApply' and method 'onViewClicked'");
    target.btnApply = Utils.castView(view, R.id.btn_apply, "field 'btnApply'", CenteredLeftDrawableButton.class);
    btnApplyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.rvColors = Utils.findRequiredViewAsType(source, R.id.rv_colors, "field 'rvColors'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btn_edit_color, "field 'mBtnEditColor' and method 'onViewClicked'");
    target.mBtnEditColor = Utils.castView(view, R.id.btn_edit_color, "field 'mBtnEditColor'", Button.class);
    btnEditColorView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_preview_effect, "field 'mBtnPreview' and method 'onViewClicked'");
    target.mBtnPreview = Utils.castView(view, R.id.btn_preview_effect, "field 'mBtnPreview'", Button.class);
    btnPreviewEffectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvLength = Utils.findRequiredViewAsType(source, R.id.tv_length, "field 'tvLength'", TextView.class);
    target.spinLength = Utils.findRequiredViewAsType(source, R.id.spinner_length, "field 'spinLength'", Spinner.class);
    target.mConnectionView = Utils.findRequiredViewAsType(source, R.id.connection_view, "field 'mConnectionView'", ImageView.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekbar, "field 'seekBar'", SeekBar.class);
    target.bottomButtonsLayout = Utils.findRequiredViewAsType(source, R.id.bottom_buttons_layout, "field 'bottomButtonsLayout'", LinearLayout.class);
    // The swatch is bound for clicks only, which is why its description names just the method.
    view = Utils.findRequiredView(source, R.id.btn_effect_swatch, "method 'onViewClicked'");
    btnEffectSwatchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    StripEffectDetailsActivity target = this.target;
    // The target is cleared right after this check, so a second call always throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the view fields drops the activity's references to its view tree.
    target.titleTextview = null;
    target.upButton = null;
    target.btnPreview = null;
    target.btnApply = null;
    target.rvColors = null;
    target.mBtnEditColor = null;
    target.mBtnPreview = null;
    target.tvLength = null;
    target.spinLength = null;
    target.mConnectionView = null;
    target.seekBar = null;
    target.bottomButtonsLayout = null;

    // Each listener captured the target, so it is removed before the view reference is dropped.
    upButtonView.setOnClickListener(null);
    upButtonView = null;
    btnPreviewView.setOnClickListener(null);
    btnPreviewView = null;
    btnApplyView.setOnClickListener(null);
    btnApplyView = null;
    btnEditColorView.setOnClickListener(null);
    btnEditColorView = null;
    btnPreviewEffectView.setOnClickListener(null);
    btnPreviewEffectView = null;
    btnEffectSwatchView.setOnClickListener(null);
    btnEffectSwatchView = null;
  }
}
