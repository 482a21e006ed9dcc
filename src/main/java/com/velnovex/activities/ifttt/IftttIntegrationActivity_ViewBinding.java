/*
 * Connects the IFTTT integration activity's fields to its layout and forwards taps on four views
 * to the activity's onViewClicked, which receives the tapped View and must tell the views apart by
 * it. Every lookup is required, so the constructor fails at once if the layout lacks an id or
 * holds a view of another type. The clickable views are kept so unbind can remove their listeners,
 * and a second call to unbind throws.
 */
package com.velnovex.activities.ifttt;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

/**
 * Binds the IFTTT integration views and routes taps on next, change email, up and manage
 * subscription to onViewClicked. unbind clears the fields and detaches the listeners.
 */
public class IftttIntegrationActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, and a null here marks the binding as already released.
   */
  private IftttIntegrationActivity target;

  /**
   * These views carry the click listeners and are held so unbind can detach them after it has
   * nulled the typed fields.
   */
  private View btnNextView;
  private View tvChangeIftttEmailView;
  private View upButtonView;
  private View tvManageSubscriptionView;

  public IftttIntegrationActivity_ViewBinding(IftttIntegrationActivity target) {
    // The decor view is the search root, so any id in the activity's window can be found, provided
    // the content view is already set.
    this(target, target.getWindow().getDecorView());
  }

  public IftttIntegrationActivity_ViewBinding(final IftttIntegrationActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException quoting this description if btn_next is
    // absent, and castView then checks that the view is a Button.
    view = Utils.findRequiredView(source, R.id.btn_next, "field 'btnNext' and method 'onViewClicked'");
    target.btnNext = Utils.castView(view, R.id.btn_next, "field 'btnNext'", Button.class);
    btnNextView = view;
    // The listener is debounced: taps that arrive before the main thread has handled the previous
    // one are ignored, so a double tap does not run onViewClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_change_ifttt_email, "field 'tvChangeIftttEmail' and method 'onViewClicked'");
    target.tvChangeIftttEmail = Utils.castView(view, R.id.tv_change_ifttt_email, "field 'tvChangeIftttEmail'", TextView.class);
    tvChangeIftttEmailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The title and the two texts bound at the end are display-only and get no listener.
    target.titleTextview = Utils.findRequiredViewAsType(source, R.id.title_textview, "field 'titleTextview'", AppCompatTextView.class);
    view = Utils.findRequiredView(source, R.id.up_button, "field 'upButton' and method 'onViewClicked'");
    target.upButton = Utils.castView(view, R.id.up_button, "field 'upButton'", ImageButton.class);
    upButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_manage_subscription, "field 'tvManageSubscription' and method 'onViewClicked'");
    target.tvManageSubscription = Utils.castView(view, R.id.tv_manage_subscription, "field 'tvManageSubscription'", TextView.class);
    tvManageSubscriptionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvSubscriptionTime = Utils.findRequiredViewAsType(source, R.id.tv_subscription_time, "field 'tvSubscriptionTime'", TextView.class);
    target.tvMsgFreeTrial = Utils.findRequiredViewAsType(source, R.id.tv_msg_free_trial, "field 'tvMsgFreeTrial'", TextView.class);
  }

  @Override
  public void unbind() {
    IftttIntegrationActivity target = this.target;
    // The first call sets target to null, so any second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnNext = null;
    target.tvChangeIftttEmail = null;
    target.titleTextview = null;
    target.upButton = null;
    target.tvManageSubscription = null;
    target.tvSubscriptionTime = null;
    target.tvMsgFreeTrial = null;

    // Removing each listener drops its captured reference to the activity.
    btnNextView.setOnClickListener(null);
    btnNextView = null;
    tvChangeIftttEmailView.setOnClickListener(null);
    tvChangeIftttEmailView = null;
    upButtonView.setOnClickListener(null);
    upButtonView = null;
    tvManageSubscriptionView.setOnClickListener(null);
    tvManageSubscriptionView = null;
  }
}
