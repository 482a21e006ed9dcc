/*
 * Checks that edits to the signed-in network reach the backend through ObjectManager's queue of
 * pending changes. An edit adds a queue entry, and its operation type shows what the edit was.
 * ConfigurationManager's timer submits the entries and takes each one off once it is answered,
 * whether it succeeded or not, so every test waits for the queue to be empty and then reads the
 * result from the backend. Pending changes are also saved under a key per network, so they are
 * kept when offline and come back when the network is loaded again.
 */
package com.velnovex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnovex.AppHost;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ObjectManager;
import com.velnovex.data.managers.SettingsManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ProcessingQueueObject;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.velnovexServiceAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * What the app adds, renames or removes becomes a pending change
 * in ObjectManager's queue, which ConfigurationManager's timer submits to the backend stand-in and
 * takes off the queue once answered.
 */
@RunWith(RobolectricTestRunner.class)
public class PendingChangesTest {

    /**
     * Both are process-wide singletons, shared with the code under test.
     */
    private final ObjectManager queue = ObjectManager.sharedInstance();
    private final ConfigurationManager manager = ConfigurationManager.sharedInstance();
    private String configUid;

    @Before
    public void signIn() throws Exception {
        Cloud.start();
        configUid = Cloud.signIn();
    }

    private void awaitQueueEmpty(String what) {
        // An empty queue means each entry was answered, not that it succeeded; the tests check the
        // backend for that.
        Cloud.await(what, () -> queue.pendingChanges.allObjects().isEmpty());
    }

    /** The groups of the network as the backend holds them. */
    private JsonArray backendGroups() {
        // Reads the network as the backend now holds it, not the app's copy.
        return AppHost.backend.object(configUid).getAsJsonArray("groups");
    }

    @Test
    public void groupWithABulbIsUploadedThenRenamedAndRemoved() {
        Group group = Group.newGroup();
        group.setName("Kitchen");
        manager.configuration.addGroup(group);
        Device bulb = Device.newDevice();
        bulb.setMacAddressString("A1B2C3D4E5F6");
        group.addDevice(bulb, true);
        List<ProcessingQueueObject> pending = queue.pendingObjectChanges();
        // The group and its bulb each become one entry, both with operation type 0 as new objects.
        assertEquals(2, pending.size());
        assertEquals(0, pending.get(0).queueObjectOperationType);
        assertEquals(0, pending.get(1).queueObjectOperationType);

        awaitQueueEmpty("the group and the bulb to be inserted");
        JsonObject stored = AppHost.backend.object(group.getUID());
        assertEquals("Kitchen", stored.get("name").getAsString());
        assertEquals(bulb.getUID(), stored.getAsJsonArray("devices").get(0).getAsJsonObject().get("uid").getAsString());

        group.setName("Den");
        // The rename is queued with type 1, as a change to an existing object.
        assertEquals(1, queue.pendingObjectChanges().get(0).queueObjectOperationType);
        awaitQueueEmpty("the rename to be submitted");
        assertEquals("Den", AppHost.backend.object(group.getUID()).get("name").getAsString());

        manager.configuration.removeGroup(group);
        // The removal is queued with type 2.
        assertEquals(2, queue.pendingObjectChanges().get(0).queueObjectOperationType);
        awaitQueueEmpty("the removal to be submitted");
        // After the removal the backend no longer has an object with the group's UID.
        assertNull(AppHost.backend.object(group.getUID()));
    }

    @Test
    public void changeMadeOfflineIsKeptAcrossARestartAndSentOnceOnline() {
        // Offline first, so the timer cannot submit the change and can only save it.
        Cloud.network(false);
        assertFalse(ReachabilityManager.sharedInstance().isInternetReachable);
        Group group = Group.newGroup();
        group.setName("Porch");
        manager.configuration.addGroup(group);
        String key = "pendingChanges_" + configUid;
        // String.valueOf turns a missing value into "null", so the wait goes on until the saved
        // changes include the group.
        Cloud.await("the timer to try and save the change", () -> String.valueOf(SettingsManager.sharedInstance().getValue(key)).contains("Porch"));
        assertEquals(1, queue.pendingObjectChanges().size());
        // Nothing reached the backend while offline.
        assertEquals(0, backendGroups().size());

        // Dropping the pending changes in memory and setting the network again acts as a restart:
        // the change can only come back from its saved copy.
        manager.invalidatePendingChanges();
        manager.setCurrentConfigUid(configUid);
        List<ProcessingQueueObject> restored = queue.pendingObjectChanges();
        assertEquals(1, restored.size());
        assertEquals("Porch", ((Group) restored.get(0).dataObject).getName());

        Cloud.network(true);
        // Submits right away instead of waiting for the timer's next turn.
        manager.processPendingChanges();
        awaitQueueEmpty("the restored change to be submitted");
        assertEquals("Porch", backendGroups().get(0).getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void rejectedChangeLeavesTheQueueAndLaterChangesStillGo() throws Exception {
        Group group = Group.newGroup();
        group.setName("Hall");
        manager.configuration.addGroup(group);
        awaitQueueEmpty("the group to be inserted");
        // Another phone removes the group from the network.
        Cloud.call(cb -> velnovexServiceAgent.sharedInstance().deleteGroupByUID(group.getUID(), cb));

        group.setName("Stairs");
        // Taken before the timer runs, because the entry leaves the queue once answered and could
        // not be read afterwards.
        ProcessingQueueObject rename = queue.pendingObjectChanges().get(0);
        awaitQueueEmpty("the rejected rename to be answered");
        assertTrue(rename.isProcessed);
        // The backend rejects the rename of the deleted group; the entry is marked processed but
        // not successful and still leaves the queue.
        assertFalse(rename.isSuccess);

        Group next = Group.newGroup();
        next.setName("Attic");
        manager.configuration.addGroup(next);
        awaitQueueEmpty("the next group to be inserted");
        // A rejected entry does not hold back later ones: the next group is inserted.
        assertNotNull(AppHost.backend.object(next.getUID()));
    }

    @Test
    public void groupRemovedBeforeItsUploadIsNeverSent() {
        Group group = Group.newGroup();
        group.setName("Shed");
        manager.configuration.addGroup(group);
        manager.configuration.removeGroup(group);
        // Adding and then removing a group that was never sent leaves one entry, not two.
        assertEquals(1, queue.pendingObjectChanges().size());

        awaitQueueEmpty("the timer to drop the change");
        // The timer drops that entry without sending anything, so the backend still has no groups.
        assertEquals(0, backendGroups().size());
    }
}
