/*
 * Finds the activity's required fragment container and assigns it to the container field. unbind
 * clears that field and can run only once: it nulls the target first, so a second call throws.
 */
package com.velnovex.activities;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;

/**
 * ButterKnife view binding for AstroTimerOnboardingActivity.
 *
 */
public class AstroTimerOnboardingActivity_ViewBinding implements Unbinder {
  private AstroTimerOnboardingActivity target;

  public AstroTimerOnboardingActivity_ViewBinding(AstroTimerOnboardingActivity target,
      View source) {
    this.target = target;

    // Throws if the layout lacks fragment_container or if that view is not a FrameLayout.
    target.container = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'container'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    AstroTimerOnboardingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
  }
}
