/*
 * Builds an astro timer's on/off automation through the schedule screens of a group set up by the
 * logged-in home helper, then reads what reached the timer and the backend. The first test walks
 * the steps with a timer whose location is known and decodes the 109 command packet byte by byte.
 * The second shows what the steps refuse: no start time chosen, sunset without a location, and no
 * day selected. Each test makes its own home, and the teardown leaves it.
 */
package com.velnovex.schedules;

import static com.velnovex.schedules.LoggedInHome.click;
import static com.velnovex.schedules.LoggedInHome.dialogShows;
import static com.velnovex.schedules.LoggedInHome.tapInDialog;
import static com.velnovex.schedules.LoggedInHome.follow;
import static com.velnovex.schedules.LoggedInHome.returnResult;
import static com.velnovex.schedules.LoggedInHome.shows;
import static com.velnovex.schedules.LoggedInHome.tap;
import static com.velnovex.schedules.LoggedInHome.tapRow;
import static com.velnovex.schedules.LoggedInHome.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnovex.AppHost;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The on/off automation of an astro timer, from its group's schedule list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class AstroScheduleTest {

    static final String TIMER = "C0:FF:EE:00:09:01";

    LoggedInHome home;

    @After
    public void logOut() {
        // The null check covers a test that failed before its home was created.
        if (home != null) home.leave();
    }

    @Test
    public void anAstroTimerTurnsOnHalfAnHourAfterSunsetOnThreeDays() throws Exception {
        home = new LoggedInHome();
        // an astro timer that knows where it is (51.5074, -0.1278)
        JsonObject located = JsonParser.parseString("{\"stripLength\":1,\"stripType\":515074,\"bleStackVersion\":\"-1278\"}").getAsJsonObject();
        // The parsed object passes the location through these fields for group 9, which has the
        // single timer.
        home.group(9, "Porch", 96, 31, located, TIMER);
        home.logIn();
        Activity schedules = home.openSchedules(9);

        tap(schedules, "Add schedule");
        Activity menu = follow(schedules);
        tap(menu, "On/off automation");
        tap(menu, "Turn on");
        Activity steps = follow(menu);
        click(steps, R.id.next_button);                 // introduction
        tapRow(steps, "Sunset");
        click(steps, R.id.next_button);
        // Item 10 of the offset list is the one labelled +30 min.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);   // "+30 min"
        AppHost.idle();
        // All days start checked, so unchecking Sunday, Tuesday, Thursday and Saturday leaves
        // Monday, Wednesday and Friday.
        tapRow(steps, "Sunday");                        // all days come checked
        tapRow(steps, "Tuesday");
        tapRow(steps, "Thursday");
        tapRow(steps, "Saturday");
        click(steps, R.id.next_button);
        assertTrue(shows(steps, "Sunset +30 min"));
        click(steps, R.id.next_button);                 // Create
        returnResult(steps, menu);
        returnResult(menu, schedules);

        BulbMeshStandIn.Bulb timer = home.bulbs.bulb(TIMER);
        // The timer receives command 109 three times for this one astro schedule, and the packets
        // are checked only after all three have arrived.
        waitFor("the astro schedule's three writes", () -> timer.commands.stream().filter(c -> c == 109).count() == 3);
        ScheduleItem item = ConfigurationManager.sharedInstance().configuration.nonDeletedScheduleItems().get(0);
        byte[] p = null;
        // The loop keeps the last packet with command 109 in byte 5, so p is the final write.
        for (byte[] packet : timer.packets) if ((packet[5] & 0xFF) == 109) p = packet;
        assertEquals("astro on", 7, p[6]);
        assertEquals(item.actionIds.get(0).intValue(), p[7]);
        assertEquals("sunset", 2, p[9]);
        // The offset is read as a signed little-endian 16-bit value from bytes 10 and 11, and +30
        // min gives 1800.
        assertEquals("offset in seconds", 1800, (short) ((p[10] & 0xFF) | (p[11] & 0xFF) << 8));
        // With bit 0 for Sunday, Monday, Wednesday and Friday set bits 1, 3 and 5, which is
        // 0b0101010, or 42.
        assertEquals("Monday, Wednesday, Friday", 0b0101010, p[23]);

        waitFor("the schedule on the backend", () -> home.schedules().size() == 1
                && home.schedules().get(0).getAsJsonObject().has("uid"));
        JsonObject stored = home.schedules().get(0).getAsJsonObject();
        // The schedule counts as stored only once the backend has given it a uid, and type 6 marks
        // the astro on/off automation.
        assertEquals(6, stored.get("type").getAsInt());
        assertEquals(0b0101010, stored.get("daysOfWeek").getAsInt());
        JsonObject properties = stored.getAsJsonObject("properties");
        assertEquals("true", properties.get("isAstroSchedule").getAsString());
        assertEquals("0", properties.get("timeType").getAsString());
        // The backend keeps the offset as the index chosen in the list, 10, not as seconds.
        assertEquals("10", properties.get("offset").getAsString());
        assertTrue(shows(schedules, "Sunset +30 min"));
    }

    @Test
    public void sunTimesNeedTheTimersLocationAndTheScheduleNeedsADay() throws Exception {
        home = new LoggedInHome();
        // Passing null instead of a location object gives the timer no location.
        home.group(9, "Porch", 96, 31, null, TIMER);    // never told where it is
        home.logIn();
        Activity schedules = home.openSchedules(9);
        tap(schedules, "Add schedule");
        Activity menu = follow(schedules);
        tap(menu, "On/off automation");
        tap(menu, "Turn on");
        Activity steps = follow(menu);
        click(steps, R.id.next_button);                 // introduction

        // Pressing next with no start time option chosen shows a toast and stays on the step.
        click(steps, R.id.next_button);                 // no choice yet
        assertEquals("Please select a start time option.", ShadowToast.getTextOfLatestToast());
        tapRow(steps, "Sunset");
        click(steps, R.id.next_button);
        assertTrue(dialogShows("Update your astro timers before using sunrise or sunset schedules."));
        // Without a location the warning dialog replaces the offset list, so no list dialog was
        // opened.
        assertNull("no offsets offered", ShadowAlertDialog.getLatestAlertDialog());
        tapInDialog("OK");

        tapRow(steps, "Specific time");                 // the clock needs no location
        click(steps, R.id.next_button);
        click(steps, R.id.next_button);                 // the time
        // Tapping each of the seven rows unchecks every day, since all start checked.
        for (String day : new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"}) {
            tapRow(steps, day);
        }
        click(steps, R.id.next_button);
        assertEquals("Please select at least one day.", ShadowToast.getTextOfLatestToast());
        // The failed next leaves the days step on screen, and checking Sunday again lets the steps
        // reach the summary, whose button reads Create.
        assertTrue(shows(steps, "Sunday"));
        tapRow(steps, "Sunday");
        click(steps, R.id.next_button);
        assertEquals("Create", ((android.widget.Button) steps.findViewById(R.id.next_button)).getText().toString());
    }
}
