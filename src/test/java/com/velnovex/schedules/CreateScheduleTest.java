/*
 * Creates light schedules through a group's schedule screens and checks the result in three
 * places: the screens, the command 95 packets each bulb receives, and the backend's schedule and
 * device records. The phone's time zone is set to India for the whole class so that local times
 * and days visibly shift when they are converted to UTC for the bulbs. The logged-in home helper
 * seeds group 5 with two bulbs. The second test adds an existing white schedule to show how the
 * next free action index is chosen.
 */
package com.velnovex.schedules;

import static com.velnovex.schedules.LoggedInHome.click;
import static com.velnovex.schedules.LoggedInHome.follow;
import static com.velnovex.schedules.LoggedInHome.returnResult;
import static com.velnovex.schedules.LoggedInHome.shows;
import static com.velnovex.schedules.LoggedInHome.tap;
import static com.velnovex.schedules.LoggedInHome.tapRow;
import static com.velnovex.schedules.LoggedInHome.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Set;
import java.util.TimeZone;

/** Creating a light schedule from a group's schedule list: the menu, the steps, the bulbs, the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class CreateScheduleTest {

    static final String A = "C0:FF:EE:00:05:01", B = "C0:FF:EE:00:05:02";

    TimeZone zone;

    /** A phone in India (UTC+5:30, no summer time): early mornings there are the day before in UTC. */
    @Before
    public void inIndia() {
        // The previous default zone is kept here so that the teardown can restore it for tests
        // that run later in the same JVM.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    LoggedInHome home;

    @After
    public void logOutAndBackHome() {
        if (home != null) home.leave();
        // The zone is restored after the home is left, which keeps the India offset in place
        // during teardown work.
        TimeZone.setDefault(zone);
    }

    @Test
    public void aWhiteScheduleForWeekdayMorningsReachesTheBulbsInUtcAndTheBackend() throws Exception {
        home = new LoggedInHome();
        home.group(5, "Kitchen", 65, 11, null, A, B);
        home.logIn();
        Activity schedules = home.openSchedules(5);

        tap(schedules, "Add schedule");
        Activity menu = follow(schedules);
        tap(menu, "Light schedule");
        tap(menu, "White");
        Activity steps = follow(menu);
        // Both bulbs of the group come preselected, so the lights step needs only next.
        click(steps, R.id.next_button);                 // the group's lights, both preselected
        tapRow(steps, "Daylight");
        click(steps, R.id.next_button);
        TimePicker clock = steps.findViewById(R.id.timepicker);
        clock.setHour(3);                               // from 03:00
        clock.setMinute(0);
        click(steps, R.id.next_button);
        // The time picker is looked up again because the new step shows a different picker view.
        clock = steps.findViewById(R.id.timepicker);
        clock.setHour(5);                               // to 05:00
        clock.setMinute(0);
        click(steps, R.id.next_button);
        tapRow(steps, "Sunday");
        tapRow(steps, "Saturday");
        click(steps, R.id.next_button);
        assertTrue(shows(steps, "Daylight"));
        click(steps, R.id.next_button);                 // Create
        assertTrue(steps.isFinishing());
        returnResult(steps, menu);
        assertTrue(menu.isFinishing());
        returnResult(menu, schedules);
        assertTrue(shows(schedules, "Daylight - 100%"));

        ScheduleItem item = ConfigurationManager.sharedInstance().configuration.nonDeletedScheduleItems().get(0);
        // The first action id is the slot the schedule takes on each bulb, and it is also the key
        // of the bulb's stored schedule packets.
        int index = item.actionIds.get(0);
        for (String mac : new String[]{A, B}) {
            BulbMeshStandIn.Bulb bulb = home.bulbs.bulb(mac);
            // Each bulb gets command 95 three times for the one schedule, and only then are its
            // packets read.
            waitFor("the schedule's three writes to " + mac, () -> bulb.commands.stream().filter(c -> c == 95).count() == 3);
            byte[] p = bulb.schedules.get(index);
            assertEquals(95, p[5] & 0xFF);
            assertEquals(index, p[7] & 0xFF);
            // Daylight (0, 69, 83, 255) at full brightness for two hours, from 21:30 UTC (BCD) on
            // the UTC days before Monday to Friday: Sunday to Thursday
            assertEquals("colour", "0,69,83,255,255", (p[10] & 0xFF) + "," + (p[11] & 0xFF) + "," + (p[12] & 0xFF) + "," + (p[13] & 0xFF) + "," + (p[14] & 0xFF));
            // Bytes 19 and 20 hold the duration in seconds, little-endian: 03:00 to 05:00 is 7200.
            assertEquals(7200, (p[19] & 0xFF) | (p[20] & 0xFF) << 8);
            // Local 03:00 in India, UTC+5:30, is 21:30 UTC on the day before.
            assertEquals("hour", 0x21, p[21] & 0xFF);
            assertEquals("minute", 0x30, p[22] & 0xFF);
            // That day shift moves the weekdays back one, so Monday to Friday become Sunday to
            // Thursday, bits 0 to 4, which is 0b0011111.
            assertEquals("days", 0b0011111, p[23] & 0xFF);
        }

        waitFor("the schedule on the backend", () -> home.schedules().size() == 1
                && home.schedules().get(0).getAsJsonObject().has("uid"));
        JsonObject stored = home.schedules().get(0).getAsJsonObject();
        assertEquals(1, stored.get("type").getAsInt());
        // The backend keeps the local days: Monday to Friday set bits 1 to 5, which is 0b0111110.
        // That is the bulb's days shifted up by one.
        assertEquals(0b0111110, stored.get("daysOfWeek").getAsInt());
        assertEquals(7200, stored.get("duration").getAsInt());
        assertEquals("Daylight", stored.getAsJsonObject("properties").get("whites_name").getAsString());
        assertEquals(2, stored.getAsJsonArray("devices").size());
        // The description holds the uid that every device's single behaviour must name as its
        // scheduleUid.
        String randomUid = stored.getAsJsonObject("properties").get("description").getAsString();
        waitFor("each light's behaviour on the backend", () -> {
            for (JsonElement d : home.network().getAsJsonArray("groups").get(0).getAsJsonObject().getAsJsonArray("devices")) {
                JsonArray behaviors = d.getAsJsonObject().getAsJsonArray("behaviors");
                if (behaviors.size() != 1 || !randomUid.equals(behaviors.get(0).getAsJsonObject().get("scheduleUid").getAsString())) return false;
            }
            return true;
        });
        // The behaviour lists two consecutive action indices, the schedule's index and the one
        // after it. The second test relies on this.
        assertEquals("[" + index + "," + (index + 1) + "]", home.network().getAsJsonArray("groups").get(0).getAsJsonObject()
                .getAsJsonArray("devices").get(0).getAsJsonObject().getAsJsonArray("behaviors").get(0).getAsJsonObject().get("actions").toString());
    }

    @Test
    public void aSecondScheduleOfTheGroupTakesTheNextFreeIndexOnTheBulbs() throws Exception {
        home = new LoggedInHome();
        home.group(5, "Kitchen", 65, 11, null, A, B);
        // The seeded white schedule starts at index 1 on both bulbs, and this pair rule gives it
        // slots 1 and 2.
        home.schedule(1, 1, JsonParser.parseString("{\"color\":\"004553FF\",\"brightness\":1,\"whites_name\":\"Daylight\","
                + "\"on_automation\":true,\"off_automation\":false,\"end_disabled\":false,\"yearRange\":255}").getAsJsonObject(), A, B);
        home.logIn();
        Activity schedules = home.openSchedules(5);

        tap(schedules, "Add schedule");
        Activity menu = follow(schedules);
        tap(menu, "Automation");
        tap(menu, "Turn off");
        Activity steps = follow(menu);
        // The five presses run through the introduction, lights, time, days and Create steps,
        // keeping every default.
        for (int step = 0; step < 5; step++) click(steps, R.id.next_button);   // introduction, lights, time, days, Create
        assertTrue(steps.isFinishing());

        BulbMeshStandIn.Bulb a = home.bulbs.bulb(A);
        waitFor("the off schedule's three writes", () -> a.commands.stream().filter(c -> c == 95).count() == 3);
        // Keys are start indices, so the white schedule shows as 1 (with 2 taken too), and the off
        // schedule, which needs one slot, takes 3.
        assertEquals("the white schedule keeps 1 and 2, the off schedule takes 3", Set.of(1, 3), a.schedules.keySet());
        byte[] p = a.schedules.get(3);
        assertEquals("off", 2, p[6]);
        assertEquals("no end action", 0, p[8]);
        assertEquals("no duration", 0, (p[19] & 0xFF) | (p[20] & 0xFF) << 8);
        waitFor("both schedules on the backend", () -> home.schedules().size() == 2
                && home.schedules().get(1).getAsJsonObject().has("uid"));
        // The backend keeps the new schedule's action ids as a JSON array string in its
        // properties.
        assertEquals("[3]", home.schedules().get(1).getAsJsonObject().getAsJsonObject("properties").get("actionId").getAsString());
    }
}
