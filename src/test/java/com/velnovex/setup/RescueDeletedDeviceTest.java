/*
 * Finds a light still paired with the network's key but absent from its records, connects to it
 * and resets it from the rescue screen. The network's own light, which the backend holds, must
 * stay unlisted and keep its pairing.
 */
package com.velnovex.setup;

import static com.velnovex.setup.SetupHome.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.activities.RescueDeletedDeviceActivity;
import com.velnovex.blueroots.R;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class RescueDeletedDeviceTest {

    @Test
    public void aLightDeletedFromTheNetworkIsFoundConnectedAndReset() throws Exception {
        SetupHome home = SetupHome.create();
        String kitchen = home.group(5, "Kitchen");
        home.device(kitchen, 5, 11, "C0:FF:EE:00:00:01", 65);
        BulbMeshStandIn.Bulb kept = home.bulbs.bulb("C0:FF:EE:00:00:01");
        // Still paired to the network, but the network no longer holds it.
        BulbMeshStandIn.Bulb deleted = home.bulbs.add("C0:FF:EE:00:00:02").commissioned(home.networkKey, 12, 5);
        home.logIn();

        // Nothing in the app opens this screen; built as a plain start of it would.
        RescueDeletedDeviceActivity screen = open(RescueDeletedDeviceActivity.class, new Intent());
        RecyclerView list = screen.findViewById(R.id.rv_list);
        // Only this light is expected; the kept one is on the backend, so it is not counted as
        // deleted.
        assertTrue("the deleted light is listed", idleUntil(() -> list.getAdapter().getItemCount() == 1, 10000));
        TextView message = screen.findViewById(R.id.tv_list_message);
        assertEquals("1 deleted devices found.", message.getText().toString());
        // The MAC C0:FF:EE:00:00:02 is shown with its bytes reversed.
        assertEquals("Mac: 020000EEFFC0", ((TextView) row(list, 0).findViewById(R.id.tv_mac)).getText().toString());

        row(list, 0).findViewById(R.id.tv_connect).performClick();
        // Waits until the bulb is connected and the row's reset control is visible.
        assertTrue("connected", idleUntil(() -> home.bulbs.isConnected(deleted.mac)
                && row(list, 0).findViewById(R.id.tv_reset).getVisibility() == View.VISIBLE, 10000));
        row(list, 0).findViewById(R.id.tv_reset).performClick();
        // Reset uncommissions the bulb and removes its row; the toast names the bulb by the same
        // reversed MAC.
        assertTrue("reset to factory settings", idleUntil(() -> !deleted.commissioned && list.getAdapter().getItemCount() == 0, 10000));
        assertEquals("Reset 020000EEFFC0", ShadowToast.getTextOfLatestToast());
        assertTrue("the network's own light is left alone", kept.commissioned);
        assertEquals(home.networkKey, kept.networkKey);
    }
}
