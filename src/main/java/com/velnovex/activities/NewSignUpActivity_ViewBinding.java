/*
 * Connects NewSignUpActivity to its layout. The constructor looks up the six input views and
 * assigns them to the activity's public fields. It then attaches click listeners that forward taps
 * to onBackPress, onSignUp and onClickTos. unbind reverses all of this once: it clears the fields,
 * detaches the listeners and drops its own references. A second call throws IllegalStateException.
 */
package com.velnovex.activities;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.velnovex.blueroots.R;

public class NewSignUpActivity_ViewBinding implements Unbinder {
  private NewSignUpActivity target;

  /**
   * The clicked views are kept so that unbind can remove their listeners later.
   */
  private View view7f0a01f5;

  private View view7f0a00af;

  private View view7f0a04ab;

  public NewSignUpActivity_ViewBinding(final NewSignUpActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails if the id is absent or the view is of another type. The string
    // names the field in that error.
    target.tilEmail = Utils.findRequiredViewAsType(source, R.id.til_email, "field 'tilEmail'", TextInputLayout.class);
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.et_email, "field 'etEmail'", EditText.class);
    target.tilPassword = Utils.findRequiredViewAsType(source, R.id.til_password, "field 'tilPassword'", TextInputLayout.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", EditText.class);
    target.tilRepeatPassword = Utils.findRequiredViewAsType(source, R.id.til_repeat_password, "field 'tilRepeatPassword'", TextInputLayout.class);
    target.etRepeatPassword = Utils.findRequiredViewAsType(source, R.id.et_repeat_password, "field 'etRepeatPassword'", EditText.class);
    view = Utils.findRequiredView(source, R.id.img_back, "method 'onBackPress'");
    view7f0a01f5 = view;
    // DebouncingOnClickListener ignores clicks that come too soon after a previous one, which
    // limits repeated sign-up submissions from rapid taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackPress();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_signup, "method 'onSignUp'");
    view7f0a00af = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignUp();
      }
    });
    view = Utils.findRequiredView(source, R.id.tos_textview, "method 'onClickTos'");
    view7f0a04ab = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTos();
      }
    });
  }

  @Override
  public void unbind() {
    NewSignUpActivity target = this.target;
    // A null target marks bindings that are already cleared, which makes unbind a one-time call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tilEmail = null;
    target.etEmail = null;
    target.tilPassword = null;
    target.etPassword = null;
    target.tilRepeatPassword = null;
    target.etRepeatPassword = null;

    view7f0a01f5.setOnClickListener(null);
    view7f0a01f5 = null;
    view7f0a00af.setOnClickListener(null);
    view7f0a00af = null;
    view7f0a04ab.setOnClickListener(null);
    view7f0a04ab = null;
  }
}
