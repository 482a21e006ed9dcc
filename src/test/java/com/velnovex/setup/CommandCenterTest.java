/*
 * Builds a network of three lights in one group, a factory-new bulb and a bulb paired under
 * another key, then logs in and drives the Command center screen opened from More. It checks which
 * bulbs the screen lists and connects, the RSSI each row shows, and the details and blink that a
 * tap produces. Model and firmware are set on the bulbs so they differ from the backend's records,
 * so the details must come from the bulb itself.
 */
package com.velnovex.setup;

import static com.velnovex.setup.SetupHome.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.AppHost;
import com.velnovex.activities.CommandCenterActivity;
import com.velnovex.blueroots.R;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class CommandCenterTest {

    // Command code looked for in a bulb's received commands, to tell that the bulb was asked to
    // blink.
    static final int BLINK_WITH_COLOR = 2;

    @Test
    public void listsTheFirstFourNearbyDevicesConnectedAndShowsTheTappedOne() throws Exception {
        SetupHome home = SetupHome.create();
        String kitchen = home.group(5, "Kitchen");
        List<BulbMeshStandIn.Bulb> nearby = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            home.device(kitchen, 5, 10 + i, "C0:FF:EE:00:00:0" + i, 65);
            nearby.add(home.bulbs.bulb("C0:FF:EE:00:00:0" + i));
        }
        nearby.add(home.bulbs.add("C0:FF:EE:00:00:04"));                                   // factory new
        nearby.add(home.bulbs.add("C0:FF:EE:00:00:05").commissioned(0x0BAD0000, 7, 9));   // another network's
        // RSSI runs from -41 to -45 in list order, so each listed row can be matched to its bulb
        // by its value.
        for (int i = 0; i < nearby.size(); i++) nearby.get(i).rssi = -41 - i;
        nearby.get(3).model = 73;   // not the model its name tells the SDK
        for (int i = 0; i < 3; i++) {   // nor what the network holds for its lights
            nearby.get(i).model = 67;
            nearby.get(i).firmware = 0x170;
        }
        home.logIn();

        Activity more = AppHost.more();
        assertTrue("home connects the network's lights", idleUntil(() -> nearby.subList(0, 3).stream().anyMatch(b -> home.bulbs.isConnected(b.mac)), 15000));
        int connected = 0;
        while (!home.bulbs.isConnected(nearby.get(connected).mac)) connected++;
        AppHost.tap(more, "Command center");
        CommandCenterActivity screen = follow(more, CommandCenterActivity.class);
        RecyclerView list = screen.findViewById(R.id.rv_list);
        // Four rows are expected: the three network lights and the factory-new bulb. The bulb
        // under another network key must be neither listed nor counted.
        assertTrue("four devices listed and connected", idleUntil(() -> list.getAdapter().getItemCount() == 4
                && nearby.subList(0, 4).stream().allMatch(b -> home.bulbs.isConnected(b.mac)), 15000));
        idleUntil(() -> false, 300);
        List<String> rssi = new ArrayList<>();
        for (int i = 0; i < 4; i++) rssi.add(((TextView) row(list, i).findViewById(R.id.tv_device)).getText().toString());
        assertEquals(List.of("-41", "-42", "-43", "-44"), rssi);

        row(list, 3).performClick();
        runUntil(() -> false, 50, 500);
        String details = ((TextView) screen.findViewById(R.id.tv_list_message)).getText().toString();
        // The MAC shows the bytes of C0:FF:EE:00:00:04 in reverse order, and model 73 is the
        // bulb's own value.
        assertTrue(details, details.startsWith("MAC: 040000EEFFC0\nModel: 73\nFirmware: 352\n") && details.endsWith("\nConnected"));
        assertTrue("the tapped device blinks", idleUntil(() -> nearby.get(3).commands.contains(BLINK_WITH_COLOR), 5000));
        assertFalse(nearby.get(0).commands.contains(BLINK_WITH_COLOR));

        row(list, connected).performClick();    // connected before the screen opened
        runUntil(() -> false, 50, 500);
        details = ((TextView) screen.findViewById(R.id.tv_list_message)).getText().toString();
        // For connected 0 this expects 010000EEFFC0. 368 is the 0x170 set on the bulb, and 67 is
        // the bulb's model, not the 65 the backend holds.
        assertTrue(details, details.startsWith("MAC: 0" + (connected + 1) + "0000EEFFC0\nModel: 67\nFirmware: 368\n"));
    }
}
