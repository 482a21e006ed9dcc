/*
 * Runs the gateway onboarding connection sequence while showing progress text, then hands off to a
 * summary screen or a failure screen. The chain is a BLE connect, then gateway configuration over
 * BLE, then an internet check over BLE, then discovery of the gateway on the local network and a
 * socket connection to it. Each step retries against the shared attempt counter, with Handler
 * timeouts racing the BulbManager callbacks. BLE mode is switched off for the sequence and
 * restored when it ends or the view is destroyed. Results travel on in the arguments bundle.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.VelnovexNsdManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.SocketDetails;
import com.velnovex.data.serviceagents.ServiceAgentCallback;

public class GatewayOnboardingConnectionFragment extends Fragment {
    public static String TAG = "GatewayOnboardingConnectionFragment";


    private TextView taskTitle;
    private TextView taskMessage;
    /**
     * Retries left for the current step. Steps reset it (3 for the BLE connect, 5 for the local
     * socket), and callbacks and timeouts count it down, moving on once it reaches 0.
     */
    private int attempt = 3;
    Unbinder unbinder;
    private String gatewayMacAddress;
    private int connectionType;
    /**
     * Gateway MAC in reversed byte order, passed to every BulbManager call.
     */
    private byte[] deviceMac;
    /**
     * These outcome flags let goToSummaryPage choose the next screen, and both are copied into the
     * arguments.
     */
    private boolean localConnection = false;
    private boolean internetConnectivity = false;
    /**
     * BLE mode as found on entry, written back by restoreBleModeAndSocket.
     */
    private boolean isBleModeSet = false;

    /**
     * Times out the BLE steps. Every BLE callback clears all pending posts on this handler, which
     * cancels the timeout of the step that just answered.
     */
    private Handler mHandler = new Handler();
    private Handler localHandler = new Handler();
    /**
     * Generation counter for BLE connect attempts: each attempt captures ++connectToken, and
     * whichever runs first, its callback or its timeout, bumps the counter so the other finds a
     * mismatch and returns. For example, an attempt takes token 4 and its 5-second timeout fires
     * first and sets 5, so a late onSuccess carrying 4 is ignored.
     */
    private int connectToken = 0;
    /**
     * True only between switching BLE mode off and restoring it, so the restore runs at most once.
     */
    private boolean bleModeChanged = false;

    public GatewayOnboardingConnectionFragment() {}

    /**
     * The bundle passed in is written to and becomes the new fragment's arguments, so it must not
     * be null.
     */
    public static GatewayOnboardingConnectionFragment getNewInstance(int connectionType, Bundle arguments) {
        GatewayOnboardingConnectionFragment newInstance = new GatewayOnboardingConnectionFragment();
        arguments.putInt("connection_type", connectionType);
        newInstance.setArguments(arguments);
        return newInstance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set here and cleared in onDestroyView, bracketing the life of this view.
        SocketManager.sharedManager().setSkippingSocketOn(true);
        if (getArguments() != null) {
            connectionType = getArguments().getInt("connection_type", 0);
        }
        View view = inflater.inflate(R.layout.fragment_gateway_socket_comm, container, false);
        taskTitle = (TextView) view.findViewById(R.id.socket_conn_task_title);
        taskMessage = (TextView) view.findViewById(R.id.socket_conn_task_message);
        // getCompoundDrawables returns the left, top, right and bottom drawables. The top one is
        // started when it is an animation, so the message shows a running indicator.
        Drawable[] drawables = taskMessage.getCompoundDrawables();
        if (drawables.length > 0) {
            if (drawables[1] instanceof AnimationDrawable) {
                ((AnimationDrawable) drawables[1]).start();
            }
        }
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When the fragment is not visible at this point nothing starts, and BLE mode and
        // bleModeChanged stay untouched.
        if (!isVisible()) {
            return;
        }
        // The current BLE mode is saved and turned off for onboarding. It is restored when the
        // sequence ends or the view is destroyed.
        isBleModeSet = SocketManager.sharedManager().getBleMode();
        SocketManager.sharedManager().setBleModeOn(false);
        bleModeChanged = true;
        gatewayMacAddress = getArguments().getString("CONNECTED_GATEWAY_ADDRESS");
        // Colons are stripped and letters lowercased before the reversal, so at least 12
        // characters must remain or substring throws. For example, AA:BB:CC:DD:EE:FF becomes
        // aabbccddeeff and then ffeeddccbbaa.
        gatewayMacAddress = gatewayMacAddress.toLowerCase().replaceAll(":", "");
        // reverse the byte order of the MAC address
        String triplet = gatewayMacAddress.substring(10, 12);
        triplet += gatewayMacAddress.substring(8, 10);
        triplet += gatewayMacAddress.substring(6, 8);
        triplet += gatewayMacAddress.substring(4, 6);
        triplet += gatewayMacAddress.substring(2, 4);
        triplet += gatewayMacAddress.substring(0, 2);
        gatewayMacAddress = triplet;
        deviceMac = Device.stringToMacByteArray(gatewayMacAddress);
        attempt = 3;
        checkConnectionAndFetchConfig();
    }

    private void checkConnectionAndFetchConfig() {
        // If BulbManager already reports a connection, no connect request or timeout is made and
        // configuration starts at once.
        if (BulbManager.sharedInstance().isDeviceConnected(deviceMac)) {
            Log.i(TAG, "connected.sending configcommand");
            attempt = 3;
            sendConfigCommand();
        } else {
            showUIForConnecting();
            final int token = ++connectToken;
            BulbManager.sharedInstance().connectBulb(deviceMac, new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object object) {
                    super.onSuccess(object);
                    if (token != connectToken) {
                        return;
                    }
                    connectToken++;
                    attempt = 3;
                    mHandler.removeCallbacksAndMessages(null);
                    sendConfigCommand();
                }

                @Override
                public void onFailure(Exception exception) {
                    super.onFailure(exception);
                    // Failures whose message lies inside the pending-request text are ignored,
                    // which leaves that attempt to its 5-second timeout. A null message is always
                    // handled.
                    if (exception.getMessage() == null || !"Already has pending connect request velnovex".contains(exception.getMessage())) {
                        if (token != connectToken) {
                            return;
                        }
                        connectToken++;
                        mHandler.removeCallbacksAndMessages(null);
                        // With attempt starting at 3, the connect is tried four times (3, 2, 1, 0)
                        // before the flow moves to the local connection check, skipping the config
                        // and internet steps.
                        if (attempt == 0) {
                            checkLocalConnection();
                        } else {
                            --attempt;
                            checkConnectionAndFetchConfig();
                        }
                    }
                }
            });

            // The timeout follows the same retry rules as onFailure and is guarded by the same
            // token.
            mHandler.postDelayed(() -> {
                if (token != connectToken) {
                    return;
                }
                connectToken++;
                Log.i(TAG, "handler not connected");
                if (attempt == 0) {
                    checkLocalConnection();
                } else {
                    --attempt;
                    checkConnectionAndFetchConfig();
                }
            }, 5000);
        }
    }

    private void showUIForConnecting() {
        taskTitle.setText("Connecting...");
        taskMessage.setText("Please wait...");
    }

    private void showUIForLocalConnection() {
        taskTitle.setText("Establishing local connection...");
        taskMessage.setText("Please make sure gateway is in range of router");
    }


    private void showUIForFetchingConfiguration() {
        taskTitle.setText("Gateway is fetching configuration");
        taskMessage.setText("In order to use the gateway services, gateway requires latest configuration");
    }

    private void showUIForCheckingInternet() {
        taskTitle.setText("Checking internet connection");
        if (connectionType == 1) {
            taskMessage.setText("Please make sure gateway is in range of router");
        } else {
            taskMessage.setText("Please make sure that ethernet cable is connected to Gateway");
        }
    }

    public void
    sendConfigCommand() {
        Log.i(TAG, "Sending Config");
        showUIForFetchingConfiguration();
        BulbManager.sharedInstance().sendGatewayConfigViaBle(deviceMac, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                Log.i(TAG, "onsuccess config send");
                super.onSuccess(object);
                // Setting attempt to 0 gives checkInternet a single try: its first failure or
                // timeout goes straight to checkLocalConnection.
                attempt = 0;
                mHandler.removeCallbacksAndMessages(null);
                checkInternet();
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                Log.i(TAG, "onfailure config send" + exception.getMessage());
                mHandler.removeCallbacksAndMessages(null);
                // With no attempts left, the configuration is resent and the counter reset to 3.
                // Otherwise one attempt is spent and the sequence moves on to the internet check
                // anyway.
                if (attempt == 0) {
                    sendConfigCommand();
                    attempt = 3;
                } else {
                    --attempt;
                    checkInternet();
                }
            }
        });
        // This timeout carries no token, unlike the connect timeout, so only a callback clearing
        // mHandler cancels it.
        mHandler.postDelayed(() -> {
            if (attempt == 0) {
                attempt = 3;
                sendConfigCommand();
            } else {
                --attempt;
                checkInternet();
            }
        }, 12000);
    }

    private void checkInternet() {
        showUIForCheckingInternet();
        BulbManager.sharedInstance().checkInternetViaBle(deviceMac, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                mHandler.removeCallbacksAndMessages(null);
                // This flag alone makes goToSummaryPage choose the summary, whatever the local
                // socket step later finds.
                internetConnectivity = true;
                Log.i(TAG, "success");
                checkLocalConnection();
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                mHandler.removeCallbacksAndMessages(null);
                if (attempt == 0) {
                    checkLocalConnection();
                } else {
                    --attempt;
                    checkInternet();
                }
            }
        });
        mHandler.postDelayed(() -> {
            if (attempt == 0) {
                checkLocalConnection();
            } else {
                --attempt;
                checkInternet();
            }
        }, 12000);
    }

    private void checkLocalConnection() {
        showUIForLocalConnection();
        // The local step gets its own budget of 5 tries, however many earlier attempts were used.
        attempt = 5;
        Log.w(TAG, "Checking Local Connection.." + attempt);
        // start discovery
        VelnovexNsdManager.sharedManager().startDiscovery();

        // try to connect with gateway
        connectToGateway();

    }

    private void connectToGateway() {
        // Reached when discovery or the socket has missed on every try. localConnection is still
        // false here, so the screen chosen depends only on internetConnectivity.
        if (attempt <= 0) {
            Log.i(TAG, "Showing summary as no gateway connected");
            goToSummaryPage();
            return;
        }

        SocketDetails details = VelnovexNsdManager.sharedManager().getSocketDetailsForMacAddress(gatewayMacAddress);
        if (details == null) {

            Log.w(TAG, "Bonjour service is not discovered, trying in 5 seconds");
            // A separate Handler is used here, so mHandler.removeCallbacksAndMessages does not cancel
            // these retries.
            localHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    --attempt;
                    connectToGateway();
                }
            }, 5000L);
        } else {
            SocketManager.sharedManager().setContext(getContext());
            SocketManager.sharedManager().enableSocket();
            SocketManager.sharedManager().connect(details.ipAddress, details.port, gatewayMacAddress);

            // After 3 seconds the socket state is checked once. A missing connection costs one
            // attempt and repeats the whole lookup and connect.
            localHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "checking after two second.");

                    if (!SocketManager.sharedManager().isSocketConnectionEstablished()) {
                        attempt = attempt - 1;
                        Log.i(TAG, "still not connected" + attempt);
                        connectToGateway();
                    } else {
                        localConnection = true;
                        Log.i(TAG, "socket connected");
                        goToSummaryPage();
                    }
                }
            }, 3000L);
        }
    }

    private void goToSummaryPage() {
        // Either a local socket or internet access counts as success. Only when both are false
        // does the flow go to GatewayLocalConnectionFailedFragment, with connection_type added so
        // that its retry can restart the same kind of connection.
        if (localConnection || internetConnectivity) {

            // BLE mode is restored before the activity check, so it is put back even when the
            // activity is gone.
            restoreBleModeAndSocket();

            if (getActivity() == null || getActivity().getSupportFragmentManager() == null) {
                return;
            }
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // The arguments bundle is changed in place and shared with the next fragment, carrying
            // the gateway address and the two flags forward.
            Bundle bundle = getArguments();
            Log.i(TAG, "internet" + internetConnectivity);
            bundle.putBoolean("local_connection", localConnection);
            bundle.putBoolean("internet_connectivity", internetConnectivity);

            Fragment fragment = new GatewayOnboardingSummary();
            fragment.setArguments(bundle);
            // The pop that removes this screen's entry is skipped once state is saved, and the
            // commit allows state loss, so the hand-off still happens after onSaveInstanceState.
            if (!fragmentManager.isStateSaved()) {
                fragmentManager.popBackStack();
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment, GatewayOnboardingSummary.TAG);
            fragmentTransaction.addToBackStack(GatewayOnboardingSummary.TAG);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            restoreBleModeAndSocket();
            if (getActivity() == null || getActivity().getSupportFragmentManager() == null) {
                return;
            }
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            Bundle bundle = getArguments();
            bundle.putBoolean("local_connection", localConnection);
            bundle.putBoolean("internet_connectivity", internetConnectivity);
            bundle.putInt("connection_type", connectionType);

            Fragment fragment = new GatewayLocalConnectionFailedFragment();
            fragment.setArguments(bundle);
            if (!fragmentManager.isStateSaved()) {
                fragmentManager.popBackStack();
            }

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment, GatewayLocalConnectionFailedFragment.TAG);
            fragmentTransaction.addToBackStack(GatewayLocalConnectionFailedFragment.TAG);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void restoreBleModeAndSocket() {
        // Both goToSummaryPage and onDestroyView call this, and the flag makes the later call do
        // nothing.
        if (!bleModeChanged) {
            return;
        }
        bleModeChanged = false;
        SocketManager.sharedManager().setBleModeOn(isBleModeSet);
        SocketManager.sharedManager().disableSocket();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing both handlers stops pending timeouts and local retries once the view is gone.
        mHandler.removeCallbacksAndMessages(null);
        localHandler.removeCallbacksAndMessages(null);
        restoreBleModeAndSocket();
        SocketManager.sharedManager().setSkippingSocketOn(false);
        unbinder.unbind();
    }

    @OnClick(R.id.gateway_socket_conn_back)
    public void onViewClicked() {
        getActivity().onBackPressed();
    }
}
