/*
 * Connects an IftttServiceHolder to its row: the constructor finds the icon and name views by ID
 * and stores them in the holder's fields, and unbind clears them again. A second unbind throws
 * because the target is already gone.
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

public class IftttServiceAdapter$IftttServiceHolder_ViewBinding implements Unbinder {
  private IftttServiceAdapter.IftttServiceHolder target;

  @UiThread
  public IftttServiceAdapter$IftttServiceHolder_ViewBinding(IftttServiceAdapter.IftttServiceHolder target,
      View source) {
    this.target = target;

    // Throws if the view is missing or of the wrong type; the quoted field name appears in that
    // error message.
    target.imgService = Utils.findRequiredViewAsType(source, R.id.img_service, "field 'imgService'", ImageView.class);
    target.tvService = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvService'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IftttServiceAdapter.IftttServiceHolder target = this.target;
    // Clearing target first makes any later unbind fail here instead of touching the holder again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgService = null;
    target.tvService = null;
  }
}
