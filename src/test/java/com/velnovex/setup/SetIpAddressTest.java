/*
 * Opens Set IP address from the More page for a network with one gateway, in BLE mode with the
 * bulb manager connecting. A static address reaches the gateway as a host message holding mode,
 * address, mask and router in that order. A malformed address is refused at the field and nothing
 * is sent, while DHCP sends the mode without any address.
 */
package com.velnovex.setup;

import static com.velnovex.setup.SetupHome.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.velnovex.AppHost;
import com.velnovex.activities.SetIpAddressActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class SetIpAddressTest {

    // Byte 5 of a packet is the command code, 96 for a host message; byte 7 holds the host message
    // type, 8 for the IP settings.
    static final int LINUX_HOST_MSG = 96, SET_IP = 8;

    // The gateway bulb, set by openForTheGateway and read by ipPacket.
    private BulbMeshStandIn.Bulb gateway;

    /** A network with a gateway, in BLE mode; Set IP address opened from the More page, which opens it for the gateway. */
    private SetIpAddressActivity openForTheGateway() throws Exception {
        SetupHome home = SetupHome.create();
        // The same number serves as the group id for the backend record and for the bulb's
        // pairing; model 87 is the gateway's.
        home.device(home.group(0xFF10, "Hall"), 0xFF10, 21, "C0:FF:EE:00:00:57", 87);
        gateway = home.bulbs.bulb("C0:FF:EE:00:00:57");
        home.logIn();
        // BLE mode is switched on before the bulb manager starts.
        SocketManager.sharedManager().setBleModeOn(true);   // the More page's "BLE mode" switch
        home.bleAtHome();
        Activity more = AppHost.more();
        AppHost.tap(more, more.getString(R.string.set_ip_address));
        return follow(more, SetIpAddressActivity.class);
    }

    @Test
    public void aStaticAddressReachesTheGatewayOverBle() throws Exception {
        SetIpAddressActivity screen = openForTheGateway();
        ((EditText) screen.findViewById(R.id.et_ipaddress)).setText("192.168.1.50");
        ((EditText) screen.findViewById(R.id.et_subnetmask)).setText("255.255.255.0");
        ((EditText) screen.findViewById(R.id.et_defaultaddress)).setText("192.168.1.1");
        click(screen.getWindow().getDecorView(), R.id.save_button);

        assertTrue("the IP command reaches the gateway", idleUntil(() -> ipPacket() != null, 10000));
        String packet = ipPacket();
        int type = packet.indexOf("static"), ip = packet.indexOf("192.168.1.50"), mask = packet.indexOf("255.255.255.0"),
                router = packet.indexOf("192.168.1.1", ip + 1);
        assertTrue(packet, type >= 0 && ip > type && mask > ip && router > mask);
        assertTrue(ShadowToast.getTextOfLatestToast().equalsIgnoreCase("IP settings sent successfully!"));
    }

    @Test
    public void anInvalidStaticAddressIsRefusedAndDhcpSendsTheModeAlone() throws Exception {
        SetIpAddressActivity screen = openForTheGateway();
        EditText ip = screen.findViewById(R.id.et_ipaddress);
        ip.setText("192.168.1");
        ((EditText) screen.findViewById(R.id.et_subnetmask)).setText("255.255.255.0");
        ((EditText) screen.findViewById(R.id.et_defaultaddress)).setText("192.168.1.1");
        click(screen.getWindow().getDecorView(), R.id.save_button);
        // 192.168.1 has only three parts and is refused with a field error before anything is
        // sent.
        assertEquals("Enter Valid IP Address", String.valueOf(ip.getError()));
        // Gives any send 300 ms to show up; none must have.
        idleUntil(() -> false, 300);
        assertNull(ipPacket());

        ((Spinner) screen.findViewById(R.id.spin_type)).setSelection(1);
        idleUntil(() -> false, 50);
        assertFalse("DHCP disables the address fields", screen.findViewById(R.id.til_ipaddress).isEnabled());
        click(screen.getWindow().getDecorView(), R.id.save_button);
        assertTrue(idleUntil(() -> ipPacket() != null, 10000));
        String packet = ipPacket();
        assertTrue(packet, packet.contains("dhcp"));
        // The address fields keep their text, yet none of it may appear in a DHCP packet.
        assertFalse(packet, packet.contains("192.168.1") || packet.contains("255.255.255.0"));
    }

    /** The gateway host's SET_IP message as Latin-1 text, or null. */
    private String ipPacket() {
        for (byte[] p : gateway.packets) {
            // The length > 7 check guards the reads of bytes 5 and 7; the first match is returned.
            if (p.length > 7 && (p[5] & 0xFF) == LINUX_HOST_MSG && p[7] == SET_IP) return new String(p, StandardCharsets.ISO_8859_1);
        }
        return null;
    }
}
