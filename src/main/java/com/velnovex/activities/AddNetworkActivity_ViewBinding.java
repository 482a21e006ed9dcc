/*
 * Looks up each required view in the source hierarchy, casts it to its declared type and stores it
 * on the activity's fields. The up, save and cancel buttons also get debouncing click listeners,
 * and all three forward to the one onViewClicked handler, which must tell the buttons apart by the
 * view it receives. Those three views are also kept in this binding's own fields so that unbind
 * can detach their listeners later. unbind works once only: it clears the target reference first,
 * then nulls every bound field on the activity and removes the three listeners.
 */
package com.velnovex.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;
import com.velnovex.widgets.VelnovexEditText;
import com.velnovex.widgets.VelnovexTextInputLayout;

/**
 * ButterKnife view binding for AddNetworkActivity.
 *
 */
public class AddNetworkActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; null means the bindings are already cleared.
   */
  private AddNetworkActivity target;

  /**
   * Kept only so that unbind can remove this view's click listener. The save and cancel fields
   * below serve the same purpose.
   */
  private View upButtonView;

  private View saveButtonView;

  private View cancelButtonView;

  public AddNetworkActivity_ViewBinding(final AddNetworkActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from the layout, and the description string
    // names the field and method in that error.
    view = Utils.findRequiredView(source, R.id.up_button, "field 'upButton' and method 'onViewClicked'");
    target.upButton = Utils.castView(view, R.id.up_button, "field 'upButton'", ImageButton.class);
    upButtonView = view;
    // ButterKnife's debouncing listener drops a second tap that arrives before the first click has
    // been handled, so a double tap calls onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Views that have no click handler are found and cast in a single call.
    target.editButton = Utils.findRequiredViewAsType(source, R.id.edit_button, "field 'editButton'", ImageButton.class);
    target.schedErrButton = Utils.findRequiredViewAsType(source, R.id.sched_err_button, "field 'schedErrButton'", ImageButton.class);
    target.closeEditingButton = Utils.findRequiredViewAsType(source, R.id.close_editing_button, "field 'closeEditingButton'", ImageButton.class);
    target.mediaPickerButton = Utils.findRequiredViewAsType(source, R.id.media_picker_button, "field 'mediaPickerButton'", ImageButton.class);
    target.titleTextview = Utils.findRequiredViewAsType(source, R.id.title_textview, "field 'titleTextview'", AppCompatTextView.class);
    target.titleEdittext = Utils.findRequiredViewAsType(source, R.id.title_edittext, "field 'titleEdittext'", AppCompatEditText.class);
    target.mIconImageView = Utils.findRequiredViewAsType(source, R.id.icon_imageview, "field 'mIconImageView'", AppCompatImageView.class);
    target.mNameEditText = Utils.findRequiredViewAsType(source, R.id.name_edittext, "field 'mNameEditText'", VelnovexEditText.class);
    target.nameTextinputlayout = Utils.findRequiredViewAsType(source, R.id.name_textinputlayout, "field 'nameTextinputlayout'", VelnovexTextInputLayout.class);
    target.mDescEditText = Utils.findRequiredViewAsType(source, R.id.desc_edittext, "field 'mDescEditText'", VelnovexEditText.class);
    target.descTextinputlayout = Utils.findRequiredViewAsType(source, R.id.desc_textinputlayout, "field 'descTextinputlayout'", VelnovexTextInputLayout.class);
    target.mMessageTextView = Utils.findRequiredViewAsType(source, R.id.message_textview, "field 'mMessageTextView'", TextView.class);
    // Same pattern as the up button: the save view is cast, kept for unbind, and routed to the
    // shared onViewClicked.
    view = Utils.findRequiredView(source, R.id.save_button, "field 'saveButton' and method 'onViewClicked'");
    target.saveButton = Utils.castView(view, R.id.save_button, "field 'saveButton'", Button.class);
    saveButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_button, "field 'cancelButton' and method 'onViewClicked'");
    target.cancelButton = Utils.castView(view, R.id.cancel_button, "field 'cancelButton'", Button.class);
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.llRoot = Utils.findRequiredViewAsType(source, R.id.ll_root, "field 'llRoot'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    AddNetworkActivity target = this.target;
    // A second unbind call fails here instead of nulling fields on a released activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields are touched, so the guard above trips on any
    // later call.
    this.target = null;

    target.upButton = null;
    target.editButton = null;
    target.schedErrButton = null;
    target.closeEditingButton = null;
    target.mediaPickerButton = null;
    target.titleTextview = null;
    target.titleEdittext = null;
    target.mIconImageView = null;
    target.mNameEditText = null;
    target.nameTextinputlayout = null;
    target.mDescEditText = null;
    target.descTextinputlayout = null;
    target.mMessageTextView = null;
    target.saveButton = null;
    target.cancelButton = null;
    target.llRoot = null;

    // Detaching the listeners stops a late tap from calling onViewClicked on an activity whose
    // fields are now null.
    upButtonView.setOnClickListener(null);
    upButtonView = null;
    saveButtonView.setOnClickListener(null);
    saveButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
