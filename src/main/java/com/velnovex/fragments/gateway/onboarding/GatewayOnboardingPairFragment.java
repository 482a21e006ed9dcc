/*
 * Drives the pairing step of gateway onboarding and shows its progress. tryPairing turns the
 * stored address into a byte-reversed MAC and asks BulbManager to connect. On success it builds a
 * Device and a new Group and asks BulbManager to pair them. A main-thread Handler then runs a
 * configuration check after 5 seconds and the move to the added screen after 10 seconds, while a
 * 30 second timeout shows the retry state. All scheduled work shares that one Handler, so clearing
 * it cancels the timeout, the delayed steps, or everything once the view is destroyed.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnovex.VelnovexApp;
import com.velnovex.activities.GatewayOnboardingActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SettingsManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.FontUtil;

/**
 * Class for the fragment for Gateway Pairing Screen
 * on boarding process.
 */
public class GatewayOnboardingPairFragment extends Fragment implements View.OnClickListener {

    public static String TAG = "GatewayOnboardingPairFragment";

    /**
     * Every delayed step and the timeout are posted here, so one removeCallbacksAndMessages(null)
     * cancels them all together.
     */
    Handler mHandler;

    /**
     * Its visibility doubles as state: while it is shown, a failed connect does not retry on its
     * own.
     */
    Button mTryAgainButton;

    TextView pairingMessageTextView;

    private TextView pairingGatewayTextView;


    /**
     * Mandatory empty constructor.
     */
    public GatewayOnboardingPairFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_gateway_onboarding_pair, container, false);
        // Bound to the main looper so that posted runnables may touch views.
        mHandler = new Handler(Looper.getMainLooper());
        FontUtil.overrideFonts(inflater.getContext(), view);
        SocketManager.sharedManager().setSkippingSocketOn(true);
        pairingGatewayTextView = (TextView) view.findViewById(R.id.pair_gateway_please_wait_message);
        pairingMessageTextView = (TextView) view.findViewById(R.id.pair_gateway_message);
        mTryAgainButton = (Button) view.findViewById(R.id.gateway_try_again);
        mTryAgainButton.setOnClickListener(this);
        // getCompoundDrawables returns left, top, right and bottom, so index 1 is the top drawable
        // from the layout, animated if it is an AnimationDrawable.
        Drawable[] drawableArray = pairingGatewayTextView.getCompoundDrawables();
        if (drawableArray.length > 0 && drawableArray[1] instanceof  AnimationDrawable) {
            ((AnimationDrawable) drawableArray[1]).start();
        }
        ImageView backBtn = (ImageView) view.findViewById(R.id.gateway_pairing_back);
        backBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pairing starts here only when isVisible() reports true; the Try again button is the
        // other caller of tryPairing.
        if (isVisible()) {
            tryPairing();
        }
    }


    /**
     * Swaps from both ends toward the middle in place, and null is ignored. {0x11, 0x22, 0x33}
     * becomes {0x33, 0x22, 0x11}; for odd lengths the middle byte stays put.
     */
    public static void reverse(byte[] array) {
        if (array == null) {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }



    /**
     * Resets the UI to the waiting state and starts one connect attempt for the address in the
     * arguments. With no address, only the UI reset happens and no timeout is posted. Each call
     * posts its own 30 second timeout, so a retry from onFailure adds another timeout rather than
     * replacing the first.
     */
    final void tryPairing() {
        showPairingUI();
        mTryAgainButton.setVisibility(View.INVISIBLE);
        pairingMessageTextView.setText(R.string.please_wait);
        Bundle bundle = getArguments();
        final String connectedAddress = bundle.getString("CONNECTED_GATEWAY_ADDRESS");
        final String gatewayName = bundle.getString("gateway_name");
        Log.i(TAG, "MAC" + connectedAddress);
        if (!TextUtils.isEmpty(connectedAddress)) {
            // getConnectedDevice sees this array before the in-place reversal. connectBulb, the
            // Device, sendGatewayPairInfo and the later lookup all get the reversed order.
            byte[] deviceMac = Device.stringToMacByteArray(connectedAddress);
            BulbManager.sharedInstance().getConnectedDevice(deviceMac);
            reverse(deviceMac);
            BulbManager.sharedInstance().connectBulb(deviceMac, new ServiceAgentCallback() {
                @Override
                public void onSuccess(final Object object) {
                    Log.i(TAG, "OnSuccess.." + object);
                    super.onSuccess(object);
                    final Device device = Device.newDevice();
                    device.setMacAddress(deviceMac);
                    device.setModelNumber(0x57);
                    device.setName(gatewayName + " 1");
                    device.setDescript(connectedAddress);

                    device.setDefaultMacAddress(connectedAddress);
                    // A result of -1 leaves the device's firmware number unchanged.
                    int bleFirmwareNumber = VelnovexSDK.sharedManager().getFirmwareVersionIfAvailable(
                            device.getMacAddress());
                    if (-1 != bleFirmwareNumber) {
                        device.setCurrentFirmwareNumber(bleFirmwareNumber);
                    }

                    final Group group = new Group();
                    group.setGroupID(getUniqueGroupId());
                    group.setLocation("Other");
                    group.setDescript(connectedAddress);
                    group.setName(gatewayName);
                    BulbManager.sharedInstance().pairBulb(device, group,
                            new ServiceAgentCallback() {
                                @Override
                                public void onSuccess(final Object object) {
                                    co.velnovex.logger.Log.i(TAG, "paired");
                                    // Clears every pending runnable, including the 30 second
                                    // timeout, so the retry state cannot appear after pairing
                                    // succeeded.
                                    mHandler.removeCallbacksAndMessages(null);
                                    BulbManager.sharedInstance().sendGatewayPairInfo(deviceMac, false, true);
                                    SharedPrefManager.sharedManager().setSharedData("CURRENT_GATEWAY_DEFAULT_MAC",
                                            connectedAddress);
                                    // The group joins the configuration now; the 5 second check
                                    // below adds the device to it only if the configuration holds
                                    // no device with this MAC.
                                    ConfigurationManager.sharedInstance().configuration.addGroup(
                                            group);
                                    Runnable waitForGatewayConfiguredRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Device d = ConfigurationManager.sharedInstance().configuration.deviceByMacAddress(deviceMac);
                                            if(d == null) {
                                                group.addDevice(device);
                                            }
                                        }
                                    };
                                    mHandler.postDelayed(waitForGatewayConfiguredRunnable, 5000);
                                    Runnable goToGatewayAddedRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // The key joins "delSchedules_" with the current
                                            // configuration UID; a UID of "abc" sets
                                            // "delSchedules_abc" to "1".
                                            String keyMACDelSchedules = "delSchedules_" + ConfigurationManager.sharedInstance().currentConfigUid;
                                            SettingsManager.sharedInstance().setValue(keyMACDelSchedules, "1");
                                            // The MAC and time reach the activity only when it is
                                            // the onboarding activity, but navigation below runs
                                            // either way, and gotoGatewayAdded checks for a
                                            // detached fragment itself.
                                            if (getActivity() instanceof GatewayOnboardingActivity) {
                                                ((GatewayOnboardingActivity) getActivity()).setGatewayMac(device.macAddressString());
                                                VelnovexApp.sharedInstance().setGatewayAddedTimeInMillis(device.macAddressString(), System.currentTimeMillis());
                                            }
                                            gotoGatewayAdded(connectedAddress);
                                        }
                                    };
                                    // Posted 10 seconds after success, so it runs 5 seconds after
                                    // the configuration check.
                                    mHandler.postDelayed(goToGatewayAddedRunnable, 10000);

                                }

                                @Override
                                public void onFailure(final Exception e) {
                                    // Clears the timeout, then posts the retry state through the
                                    // Handler so the view changes run on the main looper.
                                    mHandler.removeCallbacksAndMessages(null);
                                    Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            stopSearchingUI();
                                            pairingMessageTextView.setText("Couldn't pair gateway, please try again");
                                            mTryAgainButton.setVisibility(View.VISIBLE);
                                        }
                                    };
                                    mHandler.post(r);
                                }
                            });
                }

                @Override
                public void onFailure(final Exception e) {
                    Log.i(TAG, "onFailure.." + e);
                    super.onFailure(e);
                    // Retries at once unless the retry button is already shown, or the message is
                    // a substring of this pending-connect text; a null message retries, while an
                    // empty one does not.
                    if ((e.getMessage() == null || !"Already has pending connect request velnovex".contains(e.getMessage())) && mTryAgainButton.getVisibility() != View.VISIBLE)  {
                        tryPairing();
                    }
                }
            });


            mHandler.postDelayed(() -> showSearchTimedOutUi(), 30 * 1000);
        }
    }

    private void showSearchTimedOutUi() {
        co.velnovex.logger.Log.i(TAG, "logs:: showing");
        stopSearchingUI();
        pairingMessageTextView.setText("Couldn't pair gateway, please try again");
        mTryAgainButton.setVisibility(View.VISIBLE);
    }

    /**
     * Starts at a random value from 0xFF00 to 0xFF00 + 214 and counts up past any ID already used.
     * Starting at 0xFF05 with 0xFF05 and 0xFF06 taken, it returns 0xFF07. If every value up to
     * 0xFFFE is taken, it returns 0x309.
     */
    final int getUniqueGroupId() {
        int proposedGroupID = (int) (0xFF00 + Math.random() * 215);

        while (proposedGroupID > 0 & proposedGroupID < 0xFFFF) {
            boolean success = true;
            for (Group group : ConfigurationManager.sharedInstance().configuration.groups) {
                if (group.getGroupID() == proposedGroupID) {
                    success = false;
                }
            }
            if (success) {
                return proposedGroupID;
            }
            proposedGroupID++;
        }
        // No more groups available
        return 0x309;
    }



    private void showPairingUI() {
        // Sets the progress drawable on top again and starts it; stopSearchingUI only stops its
        // animation and leaves it in place.
        pairingGatewayTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.web_progress_bar, 0, 0);
        Drawable[] drawables = pairingGatewayTextView.getCompoundDrawables();
        if(drawables.length > 0 && drawables[1] instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawables[1];
            animationDrawable.start();
        }
    }


    final void stopSearchingUI() {
        Drawable[] drawables = pairingGatewayTextView.getCompoundDrawables();
        if(drawables.length > 0 && drawables[1] instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawables[1];
            animationDrawable.stop();
        }
    }



    final void gotoGatewayAdded(final String connectedAddress) {
        // Skip when the fragment is no longer attached to an activity
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // Writes into this fragment's own argument Bundle, which still holds "gateway_name",
            // and hands that Bundle to the added screen.
            Bundle args = getArguments();
            args.putString("CONNECTED_GATEWAY_ADDRESS",
                    connectedAddress);
            Fragment fragment = new GatewayAddedFragment();
            fragment.setArguments(args);
            // Pops this pairing entry first, unless state is already saved, so Back from the added
            // screen does not return here. Both the pop and the replace run in executePendingTransactions.
            if (!fragmentManager.isStateSaved()) {
                fragmentManager.popBackStack();
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(
                    R.id.fragment_container,
                    fragment,
                    GatewayAddedFragment.TAG);
            fragmentTransaction.addToBackStack(GatewayAddedFragment.TAG);
            // Commits instead of throwing when state is already saved, since this can run from the
            // 10 second delayed runnable.
            fragmentTransaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.gateway_pairing_back:
                getActivity().onBackPressed();
                break;
            case R.id.gateway_try_again:
                // Starts a fresh attempt, which hides this button again and posts a new timeout.
                tryPairing();
                break;
            default:
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the timeout and the delayed pairing steps so that none of them touches views
        // after the view is gone.
        mHandler.removeCallbacksAndMessages(null);
        Log.i("GatewayChecking", !VelnovexApp.sharedInstance().isBleModeOn() + " " + SocketManager.sharedManager().isGatewayConfigured()
        );
    }
}
