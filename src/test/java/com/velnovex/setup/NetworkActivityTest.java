/*
 * Opens the More page, follows its first row to the networks screen and adds a network named Cabin
 * through the edit dialog. It checks the screen's title and rows before and after the add, and
 * that the backend account lists the new network by name.
 */
package com.velnovex.setup;

import static com.velnovex.setup.SetupHome.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.velnovex.activities.MoreActivity;
import com.velnovex.activities.NetworkActivity;
import com.velnovex.blueroots.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkActivityTest {

    @Test
    public void theMorePagesNetworkRowOpensTheNetworksWhereOneIsAdded() throws Exception {
        SetupHome home = SetupHome.create();
        home.logIn();

        // The home drawer's "More": the network's settings, its first row the network itself.
        MoreActivity more = open(MoreActivity.class, new Intent().putExtra("extra_parent_id", 0).putExtra("extra_title", "More"));
        RecyclerView items = more.findViewById(R.id.items_recyclerview);
        // The account's network is expected to be named Home.
        assertTrue(texts(row(items, 0)).contains("Home"));
        row(items, 0).performClick();
        // follow checks that tapping the row started NetworkActivity, then starts it from that
        // intent.
        NetworkActivity screen = follow(more, NetworkActivity.class);

        RecyclerView list = screen.findViewById(R.id.rv_list);
        assertEquals(screen.getString(R.string.tab_name_network), ((TextView) screen.findViewById(R.id.title_textview)).getText().toString());
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 2, 5000));   // "add a network", then Home
        assertTrue(texts(row(list, 1)).contains("Home"));

        row(list, 0).performClick();
        // Gives the dialog time to be shown before it is looked up by its tag.
        idleUntil(() -> false, 100);
        DialogFragment naming = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("EditNetworkDialog");
        ((EditText) naming.getView().findViewById(R.id.et_network)).setText("Cabin");
        click(naming.getView(), R.id.btn_delete);   // labelled "Add" when adding

        // Waits for the backend first, then for the list to grow from two rows to three.
        assertTrue("the backend holds the new network", idleUntil(() -> networkNames(home).contains("Cabin"), 10000));
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 3, 5000));
        List<String> shown = new ArrayList<>();
        // Rows 1 and 2 hold the networks; their order is not asserted, only that both names
        // appear.
        for (int i = 1; i < 3; i++) shown.addAll(texts(row(list, i)));
        assertTrue(shown.toString(), shown.containsAll(List.of("Home", "Cabin")));
    }

    private static List<String> networkNames(SetupHome home) {
        List<String> names = new ArrayList<>();
        // Names of every configuration the backend holds for this account, in the backend's order.
        for (JsonElement c : home.backend.account(home.email).getAsJsonArray("configurations")) {
            names.add(c.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }
}
