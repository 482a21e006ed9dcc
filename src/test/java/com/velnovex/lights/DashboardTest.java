/*
 * Exercises the dashboard's All on, All off and a group's own switch along three paths, chosen by
 * how Home sets up the phone. With signedUp, the app reaches the bulbs over Bluetooth and their
 * state is read back from the mesh. With signedUpWithGateway, it sends GROUP_SET_DEFAULT messages
 * that the gateway records. With a gateway group on the backend but no gateway running, the
 * commands land in the backend's cloud queue. A further test checks that the app's socket drops
 * when the gateway closes its side.
 */
package com.velnovex.lights;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * The home screen's dashboard (NewHomeActivity with NewDashboardFragment): All on / All off and a
 * group's own switch, to the bulbs over Bluetooth, to the gateway over TCP, and to the cloud queue
 * when the gateway can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class DashboardTest {

    private Home home;

    @After
    public void leave() {
        if (home != null) home.close();
    }

    /** The user lets go of a group row's switch at this position (0 off, 2 on; 1 is the middle). */
    static void slide(SeekBar groupSwitch, int position) throws Exception {
        assertTrue("the group's switch is on screen", groupSwitch.isShown());
        groupSwitch.setProgress(position);
        // SeekBar.setProgress never calls onStopTrackingTouch, and the app acts on the release. So
        // the listener is read from SeekBar's private field and called as a lifted finger would
        // call it.
        Field listener = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
        listener.setAccessible(true);
        ((SeekBar.OnSeekBarChangeListener) listener.get(groupSwitch)).onStopTrackingTouch(groupSwitch);
        // 50 ms, real and on the looper, for the app to send what the release asked for.
        Home.run(50);
    }

    @Test
    public void allOnAGroupsSwitchAndAllOffReachTheBulbsOverBluetooth() throws Exception {
        home = Home.signedUp();
        String kitchen = home.group(3, "Kitchen", "FF000000");
        home.device(kitchen, 5, "Lamp A", "C0:FF:EE:00:00:01", 65);
        String hall = home.group(4, "Hall", "00FF0000");
        home.device(hall, 7, "Lamp C", "C0:FF:EE:00:00:03", 65);
        BulbMeshStandIn.Bulb a = home.bulb("C0:FF:EE:00:00:01", 5, 3);
        BulbMeshStandIn.Bulb c = home.bulb("C0:FF:EE:00:00:03", 7, 4);
        Activity dashboard = home.logIn();
        Home.until(() -> VelnovexSDK.sharedManager().isSDKConnected(), 10000);
        View hallRow = Home.row(dashboard.findViewById(R.id.rv_dashboard), "Hall");
        assertEquals("Hall", ((TextView) hallRow.findViewById(R.id.tv_group_name)).getText().toString());
        assertEquals("1 device", ((TextView) hallRow.findViewById(R.id.tv_device_count)).getText().toString());

        Home.click(dashboard.findViewById(R.id.ll_on));
        Home.until(() -> a.on && c.on, 8000);
        // Kitchen's default FF000000 comes out on Lamp A as red 255, green 0, and Hall's 00FF0000
        // comes out on Lamp C as green 255, red 0.
        assertEquals("each group comes on in its own colour", 255, a.red);
        assertEquals(0, a.green);
        assertEquals(255, c.green);
        assertEquals(0, c.red);

        // Position 0 is off. The Hall row is found again by its text in the list as it now stands.
        slide(Home.row(dashboard.findViewById(R.id.rv_dashboard), "Hall").findViewById(R.id.seekbar), 0);
        Home.until(() -> !c.on, 3000);
        // Lamp A is in group 3 and Lamp C in group 4, so Lamp A still being on shows that the Hall
        // switch addressed only its own group.
        assertTrue("only the Hall's switch was moved", a.on);

        Home.click(dashboard.findViewById(R.id.ll_off));
        Home.until(() -> !a.on, 3000);
    }

    @Test
    public void allOnAndAllOffReachTheGatewayOverTcp() throws Exception {
        home = Home.signedUpWithGateway();
        home.gatewayGroup(100, 53);
        String kitchen = home.group(3, "Kitchen", "00FF0000");
        home.device(kitchen, 5, "Lamp A", "C0:FF:EE:00:00:01", 65);
        BulbMeshStandIn.Bulb a = home.bulb("C0:FF:EE:00:00:01", 5, 3);
        Activity dashboard = home.logIn();
        Home.until(() -> SocketManager.sharedManager().isSocketConnected() && home.gateway.hasClient(), 10000);

        Home.click(dashboard.findViewById(R.id.ll_on));
        // Matched on the raw JSON text: the action, plus the quoted gid of Kitchen's group 3. Its
        // colour must then be that group's default.
        JsonObject on = home.gateway.await(m -> m.toString().contains("GROUP_SET_DEFAULT") && m.toString().contains("\"gid\":\"3\""), 3000);
        assertNotNull(String.valueOf(home.gateway.received), on);
        assertEquals("00FF0000", on.getAsJsonObject("payload").get("color").getAsString());
        Home.until(() -> a.on && a.green == 255, 3000);
        // With the phone's SDK not connected, Lamp A turning green can only have come through the
        // gateway.
        assertFalse("the bulbs are reached through the gateway, not by the phone", VelnovexSDK.sharedManager().isSDKConnected());

        Home.click(dashboard.findViewById(R.id.ll_off));
        Home.until(() -> !a.on, 3000);
    }

    @Test
    public void aGatewayThatClosesItsLinkIsLetGoAtOnce() throws Exception {
        home = Home.signedUpWithGateway();
        home.gatewayGroup(100, 53);
        home.logIn();
        Home.until(() -> SocketManager.sharedManager().isSocketConnected() && home.gateway.hasClient(), 10000);

        home.gateway.stop();
        // The app must notice the closed link on its own within 3 s, with no command sent to make
        // it try.
        Home.until(() -> !SocketManager.sharedManager().isSocketConnected(), 3000);
    }

    @Test
    public void withTheGatewayOutOfReachAllOnGoesThroughTheCloudQueue() throws Exception {
        home = Home.signedUp();   // the network has a gateway, but it is not on this phone's network
        home.gatewayGroup(100, 53);
        String kitchen = home.group(3, "Kitchen", "FF000000");
        home.device(kitchen, 5, "Lamp A", "C0:FF:EE:00:00:01", 65);
        BulbMeshStandIn.Bulb a = home.bulb("C0:FF:EE:00:00:01", 5, 3);
        Activity dashboard = home.logIn();

        Home.click(dashboard.findViewById(R.id.ll_on));
        Home.until(() -> {
            try {
                // queued() calls the backend over HTTP and may throw. A failed call counts as not
                // yet queued and is tried again on the next turn of until.
                return home.queued().contains("GROUP_SET_DEFAULT") && home.queued().contains(kitchen);
            } catch (Exception e) {
                return false;
            }
        }, 3000);
        // The queued message sits as a string inside the backend's JSON reply, so its quotes
        // appear escaped with backslashes.
        assertTrue(home.queued(), home.queued().contains("\\\"color\\\":\\\"FF000000\\\""));
        assertTrue("the message says when it expires", home.queued().contains("\\\"expiration\\\""));
        // Lamp A is near the phone, yet it stays off and the SDK stays unconnected: the command
        // went only to the queue.
        assertFalse("nothing goes to the bulbs over Bluetooth", a.on);
        assertFalse(VelnovexSDK.sharedManager().isSDKConnected());
    }
}
