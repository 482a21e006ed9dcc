/*
 * Checks under Robolectric that a screen answers a lost network and a regained one with alerts.
 * The landing screen is started, and the test waits until ReachabilityManager reports ready. Cloud
 * then switches the network off and on, and after each switch the test reads the YesNoDialog
 * fragments the screen holds.
 */
package com.velnovex.data;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velnovex.AppHost;
import com.velnovex.activities.LandingPageActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.dialogs.YesNoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The network going and coming back reaches ReachabilityManager, whose NOTIF_OFFLINE and
 * NOTIF_ONLINE broadcasts BaseActivity (every screen of the app) answers with an alert.
 */
@RunWith(RobolectricTestRunner.class)
public class ReachabilityTest {

    /**
     * Collects the "message" argument of every YesNoDialog in the fragment manager's list, in list
     * order. An earlier alert that is still attached is therefore compared ahead of a later one.
     */
    private static List<String> alerts(FragmentActivity activity) {
        List<String> messages = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof YesNoDialog) messages.add(fragment.getArguments().getString("message"));
        }
        return messages;
    }

    @Test
    public void screenTellsWhenTheNetworkGoesAndComesBack() throws Exception {
        AppHost.prepare();
        Cloud.freshReachability();
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) (Class<?>) LandingPageActivity.class;
        LandingPageActivity landing = (LandingPageActivity) AppHost.start(type, new Intent()).get();
        Cloud.await("the backend to be reachable", () -> ReachabilityManager.sharedInstance().isReady());

        // The offline alert is not dismissed, so after the network returns both messages are
        // expected: the offline one first, then the online one.
        Cloud.network(false);
        assertEquals(List.of(landing.getString(R.string.msg_nointernet)), alerts(landing));

        Cloud.network(true);
        assertEquals(List.of(landing.getString(R.string.msg_nointernet), landing.getString(R.string.msg_internet)), alerts(landing));
    }
}
