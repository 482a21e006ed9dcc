/*
 * Binds five views of an applet list row, by id, to the fields of
 * IftttAppletAdapter.IftttAppletHolder, and unbind sets those fields back to null. A binding can
 * be cleared only once: the first unbind drops the held target, so a second call throws
 * IllegalStateException.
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

public class IftttAppletAdapter$IftttAppletHolder_ViewBinding implements Unbinder {
  private IftttAppletAdapter.IftttAppletHolder target;

  @UiThread
  public IftttAppletAdapter$IftttAppletHolder_ViewBinding(IftttAppletAdapter.IftttAppletHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws an exception naming the field if the id is missing or the view
    // is not of the given class.
    target.imgService = Utils.findRequiredViewAsType(source, R.id.img_service, "field 'imgService'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'tvDescription'", TextView.class);
    target.tvActivate = Utils.findRequiredViewAsType(source, R.id.tv_activate, "field 'tvActivate'", TextView.class);
    target.tvDeactivate = Utils.findRequiredViewAsType(source, R.id.tv_deactivate, "field 'tvDeactivate'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IftttAppletAdapter.IftttAppletHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgService = null;
    target.tvName = null;
    target.tvDescription = null;
    target.tvActivate = null;
    target.tvDeactivate = null;
  }
}
