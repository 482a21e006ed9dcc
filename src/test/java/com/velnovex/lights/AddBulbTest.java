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

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velnovex.AppHost;
import com.velnovex.blueroots.R;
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
 * paired into it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class AddBulbTest {

    private Home home;

    @After
    public void leave() {
        if (home != null) home.close();
    }

    /** What the system delivers to the view under the finger while the user drags the view and lets go. */
    static void drop(View target, View dragged) throws Exception {
        Method obtain = null;
        for (Method m : DragEvent.class.getMethods()) {
            if (m.getName().equals("obtain") && m.getParameterCount() == 12) obtain = m;
        }
        assertNotNull("DragEvent.obtain", obtain);
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DROP}) {
            target.dispatchDragEvent((DragEvent) obtain.invoke(null, action, 10f, 10f, 0f, 0f, 0, dragged, null, null, null, null, false));
        }
    }

    @Test
    public void aBulbFoundNearbyIsPairedIntoANewGroup() throws Exception {
        home = Home.signedUp();
        String kitchen = home.group(3, "Kitchen", "FF000000");
        home.device(kitchen, 5, "Lamp A", "C0:FF:EE:00:00:01", 65);
        home.bulb("C0:FF:EE:00:00:01", 5, 3);
        BulbMeshStandIn.Bulb fresh = home.bulbs.add("C0:FF:EE:00:00:09");   // out of the box
        Activity dashboard = home.logIn();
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
        circle.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        drop(((ViewPager) search.findViewById(R.id.bulb_drop_area_recyclerview)).getChildAt(0), circle);
        Home.run(100);

        Home.click(search.findViewById(R.id.img_add_group));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_group_name)).setText("Porch");
        Home.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        RecyclerView groups = search.findViewById(R.id.groups_recyclerview);
        Home.until(() -> {
            for (int i = 0; i < groups.getChildCount(); i++) if (Home.shows(groups.getChildAt(i), "Porch")) return true;
            return false;
        }, 5000);
        Home.click(Home.row(groups, "Porch"));
        Home.click(search.findViewById(R.id.done_button));
        Home.until(() -> fresh.commissioned, 10000);
        assertEquals(home.networkKey, fresh.networkKey);

        // The network on the backend now holds the group with the bulb, under the ids the bulb was given.
        Home.until(() -> porch() != null && porch().getAsJsonArray("devices").size() == 1, 5000);
        JsonObject device = porch().getAsJsonArray("devices").get(0).getAsJsonObject();
        assertEquals(Home.stored(fresh.mac), device.get("macAddress").getAsString());
        assertEquals(fresh.nodeId, device.get("deviceId").getAsInt());
        assertTrue(fresh.toString(), fresh.groups.contains(porch().get("groupId").getAsInt()));
    }

    private JsonObject porch() {
        for (JsonElement g : AppHost.backend.object(home.configUid).getAsJsonArray("groups")) {
            if ("Porch".equals(g.getAsJsonObject().get("name").getAsString())) return g.getAsJsonObject();
        }
        return null;
    }
}
