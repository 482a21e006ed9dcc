/*
 * Exercises virtual groups, named sets of room groups switched together, from the app's screen
 * through to the backend and to the Bluetooth bulbs that BleBulbs puts into Robolectric. The
 * Scanner shadow lets every scan hear the bulbs at once, and the Advertiser shadow lets the bulbs
 * hear what the phone advertises. threeRooms seeds a network of three rooms with one bulb each and
 * logs in, and addVirtualGroup walks the add dialogs. The tests then check the backend's copy
 * through virtualGroups() and each bulb's group membership and power state. The second test
 * deletes the network on the backend first, so the create is refused and nothing may be kept
 * locally.
 */
package com.velnovex.setup;

import static com.velnovex.setup.SetupHome.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnovex.AppHost;
import com.velnovex.activities.VirtualGroupActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.dialogs.EditVirtualGroupDialog;
import com.velnovex.dialogs.SelectGroupForVirtualFragment;
import com.velnovex.fragments.VirtualGroupListFragment;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class VirtualGroupTest {

    private SetupHome home;
    // Set by threeRooms; each names the bulb in the room of the same name, so threeRooms must run
    // before they are read.
    private BulbMeshStandIn.Bulb kitchen, porch, attic;

    private void threeRooms() throws Exception {
        home = SetupHome.create();
        // Group ids run 5, 6, 7 for Kitchen, Porch and Attic. The bulb address ends in id − 4, so
        // Kitchen gets "C0:FF:EE:00:00:01" and Attic gets "…:03".
        int id = 5;
        for (String room : new String[]{"Kitchen", "Porch", "Attic"}) {
            // The third argument is 6 + id, giving 11, 12 and 13; the single-digit address suffix
            // only holds for up to nine rooms.
            home.device(home.group(id, room), id, 6 + id, "C0:FF:EE:00:00:0" + (id - 4), 65);
            id++;
        }
        // The same addresses that the loop built, so each field holds the bulb that sits in that
        // room.
        kitchen = home.bulbs.bulb("C0:FF:EE:00:00:01");
        porch = home.bulbs.bulb("C0:FF:EE:00:00:02");
        attic = home.bulbs.bulb("C0:FF:EE:00:00:03");
        home.logIn();
    }

    /** On the virtual groups screen: Add, the name, then the member groups, then Add again. */
    private static SelectGroupForVirtualFragment addVirtualGroup(VirtualGroupActivity screen, String name, String... rooms) {
        // The list fragment is found by its LOG_TAG constant, used here as its fragment tag.
        VirtualGroupListFragment list = (VirtualGroupListFragment) screen.getSupportFragmentManager().findFragmentByTag(VirtualGroupListFragment.LOG_TAG);
        click(list.getView(), R.id.btn_add);
        EditVirtualGroupDialog naming = dialog(screen, EditVirtualGroupDialog.class);
        ((EditText) naming.getView().findViewById(R.id.et_network)).setText(name);
        click(naming.getView(), R.id.btn_delete);   // labelled "Add" when adding
        // The member choice opens after the naming dialog has been confirmed, and is read from the
        // activity's dialogs.
        SelectGroupForVirtualFragment members = dialog(screen, SelectGroupForVirtualFragment.class);
        RecyclerView groups = members.getView().findViewById(R.id.groups_recyclerview);
        for (String room : rooms) {
            for (int i = 0; i < groups.getAdapter().getItemCount(); i++) {
                // The inner loop has no break, so every row whose texts include the room's name
                // exactly is clicked.
                if (texts(row(groups, i)).contains(room)) row(groups, i).performClick();
            }
        }
        click(members.getView(), R.id.done_button);
        // Returned so a caller can check that the same choice is still showing after a refusal.
        return members;
    }

    @Test
    public void aVirtualGroupMadeRenamedAndDeletedReachesTheBackendAndItsSwitchTurnsOnItsRooms() throws Exception {
        threeRooms();
        // This local variable hides the SetupHome field home inside this method; virtualGroups()
        // still reads the field.
        android.app.Activity home = AppHost.home();   // the home drawer's "Virtual groups"
        AppHost.tap(home, home.getString(R.string.virtual_groups));
        VirtualGroupActivity screen = follow(home, VirtualGroupActivity.class);
        addVirtualGroup(screen, "Downstairs", "Kitchen", "Porch");

        assertTrue("the backend holds the virtual group", idleUntil(() -> virtualGroups().size() == 1, 10000));
        JsonObject created = virtualGroups().get(0).getAsJsonObject();
        assertEquals("Downstairs", created.get("name").getAsString());
        // The member ids are joined with commas in the order chosen: Kitchen is 5 and Porch is 6,
        // giving "5,6".
        assertEquals("5,6", created.get("subGroupIds").getAsString());
        int id = created.get("groupId").getAsInt();
        // The wait also needs the member choice to have closed, so the screen is settled before
        // the list is read.
        assertTrue("the rooms' lights join it", runUntil(() -> kitchen.groups.contains(id) && porch.groups.contains(id)
                && dialog(screen, SelectGroupForVirtualFragment.class) == null, 200, 15000));
        // Attic was not chosen, so its bulb must not have joined the new group.
        assertFalse(attic.groups.contains(id));

        RecyclerView list = screen.findViewById(R.id.recyclerview);
        assertEquals(1, list.getAdapter().getItemCount());
        // "2 groups" counts the member rooms, Kitchen and Porch.
        assertTrue(texts(row(list, 0)).containsAll(List.of("Downstairs", "2 groups")));
        SeekBar onOff = row(list, 0).findViewById(R.id.seekbar);
        onOff.setProgress(2);   // slid to "on" and let go
        // setProgress alone does not end a touch, so the listener's stop-tracking callback is
        // called directly to send the switch.
        shadowOf(onOff).getOnSeekBarChangeListener().onStopTrackingTouch(onOff);
        assertTrue("the virtual group's lights turn on", idleUntil(() -> kitchen.on && porch.on, 5000));
        // Only the group's bulbs turn on; the Attic bulb stays off.
        assertFalse(attic.on);

        // Renamed, then deleted, from the row's edit icon: both reach the backend.
        click(row(list, 0), R.id.img_edit);
        EditVirtualGroupDialog edit = dialog(screen, EditVirtualGroupDialog.class);
        ((EditText) edit.getView().findViewById(R.id.et_network)).setText("Ground floor");
        // Save sends the new name; the backend's copy is polled because the request runs off the
        // main thread.
        click(edit.getView(), R.id.btn_save);
        assertTrue("renamed on the backend", idleUntil(() -> "Ground floor".equals(
                virtualGroups().get(0).getAsJsonObject().get("name").getAsString()), 10000));
        // The app takes the backend's answer (the group's new revision) in before the next change.
        assertTrue(idleUntil(() -> ConfigurationManager.sharedInstance().configuration.nonDeletedVirtualGroups().get(0).rv == 2, 10000));
        // Runs before the delete so the delete starts only after the rename's work has finished.
        drainConfigurationThread();
        click(row(list, 0), R.id.img_edit);
        // When editing, btn_delete is the delete button, while in addVirtualGroup the same id is
        // labelled Add.
        click(dialog(screen, EditVirtualGroupDialog.class).getView(), R.id.btn_delete);
        assertTrue("deleted on the backend", idleUntil(() -> virtualGroups().size() == 0, 10000));
        // The app sends the rooms' lights the removal three times a second apart, from a thread of its own: let it end.
        sleep(6000);
    }

    @Test
    public void aVirtualGroupTheBackendRefusesIsNotKept() throws Exception {
        threeRooms();
        // The network was deleted from another phone meanwhile.
        String uidEx = home.backend.account(home.email).getAsJsonArray("configurations").get(0).getAsJsonObject().get("uidEx").getAsString();
        home.deleteNetwork(uidEx);

        // Opened directly with an empty Intent, so this test does not go through the home drawer.
        VirtualGroupActivity screen = open(VirtualGroupActivity.class, new Intent());
        SelectGroupForVirtualFragment members = addVirtualGroup(screen, "Downstairs", "Kitchen");
        // The refusal shows up only as this toast text, so the test waits for it.
        assertTrue(idleUntil(() -> "Unable to Create Group".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The same fragment instance is still shown, so the refused choice was not dismissed.
        assertSame("the group choice stays open", members, dialog(screen, SelectGroupForVirtualFragment.class));
        click(members.getView(), R.id.up_button);
        screen.finish();

        VirtualGroupActivity again = open(VirtualGroupActivity.class, new Intent());
        // A freshly opened screen lists nothing, so the refused group was not kept on the device.
        assertEquals(0, ((RecyclerView) again.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        assertTrue(ConfigurationManager.sharedInstance().configuration.nonDeletedVirtualGroups().isEmpty());
    }

    private JsonArray virtualGroups() {
        JsonObject network = home.backend.object(home.configUid);
        // Gives an empty array when the backend has no object for the network, so the size() polls
        // never meet null.
        return network == null ? new JsonArray() : network.getAsJsonArray("virtualGroups");
    }
}
