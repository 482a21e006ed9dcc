/*
 * Exercises the network list reached from the More list's network row, which lists the account's
 * networks as the backend holds them. open walks from home to More to that row, then waits until
 * every backend network name is on screen. edit and dialog reach the EditNetworkDialog for a row.
 * names reads the backend directly, so the tests can check both the screen and what the server
 * stored.
 */
package com.velnovex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;


import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velnovex.AppHost;
import com.velnovex.activities.MoreActivity;
import com.velnovex.activities.NetworkActivity;
import com.velnovex.activities.NewHomeActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.dialogs.EditNetworkDialog;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's networks on the network list that the More list's network row opens:
 * list, switch, create, rename and delete, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworksJobsTest {

    @After
    public void close() {
        Home.closeAll();
    }

    @Test
    public void listsTheAccountsNetworksAndOpensTheHomeOfTheOneTapped() throws Exception {
        Home home = new Home();
        home.logIn();
        String cabin = home.network("Cabin");
        NetworkActivity networks = open(home);
        // The account starts with a single network named Home, which the list must show.
        assertNotNull(Home.text(networks.getWindow().getDecorView(), "Home"));

        Home.row(networks, "Cabin").performClick();
        // peekNextStartedActivity leaves the intent queued, so Home.next below can still take it.
        Home.waitFor("the home screen", () -> shadowOf(networks).peekNextStartedActivity() != null);
        // Tapping the row makes Cabin the current configuration before the home screen opens.
        assertEquals(cabin, ConfigurationManager.currentConfigUid);
        assertEquals("Cabin", ConfigurationManager.sharedInstance().configuration.name);
        Home.next(networks, NewHomeActivity.class);
    }

    @Test
    public void aNewNetworkWithATakenNameGetsTheFirstFreeNumber() throws Exception {
        Home home = new Home();
        home.logIn();
        home.network("Cabin");
        NetworkActivity networks = open(home);
        Home.row(networks, networks.getString(R.string.button_add_network)).performClick();
        EditNetworkDialog dialog = dialog(networks);
        ((EditText) dialog.getView().findViewById(R.id.et_network)).setText("Cabin");
        dialog.getView().findViewById(R.id.btn_delete).performClick();
        // Cabin is taken, so the new network becomes "Cabin (1)", the first free number; the
        // server is checked first, then the list.
        Home.waitFor("the new network", () -> names(home).contains("Cabin (1)"));
        Home.waitFor("the list", () -> Home.text(networks.getWindow().getDecorView(), "Cabin (1)") != null);
    }

    @Test
    public void aNetworkIsRenamedThenDeletedAndItsBulbReset() throws Exception {
        Home home = new Home();
        home.logIn();
        String cabin = home.network("Cabin");
        JsonObject den = new JsonObject();
        // A group Den with group id 3 on Cabin, plus a bulb commissioned with Cabin's network key,
        // give the delete a device to reset.
        den.addProperty("groupId", 3);
        den.addProperty("name", "Den");
        home.http("POST", "/configurations/" + cabin + "/groups", den);
        BulbMeshStandIn.Bulb bulb = home.bulbs.add("C0:FF:EE:00:00:31").commissioned(home.stored(cabin).get("networkKey").getAsInt(), 1, 3);
        NetworkActivity networks = open(home);
        edit(networks, "Cabin");
        EditNetworkDialog dialog = dialog(networks);
        ((EditText) dialog.getView().findViewById(R.id.et_network)).setText("Lodge");
        dialog.getView().findViewById(R.id.btn_save).performClick();
        Home.waitFor("the rename", () -> names(home).contains("Lodge"));
        Home.waitFor("the list", () -> Home.text(networks.getWindow().getDecorView(), "Lodge") != null);

        edit(networks, "Lodge");
        dialog(networks).getView().findViewById(R.id.btn_delete).performClick();
        Home.idle();
        // Delete asks again in a second dialog; the idle before this lets that dialog show.
        Home.confirm(networks);
        Home.waitFor("the delete", () -> !names(home).contains("Lodge"));
        assertEquals(List.of("Home"), names(home));
        Home.waitFor("its bulb reset", () -> {
            BleBulbs.idleFor(100);
            home.bulbs.advertise();
            return !bulb.commissioned;
        });
        // Thirty seconds of app time lets the SDK settle back from Cabin's key to the open
        // network's key.
        BleBulbs.idleFor(30000);
        assertEquals("back to the open network's key", home.networkKey, VelnovexSDK.sharedManager().getNetworkKey());
    }

    @Test
    public void theOpenNetworkIsNotDeleted() throws Exception {
        Home home = new Home();
        home.logIn();
        NetworkActivity networks = open(home);
        edit(networks, "Home");
        dialog(networks).getView().findViewById(R.id.btn_delete).performClick();
        Home.idle();
        // The open network cannot be deleted: a toast explains why, and the backend still has only
        // Home.
        assertEquals("Open another network before deleting this one.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Home"), names(home));
    }

    /** Home, drawer "More", then the network row at the top of the list, once it lists the account's networks as the backend has them. */
    private static NetworkActivity open(Home home) throws Exception {
        NewHomeActivity start = Home.home();
        MoreActivity more = Home.more(start);
        Home.row(more, ConfigurationManager.sharedInstance().configuration.name).performClick();
        NetworkActivity networks = Home.next(more, NetworkActivity.class);
        // Waiting for each name in turn means the caller gets a list showing every backend
        // network, not just the first to load.
        for (String name : names(home)) {
            Home.waitFor("the network " + name, () -> Home.text(networks.getWindow().getDecorView(), name) != null);
        }
        return networks;
    }

    private static void edit(NetworkActivity networks, String name) {
        View row = Home.row(networks, name);
        // The edit icon inside the row opens the dialog, whereas a tap on the row itself opens
        // that network.
        row.findViewById(R.id.img_edit).performClick();
        Home.idle();
    }

    private static EditNetworkDialog dialog(NetworkActivity networks) {
        // The idle lets the pending fragment transaction run, so the dialog can be found by its
        // tag; the assertion fails the test if no dialog opened.
        Home.idle();
        EditNetworkDialog dialog = (EditNetworkDialog) networks.getSupportFragmentManager().findFragmentByTag("EditNetworkDialog");
        assertNotNull(dialog);
        return dialog;
    }

    /** The names of the account's networks on the backend. */
    private static List<String> names(Home home) {
        List<String> names = new ArrayList<>();
        // Reads the configurations array stored for the home's email, in the backend's order.
        for (JsonElement network : AppHost.backend.account(home.email).getAsJsonArray("configurations")) {
            names.add(network.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }
}
