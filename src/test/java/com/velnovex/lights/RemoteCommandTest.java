/*
 * Tests queued remote commands end to end against a signed-up home whose queue is held in memory.
 * Each test builds groups, devices and in-range bulbs, turns polling on, logs in and waits for the
 * SDK to connect. It then enqueues JSON commands and watches both bulb state and the queue's
 * deletion log. A command counts as handled once the app has removed it from the queue, and
 * deletions are counted per uid by matching the body text. Home is kept in a field so the @After
 * step can close it even when a test fails midway.
 */
package com.velnovex.lights;

import static org.junit.Assert.*;

import android.app.Activity;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SqsPollManager;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;
import com.velnovex.standin.SqsStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A command queued for the network in the cloud (by another phone, a voice assistant or IFTTT) and
 * carried out by this phone: with cloud control on and a bulb connected, SqsPollManager polls the
 * queue (MessageManager.pullMessageFromQueue) and runs the commands on the bulbs over Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class RemoteCommandTest {

    // Assigned at the start of every test; leave() skips closing it when a test failed before
    // signing up.
    private Home home;
    private String kitchen;
    private String hall;
    // Only bulbs made with home.bulb() are within the phone's reach, which is how the last test
    // keeps the Hall out of reach.
    private BulbMeshStandIn.Bulb a;
    private BulbMeshStandIn.Bulb c;

    @After
    public void leave() {
        if (home != null) home.close();
    }

    /** A command as the remote apps queue it: valid for five minutes. */
    static String command(String uid, String action, String target) {
        // The ENGLISH locale keeps the digits ASCII whatever the default locale is, and UTC fixes
        // the clock. A call at noon UTC gives an expiration of ...T12:05:00, as 300000 ms is five
        // minutes.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The JSON is built by concatenation with no escaping, so uid, action and target must not
        // hold quotes or backslashes. A target may hold several group ids joined by commas.
        return "{\"uid\":\"" + uid + "\",\"sender\":\"remote_ios\",\"type\":\"command\",\"expiration\":\""
                + f.format(new Date(System.currentTimeMillis() + 300000)) + "\",\"payload\":{\"action\":\"" + action
                + "\",\"target\":\"" + target + "\"}}";
    }

    private long deletions(String uid) {
        // Every deletion record whose body carries this uid is counted, so a redelivered duplicate
        // counts twice. The closing quote in the match keeps cmd-1 from also matching cmd-10.
        return home.sqs.deleted.stream().filter(body -> body.contains("\"uid\":\"" + uid + "\"")).count();
    }

    /**
     * The Kitchen (Lamp A) and the Hall (Lamp C), both near this phone, with cloud control on;
     * gives the dashboard once a bulb is connected.
     */
    private Activity kitchenAndHallWithCloudControl() throws Exception {
        home = Home.signedUp();
        home.sqs = SqsStandIn.start();
        kitchen = home.group(3, "Kitchen", "FF000000");
        home.device(kitchen, 5, "Lamp A", "C0:FF:EE:00:00:01", 65);
        hall = home.group(4, "Hall", "00FF0000");
        home.device(hall, 7, "Lamp C", "C0:FF:EE:00:00:03", 65);
        a = home.bulb("C0:FF:EE:00:00:01", 5, 3);
        c = home.bulb("C0:FF:EE:00:00:03", 7, 4);
        SqsPollManager.sharedInstance().setIsPollingEnabled(true);   // the user's "Cloud control" setting
        Activity dashboard = home.logIn();
        // Returning only after the SDK reports a connection keeps connection time out of each
        // test's own timeouts.
        Home.until(() -> VelnovexSDK.sharedManager().isSDKConnected(), 10000);
        return dashboard;
    }

    @Test
    public void aQueuedGroupOnSwitchesTheGroupOnOnce() throws Exception {
        Activity dashboard = kitchenAndHallWithCloudControl();

        home.sqs.enqueue(home.configUid, command("cmd-1", "GROUP_ON", kitchen));
        // Both conditions are awaited because the bulb can turn on before the message is deleted,
        // and the later count of 2 relies on this first deletion having happened.
        Home.until(() -> a.on && deletions("cmd-1") == 1, 8000);
        assertEquals(255, a.red);
        assertFalse("only the Kitchen was meant", c.on);

        // The user switches the Kitchen off; the same command is delivered again (the queue
        // delivers at least once): it was carried out already, so it is only taken off the queue.
        DashboardTest.slide(Home.row(dashboard.findViewById(R.id.rv_dashboard), "Kitchen").findViewById(R.id.seekbar), 0);
        // The off is awaited on the bulb before redelivery, so a bulb still on cannot be mistaken
        // for the duplicate being run again.
        Home.until(() -> !a.on, 3000);
        home.sqs.enqueue(home.configUid, command("cmd-1", "GROUP_ON", kitchen));
        Home.until(() -> deletions("cmd-1") == 2, 8000);
        // A further 700 ms gives a late-run duplicate time to reach the bulb before the test
        // checks that the bulb stayed off.
        Home.run(700);
        assertFalse(a.on);
    }

    @Test
    public void aQueuedGroupOnForTwoGroupsSwitchesBothOn() throws Exception {
        kitchenAndHallWithCloudControl();

        // A single command whose target is two group ids joined by a comma.
        home.sqs.enqueue(home.configUid, command("cmd-4", "GROUP_ON", kitchen + "," + hall));
        Home.until(() -> a.on && c.on && deletions("cmd-4") == 1, 8000);
    }

    @Test
    public void aCommandForALampOutOfReachIsLeftOnTheQueue() throws Exception {
        home = Home.signedUp();
        home.sqs = SqsStandIn.start();
        String kitchen = home.group(3, "Kitchen", "FF000000");
        home.device(kitchen, 5, "Lamp A", "C0:FF:EE:00:00:01", 65);
        String hall = home.group(4, "Hall", "00FF0000");
        home.device(hall, 7, "Lamp C", "C0:FF:EE:00:00:03", 65);   // the Hall's lamp is not near this phone
        home.bulb("C0:FF:EE:00:00:01", 5, 3);
        SqsPollManager.sharedInstance().setIsPollingEnabled(true);
        home.logIn();
        Home.until(() -> VelnovexSDK.sharedManager().isSDKConnected(), 10000);

        // Waiting on cmd-3 shows that a poll has run. receiveCount then shows cmd-2 was read as
        // well, yet it was neither run nor deleted.
        SqsStandIn.Message hallOn = home.sqs.enqueue(home.configUid, command("cmd-2", "GROUP_ON", hall));
        SqsStandIn.Message kitchenOn = home.sqs.enqueue(home.configUid, command("cmd-3", "GROUP_ON", kitchen));
        Home.until(() -> deletions("cmd-3") == 1, 8000);
        assertTrue(hallOn.receiveCount >= 1);
        assertEquals("another phone, or the gateway, may still reach the Hall", 0, deletions("cmd-2"));
        // The very message object is still queued, while the handled Kitchen message is gone.
        assertTrue(home.sqs.messages(home.configUid).contains(hallOn));
        assertFalse(home.sqs.messages(home.configUid).contains(kitchenOn));
    }
}
