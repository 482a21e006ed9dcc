/*
 * Runs the More list's two schedule rows against a home with one group, one bulb and one stored
 * schedule. Sync must write the schedule onto the bulb, and delete must clear the bulb and flag
 * the schedule on the server, each only after its confirmation dialog.
 */
package com.velnovex.jobs;

import static org.junit.Assert.assertTrue;

import com.velnovex.activities.MoreActivity;
import com.velnovex.blueroots.R;
import com.velnovex.standin.BleBulbs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The More list's schedule items: re-sync every schedule to its devices, and delete all
 * schedules, against stand-in bulbs and backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class MoreScheduleItemsJobsTest {

    // Runs after each test, even a failing one, closing the home that test built.
    @After
    public void close() {
        Home.closeAll();
    }

    @Test
    public void syncSchedulesWritesEachScheduleToItsDevicesAgain() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 65, 5, "C0:FF:EE:00:00:01");
        home.schedule(4, 5);
        home.logIn();
        MoreActivity more = Home.more(Home.home());
        Home.connected();
        Home.row(more, more.getString(R.string.sync_schedules)).performClick();
        Home.confirm(more);
        Home.waitFor("the schedule on the bulb", () -> !home.bulbs.bulb("C0:FF:EE:00:00:01").schedules.isEmpty());
        // One schedule takes its 6.25 s slot before the progress closes.
        Home.progressGone(more);
    }

    @Test
    public void deleteAllSchedulesClearsTheDevicesAndMarksTheSchedulesDeletedOnTheServer() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 65, 5, "C0:FF:EE:00:00:01");
        String schedule = home.schedule(1, 5);
        // The bulb is given a schedule in slot 1 up front, so the delete has something to clear.
        home.bulbs.bulb("C0:FF:EE:00:00:01").schedules.put(1, new byte[]{1});
        home.logIn();
        MoreActivity more = Home.more(Home.home());
        Home.row(more, more.getString(R.string.str_delete_all_schedule)).performClick();
        Home.confirm(more);
        BleBulbs.idleFor(1500);
        assertTrue(home.bulbs.bulb("C0:FF:EE:00:00:01").schedules.isEmpty());
        Home.waitFor("the schedule marked deleted on the server",
                () -> "\"1\"".equals(String.valueOf(home.stored(schedule).getAsJsonObject("properties").get("deleteFlag"))));
    }
}
