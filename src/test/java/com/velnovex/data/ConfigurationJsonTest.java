/*
 * Checks how a backend network in JSON becomes a Configuration and how ConfigurationManager's
 * local copy restores it. The managers are started first, and cfg-1 is set as the current network,
 * because groups are built only while one is loaded. One test parses NETWORK and checks the links
 * from device to group to network. The other saves the parsed network, clears the manager's copy,
 * loads it back and compares identities and fields.
 */
package com.velnovex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ObjectManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A network as the backend sends it becomes the configuration's groups, devices and virtual groups,
 * linked to each other; the cache ConfigurationManager keeps of it brings the same network back.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationJsonTest {

    /** Two groups (a bulb, a plug), a virtual group over both, and a network key above 2^31. */
    static final String NETWORK = "{\"uid\":\"cfg-1\",\"rv\":3,\"name\":\"Home\",\"description\":\"Flat\","
            + "\"networkKey\":3000000000,\"accessLevel\":1,\"isShare\":false,\"iftttFlag\":true,"
            + "\"latitude\":52.5,\"longitude\":13.4,\"groups\":["
            + "{\"uid\":\"g-1\",\"rv\":2,\"groupId\":101,\"name\":\"Kitchen\",\"displayOrder\":1,\"defaultBrightness\":0.8,"
            + "\"defaultColor\":\"FF000000\",\"isGroupVirtual\":false,\"devices\":[{\"uid\":\"d-1\",\"rv\":1,\"deviceId\":5,"
            + "\"name\":\"Kitchen 1\",\"model\":\"1\",\"currentFirmware\":\"416\",\"macAddress\":\"A1B2C3D4E5F6\"}]},"
            + "{\"uid\":\"g-2\",\"rv\":1,\"groupId\":102,\"name\":\"Lounge\",\"displayOrder\":2,\"isGroupVirtual\":false,"
            + "\"devices\":[{\"uid\":\"d-2\",\"rv\":1,\"deviceId\":6,\"name\":\"Plug\",\"model\":\"102\",\"macAddress\":\"A1B2C3D4E5F7\"}]}],"
            + "\"virtualGroups\":[{\"uid\":\"v-1\",\"rv\":1,\"groupId\":201,\"name\":\"Downstairs\",\"subGroupIds\":\"101,102\","
            + "\"isGroupVirtual\":true,\"devices\":[]}],\"schedules\":[],\"favorites\":[]}";

    /**
     * The manager is a process-wide singleton, so tests set its configuration directly and the
     * next test's setup sets the current network again.
     */
    private final ConfigurationManager manager = ConfigurationManager.sharedInstance();

    @Before
    public void startManagers() throws Exception {
        Cloud.start();
        // Groups are built only while a network is loaded, as after the login's setCurrentConfigUid.
        manager.setCurrentConfigUid("cfg-1");
    }

    @Test
    public void serverNetworkBecomesLinkedGroupsAndDevices() throws Exception {
        Configuration network = Configuration.objectWithJSON(new JSONObject(NETWORK));

        assertEquals("Home", network.name);
        // If networkKey is a 32-bit int, 3000000000 wraps to -1294967296, and the mask gives back
        // the unsigned value; a long field passes through unchanged.
        assertEquals(3000000000L, network.networkKey & 0xffffffffL);
        assertEquals(2, network.groups.size());
        Group kitchen = network.groupByUID("g-1");
        assertEquals(101, kitchen.getGroupID());
        // Groups and devices carry their network's UID and their group's UID, taken from where
        // they sit in the JSON.
        assertEquals("cfg-1", kitchen.getConfigurationUID());
        Device bulb = kitchen.deviceByUID("d-1");
        assertEquals("g-1", bulb.getGroupUID());
        assertEquals("cfg-1", bulb.getConfigurationUID());
        // Upper-cased because the check is only of the address, not of the letter case
        // macAddressString returns.
        assertEquals("A1B2C3D4E5F6", bulb.macAddressString().toUpperCase());
        // Lounge holds the device of model "102", and the group is expected to count as a smart
        // plug.
        assertTrue(network.groupByUID("g-2").isSmartPlug());

        Group downstairs = network.virtualGroups.get(0);
        assertTrue(downstairs.getIsVirtual());
        assertFalse(kitchen.getIsVirtual());
        // The virtual group's subGroupIds "101,102" are resolved only after the network is set as
        // the manager's configuration, and then both groups are expected.
        manager.configuration = network;
        assertEquals(2, downstairs.getSubGroups().size());
    }

    @Test
    public void cachedNetworkComesBackTheSame() throws Exception {
        Configuration network = Configuration.objectWithJSON(new JSONObject(NETWORK));
        // The network gets the shared ObjectManager before it is saved, as the manager's own
        // networks would have it.
        network.setObjectManager(ObjectManager.sharedInstance());
        manager.configuration = network;
        manager.saveLocalConfiguration();
        // Cleared, so the checks below can only pass if loadLocalConfiguration rebuilt the network
        // from the saved copy.
        manager.configuration = null;

        manager.loadLocalConfiguration();
        Configuration cached = manager.configuration;
        // The restored objects keep their object IDs, not only their UIDs, so they match what was
        // saved.
        assertEquals(network.getObjectID(), cached.getObjectID());
        assertEquals("cfg-1", cached.getUID());
        assertEquals(network.networkKey, cached.networkKey);
        assertEquals("Flat", cached.descript);
        assertEquals(1, cached.accessLevel);
        assertTrue(cached.shouldEnablePolling());
        // A delta of 0 asks for exactly the saved longitude.
        assertEquals(13.4, cached.longitude, 0);
        Group kitchen = cached.groupByUID("g-1");
        assertEquals(network.groupByUID("g-1").getObjectID(), kitchen.getObjectID());
        assertEquals("Kitchen", kitchen.getName());
        Device bulb = cached.deviceByUID("d-1");
        assertEquals("g-1", bulb.getGroupUID());
        assertEquals(1, bulb.getModelNumber());
        assertEquals("A1B2C3D4E5F6", bulb.macAddressString().toUpperCase());
        Group downstairs = cached.virtualGroups.get(0);
        assertEquals("v-1", downstairs.getUID());
        assertTrue(downstairs.getIsVirtual());
    }
}
