/*
 * Shows a waiting screen while the gateway's internet connection is checked. ButterKnife binds
 * four views, then an animated progress drawable is placed above the message text and started.
 * onDestroyView releases the bindings, after which the view fields are null.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.velnovex.blueroots.R;
import com.velnovex.widgets.CenteredLeftDrawableButton;

public class GatewayCheckingInternetFragment extends Fragment {

    @BindView(R.id.gateway_socket_conn_back)
    ImageView gatewaySocketConnBack;
    @BindView(R.id.socket_conn_task_title)
    TextView socketConnTaskTitle;
    @BindView(R.id.socket_conn_task_message)
    TextView socketConnTaskMessage;
    @BindView(R.id.gateway_intro_next)
    CenteredLeftDrawableButton gatewayIntroNext;
    /**
     * Handle returned by ButterKnife.bind; calling unbind on it nulls the bound fields.
     */
    Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_gateway_checking_internet, container, false);
        unbinder = ButterKnife.bind(this, view);
        showConnectingUI();
        return view;
    }

    private void showConnectingUI() {
        // The second argument is the top slot (start, top, end, bottom); getCompoundDrawables
        // returns left, top, right, bottom, so index 1 below reads back this same top drawable.
        socketConnTaskMessage.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.web_progress_bar, 0, 0);
        Drawable[] drawable = socketConnTaskMessage.getCompoundDrawables();
        // Starts frame playback only when the resource inflated as an AnimationDrawable.
        if (drawable.length > 0 && drawable[1] instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable[1]).start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
