package com.velnovex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.serviceagents.velnovexServiceAgent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Group on/off over the cloud relay: with a gateway in the network and no local socket, a group's on/off
 * and colour (set, smooth or a blink) go to the network's queue as the group command MessageManager builds.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandPayloadTest {

    /** A gateway, a plug group (on/off only) and a bulb group, in the signed-in network. */
    private static final String GROUPS = "[{\"uid\":\"g-gw\",\"groupId\":300,\"name\":\"Gateway\",\"devices\":[{\"uid\":\"d-gw\","
            + "\"deviceId\":30,\"model\":\"87\",\"macAddress\":\"A1B2C3D4E5F0\"}]},"
            + "{\"uid\":\"g-plug\",\"groupId\":301,\"name\":\"Plugs\",\"defaultBrightness\":1,\"devices\":[{\"uid\":\"d-plug\","
            + "\"deviceId\":31,\"model\":\"102\",\"macAddress\":\"A1B2C3D4E5F1\"}]},"
            + "{\"uid\":\"g-bulb\",\"groupId\":302,\"name\":\"Lamps\",\"devices\":[{\"uid\":\"d-bulb\","
            + "\"deviceId\":32,\"model\":\"1\",\"macAddress\":\"A1B2C3D4E5F2\"}]}]";

    /**
     * A queued entry holds its message as a JSON string under "body", so it is parsed a second
     * time to reach sender, type and payload; index counts from 0 in queue order.
     */
    private static JSONObject command(JSONArray queued, int index) throws Exception {
        return new JSONObject(queued.getJSONObject(index).getString("body"));
    }

    @Test
    public void groupOnAndColourReachTheQueueAsCommands() throws Exception {
        Cloud.start();
        // Cloud.start has to come first; signIn yields the network uid that the queue is read
        // under.
        String configUid = Cloud.signIn();
        Configuration network = ConfigurationManager.sharedInstance().configuration;
        // Loads GROUPS under the signed-in uid, so groupByUID below finds the test's plug and bulb
        // groups.
        network.updateWithJSON(new JSONObject().put("uid", configUid).put("name", "Home").put("groups", new JSONArray(GROUPS)));
        // This is a precondition: with BLE out of use, the commands have to go over the cloud
        // relay rather than to the bulbs.
        assertFalse(SocketManager.sharedManager().shouldUseBle());
        Group plugs = network.groupByUID("g-plug");
        Group lamps = network.groupByUID("g-bulb");

        BulbManager.sharedInstance().turnOnGroup(plugs);
        // A one-slot array lets each wait lambda keep the last queue it fetched, since a lambda
        // can only capture effectively final locals.
        JSONArray[] queued = new JSONArray[1];
        // Each wait pins the exact queue length before the next call, so entry n is the n-th
        // command sent and the index reads below line up.
        Cloud.await("the on command to be queued", () -> (queued[0] = queue(configUid)).length() == 1);
        BulbManager.sharedInstance().setColor(new ILColor(1f, 0f, 0f), 0.5f, lamps);
        Cloud.await("the colour command to be queued", () -> (queued[0] = queue(configUid)).length() == 2);
        BulbManager.sharedInstance().setSmoothColor(new ILColor(0f, 0f, 1f), lamps);
        Cloud.await("the smooth colour command to be queued", () -> (queued[0] = queue(configUid)).length() == 3);
        BulbManager.sharedInstance().blinkGroup(lamps, new ILColor(1f, 0f, 0f), 5);
        Cloud.await("the blink command to be queued", () -> (queued[0] = queue(configUid)).length() == 4);

        JSONObject on = command(queued[0], 0);
        assertEquals("remote_android", on.getString("sender"));
        assertEquals("command", on.getString("type"));
        JSONObject onPayload = on.getJSONObject("payload");
        assertEquals("GROUP_ON", onPayload.getString("action"));
        assertEquals("g-plug", onPayload.getString("target"));
        // A plain on carries neither a colour nor a source.
        assertFalse(onPayload.has("color"));
        assertFalse(onPayload.has("source"));

        JSONObject colourPayload = command(queued[0], 1).getJSONObject("payload");
        assertEquals("GROUP_SET_COLOR", colourPayload.getString("action"));
        assertEquals("g-bulb", colourPayload.getString("target"));
        // Compares against the ILColor's own string form rather than a literal, so the check holds
        // whatever encoding getColorString uses.
        assertEquals(new ILColor(1f, 0f, 0f).getColorString(), colourPayload.getString("color"));
        assertEquals(0.5, colourPayload.getDouble("brightness"), 1e-6);
        // The smooth colour from setSmoothColor is queued under the same GROUP_SET_COLOR action as
        // a plain set.
        assertEquals("GROUP_SET_COLOR", command(queued[0], 2).getJSONObject("payload").getString("action"));
        assertEquals("GROUP_BLINK", command(queued[0], 3).getJSONObject("payload").getString("action"));
        assertEquals("g-bulb", command(queued[0], 3).getJSONObject("payload").getString("target"));
    }

    /** The messages the backend holds in the network's queue. */
    private static JSONArray queue(String configUid) {
        try {
            // The agent's result is handed back through Cloud.call and cast to the queue object,
            // whose "messages" array holds the entries in order.
            JSONObject queue = (JSONObject) Cloud.call(cb -> velnovexServiceAgent.sharedInstance().getConfigurationQueue(configUid, cb));
            return queue.getJSONArray("messages");
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so queue() can be called inside the await lambdas
            // without a throws clause.
            throw new AssertionError(e);
        }
    }
}
