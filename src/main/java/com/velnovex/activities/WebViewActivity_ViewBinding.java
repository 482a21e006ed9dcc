/*
 * ButterKnife binder for the web screen: it fills the WebView, progress-bar and title fields from
 * the root view and sends debounced clicks on the close button to the activity's onClick. unbind
 * clears the fields and removes that listener, and it may run only once.
 */
package com.velnovex.activities;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

public class WebViewActivity_ViewBinding implements Unbinder {
  private WebViewActivity target;

  /**
   * The close button has no field in the activity, so this reference is the only way unbind can
   * remove its listener.
   */
  private View view7f0a0096;

  public WebViewActivity_ViewBinding(final WebViewActivity target, View source) {
    this.target = target;

    View view;
    target.wbView = Utils.findRequiredViewAsType(source, R.id.wbview, "field 'wbView'", WebView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    // The lookup is required, so a layout without the close button fails here with an error naming
    // the onClick method.
    view = Utils.findRequiredView(source, R.id.btn_close, "method 'onClick'");
    view7f0a0096 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    WebViewActivity target = this.target;
    // A second unbind throws because the target was already cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wbView = null;
    target.progressBar = null;
    target.tvTitle = null;

    view7f0a0096.setOnClickListener(null);
    view7f0a0096 = null;
  }
}
