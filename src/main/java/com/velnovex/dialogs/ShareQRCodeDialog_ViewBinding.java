/*
 * Connects ShareQRCodeDialog to its layout. The constructor looks up the email text and the QR
 * image and assigns them to the dialog's fields. It also sends taps on the close and share icons
 * to the dialog's onClick through debouncing listeners. unbind reverses every assignment and may
 * be called only once.
 */
package com.velnovex.dialogs;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class ShareQRCodeDialog_ViewBinding implements Unbinder {
  private ShareQRCodeDialog target;

  /**
   * Keeps the close view so that unbind can remove its click listener.
   */
  private View view7f0a01f7;

  /**
   * Keeps the share view for the same reason.
   */
  private View view7f0a0210;

  public ShareQRCodeDialog_ViewBinding(ShareQRCodeDialog target, View source) {
    this.target = target;

    View view;
    // Throws, naming the field, if the view is missing from the layout or has another type.
    target.tvEmail = Utils.findRequiredViewAsType(source, R.id.tv_email, "field 'tvEmail'", TextView.class);
    target.imgQrCode = Utils.findRequiredViewAsType(source, R.id.img_qr_code, "field 'imgQrCode'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.img_close, "method 'onClick'");
    view7f0a01f7 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_share, "method 'onClick'");
    view7f0a0210 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ShareQRCodeDialog target = this.target;
    // A second unbind finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvEmail = null;
    target.imgQrCode = null;

    view7f0a01f7.setOnClickListener(null);
    view7f0a01f7 = null;
    view7f0a0210.setOnClickListener(null);
    view7f0a0210 = null;
  }
}
