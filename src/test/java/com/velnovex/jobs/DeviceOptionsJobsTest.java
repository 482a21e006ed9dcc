package com.velnovex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.velnovex.activities.NewHomeActivity;
import com.velnovex.activities.SensorDetailActivity;
import com.velnovex.blueroots.R;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.standin.BleBulbs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A device's options (blink, verify schedule, device time), reordering the groups and
 * a sensor's settings, from the home screen's group and device rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class DeviceOptionsJobsTest {

    static final String A = "C0:FF:EE:00:00:01";

    @After
    public void close() {
        Home.closeAll();
    }

    @Test
    public void blinkMakesTheDeviceBlink() throws Exception {
        Home home = kitchen();
        NewHomeActivity start = Home.group("Kitchen");
        option(start, "Kitchen 5", R.string.button_blink);
        BleBulbs.idleFor(500);
        assertTrue(home.bulbs.bulb(A).blinks > 0);
    }

    @Test
    public void verifyScheduleReadsEachAlarmSlotOfTheDeviceAndShowsItsSchedule() throws Exception {
        Home home = kitchen();
        // A daily 07:30 schedule in alarm slot 2, as the app writes one to the device.
        home.bulbs.bulb(A).schedules.put(2, VelnovexPacking.setScheduleWithType(6, 2, 2, new VelnovexSDK.VelnovexColor(), 0, 0, 7, 30, 0x7F));
        NewHomeActivity start = Home.group("Kitchen");
        option(start, "Kitchen 5", R.string.verify_schedule);
        // The device is asked for each of its 35 alarm slots, 100 ms apart, then the answers show.
        Home.waitFor("the device's answers", () -> {
            BleBulbs.idleFor(100);
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            return shown != null && start.getString(R.string.verify_schedule).equals(String.valueOf(shadowOf(shown).getTitle()));
        });
        AlertDialog answers = ShadowAlertDialog.getLatestAlertDialog();
        // Empty slots are left out; the one schedule is shown with its time and days.
        assertEquals("Schedule : 01-Jan-26 at 07:30:00 AM Days Of Week: SMTWTFS", shadowOf(answers).getMessage().toString());
        List<Integer> slots = new ArrayList<>();
        // Collects the slot asked in each packet whose byte 5 is 75, reading byte 6 unsigned.
        for (byte[] packet : home.bulbs.bulb(A).packets) {
            if ((packet[5] & 0xFF) == 75) slots.add(packet[6] & 0xFF);
        }
        // There are exactly 35 requests, and the 35th asks for slot 34, so the slots are counted
        // from 0.
        assertEquals(35, slots.size());
        assertEquals(34, (int) slots.get(34));
    }

    @Test
    public void getTimeShowsTheDevicesClock() throws Exception {
        Home home = kitchen();
        NewHomeActivity start = Home.group("Kitchen");
        option(start, "Kitchen 5", R.string.get_time);
        BleBulbs.idleFor(500);
        // The app set the device's clock when it connected; the device reads it back.
        assertTrue(home.bulbs.bulb(A).clockSetAtMillis > 0);
        // The dialog text is parsed with the default date-time format, so it must be written in
        // that format, and it must lie within two minutes of now.
        Date shown = DateFormat.getDateTimeInstance().parse(Home.dialogMessage(start));
        assertTrue(shown.toString(), Math.abs(shown.getTime() - System.currentTimeMillis()) < 120_000);
    }

    @Test
    public void aGroupDraggedAboveAnotherKeepsItsNewPlaceOnTheServer() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 65, 5, A);
        // group returns the group's uid, which stored() uses to read the backend's record.
        String hall = home.group(4, "Hall", 65, 6, "C0:FF:EE:00:00:02");
        home.logIn();
        NewHomeActivity start = Home.home();
        RecyclerView groups = start.findViewById(R.id.rv_dashboard);
        // The steps run in the same order as a real drag: select the Hall row (position 1) for
        // dragging, move it onto Kitchen (position 0), idle, release, then clear the view.
        ItemTouchHelper.Callback drag = dragOf(groups);
        RecyclerView.ViewHolder hallRow = groups.findViewHolderForAdapterPosition(1);
        RecyclerView.ViewHolder kitchenRow = groups.findViewHolderForAdapterPosition(0);
        drag.onSelectedChanged(hallRow, ItemTouchHelper.ACTION_STATE_DRAG);
        drag.onMove(groups, hallRow, kitchenRow);
        Home.idle();
        drag.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        drag.clearView(groups, hallRow);
        // Halfway between the top (0) and Kitchen's 1300.
        Home.waitFor("the new order on the server", () -> home.stored(hall).get("displayOrder").getAsInt() == 650);
    }

    @Test
    public void aSensorsSettingsGoToTheSensorAndTheServer() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 106, 5, A);
        home.logIn();
        SensorDetailActivity sensor = saveSensor("Kitchen", "Kitchen 5");
        BleBulbs.idleFor(2000);
        // Command 112 must be among those the bulb received; the list is printed when the check
        // fails.
        assertTrue(home.bulbs.bulb(A).commands.toString(), home.bulbs.bulb(A).commands.contains(112));
        // Reads the device uid from the stored network's first group's first device, since the
        // behaviour is kept on the device record.
        String device = home.stored(home.configurationUid).getAsJsonArray("groups").get(0).getAsJsonObject()
                .getAsJsonArray("devices").get(0).getAsJsonObject().get("uid").getAsString();
        Home.waitFor("the sensor behaviour on the server", () -> home.stored(device).getAsJsonArray("behaviors").size() == 1);
        JsonObject behavior = home.stored(device).getAsJsonArray("behaviors").get(0).getAsJsonObject();
        // The stored behaviour must refer to SENSOR_BEHAVIOR as its scheduleUid.
        assertEquals("SENSOR_BEHAVIOR", behavior.get("scheduleUid").getAsString());
    }

    @Test
    public void aSensorScreenLeftRightAfterSavingIsLeftAlone() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 106, 5, A);
        home.group(4, "Greenhouse", 109, 6, "C0:FF:EE:00:00:02");
        home.logIn();
        // The Kitchen sensor's screen is closed straight after saving.
        Home.close(saveSensor("Kitchen", "Kitchen 5"));
        // The daylight sensor's screen settles 1.5 s after saving, the greenhouse sensor's 5 s after.
        SensorDetailActivity greenhouse = saveSensor("Greenhouse", "Greenhouse 6");
        Home.close(greenhouse);
        // 6000 ms outlasts the 5 s delay, and the greenhouse screen must still be destroyed once
        // it has run.
        BleBulbs.idleFor(6000);
        assertTrue(greenhouse.isDestroyed());
    }

    /** The sensor's screen from its row in its group on Home, Edit, then Save. */
    private static SensorDetailActivity saveSensor(String group, String device) throws Exception {
        NewHomeActivity start = Home.group(group);
        Home.row(start, device).performClick();
        SensorDetailActivity sensor = Home.next(start, SensorDetailActivity.class);
        // The Save button must be hidden until Edit (next_button) is pressed.
        assertFalse("Save shows only after Edit", sensor.findViewById(R.id.save_button).isShown());
        sensor.findViewById(R.id.next_button).performClick();
        Home.idle();
        sensor.findViewById(R.id.save_button).performClick();
        return sensor;
    }

    private static Home kitchen() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 65, 5, A);
        return home.logIn();
    }

    /** The device row's edit icon, then the option with this label in the options dialog. */
    private static void option(NewHomeActivity start, String device, int label) {
        Home.row(start, device).findViewById(R.id.img_edit).performClick();
        Home.idle();
        DialogFragment options = null;
        // Walks from the container's fragment up to its parent manager and scans its fragments,
        // keeping the last one with the options dialog's tag.
        for (Fragment f : start.getSupportFragmentManager().findFragmentById(R.id.fl_container).getParentFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && "EditVelnovexOptionsNewDialogFragment".equals(f.getTag())) options = (DialogFragment) f;
        }
        assertNotNull("no options dialog", options);
        // The option row is looked up inside the dialog's own window, not the activity's.
        Home.row(options.getDialog().getWindow().getDecorView(), start.getString(label)).performClick();
        Home.idle();
    }

    /** The drag callback the list's ItemTouchHelper calls while the user drags a row. */
    private static ItemTouchHelper.Callback dragOf(RecyclerView list) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            // An ItemTouchHelper attaches to its list as an item decoration, so it is found among
            // them.
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // mCallback is a private field of the RecyclerView library, read through
                // reflection, so this ties the test to that field's name.
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i));
            }
        }
        // Fails when no drag helper is attached to the list.
        throw new AssertionError("the list has no drag helper");
    }
}
