/*
 * Renames a group while the phone is offline, so the change waits in ObjectManager's queue, then
 * opens the pending-queue screen. Online, opening the screen alone uploads the rename. Offline,
 * the queued update is listed, the action button reads Sync now, and the backend keeps the old
 * name until the network returns and the button is pressed again.
 */
package com.velnovex.setup;

import static com.velnovex.setup.SetupHome.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.activities.PendingQueueListActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ObjectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PendingQueueListTest {

    /**
     * Both fields are set by renamedWhileOffline, which each test calls first.
     */
    private SetupHome home;
    private String kitchen;

    /** A network with one group, and a rename of it made while the phone was offline. */
    private void renamedWhileOffline() throws Exception {
        home = SetupHome.create();
        kitchen = home.group(5, "Kitchen");
        home.logIn();
        // Waits out the login's own uploads so that the rename is the only pending change.
        assertTrue(idleUntil(() -> !ObjectManager.sharedInstance().hasPendingChanges(), 10000));
        network(false);
        ConfigurationManager.sharedInstance().configuration.groupByGroupID(5).setName("Pantry");
        // Lets the app queue the rename; with no network it cannot be sent.
        idleUntil(() -> false, 1500);
        assertTrue(ObjectManager.sharedInstance().hasPendingChanges());
    }

    @Test
    public void openingTheScreenSendsTheQueuedChangesToTheBackend() throws Exception {
        renamedWhileOffline();
        network(true);

        // As the More page's "Sync to server" opens it, once the user confirmed.
        PendingQueueListActivity screen = open(PendingQueueListActivity.class, new Intent());
        TextView message = screen.findViewById(R.id.tv_list_message);
        // Read from the backend, so it proves the upload, not just the local rename.
        assertTrue("the backend has the rename", idleUntil(() -> "Pantry".equals(name(kitchen)), 10000));
        assertTrue(idleUntil(() -> "All changes are on the server.".equals(message.getText().toString()), 5000));
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.rv_list)).getAdapter().getItemCount());
    }

    @Test
    public void offlineTheChangesAreKeptAndShownUntilSyncNow() throws Exception {
        renamedWhileOffline();

        PendingQueueListActivity screen = open(PendingQueueListActivity.class, new Intent());
        TextView message = screen.findViewById(R.id.tv_list_message);
        assertEquals("1 changes waiting for the server.", message.getText().toString());
        RecyclerView list = screen.findViewById(R.id.rv_list);
        assertEquals(1, list.getAdapter().getItemCount());
        List<String> row = texts(row(list, 0));
        assertTrue(row.toString(), row.containsAll(List.of("Update", "Pending...", "Group:", "Pantry")));

        // Pressed while still offline: the label stays Sync now, and a second later the backend
        // still holds Kitchen and the row remains.
        click(screen.getWindow().getDecorView(), R.id.btn_list_action);
        assertEquals("Sync now", ((TextView) screen.findViewById(R.id.btn_list_action)).getText().toString());
        idleUntil(() -> false, 1000);
        assertEquals("Kitchen", name(kitchen));
        assertEquals(1, list.getAdapter().getItemCount());

        // Back online, the same button sends the queue and the list empties.
        network(true);
        click(screen.getWindow().getDecorView(), R.id.btn_list_action);
        assertTrue("the backend has the rename", idleUntil(() -> "Pantry".equals(name(kitchen)), 10000));
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 0
                && "All changes are on the server.".equals(message.getText().toString()), 5000));
    }

    /**
     * The group's name as the backend holds it, looked up by UID.
     */
    private String name(String groupUid) {
        return home.backend.object(groupUid).get("name").getAsString();
    }
}
