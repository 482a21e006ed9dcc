/*
 * Walks a factory-new gateway through the onboarding screens: it is found over BLE, named, paired
 * into the network, then set to use an Ethernet cable until the summary shows. Afterwards the test
 * checks three things: the BLE host messages the gateway received carry the account's credentials
 * and network UID; a cmd 9 message arrived over the local connection; and the backend ends with a
 * group holding the gateway's device, under the name typed.
 */
package com.velnovex.setup;

import static com.velnovex.setup.SetupHome.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velnovex.activities.GatewayOnboardingActivity;
import com.velnovex.blueroots.R;
import com.velnovex.fragments.gateway.onboarding.GatewayAddedFragment;
import com.velnovex.fragments.gateway.onboarding.GatewayFoundFragment;
import com.velnovex.fragments.gateway.onboarding.GatewayOnboardingSummary;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;
import com.velnovex.standin.GatewayStandIn;
import com.velnovex.standin.LocalGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class GatewayOnboardingTest {

    // Command code at byte 5 of a packet, after the four key bytes and the sequence byte, that
    // marks a message for the gateway's host.
    static final int LINUX_HOST_MSG = 96;

    @Test
    public void aNewGatewayIsFoundPairedConfiguredAndReachedOnTheLocalNetwork() throws Exception {
        SetupHome home = SetupHome.create();
        home.device(home.group(5, "Kitchen"), 5, 11, "C0:FF:EE:00:00:01", 65);
        // A factory-new gateway: its BLE side advertises (named MTGW, model 0x57) and it listens on the LAN,
        // where discovery reports it by its MAC in the SDK's byte order.
        BulbMeshStandIn.Bulb gatewayBle = home.bulbs.mesh.add("C0:FF:EE:00:00:57");
        // 0x57 is 87, the model that gatewayOnBackend later looks for on the backend.
        gatewayBle.name = "MTGW000057";
        gatewayBle.model = 0x57;
        home.bulbs.add(gatewayBle.mac);
        // The LAN identity is the MAC's bytes in reverse order and lower case: C0:FF:EE:00:00:57
        // becomes 570000eeffc0.
        GatewayStandIn gateway = GatewayStandIn.start(home.bulbs.mesh, "570000eeffc0");
        // The finally block stops the gateway even when an assertion fails, so it does not outlive
        // this test.
        try {
            LocalGateway.announce(gateway);
            home.logIn();

            // As the home screen's "a new gateway is nearby, add it?" (or Add devices > Gateway) opens it.
            GatewayOnboardingActivity screen = open(GatewayOnboardingActivity.class, new Intent());
            click(fragment(screen).getView(), R.id.gateway_intro_next);
            // Steps the app's clock 100 ms per round, for up to 10 s of real time, while discovery
            // runs.
            assertTrue("the gateway is found", runUntil(() -> fragment(screen) instanceof GatewayFoundFragment, 100, 10000));
            pause(2000);
            click(fragment(screen).getView(), R.id.gateway_found_next);
            ((EditText) fragment(screen).getView().findViewById(R.id.gateway_name_editText)).setText("Hall");
            click(fragment(screen).getView(), R.id.gateway_add_name_next);
            assertTrue("paired", runUntil(() -> fragment(screen) instanceof GatewayAddedFragment, 250, 20000));
            assertTrue(gatewayBle.commissioned);
            // Pairing must have commissioned the gateway with this account's network key.
            assertEquals(home.networkKey, gatewayBle.networkKey);

            click(fragment(screen).getView(), R.id.gateway_added_next);
            click(fragment(screen).getView(), R.id.fm_ethernet_cable);
            assertTrue("connected", runUntil(() -> fragment(screen) instanceof GatewayOnboardingSummary, 100, 30000));
            assertTrue(texts(fragment(screen).getView()).containsAll(List.of("Well done!", "You have successfully setup your Gateway.")));

            // The account's credentials and network went to the gateway over BLE; the phone reached it on the LAN.
            String config = hostMessages(gatewayBle);
            // The credentials and configUid are searched as plain text within the joined host
            // messages.
            assertTrue(config, config.contains(home.email) && config.contains(SetupHome.PASSWORD) && config.contains(home.configUid));
            assertNotNull("heartbeat over the local connection", gateway.await(m -> m.get("cmd").getAsInt() == 9, 5000));

            click(fragment(screen).getView(), R.id.gateway_summary_next);
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            // The backend record can lag behind the screen, so it is polled for up to 10 s.
            assertTrue("the backend holds the gateway", idleUntil(() -> gatewayOnBackend(home) != null, 10000));
            assertEquals("Hall", gatewayOnBackend(home).get("name").getAsString());
        } finally {
            gateway.stop();
        }
    }

    private static Fragment fragment(GatewayOnboardingActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The gateway group the backend holds, once its device (model 87) is there too. */
    private static JsonObject gatewayOnBackend(SetupHome home) {
        // Returns the first group holding any device whose model is 87, or null, which keeps the
        // caller polling.
        for (JsonElement g : home.backend.object(home.configUid).getAsJsonArray("groups")) {
            for (JsonElement d : g.getAsJsonObject().getAsJsonArray("devices")) {
                if ("87".equals(d.getAsJsonObject().get("model").getAsString())) return g.getAsJsonObject();
            }
        }
        return null;
    }

    private static String hostMessages(BulbMeshStandIn.Bulb gateway) {
        StringBuilder out = new StringBuilder();
        for (byte[] p : gateway.packets) {
            // The length > 5 check guards the read of byte 5. ISO-8859-1 turns each byte into one
            // char, so text inside a packet keeps its offsets, and '|' separates the packets.
            if (p.length > 5 && (p[5] & 0xFF) == LINUX_HOST_MSG) out.append(new String(p, StandardCharsets.ISO_8859_1)).append('|');
        }
        return out.toString();
    }
}
