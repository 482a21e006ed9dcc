/*
 * Moves a light from the Kitchen group to Porch through the move-device screen, opened for one
 * device with its current group preselected. After the blink confirmation and the completion
 * dialog, the test checks that the bulb now belongs to group 6 alone. It also checks that the
 * backend lists the light under Porch and no longer under Kitchen.
 */
package com.velnovex.setup;

import static com.velnovex.setup.SetupHome.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.velnovex.activities.MoveDeviceActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class MoveDeviceTest {

    @Test
    public void movingALightToAnotherGroupRegroupsTheBulbAndTheBackend() throws Exception {
        SetupHome home = SetupHome.create();
        String kitchen = home.group(5, "Kitchen");
        String porch = home.group(6, "Porch");
        // Light 11 in group 5 is the one to move; Porch already holds light 12.
        String lampUid = home.device(kitchen, 5, 11, "C0:FF:EE:00:00:01", 65);
        home.device(porch, 6, 12, "C0:FF:EE:00:00:02", 65);
        BulbMeshStandIn.Bulb lamp = home.bulbs.bulb("C0:FF:EE:00:00:01");
        home.logIn();

        // As the dashboard's "change group" opens it: the device and its current group selected.
        ArrayList<String> current = new ArrayList<>(Collections.singletonList(
                ConfigurationManager.sharedInstance().configuration.groupByGroupID(5).getObjectID()));
        // dev_id is the device id, not its UID; selection is single, with Kitchen's object ID as
        // the current group.
        MoveDeviceActivity screen = open(MoveDeviceActivity.class, new Intent().putExtra("dev_id", 11)
                .putExtra("ARG_ALLOW_MULTI_SELECT", false).putExtra("ARG_SELECTED_GROUP_IDS", current));
        RecyclerView groups = screen.findViewById(R.id.groups_recyclerview);
        // Porch is picked by its label, so the test does not depend on the order of the rows.
        for (int i = 0; i < groups.getAdapter().getItemCount(); i++) {
            View radio = row(groups, i).findViewById(R.id.group_name_radiobutton);
            if ("Porch".equals(((TextView) radio).getText().toString())) radio.performClick();
        }
        click(screen.getWindow().getDecorView(), R.id.done_button);

        // The light blinks; asked whether it did, the user says yes and the move runs.
        assertTrue(runUntil(() -> dialog(screen, YesNoDialog.class) != null, 250, 10000));
        // The blink question is answered through the view whose id is no_button, after which the
        // move is expected to run.
        click(dialog(screen, YesNoDialog.class).getView(), R.id.no_button);
        // Polls with the clock moving 100 ms per round until a YesNoDialog shows the device-moved
        // message, for up to 30 s of real time.
        assertTrue("the move completes", runUntil(() -> {
            YesNoDialog done = dialog(screen, YesNoDialog.class);
            return done != null && texts(done.getView()).contains(screen.getString(R.string.msg_device_moved));
        }, 100, 30000));
        pause(1000);
        click(dialog(screen, YesNoDialog.class).getView(), R.id.yes_button);
        assertTrue(screen.isFinishing());
        // Exactly group 6: the bulb must have left group 5, not merely joined group 6.
        assertEquals(Collections.singleton(6), lamp.groups);
        assertTrue("the backend holds the light in Porch", idleUntil(() -> {
            for (JsonElement d : home.backend.object(porch).getAsJsonArray("devices")) {
                if (lampUid.equals(d.getAsJsonObject().get("uid").getAsString())) return true;
            }
            return false;
        }, 10000));
        assertEquals(0, home.backend.object(kitchen).getAsJsonArray("devices").size());
    }
}
