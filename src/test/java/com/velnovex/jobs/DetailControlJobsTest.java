package com.velnovex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnovex.AppHost;
import com.velnovex.activities.CreateFavoriteActivity;
import com.velnovex.activities.NetworkControlDetailActivity;
import com.velnovex.activities.NewHomeActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.UUID;

/**
 * Everyday control of a group from the home screen: the group opened, then the
 * drawer's Colors, Whites, RGBW Sliders, Presets and Effects, each applied to the group's stand-in bulbs;
 * and of the whole network from the drawer of the group list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class DetailControlJobsTest {

    static final String A = "C0:FF:EE:00:00:01", B = "C0:FF:EE:00:00:02", C = "C0:FF:EE:00:00:03";

    @After
    public void close() {
        // Closes the screens a test left open, so the next test starts from its own new Home.
        Home.closeAll();
    }

    @Test
    public void aWhiteFromTheWhitesListGoesToTheGroupsBulbs() throws Exception {
        Home home = kitchen();
        NetworkControlDetailActivity whites = open(home, R.string.title_whites);
        Home.row(whites, whites.getString(R.string.listitem_whites_cool_white)).performClick();
        BleBulbs.idleFor(1000);
        for (String mac : new String[]{A, B}) {
            // Cool white arrives as red 0, green 68, blue 111, white 255 at full brightness 255.
            assertColour(home.bulbs.bulb(mac), 0, 68, 111, 255, 255);
        }
    }

    @Test
    public void aTouchOnTheColourPaletteColoursTheGroup() throws Exception {
        Home home = kitchen();
        NetworkControlDetailActivity colours = open(home, R.string.title_colors);
        // A synthetic down and up at (1,1) of the palette image, because the palette reacts to
        // touch events rather than clicks.
        press(colours.findViewById(R.id.color_palette_imageview));
        // Polls, advancing the bulbs 200 ms on each round, until both Kitchen bulbs show the
        // palette colour.
        Home.waitFor("the palette's colour on the bulbs", () -> {
            BleBulbs.idleFor(200);
            return List.of(A, B).stream().map(home.bulbs::bulb).allMatch(DetailControlJobsTest::inPaletteColour);
        });
    }

    @Test
    public void theNetworksColoursFromTheHomeDrawerColourEveryGroup() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 65, 5, A, B);
        home.group(4, "Porch", 65, 7, C);
        home.logIn();
        NewHomeActivity start = Home.home();
        Home.connected();
        // Opened from the group list with no group selected, the drawer's Colors targets the whole
        // network, so all three bulbs, including Porch's C, must take the colour.
        Home.drawer(start, start.getString(R.string.title_colors));
        press(Home.next(start, NetworkControlDetailActivity.class).findViewById(R.id.color_palette_imageview));
        Home.waitFor("the palette's colour on both groups' bulbs", () -> {
            BleBulbs.idleFor(200);
            return List.of(A, B, C).stream().map(home.bulbs::bulb).allMatch(DetailControlJobsTest::inPaletteColour);
        });
    }

    @Test
    public void theNetworksWhitesAndPresetsFromTheHomeDrawerStartANewFavourite() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 65, 5, A, B);
        // The preset is put in the backend's catalogue before logging in.
        String name = greenPreset();
        home.logIn();
        NewHomeActivity start = Home.home();
        Home.drawer(start, start.getString(R.string.title_whites));
        NetworkControlDetailActivity whites = Home.next(start, NetworkControlDetailActivity.class);
        // Add to favourite on the network's Whites must open CreateFavoriteActivity; only the
        // start of that screen is checked.
        whites.findViewById(R.id.add_to_favorite_button).performClick();
        Home.next(whites, CreateFavoriteActivity.class);

        // The same home activity is used for the drawer again after the Whites screen, so it must
        // still answer the drawer.
        Home.drawer(start, start.getString(R.string.title_presets));
        NetworkControlDetailActivity presets = Home.next(start, NetworkControlDetailActivity.class);
        // Presets arrive from the backend after the screen opens, so the test waits for the name
        // before clicking.
        Home.waitFor("the preset", () -> Home.text(presets.getWindow().getDecorView(), name) != null);
        presets.findViewById(R.id.add_to_favorite_button).performClick();
        Home.next(presets, CreateFavoriteActivity.class);
    }

    @Test
    public void aGroupOpenedOnHomeStaysTheDrawersTargetWhenTheScreenIsRecreated() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 65, 5, A, B);
        home.group(4, "Porch", 65, 7, C);
        home.logIn();
        // Opens Kitchen and then rebuilds the activity; the title check shows the selection
        // survived the rebuild.
        NewHomeActivity start = Home.recreate(Home.group("Kitchen"));
        assertEquals("Kitchen", start.getTitle().toString());
        Home.drawer(start, start.getString(R.string.title_colors));
        press(Home.next(start, NetworkControlDetailActivity.class).findViewById(R.id.color_palette_imageview));
        Home.waitFor("the palette's colour on the group's bulbs", () -> {
            BleBulbs.idleFor(200);
            return List.of(A, B).stream().map(home.bulbs::bulb).allMatch(DetailControlJobsTest::inPaletteColour);
        });
        // After one more second C must still be off the palette colour, which shows the command
        // went only to the opened group.
        BleBulbs.idleFor(1000);
        assertFalse("the other group keeps its colour", inPaletteColour(home.bulbs.bulb(C)));
    }

    @Test
    public void theSlidersDimTheGroupStoreItsColourAsASwatchAndApplyASwatch() throws Exception {
        Home home = kitchen();
        NetworkControlDetailActivity sliders = open(home, R.string.title_rgbw_sliders);
        RecyclerView rows = sliders.findViewById(R.id.recyclerview);
        // Scrolls so that row 4 is laid out, because findViewHolderForAdapterPosition returns null
        // for a row that is not bound.
        rows.scrollToPosition(4);
        Home.idle();
        View minus = rows.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.minus_button);
        press(minus);
        BleBulbs.idleFor(1000);
        // The group's colour (FF000080) at its brightness 0.5 (127 of 255), one step down.
        for (String mac : new String[]{A, B}) {
            // FF000080 splits as red FF, green 00, blue 00 and white 80, giving 255, 0, 0, 128;
            // brightness 127 less one step gives 126.
            assertColour(home.bulbs.bulb(mac), 255, 0, 0, 128, 126);
        }
        sliders.findViewById(R.id.add_swatch_button).performClick();
        Home.idle();
        // Add swatch stores the current colour as the single recent swatch, under the same
        // FF000080 string.
        assertEquals(1, SwatchManager.sharedManager().getRecentSwatches().size());
        assertEquals("FF000080", SwatchManager.sharedManager().getRecentSwatches().get(0).getColorString());
        RecyclerView swatches = sliders.findViewById(R.id.recent_colors_recyclerview);
        // Adapter position 1 is the built-in green swatch that the next assertion expects.
        swatches.findViewHolderForAdapterPosition(1).itemView.performClick();
        BleBulbs.idleFor(1000);
        // The built-in green swatch, at the sliders' brightness.
        for (String mac : new String[]{A, B}) {
            // Green replaces the colour and white goes to 0, while the brightness stays at the 126
            // the minus step left.
            assertColour(home.bulbs.bulb(mac), 0, 255, 0, 0, 126);
        }
    }

    @Test
    public void aServerPresetColoursTheGroup() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 65, 5, A, B);
        String name = greenPreset();
        home.logIn();
        NetworkControlDetailActivity presets = open(home, R.string.title_presets);
        Home.waitFor("the preset", () -> Home.text(presets.getWindow().getDecorView(), name) != null);
        Home.row(presets, name).performClick();
        BleBulbs.idleFor(1000);
        for (String mac : new String[]{A, B}) {
            // The preset's 00FF0000 reaches the bulbs as red 0, green 255, blue 0 and white 0.
            assertColour(home.bulbs.bulb(mac), 0, 255, 0, 0, 127);
        }
    }

    @Test
    public void aServerEffectStartsOnTheGroup() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 65, 5, A, B);
        JsonObject effect = new JsonObject();
        // A random suffix keeps the name unique, since the backend's catalogue can hold entries
        // from earlier tests.
        String name = "Effect " + UUID.randomUUID().toString().substring(0, 6);
        effect.addProperty("effect", name);
        effect.addProperty("name", name);
        effect.addProperty("index", 7);
        // A one-step pattern: only r is set in the colour, at brightness 1, with sustain and
        // transit both between 1 and 2.
        JsonObject pattern = new JsonObject();
        pattern.addProperty("shouldShuffle", false);
        JsonObject step = new JsonObject();
        JsonObject color = new JsonObject();
        color.addProperty("r", 255);
        step.add("color", color);
        step.addProperty("brightness", 1);
        JsonObject time = new JsonObject();
        time.addProperty("min", 1);
        time.addProperty("max", 2);
        step.add("sustainTime", time);
        step.add("transitTime", time);
        JsonArray inner = new JsonArray();
        inner.add(step);
        JsonArray steps = new JsonArray();
        steps.add(inner);
        pattern.add("colorSteps", steps);
        effect.add("pattern", pattern);
        // The effect goes into the backend's /effects catalogue before logging in.
        Home.catalogue("/effects", effect);
        home.logIn();
        NetworkControlDetailActivity effects = open(home, R.string.title_effects);
        Home.waitFor("the effect", () -> Home.text(effects.getWindow().getDecorView(), name, false) != null);
        Home.row(effects, name).performClick();
        // The bulbs run the pattern under the number the app gives this catalogue entry.
        int expected = ServerEffectManager.sharedInstance().getIndexForEffect(ServerEffectManager.sharedInstance().getEffectFor(name));
        // The app's number must be 128 or more, so it cannot be the 7 set in the entry.
        assertTrue(expected >= 128);
        // Both bulbs must have received a pattern start carrying that same number.
        Home.waitFor("the effect on the bulbs", () -> startedPattern(home.bulbs.bulb(A)) == expected && startedPattern(home.bulbs.bulb(B)) == expected);
        Home.progressGone(effects);
    }

    /** The green preset of the backend's catalogue, added once; returns its name. */
    private static String greenPreset() throws Exception {
        // The catalogue can outlive one test, so the preset is added only when the raw /presets
        // response does not already contain its name.
        String name = "Preset green";
        if (AppHost.call("GET", "/presets", null, null, null).contains(name)) return name;
        JsonObject preset = new JsonObject();
        preset.addProperty("uid", name);
        preset.addProperty("name", name);
        JsonArray colors = new JsonArray();
        JsonObject green = new JsonObject();
        // 00FF0000 is the colour the preset tests expect on the bulbs as green 255 with white 0.
        green.addProperty("color", "00FF0000");
        green.addProperty("weight", 1);
        colors.add(green);
        preset.add("colors", colors);
        Home.catalogue("/presets", preset);
        return name;
    }

    private static void assertColour(BulbMeshStandIn.Bulb bulb, int red, int green, int blue, int white, int brightness) {
        // Comparing the values as two lists makes a failure show all five values, with the bulb's
        // MAC as the message.
        assertEquals(bulb.mac, List.of(red, green, blue, white, brightness), List.of(bulb.red, bulb.green, bulb.blue, bulb.white, bulb.brightness));
        // The colour alone is not enough; the bulb must also be on.
        assertTrue(bulb.on);
    }

    /**
     * On in the palette's colour where the finger was lifted (the placeholder palette is FF6600),
     * mixed with the screen's white as the colour's saturation says.
     */
    private static boolean inPaletteColour(BulbMeshStandIn.Bulb bulb) {
        // Integer ratio test, for example red 200 and green 80 give 80*255/200 = 102 = 0x66, which
        // passes; red > 0 is checked first, so the && never reaches a division by zero.
        return bulb.on && bulb.red > 0 && bulb.blue == 0 && Math.abs(bulb.green * 255 / bulb.red - 0x66) <= 3;
    }

    /** The effect index of the last colour-pattern start the bulb executed, or -1. */
    private static int startedPattern(BulbMeshStandIn.Bulb bulb) {
        int index = -1;
        // Scans every packet so that the last matching start wins; -1 stays when none matched.
        for (byte[] packet : bulb.packets) {
            // A packet whose byte 5 is 8 is counted as a pattern start; byte 6 is masked because
            // Java bytes are signed, so a stored -56 reads back as 200.
            if (packet.length > 6 && packet[5] == 8) index = packet[6] & 0xFF;
        }
        return index;
    }

    /** A finger down and up on the view, as its touch listener takes a press. */
    private static void press(View view) {
        // Both events share the same down time, with the up 50 ms after the down, at (1,1) inside
        // the view.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs the app's queued main-thread work, so the press's handlers run before the test goes
        // on.
        Home.idle();
    }

    private static Home kitchen() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 65, 5, A, B);
        // logIn returns the same Home, so the call can be chained.
        return home.logIn();
    }

    private static NetworkControlDetailActivity open(Home home, int item) throws Exception {
        // Opening Kitchen first makes that group, not the whole network, the target of the drawer
        // item.
        NewHomeActivity start = Home.group("Kitchen");
        Home.drawer(start, start.getString(item));
        return Home.next(start, NetworkControlDetailActivity.class);
    }
}
