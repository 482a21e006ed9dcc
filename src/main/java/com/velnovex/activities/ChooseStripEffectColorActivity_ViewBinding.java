/*
 * Looks up each of the colour picker's views in a root view and assigns it to the activity's
 * field. A required view that is missing, or of another type, fails with a message naming the
 * field. Four buttons also get a debouncing click listener that forwards the tapped view to
 * onViewClicked. Those four views are kept here so unbind can detach their listeners after
 * clearing the activity's fields. unbind works once: a second call throws because target is
 * already null.
 */
package com.velnovex.activities;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;
import com.velnovex.widgets.CenteredLeftDrawableButton;

/**
 * Binds the colour picker's views and routes taps on the replace, add, remove and up buttons to
 * onViewClicked. unbind clears the fields and detaches the listeners.
 */
public class ChooseStripEffectColorActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled; set to null by unbind, which is how a repeated unbind is
   * detected.
   */
  private ChooseStripEffectColorActivity target;

  /**
   * The clickable views, held separately because unbind clears the target's fields before it
   * removes the listeners.
   */
  private View btnAddView;
  private View btnRemoveView;
  private View btnReplaceView;
  private View upButtonView;

  public ChooseStripEffectColorActivity_ViewBinding(ChooseStripEffectColorActivity target) {
    // Binding an activity uses its window's decor view as the root, so setContentView must already
    // have run.
    this(target, target.getWindow().getDecorView());
  }

  public ChooseStripEffectColorActivity_ViewBinding(final ChooseStripEffectColorActivity target, View source) {
    this.target = target;

    // Reused for each clickable view: it is found untyped first so the listener can be set on it,
    // then cast into the target's field.
    View view;
    target.bottomControlsLayout = Utils.findRequiredViewAsType(source, R.id.bottom_controls_layout, "field 'bottomControlsLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_add, "field 'btnAdd' and method 'onViewClicked'");
    target.btnAdd = Utils.castView(view, R.id.btn_add, "field 'btnAdd'", CenteredLeftDrawableButton.class);
    btnAddView = view;
    // DebouncingOnClickListener ignores a tap that follows another too closely, so a double tap
    // does not run onViewClicked twice. All four buttons share that one handler, which tells them
    // apart by the view passed in.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_remove, "field 'btnRemove' and method 'onViewClicked'");
    target.btnRemove = Utils.castView(view, R.id.btn_remove, "field 'btnRemove'", CenteredLeftDrawableButton.class);
    btnRemoveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_replace, "field 'btnReplace' and method 'onViewClicked'");
    target.btnReplace = Utils.castView(view, R.id.btn_replace, "field 'btnReplace'", CenteredLeftDrawableButton.class);
    btnReplaceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.buttonsLayout = Utils.findRequiredViewAsType(source, R.id.buttons_layout, "field 'buttonsLayout'", LinearLayout.class);
    target.colorPaletteImageview = Utils.findRequiredViewAsType(source, R.id.color_palette_imageview, "field 'colorPaletteImageview'", ImageView.class);
    target.colorPointerImageview = Utils.findRequiredViewAsType(source, R.id.color_pointer_imageview, "field 'colorPointerImageview'", ImageView.class);
    target.mRecentSwatchesRecyclerView = Utils.findRequiredViewAsType(source, R.id.recent_swatches_recycler_view, "field 'mRecentSwatchesRecyclerView'", RecyclerView.class);
    target.rootView = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'rootView'", RelativeLayout.class);
    target.seperatorView = Utils.findRequiredViewAsType(source, R.id.seperator_view, "field 'seperatorView'", LinearLayout.class);
    target.thumbLayout = Utils.findRequiredViewAsType(source, R.id.thumb_layout, "field 'thumbLayout'", RelativeLayout.class);
    target.thumbTextview = Utils.findRequiredViewAsType(source, R.id.thumb_textview, "field 'thumbTextview'", TextView.class);
    target.titleBar = Utils.findRequiredViewAsType(source, R.id.title_bar, "field 'titleBar'", LinearLayout.class);
    target.titleTextview = Utils.findRequiredViewAsType(source, R.id.title_textview, "field 'titleTextview'", AppCompatTextView.class);
    target.typeItextview = Utils.findRequiredViewAsType(source, R.id.type_itextview, "field 'typeItextview'", TextView.class);
    view = Utils.findRequiredView(source, R.id.up_button, "field 'upButton' and method 'onViewClicked'");
    target.upButton = Utils.castView(view, R.id.up_button, "field 'upButton'", ImageButton.class);
    upButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Bound as a plain View, so no cast and no type check are made.
    target.whiteLayerForSaturation = Utils.findRequiredView(source, R.id.white_layer_for_saturation, "field 'whiteLayerForSaturation'");
  }

  @Override
  public void unbind() {
    ChooseStripEffectColorActivity target = this.target;
    // Stops a second unbind, which would otherwise fail later on the null listener fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the activity's references to the views, and any later use of them
    // fails at once with a null reference.
    target.bottomControlsLayout = null;
    target.btnAdd = null;
    target.btnRemove = null;
    target.btnReplace = null;
    target.buttonsLayout = null;
    target.colorPaletteImageview = null;
    target.colorPointerImageview = null;
    target.mRecentSwatchesRecyclerView = null;
    target.rootView = null;
    target.seperatorView = null;
    target.thumbLayout = null;
    target.thumbTextview = null;
    target.titleBar = null;
    target.titleTextview = null;
    target.typeItextview = null;
    target.upButton = null;
    target.whiteLayerForSaturation = null;

    // Detaching the listeners drops their references to target, which the anonymous classes hold.
    btnAddView.setOnClickListener(null);
    btnAddView = null;
    btnRemoveView.setOnClickListener(null);
    btnRemoveView = null;
    btnReplaceView.setOnClickListener(null);
    btnReplaceView = null;
    upButtonView.setOnClickListener(null);
    upButtonView = null;
  }
}
