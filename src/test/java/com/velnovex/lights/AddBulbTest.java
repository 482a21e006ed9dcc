package com.velnovex.lights;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velnovex.AppHost;
import com.velnovex.blueroots.R;
import com.velnovex.fragments.PwmControllerTypeFragment;
import com.velnovex.fragments.StripLengthFragment;
import com.velnovex.fragments.StripTypeFragment;
import com.velnovex.fragments.stripnewcontroller.ConfigureStripChannelsFragment;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

/**
 * Adding lights (SearchNewVelnovexActivity, opened from the home screen's drawer): a new bulb near
 * the phone is found, dragged onto "Select Group", a new group is made for it and the bulb is
 * paired into it; a strip controller or a PWM controller then goes through its type steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class AddBulbTest {

    // Kept in a field so leave can close it even when a test fails midway; it stays null if a test
    // fails before signing up.
    private Home home;
    // The out-of-the-box device under test, which each test reads after pairing.
    private BulbMeshStandIn.Bulb fresh;

    @After
    public void leave() {
        if (home != null) home.close();
    }

    /** What the system delivers to the view under the finger while the user drags the view and lets go. */
    static void drop(View target, View dragged) throws Exception {
        // The 12-argument DragEvent.obtain is looked up by reflection among the public methods
        // rather than called directly. If several match, the last one wins; if none matches, the
        // assertion fails.
        Method obtain = null;
        for (Method m : DragEvent.class.getMethods()) {
            if (m.getName().equals("obtain") && m.getParameterCount() == 12) obtain = m;
        }
        assertNotNull("DragEvent.obtain", obtain);
        // Started, entered and drop are sent in that order, all at (10, 10) on the target, with
        // the dragged view passed inside each event.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DROP}) {
            target.dispatchDragEvent((DragEvent) obtain.invoke(null, action, 10f, 10f, 0f, 0f, 0, dragged, null, null, null, null, false));
        }
    }

    @Test
    public void aBulbFoundNearbyIsPairedIntoANewGroup() throws Exception {
        pairIntoPorch(65, 1);   // a bulb out of the box

        // The network on the backend now holds the group with the bulb, under the ids the bulb was given.
        Home.until(() -> porch() != null && porch().getAsJsonArray("devices").size() == 1, 5000);
        JsonObject device = porch().getAsJsonArray("devices").get(0).getAsJsonObject();
        // The MAC is compared in the form Home.stored gives for it, the form the backend keeps.
        assertEquals(Home.stored(fresh.mac), device.get("macAddress").getAsString());
        assertEquals(fresh.nodeId, device.get("deviceId").getAsInt());
        // The device itself must hold the group id the backend gave Porch; its toString becomes
        // the failure message.
        assertTrue(fresh.toString(), fresh.groups.contains(porch().get("groupId").getAsInt()));
    }

    @Test
    public void aStripControllerIsAddedWithItsTypeAndLength() throws Exception {
        FragmentActivity search = pairIntoPorch(81, 6);   // a single-channel LED strip controller

        // Each control is reached through step, which waits up to ten seconds for that step's view
        // to be shown.
        Home.click(Home.row(step(search, StripTypeFragment.TAG, R.id.rv_type), search.getString(R.string.c9)));
        Home.click(step(search, StripTypeFragment.TAG, R.id.doneButton));
        Home.click(step(search, StripLengthFragment.TAG, R.id.img_edit));
        AlertDialog length = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) length.findViewById(R.id.et_password)).setText("60");
        Home.click(length.getButton(DialogInterface.BUTTON_POSITIVE));
        Home.click(step(search, StripLengthFragment.TAG, R.id.next_button));
        Home.click(Home.dialogButton(search, search.getString(R.string.alert_button_confirm)));

        // C9 goes out as its IC (76); 60 segments as 59 LEDs, from the controller to the end.
        Home.until(() -> fresh.stripType == 76 && fresh.stripLength == 59, 5000);
        assertEquals(fresh.toString(), 0, fresh.stripDirection);
    }

    @Test
    public void aMultiChannelStripControllerIsSetUpChannelByChannel() throws Exception {
        FragmentActivity search = pairIntoPorch(81, 29);   // a 4-channel LED strip controller

        Home.click(Home.row(step(search, StripTypeFragment.TAG, R.id.rv_type), search.getString(R.string.c9)));
        Home.click(step(search, StripTypeFragment.TAG, R.id.doneButton));
        Home.click(Home.row(step(search, ConfigureStripChannelsFragment.TAG, R.id.rv_type), "Channel 2").findViewById(R.id.img_edit));
        // Editing a channel opens its length screen as a new activity, followed from the search
        // screen.
        FragmentActivity channel = (FragmentActivity) Home.follow(search);   // the channel's length screen
        Home.click(step(channel, StripLengthFragment.TAG, R.id.img_edit));
        AlertDialog length = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) length.findViewById(R.id.et_password)).setText("60");
        Home.click(length.getButton(DialogInterface.BUTTON_POSITIVE));
        Home.click(step(channel, StripLengthFragment.TAG, R.id.save_button));
        Home.click(Home.dialogButton(channel, channel.getString(R.string.alert_button_confirm)));
        // The channel screen finishes once the confirm is handled; only then is the channels
        // step's done button clicked.
        Home.until(channel::isFinishing, 5000);
        Home.click(step(search, ConfigureStripChannelsFragment.TAG, R.id.doneButton));

        // Channel 2 goes out as index 1: C9 as its IC (76), 60 segments as 59 LEDs, from the controller to the end.
        Home.until(() -> fresh.stripChannels.containsKey(1) && fresh.stripChannels.get(1)[0] == 59, 5000);
        // The channel's array holds length, IC and direction: 59, 76 and 0.
        assertArrayEquals(fresh.toString(), new int[]{59, 76, 0}, fresh.stripChannels.get(1));
        assertNull("the channels step closes when done", search.getSupportFragmentManager().findFragmentByTag(ConfigureStripChannelsFragment.TAG));
    }

    @Test
    public void aPwmControllerIsAddedWithItsType() throws Exception {
        FragmentActivity search = pairIntoPorch(88, 12);   // a PWM lighting controller (nRF52; hardware type 10 would make it a repeater)

        // This fragment is found by its LOG_TAG, which serves as its fragment tag.
        Home.click(Home.row(step(search, PwmControllerTypeFragment.LOG_TAG, R.id.rv_type), "1 Channel"));
        Home.click(step(search, PwmControllerTypeFragment.LOG_TAG, R.id.doneButton));
        Home.until(() -> fresh.controllerType == 3, 5000);
    }

    /**
     * A new device of this model and hardware type near the phone is found from the home screen's
     * drawer, dragged onto "Select Group" and paired into a new group "Porch"; returns the search screen.
     */
    private FragmentActivity pairIntoPorch(int model, int hardwareType) throws Exception {
        home = Home.signedUp();
        // Kitchen with Lamp A, paired as node 5 in group 3, gives the home an existing network and
        // group before the new device appears.
        String kitchen = home.group(3, "Kitchen", "FF000000");
        home.device(kitchen, 5, "Lamp A", "C0:FF:EE:00:00:01", 65);
        home.bulb("C0:FF:EE:00:00:01", 5, 3);
        // The device is added without commissioning, so the search lists it as new.
        fresh = home.bulbs.add("C0:FF:EE:00:00:09");   // out of the box
        fresh.model = model;
        fresh.hardwareType = hardwareType;
        Activity dashboard = home.logIn();
        // The drawer is opened only once the SDK reports it is connected, with up to ten seconds
        // allowed.
        Home.until(() -> VelnovexSDK.sharedManager().isSDKConnected(), 10000);

        Home.drawer(dashboard, dashboard.getString(R.string.add_devices));
        Activity chooser = Home.follow(dashboard);
        Home.click(Home.row(chooser.findViewById(R.id.items_recyclerview), "Lights"));
        Activity search = Home.follow(chooser);
        ViewGroup found = search.findViewById(R.id.found_bulbs_container);
        home.untilAdvertising(() -> found.getChildCount() == 1, 10000);
        assertTrue("the found bulb lights up so the user can tell it: " + fresh, fresh.on);

        View circle = found.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A touch down at (5, 5) on the circle begins the gesture that drop then completes on the
        // first page of the drop area.
        circle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        drop(((ViewPager) search.findViewById(R.id.bulb_drop_area_recyclerview)).getChildAt(0), circle);
        // Home.run(100) lets the drop's effects run before the add-group button is clicked.
        Home.run(100);

        Home.click(search.findViewById(R.id.img_add_group));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_group_name)).setText("Porch");
        Home.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        RecyclerView groups = search.findViewById(R.id.groups_recyclerview);
        // The new group shows up as a row only once the list refreshes, so the rows are scanned
        // until one shows Porch.
        Home.until(() -> {
            for (int i = 0; i < groups.getChildCount(); i++) if (Home.shows(groups.getChildAt(i), "Porch")) return true;
            return false;
        }, 5000);
        Home.click(Home.row(groups, "Porch"));
        Home.click(search.findViewById(R.id.done_button));
        Home.until(() -> fresh.commissioned, 10000);
        assertEquals(home.networkKey, fresh.networkKey);
        // Returned as a FragmentActivity so callers can reach its set-up steps by fragment tag.
        return (FragmentActivity) search;
    }

    /** The view with this id of the set-up step with this tag, once the step is on screen. */
    private static <T extends View> T step(FragmentActivity search, String tag, int id) {
        Home.until(() -> {
            Fragment f = search.getSupportFragmentManager().findFragmentByTag(tag);
            // A step counts as ready only when its fragment has a view and the wanted control is
            // shown, not merely when the fragment is added.
            return f != null && f.getView() != null && f.getView().findViewById(id).isShown();
        }, 10000);
        // The fragment is looked up again after the wait, since the lambda's lookup is not kept.
        return search.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
    }

    private JsonObject porch() {
        // Scans the groups the backend stores for the home's configuration; returns null when none
        // is named Porch.
        for (JsonElement g : AppHost.backend.object(home.configUid).getAsJsonArray("groups")) {
            if ("Porch".equals(g.getAsJsonObject().get("name").getAsString())) return g.getAsJsonObject();
        }
        return null;
    }
}
