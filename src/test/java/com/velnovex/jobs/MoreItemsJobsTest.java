package com.velnovex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.Switch;

import com.velnovex.VelnovexApp;
import com.velnovex.activities.GatewayOnboardingActivity;
import com.velnovex.activities.MoreActivity;
import com.velnovex.activities.NewHomeActivity;
import com.velnovex.activities.PendingQueueListActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;
import com.velnovex.standin.GatewayStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The network's "More" items, each clicked on the More list as the user opens it from
 * the home screen's drawer, against stand-in bulbs, gateway and backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class MoreItemsJobsTest {

    @After
    public void close() {
        Home.closeAll();
    }

    @Test
    public void bleSwitchMovesTheNetworkFromBleToTheGatewayWhichGetsTheAccountAndBack() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 65, 5, "C0:FF:EE:00:00:01");
        GatewayStandIn gateway = home.gateway("aabbccddee01");
        try {
            home.logIn();
            // BLE mode is switched on directly before any screen opens, so the switch starts
            // checked and the first click is the move to the gateway.
            SocketManager.sharedManager().setBleModeOn(true);   // as the user left it
            NewHomeActivity start = Home.home();
            // The gateway is reported as discovered before More opens, so when the switch is
            // turned off there is a gateway to connect to.
            Home.discovered(gateway);
            MoreActivity more = Home.more(start);
            Switch ble = more.findViewById(R.id.switch_ble);
            assertTrue(ble.isChecked());

            // Off: the gateway's socket, then (300 ms on, app time) the switch's follow-up sends the gateway the account.
            ble.performClick();
            Home.waitFor("the socket", () -> SocketManager.sharedManager().isSocketConnected() && gateway.hasClient());
            Home.waitFor("the credentials", () -> {
                BleBulbs.idleFor(100);
                return gateway.credentials != null;
            });
            // The account sent to the gateway carries the logged-in user's email under the
            // "username" key.
            assertEquals(home.email, gateway.credentials.get("username").getAsString());
            assertFalse(VelnovexApp.sharedInstance().isBleModeOn());
            assertFalse(SocketManager.sharedManager().shouldUseBle());

            // The second click turns BLE mode back on. Both flags are already set after one idle,
            // but the socket closes only later, hence the wait below.
            ble.performClick();
            Home.idle();
            assertTrue(VelnovexApp.sharedInstance().isBleModeOn());
            assertTrue(SocketManager.sharedManager().shouldUseBle());
            Home.waitFor("the socket closed", () -> {
                BleBulbs.idleFor(100);
                return !SocketManager.sharedManager().isSocketConnected() && !gateway.hasClient();
            });
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void connectGatewayToWifiSendsTheChosenNetworkToTheGatewayInGatewayMode() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 65, 5, "C0:FF:EE:00:00:01");
        GatewayStandIn gateway = home.gateway("570000eeffc0");
        BulbMeshStandIn.Bulb gatewayBle = home.bulbs.add("C0:FF:EE:00:00:57").commissioned(home.networkKey, 900, 900);
        gatewayBle.model = 87;
        ScanResult wifi = new ScanResult();
        wifi.SSID = "HomeNet";
        // The phone's Wi-Fi scan returns only HomeNet, so the onboarding screen lists that one
        // network.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(wifi));
        try {
            home.logIn();
            MoreActivity more = Home.more(Home.home());
            Home.discovered(gateway);
            // The phone must already be on the gateway's socket, the gateway mode the test is
            // about, before the Wi-Fi row is used.
            Home.waitFor("the phone on the gateway's socket", () -> {
                BleBulbs.idleFor(100);
                return SocketManager.sharedManager().isSocketConnected();
            });
            Home.row(more, "Connect gateway to Wi-Fi").performClick();
            GatewayOnboardingActivity screen = Home.next(more, GatewayOnboardingActivity.class);
            Home.row(screen, "HomeNet").performClick();   // a tap on the network's name
            Home.idle();
            // Tapping the network opens a password dialog, which is the latest AlertDialog at this
            // point.
            AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) password.findViewById(R.id.et_password)).setText("wifi-pass");
            password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Home.waitFor("the Wi-Fi details on the gateway", () -> {
                BleBulbs.idleFor(100);
                StringBuilder sent = new StringBuilder();
                // Packets are joined before searching, and ISO-8859-1 maps each byte to exactly
                // one char. A name split across packets, such as "Home" in one and "Net" in the
                // next, is still found.
                for (byte[] p : gatewayBle.packets) sent.append(new String(p, StandardCharsets.ISO_8859_1));
                return sent.indexOf("HomeNet") >= 0 && sent.indexOf("wifi-pass") >= 0;
            });
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void syncCurrentTimeSetsTheClocksThenBlinksTheNetwork() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 65, 5, "C0:FF:EE:00:00:01", "C0:FF:EE:00:00:02");
        home.logIn();
        MoreActivity more = Home.more(Home.home());
        Home.connected();
        Home.row(more, "Sync current time").performClick();
        // Five seconds of app time lets both bulbs get the clock write and the blink.
        BleBulbs.idleFor(5000);
        for (BulbMeshStandIn.Bulb bulb : home.bulbs.mesh.bulbs()) {
            // The MAC is the failure message, so a failure names the bulb that missed the write.
            assertTrue(bulb.mac, bulb.clockSetAtMillis > 0);
            assertTrue(bulb.mac, bulb.blinks > 0);
        }
        assertEquals("Your device(s) will blink if their time is in sync.", Home.dialogMessage(more));
    }

    @Test
    public void checkClockAsksEveryDeviceToCheckItsClockAfterTheWarning() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 65, 5, "C0:FF:EE:00:00:01");
        home.logIn();
        MoreActivity more = Home.more(Home.home());
        Home.connected();
        Home.row(more, more.getString(R.string.alert_check_clock)).performClick();
        // The warning dialog comes first; the check goes out only after it is confirmed.
        assertEquals(more.getString(R.string.msg_check_clock_warning), Home.dialogMessage(more));
        Home.confirm(more);
        BleBulbs.idleFor(500);
        // A non-zero lastRtcCheck shows the bulb got the clock check request.
        assertTrue(home.bulbs.bulb("C0:FF:EE:00:00:01").lastRtcCheck != 0);
        assertEquals(more.getString(R.string.alert_msg_check_clock), Home.dialogMessage(more));
    }

    @Test
    public void serverDetailsListsTheGroupsAndTheirDevicesOnTheServer() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 65, 5, "C0:FF:EE:00:00:01", "C0:FF:EE:00:00:02");
        home.logIn();
        MoreActivity more = Home.more(Home.home());
        Home.row(more, more.getString(R.string.server_detail)).performClick();
        Home.confirm(more);
        // The dialog fills in only once the server answers, so the test waits for its opening
        // words before comparing the whole text.
        Home.waitFor("the details", () -> Home.dialogMessage(more).startsWith("Groups count"));
        // The text has one line per group, each ending in a newline: here one group, Kitchen,
        // holding the two bulbs added above.
        assertEquals("Groups count: 1\nName: Kitchen, Devices: 2\n", Home.dialogMessage(more));
    }

    @Test
    public void syncToServerOpensThePendingChangesAfterConfirming() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 65, 5, "C0:FF:EE:00:00:01");
        home.logIn();
        MoreActivity more = Home.more(Home.home());
        Home.row(more, more.getString(R.string.sync_to_server)).performClick();
        Home.confirm(more);
        // getNextStartedActivity takes the next started intent off the queue; after the
        // confirmation it must name the pending changes screen.
        assertEquals(PendingQueueListActivity.class.getName(),
                shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }
}
