/*
 * Wires GatewayCheckingInternetFragment's four view fields to views in the inflated layout and
 * clears them again. The constructor looks up and casts each id, and unbind nulls the fields; each
 * instance can be unbound only once.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velnovex.blueroots.R;
import com.velnovex.widgets.CenteredLeftDrawableButton;

public class GatewayCheckingInternetFragment_ViewBinding implements Unbinder {
    private GatewayCheckingInternetFragment target;

    @UiThread
    public GatewayCheckingInternetFragment_ViewBinding(GatewayCheckingInternetFragment target, View source) {
        this.target = target;

        // Throws IllegalStateException naming the field when the id is missing or the view has
        // another type, so the layout and these fields must stay in step.
        target.gatewaySocketConnBack = Utils.findRequiredViewAsType(source, R.id.gateway_socket_conn_back, "field 'gatewaySocketConnBack'", ImageView.class);
        target.socketConnTaskTitle = Utils.findRequiredViewAsType(source, R.id.socket_conn_task_title, "field 'socketConnTaskTitle'", TextView.class);
        target.socketConnTaskMessage = Utils.findRequiredViewAsType(source, R.id.socket_conn_task_message, "field 'socketConnTaskMessage'", TextView.class);
        target.gatewayIntroNext = Utils.findRequiredViewAsType(source, R.id.gateway_intro_next, "field 'gatewayIntroNext'", CenteredLeftDrawableButton.class);
    }

    @Override
    public void unbind() {
        GatewayCheckingInternetFragment target = this.target;
        // A second unbind call throws because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.gatewaySocketConnBack = null;
        target.socketConnTaskTitle = null;
        target.socketConnTaskMessage = null;
        target.gatewayIntroNext = null;
    }
}
