/*
 * Checks a group's schedule list against both the bulbs and the backend, using a LoggedInHome
 * built inside each test. Each test posts a group and a schedule before logging in, opens the
 * group's schedules page, and then acts through taps and dialogs. Bulb effects are read from each
 * bulb's command history and schedule maps, and backend effects from the properties of the first
 * schedule. logOut leaves the home after every test.
 */
package com.velnovex.schedules;

import static com.velnovex.schedules.LoggedInHome.click;
import static com.velnovex.schedules.LoggedInHome.follow;
import static com.velnovex.schedules.LoggedInHome.shows;
import static com.velnovex.schedules.LoggedInHome.tap;
import static com.velnovex.schedules.LoggedInHome.tapInDialog;
import static com.velnovex.schedules.LoggedInHome.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnovex.blueroots.R;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Set;

/** A group's schedule list: opening a schedule to disable and enable it, deleting the group's schedules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class ScheduleListTest {

    // Both bulbs go into group 7; in each test they get nodes 21 and 22.
    static final String A = "C0:FF:EE:00:07:01", B = "C0:FF:EE:00:07:02";

    LoggedInHome home;

    @After
    public void logOut() {
        if (home != null) home.leave();
    }

    // Counts how often the bulb received this command value, over its whole command history.
    static long count(BulbMeshStandIn.Bulb bulb, int command) {
        return bulb.commands.stream().filter(c -> c == command).count();
    }

    @Test
    public void aStreetLightScheduleIsDisabledAndEnabledFromItsSummary() throws Exception {
        home = new LoggedInHome();
        home.group(7, "Street", 121, 21, null, A, B);
        // the street lights turn on at 17:00 on weekdays, at index 4
        home.schedule(6, 4, JsonParser.parseString("{\"isStreetLightSchedule\":\"true\",\"timeType\":\"2\",\"offset\":\"8\","
                + "\"brightness\":1,\"yearRange\":\"255\"}").getAsJsonObject(), A, B);
        home.logIn();
        Activity schedules = home.openSchedules(7);

        ((RecyclerView) schedules.findViewById(R.id.schedules_recyclerview)).getChildAt(0).performClick();
        Activity summary = follow(schedules);
        BulbMeshStandIn.Bulb a = home.bulbs.bulb(A), b = home.bulbs.bulb(B);
        tap(summary, "Disable schedule");
        tapInDialog("Yes");
        // The count goes from 0 to 3 when disabling and from 3 to 6 when enabling, so each toggle
        // sends this command three times to each bulb.
        waitFor("the bulbs to disable it", () -> count(a, 133) == 3 && count(b, 133) == 3);
        assertEquals(Set.of(4), a.disabledSchedules);
        assertEquals(Set.of(4), b.disabledSchedules);
        waitFor("the backend to hold it disabled", () -> "true".equals(property(home, "isDisabled")));
        // Advances the looper 5 s before checking that the summary's button label has flipped.
        BleBulbs.idleFor(5000);
        assertTrue(shows(summary, "Enable schedule"));

        tap(summary, "Enable schedule");
        tapInDialog("Yes");
        waitFor("the bulbs to enable it", () -> count(a, 133) == 6 && count(b, 133) == 6);
        assertTrue(a.disabledSchedules.isEmpty());
        assertTrue(b.disabledSchedules.isEmpty());
        // Disabling and enabling only toggle the schedule; the entry at index 4 stays in the
        // bulb's schedule map.
        assertTrue("the schedule stays on the bulbs", a.schedules.containsKey(4));
        waitFor("the backend to hold it enabled", () -> "false".equals(property(home, "isDisabled")));
    }

    @Test
    public void deletingAllOfAGroupsSchedulesClearsTheBulbs() throws Exception {
        home = new LoggedInHome();
        home.group(7, "Kitchen", 65, 21, null, A, B);
        home.schedule(1, 1, JsonParser.parseString("{\"color\":\"004553FF\",\"brightness\":1,\"whites_name\":\"Daylight\","
                + "\"on_automation\":true,\"off_automation\":false,\"end_disabled\":false,\"yearRange\":255}").getAsJsonObject(), A, B);
        home.logIn();
        Activity schedules = home.openSchedules(7);
        assertTrue(shows(schedules, "Daylight - 100%"));

        click(schedules, R.id.deleteallButton);
        tapInDialog("Yes");
        // Gives the delete a second of looper time before the polling starts.
        BleBulbs.idleFor(1000);
        waitFor("the bulbs to drop their schedules", () -> home.bulbs.bulb(A).schedules.isEmpty() && home.bulbs.bulb(B).schedules.isEmpty());
        // The property is compared as text, so "[7]" is the exact string stored.
        waitFor("the backend to hold the group's deletion", () -> "[7]".equals(property(home, "deletedGroupIDs")));
        waitFor("the list to show it deleted", () -> shows(schedules, "Deleted"));
    }

    // Reads the first schedule's properties as text; returns null when the backend holds no
    // schedule or the key is absent.
    static String property(LoggedInHome home, String key) {
        if (home.schedules().size() == 0) return null;
        JsonObject p = home.schedules().get(0).getAsJsonObject().getAsJsonObject("properties");
        return p.has(key) ? p.get(key).getAsString() : null;
    }
}
