/*
 * Shows the final result of gateway onboarding. It reads the "local_connection" and
 * "internet_connectivity" booleans from the arguments, marks each successful connection with a
 * success icon, and shows "Well done!" unless both are false, in which case it shows "Oops!". The
 * gateway-added time is recorded against the host activity's gateway MAC when the view is created
 * and again on Done or Back. Done sends credentials to the gateway, marks the configuration as
 * sent and finishes the activity with RESULT_OK. isConnectionChangeRequired reports the same
 * both-false condition.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velnovex.VelnovexApp;
import com.velnovex.activities.GatewayOnboardingActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SettingsManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.widgets.CenteredLeftDrawableButton;

public class GatewayOnboardingSummary extends Fragment {

    public static String TAG = GatewayOnboardingSummary.class.getSimpleName();

    private ImageView localConnection;
    private ImageView internetConnection;
    private CenteredLeftDrawableButton done_button;
    private TextView gatewayName;
    private ImageView ivBack;
    private boolean isLocalConnection;
    private boolean isInternetConnected;
    private TextView tvMessage;
    private ImageView imgStatus;
    private TextView tvMessage1;
    private TextView tvMessage2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gateway_added_summary, container, false);
        localConnection = view.findViewById(R.id.local_connection);
        internetConnection = view.findViewById(R.id.internet_connectivity);
        done_button = view.findViewById(R.id.gateway_summary_next);
        gatewayName = view.findViewById(R.id.tv_gateway_name);
        ivBack = view.findViewById(R.id.gateway_intro_back);
        tvMessage = view.findViewById(R.id.tv_local_connection_msg);
        tvMessage1 = view.findViewById(R.id.tv_msg1);
        tvMessage2 = view.findViewById(R.id.tv_msg2);
        imgStatus = view.findViewById(R.id.img_status);

        // The key is per configuration. If any value is stored under "delSchedules_<uid>", gateway
        // schedules are deleted each time this view is created.
        String key = "delSchedules_" + ConfigurationManager.sharedInstance().currentConfigUid;
        if (SettingsManager.sharedInstance().valueExists(key)) {
            SocketManager.sharedManager().deleteGatewaySchedules();

        }

        gatewayName = view.findViewById(R.id.tv_gateway_name);
        ((GatewayOnboardingActivity) getActivity()).getGatewayName();
        gatewayName.setText(getString(R.string.summary));

        return view;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getArguments() must be non-null. Missing keys default to false, which leads to the
        // failure message.
        isLocalConnection = getArguments().getBoolean("local_connection", false);
        isInternetConnected = getArguments().getBoolean("internet_connectivity", false);

        if (localConnection != null) {
            // Only success changes the icon. On failure the layout's default icon stays and the
            // explanatory message is shown instead.
            if (isLocalConnection) {
                localConnection.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_success));
                tvMessage.setVisibility(View.GONE);
            } else {
                tvMessage.setVisibility(View.VISIBLE);
            }
        }

        if (internetConnection != null && isInternetConnected) {
            internetConnection.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_success));
        }

        // Either connection alone is enough for the success text. For example, local true with
        // internet false still shows "Well done!".
        if (!isLocalConnection && !isInternetConnected) {
            tvMessage1.setText("Oops!");
            tvMessage2.setText("Please go back and try again to complete setup.");
            imgStatus.setImageResource(R.drawable.icon_exclaimantion);
        }else{
            tvMessage1.setText("Well done!");
            tvMessage2.setText("You have successfully setup your Gateway.");
            imgStatus.setImageResource(R.drawable.ic_baseline_check_circle_outline_24);
        }

        if (getActivity() instanceof GatewayOnboardingActivity) {
            VelnovexApp.sharedInstance().setGatewayAddedTimeInMillis(((GatewayOnboardingActivity) getActivity()).getGatewayMac(), System.currentTimeMillis());
        }

        done_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof GatewayOnboardingActivity) {
                    VelnovexApp.sharedInstance().setGatewayAddedTimeInMillis(((GatewayOnboardingActivity) getActivity()).getGatewayMac(), System.currentTimeMillis());
                }
                // Credentials are sent and the configuration flag is set before the result is
                // delivered and the activity finishes.
                BulbManager.sharedInstance().sendCredentialToGateway();
                ConfigurationManager.sharedInstance().configuration.setGatewayConfigSend(true);
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof GatewayOnboardingActivity) {
                    VelnovexApp.sharedInstance().setGatewayAddedTimeInMillis(((GatewayOnboardingActivity) getActivity()).getGatewayMac(), System.currentTimeMillis());
                }
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * True exactly when the summary shows the "Oops!" state, meaning neither connection succeeded.
     */
    public boolean isConnectionChangeRequired(){
        return !isLocalConnection && !isInternetConnected;
    }
}
