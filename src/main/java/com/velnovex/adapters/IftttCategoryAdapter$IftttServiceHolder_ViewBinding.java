/*
 * Binds the icon and name views of a category row to the fields of
 * IftttCategoryAdapter.IftttServiceHolder. unbind sets them back to null once, and a second unbind
 * throws IllegalStateException.
 */
package com.velnovex.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class IftttCategoryAdapter$IftttServiceHolder_ViewBinding implements Unbinder {
  private IftttCategoryAdapter.IftttServiceHolder target;

  @UiThread
  public IftttCategoryAdapter$IftttServiceHolder_ViewBinding(
      IftttCategoryAdapter.IftttServiceHolder target, View source) {
    this.target = target;

    target.imgService = Utils.findRequiredViewAsType(source, R.id.img_service, "field 'imgService'", ImageView.class);
    // The tvService field is filled from the tv_name id; the lookup throws if that view is missing
    // or is not a TextView.
    target.tvService = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvService'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IftttCategoryAdapter.IftttServiceHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgService = null;
    target.tvService = null;
  }
}
