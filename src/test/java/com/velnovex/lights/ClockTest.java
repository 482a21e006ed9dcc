/*
 * Checks the More screen's two clock items from end to end. Each test builds a Home with groups
 * and devices on the backend and bulbs in its network, then logs in and opens More through the
 * drawer. Sync current time is tapped as a row. Check clock is run through CheckClock.onItemClick
 * on the same screen and confirmed with the dialog's yes button. Results are read from the bulbs'
 * own state, from what the gateway receives, or from the dialog messages that Home.dialogs
 * collects.
 */
package com.velnovex.lights;

import static org.junit.Assert.*;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.models.more.CheckClock;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The More screen's clock items: Sync current time, and Check clock (an installer item: the user
 * app leaves it out of the list, so the test taps it as the list's adapter would, on the same
 * More screen).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class ClockTest {

    private Home home;

    @After
    public void leave() {
        // Runs after every test, failed ones too, so the next test starts with none of this one's
        // screens, links or gateway. home stays null when set-up threw before it was assigned.
        if (home != null) home.close();
    }

    // Opens the drawer's More entry on the dashboard and returns the activity that tap started.
    // The cast gives the FragmentActivity that Home.dialogs and Home.dialogButton search for
    // YesNoDialog fragments.
    private FragmentActivity more(Activity dashboard) {
        Home.drawer(dashboard, dashboard.getString(R.string.tab_name_more));
        return (FragmentActivity) Home.follow(dashboard);
    }

    @Test
    public void syncCurrentTimeSetsTheBulbsClocksAndCheckClockAsksThemOverBluetooth() throws Exception {
        home = Home.signedUp();
        String kitchen = home.group(3, "Kitchen", "FF000000");
        home.device(kitchen, 5, "Lamp A", "C0:FF:EE:00:00:01", 65);
        home.device(kitchen, 6, "Lamp B", "C0:FF:EE:00:00:02", 65);
        BulbMeshStandIn.Bulb a = home.bulb("C0:FF:EE:00:00:01", 5, 3);
        BulbMeshStandIn.Bulb b = home.bulb("C0:FF:EE:00:00:02", 6, 3);
        Activity dashboard = home.logIn();
        // Nothing touches the bulbs' clocks until the SDK reports a connection, bounded at 10 s.
        Home.until(() -> VelnovexSDK.sharedManager().isSDKConnected(), 10000);
        Home.run(300);
        // Lamp B's clock has drifted an hour behind.
        b.clockSeconds = System.currentTimeMillis() / 1000 - 3600;
        b.clockSetAtMillis = System.currentTimeMillis();
        // The blink count before the sync, so the wait below accepts only blinks that come after
        // it.
        int blinks = b.blinks;

        FragmentActivity more = more(dashboard);
        Home.click(Home.row(more.findViewById(R.id.items_recyclerview), more.getString(R.string.sync_current_time)));
        // Advances the main looper's clock 4.5 s in 90 steps of 50 ms, about half a second of real
        // time, for the app's own timers. The wait that follows allows 2 whole seconds between
        // Lamp B's clock and the phone's.
        Home.pass(4500);
        // Lamp B runs on the phone's time again, and the lights blink once it is sent.
        Home.until(() -> Math.abs(System.currentTimeMillis() / 1000 - b.clock()) <= 2 && b.blinks > blinks, 3000);
        assertTrue(Home.dialogs(more).toString(), Home.dialogs(more).contains("Your device(s) will blink if their time is in sync."));

        // Whole seconds taken before Check clock starts, so a lastRtcCheck at or after this value
        // can only come from this check.
        long before = System.currentTimeMillis() / 1000;
        new CheckClock(29, R.string.alert_check_clock, 0).onItemClick(more);
        Home.run(50);
        Home.click(Home.dialogButton(more, more.getString(R.string.alert_button_yes)));
        Home.until(() -> a.lastRtcCheck >= before && b.lastRtcCheck >= before, 3000);
        assertTrue(Home.dialogs(more).toString(), Home.dialogs(more).contains(more.getString(R.string.alert_msg_check_clock)));
    }

    @Test
    public void withNoLightInReachSyncCurrentTimeTellsTheUser() throws Exception {
        home = Home.signedUp();   // the network's lamp is not near the phone
        String kitchen = home.group(3, "Kitchen", "FF000000");
        home.device(kitchen, 5, "Lamp A", "C0:FF:EE:00:00:01", 65);
        Activity dashboard = home.logIn();

        FragmentActivity more = more(dashboard);
        Home.click(Home.row(more.findViewById(R.id.items_recyclerview), more.getString(R.string.sync_current_time)));
        Home.run(50);
        // The list's toString must be exactly this one bracketed message, so no other dialog may
        // be open either.
        assertEquals("[At least one device needs to be connected, please try again later.]", Home.dialogs(more).toString());
    }

    @Test
    public void checkClockReachesTheGateway() throws Exception {
        home = Home.signedUpWithGateway();
        home.gatewayGroup(100, 53);
        String kitchen = home.group(3, "Kitchen", "FF000000");
        home.device(kitchen, 5, "Lamp A", "C0:FF:EE:00:00:01", 65);
        home.bulb("C0:FF:EE:00:00:01", 5, 3);
        Activity dashboard = home.logIn();
        // Both sides must see the link: the app's socket is connected and the gateway has accepted
        // a client.
        Home.until(() -> SocketManager.sharedManager().isSocketConnected() && home.gateway.hasClient(), 10000);

        FragmentActivity more = more(dashboard);
        // Taken before the confirmation. The unix_t in the payload must lie within 2 s of it.
        long before = System.currentTimeMillis() / 1000;
        new CheckClock(29, R.string.alert_check_clock, 0).onItemClick(more);
        Home.run(50);
        Home.click(Home.dialogButton(more, more.getString(R.string.alert_button_yes)));
        JsonObject check = home.gateway.await(m -> m.toString().contains("CHECK_RTC"), 3000);
        assertNotNull(String.valueOf(home.gateway.received), check);
        JsonObject payload = check.getAsJsonObject("payload");
        assertEquals("65535", payload.get("gid").getAsString());
        // networkKey is the value start() read from the backend, and the payload carries it as a
        // string.
        assertEquals(String.valueOf(home.networkKey), payload.get("networkKey").getAsString());
        assertTrue(payload.toString(), Math.abs(payload.get("unix_t").getAsLong() - before) <= 2);
    }
}
