/*
 * Sets a group's colour and brightness through its detail screen. blueThenSliders opens the group
 * from its dashboard row, taps a swatch on the Colors page, goes back and opens the RGBW sliders
 * page from the drawer. dim then holds the brightness row's minus button and reads the percentage
 * it settles on. The same steps are checked against the bulbs' state over Bluetooth and against
 * the GROUP_SET_DEFAULT messages the gateway receives. A third test checks that the sliders open
 * at the group's stored default brightness.
 */
package com.velnovex.lights;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A group's colour and brightness from the screen the home screen opens for it
 * (NetworkControlDetailActivity: its "Colors" and "RGBW sliders" pages, reached from the group's
 * row and the drawer), to the bulbs over Bluetooth and to the gateway over TCP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class GroupDetailTest {

    // A child index among the swatches laid out on screen, read with getChildAt rather than by
    // adapter position.
    private static final int BLUE_SWATCH = 2;
    // Adapter positions in the sliders list, reached through Home.control, which scrolls there
    // first.
    private static final int BRIGHTNESS_ROW = 4;
    private static final int RED_ROW = 2;

    private Home home;

    @After
    public void leave() {
        if (home != null) home.close();
    }

    /** Taps the blue swatch on the group's Colors page, goes back and returns the RGBW sliders page. */
    private static Activity blueThenSliders(Activity dashboard) {
        Activity colours = Home.openControl(dashboard, "Kitchen", dashboard.getString(R.string.colors));
        RecyclerView swatches = colours.findViewById(R.id.recent_colors_recyclerview);
        Home.click(swatches.getChildAt(BLUE_SWATCH));
        // 700 ms, real and on the looper, for the colour to be sent before the Colors page is
        // left.
        Home.run(700);
        // The up button leaves Colors. The drawer opened next belongs to the dashboard, and
        // following it returns the sliders page.
        Home.click(colours.findViewById(R.id.up_button));
        Home.drawer(dashboard, dashboard.getString(R.string.title_rgbw_sliders));
        return Home.follow(dashboard);
    }

    /** Holds "-" on the brightness row for a while; returns the percentage the row then shows. */
    private static int dim(Activity sliders) {
        View row = Home.control(sliders.findViewById(R.id.recyclerview), BRIGHTNESS_ROW);
        // 250 + 16 × 40 = 890 ms, which Home.pass covers in 18 steps of 50 ms, so the looper's
        // clock moves 900 ms while the button is down.
        Home.hold(row.findViewById(R.id.minus_button), 250 + 16 * 40);
        String shown = ((TextView) row.findViewById(R.id.value)).getText().toString();
        // The row shows a value such as "80%", and stripping the sign gives 80.
        return Integer.parseInt(shown.replace("%", ""));
    }

    @Test
    public void colourAndBrightnessReachTheGroupsBulbsOverBluetooth() throws Exception {
        home = Home.signedUp();
        String kitchen = home.group(3, "Kitchen", "FF000000");
        home.device(kitchen, 5, "Lamp A", "C0:FF:EE:00:00:01", 65);
        home.device(kitchen, 6, "Lamp B", "C0:FF:EE:00:00:02", 65);
        String hall = home.group(4, "Hall", "00FF0000");
        home.device(hall, 7, "Lamp C", "C0:FF:EE:00:00:03", 65);
        BulbMeshStandIn.Bulb a = home.bulb("C0:FF:EE:00:00:01", 5, 3);
        BulbMeshStandIn.Bulb b = home.bulb("C0:FF:EE:00:00:02", 6, 3);
        BulbMeshStandIn.Bulb c = home.bulb("C0:FF:EE:00:00:03", 7, 4);
        Activity dashboard = home.logIn();
        Home.until(() -> VelnovexSDK.sharedManager().isSDKConnected(), 10000);

        Activity sliders = blueThenSliders(dashboard);
        // a.red back at 0 shows that Kitchen's red default was replaced.
        Home.until(() -> a.blue == 255 && b.blue == 255 && a.red == 0, 3000);
        assertEquals("the other group is left alone", 0, c.blue);

        int percent = dim(sliders);
        // Starting from the default brightness of 1.0, the hold must bring the row below 95%
        // without reaching 60%.
        assertTrue(percent + "%", percent > 60 && percent < 95);
        // Bulb brightness is on a 0..255 scale. For example, 80% expects 80 * 255 / 100 = 204 in
        // integer arithmetic, and 3 either way is accepted.
        Home.until(() -> Math.abs(a.brightness - percent * 255 / 100) <= 3 && Math.abs(b.brightness - percent * 255 / 100) <= 3, 3000);
        assertEquals("still blue", 255, a.blue);
    }

    @Test
    public void colourAndBrightnessReachTheGatewayOverTcp() throws Exception {
        home = Home.signedUpWithGateway();
        home.gatewayGroup(100, 53);
        String kitchen = home.group(3, "Kitchen", "FF000000");
        home.device(kitchen, 5, "Lamp A", "C0:FF:EE:00:00:01", 65);
        BulbMeshStandIn.Bulb a = home.bulb("C0:FF:EE:00:00:01", 5, 3);
        Activity dashboard = home.logIn();
        Home.until(() -> SocketManager.sharedManager().isSocketConnected() && home.gateway.hasClient(), 10000);

        Activity sliders = blueThenSliders(dashboard);
        // The blue swatch reaches the gateway as colour "0000FF00". The message is picked out by
        // that text before its action and gid are checked.
        JsonObject blue = home.gateway.await(m -> m.toString().contains("\"color\":\"0000FF00\""), 3000);
        assertNotNull(String.valueOf(home.gateway.received), blue);
        assertEquals("GROUP_SET_DEFAULT", blue.getAsJsonObject("payload").get("action").getAsString());
        assertEquals("3", blue.getAsJsonObject("payload").get("gid").getAsString());

        int percent = dim(sliders);
        // Among all the messages the gateway got, one GROUP_SET_DEFAULT whose brightness lies
        // within 3 of the percentage scaled to 0..255.
        JsonObject dimmed = home.gateway.await(m -> m.toString().contains("GROUP_SET_DEFAULT")
                && Math.abs(m.getAsJsonObject("payload").get("brightness").getAsInt() - percent * 255 / 100) <= 3, 3000);
        assertNotNull(percent + "% " + home.gateway.received, dimmed);
        Home.until(() -> a.blue == 255 && Math.abs(a.brightness - percent * 255 / 100) <= 3, 3000);
    }

    @Test
    public void theSlidersStartFromTheGroupsBrightness() throws Exception {
        home = Home.signedUp();
        // A default brightness of 0.6 must show as "60%" and reach the bulb as 153, which is 0.6 ×
        // 255.
        String kitchen = home.group(3, "Kitchen", "FF000000", 0.6);
        home.device(kitchen, 5, "Lamp A", "C0:FF:EE:00:00:01", 65);
        BulbMeshStandIn.Bulb a = home.bulb("C0:FF:EE:00:00:01", 5, 3);
        Activity dashboard = home.logIn();
        Home.until(() -> VelnovexSDK.sharedManager().isSDKConnected(), 10000);

        Activity sliders = Home.openControl(dashboard, "Kitchen", dashboard.getString(R.string.title_rgbw_sliders));
        RecyclerView rows = sliders.findViewById(R.id.recyclerview);
        assertEquals("60%", ((TextView) Home.control(rows, BRIGHTNESS_ROW).findViewById(R.id.value)).getText().toString());
        // A touch on the red channel's "+" sends the colour at the brightness shown.
        Home.hold(Home.control(rows, RED_ROW).findViewById(R.id.plus_button), 20);
        // A hold of 20 ms still advances the looper one whole 50 ms step, since Home.pass moves in
        // steps of 50 ms.
        Home.until(() -> a.red == 255 && a.on, 3000);
        assertEquals(153, a.brightness);
    }
}
