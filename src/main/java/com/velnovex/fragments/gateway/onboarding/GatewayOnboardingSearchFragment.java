/*
 * Runs the gateway search step of onboarding. On view creation it turns back on any devices in the
 * found list, starts a progress animation, registers a local broadcast receiver for
 * "NOTIF_UNPAIRED_LIGHT_LINK_SEEN", starts the bulb manager with the configuration's network key
 * and arms a ten-second timeout. If the broadcast arrives first, the timeout is cancelled, pairing
 * info is sent for the reported address and the screen is replaced by GatewayFoundFragment. If the
 * timeout fires first, the UI switches to a "no gateway found" state whose search-again button
 * restarts the bulb manager and the timer. Timer callbacks reach the views only through the
 * fragment's Handler.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GatewayOnboardingSearchFragment extends Fragment implements View.OnClickListener {

    /**
     * Created lazily on the first search and reused after that. It is unregistered after the first
     * matching broadcast and again in onDestroyView.
     */
    private BroadcastReceiver receiver;
    private TextView searchingGatewayTextView;
    private TextView tvSearchTitle;
    private Button searchAgain;
    private Handler handler;
    /**
     * Holds the most recently scheduled timeout so the broadcast handler and onDestroy can cancel
     * it. Each scheduleTimer call replaces it, so a task from an earlier search is no longer
     * referenced here.
     */
    private TimerTask currentTask;
    /**
     * Each device in this list has its bulb turned on again when a search starts, and then the
     * list is cleared.
     */
    private ArrayList<Device> foundGateway = new ArrayList();

    public GatewayOnboardingSearchFragment() {
        // A Handler built without a Looper binds to the looper of the thread that constructs the
        // fragment. The timer thread posts UI updates here.
        this.handler = new Handler();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gateway_onboarding_search, container, false);
        FontUtil.overrideFonts(inflater.getContext(), v);
        Context context = v.getContext();
        this.searchingGatewayTextView = (TextView) v.findViewById(R.id.search_gateway_message);
        tvSearchTitle = v.findViewById(R.id.tv_search_title);
        this.searchAgain = (Button) v.findViewById(R.id.search_gateway_search_again);
        this.searchAgain.setOnClickListener(this);
        SocketManager.sharedManager().setSkippingSocketOn(true);
        ((ImageView) v.findViewById(R.id.gateway_search_back)).setOnClickListener(this);
        return v;
    }

    private void setSearchingUI() {
        tvSearchTitle.setText(getString(R.string.searching_gateway));
        tvSearchTitle.setTextColor(getResources().getColor(R.color.whiteWithOpacity, null));
        searchAgain.setVisibility(View.GONE);
        searchingGatewayTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.web_progress_bar, 0, 0);
        // getCompoundDrawables returns left, top, right and bottom in that order, so index 1 is
        // the top drawable set just above. It animates only if that drawable is an
        // AnimationDrawable.
        Drawable[] drawables = searchingGatewayTextView.getCompoundDrawables();
        if (drawables.length > 0) {
            Object obj = drawables[1];
            if (obj instanceof AnimationDrawable) {
                AnimationDrawable animationDrawable = (AnimationDrawable) obj;
                animationDrawable.start();
            }
        }
    }

    /**
     * Timeout state: this replaces the animated top drawable with a static one, colours the title
     * as an error and reveals the search-again button.
     */
    private void stopSearchingUI() {
        searchAgain.setVisibility(View.VISIBLE);
        tvSearchTitle.setTextColor(getResources().getColor(R.color.editTextErrorColor, null));
        searchingGatewayTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.searching_ilumis, 0, 0);
        tvSearchTitle.setText(getString(R.string.no_gateway_found));
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startSearchingForGateway();
    }

    private void startSearchingForGateway() {
        Log.d("GatewayOnboardingSearchFragment", "startSearchingForGateway");
        // Devices left over from a previous search are turned back on before the list is emptied.
        for (Device bulb : this.foundGateway) {
            BulbManager.sharedInstance().turnOnBulb(bulb);
        }
        this.foundGateway.clear();
        // Drops any stopSearchingUI posts that an earlier timer has already queued, so they cannot
        // flip a fresh search to the failed state. A Timer task that has not yet fired is not
        // affected.
        this.handler.removeCallbacksAndMessages(null);
        showSearchingUI();
        if (this.receiver == null) {
            this.receiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    Log.d("GatewayOnboardingSearchFragment", "Received broadcast");
                    String extra = intent.getStringExtra("data");
                    // Only this action leads to navigation. The "data" extra is taken as the
                    // gateway's address string.
                    if ("NOTIF_UNPAIRED_LIGHT_LINK_SEEN".equals(intent.getAction())) {
                        if (GatewayOnboardingSearchFragment.this.currentTask != null) {
                            GatewayOnboardingSearchFragment.this.currentTask.cancel();
                        }
                        GatewayOnboardingSearchFragment.this.gotoGatewayFound(extra);
                        // Unregistering after the first match keeps a second broadcast from
                        // starting another pair-and-navigate sequence.
                        LocalBroadcastManager.getInstance(GatewayOnboardingSearchFragment.this.searchingGatewayTextView.getContext()).unregisterReceiver(GatewayOnboardingSearchFragment.this.receiver);
                    }
                }
            };
        }
        LocalBroadcastManager.getInstance(this.searchingGatewayTextView.getContext()).registerReceiver(this.receiver, new IntentFilter("NOTIF_UNPAIRED_LIGHT_LINK_SEEN"));
        startSearchingGateway();
    }

    /**
     * Search-again calls this directly. It re-arms the timer and restarts the bulb manager, but it
     * does not touch the receiver, the handler queue or the found list.
     */
    private void startSearchingGateway() {
        setSearchingUI();
        scheduleTimer();
        BulbManager sharedInstance = BulbManager.sharedInstance();
        sharedInstance.startBulbManagerWithNetworkKey(ConfigurationManager.sharedInstance().configuration.networkKey);
    }

    /**
     * Runs only while the fragment is attached. The address string is converted to MAC bytes,
     * passed through GatewayOnboardingPairFragment.reverse and sent as pair info with both flags
     * false. The current back-stack entry is then popped, and GatewayFoundFragment replaces the
     * container with the address in its arguments.
     */
    private void gotoGatewayFound(String foundAddress) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            byte[] macAddress = Device.stringToMacByteArray(foundAddress);
            GatewayOnboardingPairFragment.reverse(macAddress);
            BulbManager.sharedInstance().sendGatewayPairInfo(macAddress, false, false);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment targetFragment = new GatewayFoundFragment();
            Bundle arguments = new Bundle();
            arguments.putString("CONNECTED_GATEWAY_ADDRESS", foundAddress);
            targetFragment.setArguments(arguments);
            // popBackStack throws IllegalStateException once state is saved, so it is skipped
            // then. commitAllowingStateLoss lets the replacement go through in either case.
            if (!fragmentManager.isStateSaved()) {
                fragmentManager.popBackStack();
            }
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, targetFragment, GatewayFoundFragment.TAG);
            transaction.addToBackStack(GatewayFoundFragment.TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gateway_search_back:
                getActivity().onBackPressed();
                break;
            case R.id.search_gateway_search_again:
                startSearchingGateway();
                break;
        }
    }

    private void showSearchingUI() {
        this.searchingGatewayTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.web_progress_bar, 0, 0);
        Drawable[] drawables = this.searchingGatewayTextView.getCompoundDrawables();
        if (drawables.length > 0) {
            Object obj = drawables[1];
            if (obj instanceof AnimationDrawable) {
                AnimationDrawable animationDrawable = (AnimationDrawable) obj;
                animationDrawable.start();
            }
        }
    }

    private void scheduleTimer() {
        // Fires once after 10000 ms, which is 10 seconds, on the Timer's own background thread.
        new Timer().schedule(getTimerTask(), 10000);
    }

    private TimerTask getTimerTask() {
        this.currentTask = new TimerTask() {
            @Override
            public void run() {
                // run executes off the main thread, so the view change is posted to the handler.
                GatewayOnboardingSearchFragment.this.handler.post(() -> GatewayOnboardingSearchFragment.this.stopSearchingUI());
            }
        };
        return this.currentTask;
    }

    @Override
    public void onDestroyView() {
        if (this.receiver != null) {
            // The context is taken from a view that is still held at this point, because this runs
            // before super.onDestroyView.
            LocalBroadcastManager.getInstance(this.searchingGatewayTextView.getContext()).unregisterReceiver(this.receiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending timeout so it cannot post stopSearchingUI after the fragment is
        // destroyed.
        if (currentTask != null) {
            currentTask.cancel();
        }
    }
}
