package com.velnovex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Location;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.velnovex.activities.AstroTimerOnboardingActivity;
import com.velnovex.activities.MoreActivity;
import com.velnovex.activities.RestoreLightsActivity;
import com.velnovex.blueroots.R;
import com.velnovex.fragments.astro.onboarding.AstroLocationAndAstroEventFragment;
import com.velnovex.fragments.astro.onboarding.AstroSelectDeviceFragment;
import com.velnovex.fragments.astro.onboarding.AstroSummaryFragment;
import com.velnovex.fragments.astro.onboarding.AstroTryAgainFragment;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;
import com.velnovex.standin.GeocodingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.shredzone.commons.suncalc.SunTimes;
import org.shredzone.commons.suncalc.param.TimeResultParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

/**
 * Restoring lights reset by their wall switch from the More list, and the astro timer's
 * onboarding that a restored astro timer without its location leads to: the phone's place
 * (platform location under the fused location stand-in, geocoded) and its sun times shown, then
 * sent to the timer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class RestoreAndAstroJobsTest {

    // The MAC of the single bulb used in each test.
    static final String A = "C0:FF:EE:00:00:01";

    @After
    public void close() {
        Home.closeAll();
        // The places are cleared after every test, so a place added by one test cannot be found by
        // the next.
        GeocodingService.places.clear();
    }

    @Test
    public void aBulbResetByItsWallSwitchIsPairedBackIntoItsGroup() throws Exception {
        Home home = new Home();
        home.group(3, "Kitchen", 65, 5, A);
        BulbMeshStandIn.Bulb bulb = home.bulbs.bulb(A);
        // Reset by the wall switch: the bulb forgot its network.
        bulb.commissioned = false;
        bulb.networkKey = 0;
        bulb.groups.clear();
        home.logIn();
        MoreActivity more = Home.more(Home.home());
        Home.row(more, more.getString(R.string.more_item_restore_lights)).performClick();
        RestoreLightsActivity restore = Home.next(more, RestoreLightsActivity.class);
        TextView message = restore.findViewById(R.id.tv_restore_lights_message);
        // Each check idles 500 ms and re-advertises, because the restore screen finds the bulb
        // only through its advertising.
        Home.waitFor("the bulb repaired", () -> {
            BleBulbs.idleFor(500);
            home.bulbs.advertise();
            return "1 Of 1 devices repaired.".equals(message.getText().toString());
        });
        assertTrue(bulb.commissioned);
        assertEquals(home.networkKey, bulb.networkKey);
        // The bulb is back at node 5 and in group 3 only, the ids the home gave it in group(...)
        // above.
        assertEquals(5, bulb.nodeId);
        assertEquals(Set.of(3), bulb.groups);
    }

    @Test
    public void aRestoredAstroTimerWithoutItsLocationIsGivenThePhonesPlaceThroughTheAstroOnboarding() throws Exception {
        Home home = new Home();
        home.group(3, "Porch", 96, 5, A);
        BulbMeshStandIn.Bulb bulb = home.bulbs.bulb(A);
        bulb.commissioned = false;
        bulb.networkKey = 0;
        bulb.groups.clear();
        home.logIn();
        MoreActivity more = Home.more(Home.home());
        Home.row(more, more.getString(R.string.more_item_restore_lights)).performClick();
        RestoreLightsActivity restore = Home.next(more, RestoreLightsActivity.class);
        Home.waitFor("the astro prompt", () -> {
            BleBulbs.idleFor(500);
            home.bulbs.advertise();
            // The wait matches on the dialog's message, so a different dialog shown first does not
            // end it.
            return Home.hasDialog(restore) && restore.getString(R.string.msg_update_astro).equals(Home.dialogMessage(restore));
        });
        Home.confirm(restore);
        AstroTimerOnboardingActivity astro = Home.next(restore, AstroTimerOnboardingActivity.class);
        assertEquals(astro.getString(R.string.msg_info_update_astro), Home.dialogMessage(astro));
        Home.dialog(astro).getView().findViewById(R.id.yes_button).performClick();
        // The phone: location on, no fix cached yet, a 24-hour clock; Denver is the place the
        // geocoding service knows near the fix.
        android.location.LocationManager location = astro.getSystemService(android.location.LocationManager.class);
        // Location is on and GPS enabled, but no fix exists yet, so the location step has to ask
        // for updates.
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        Settings.System.putString(astro.getContentResolver(), Settings.System.TIME_12_24, "24");
        Address denver = new Address(Locale.US);
        denver.setLocality("Denver");
        denver.setAdminArea("Colorado");
        denver.setLatitude(39.7392);
        denver.setLongitude(-104.9903);
        GeocodingService.places.add(denver);
        // The timers whose location is missing, to pick from; then the location step.
        Home.row(astro, "Porch 5").performClick();
        next(astro, AstroSelectDeviceFragment.TAG);
        // The fix is sent only after a listener is registered; sent earlier, it would reach no
        // one.
        Home.waitFor("a location request", () -> !shadowOf(location).getLocationUpdateListeners().isEmpty());
        Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7400);
        fix.setLongitude(-104.9921);
        fix.setTime(System.currentTimeMillis());
        shadowOf(location).simulateLocation(fix);
        Home.idle();
        View screen = astro.getSupportFragmentManager().findFragmentByTag(AstroLocationAndAstroEventFragment.TAG).getView();
        SunTimes sun = SunTimes.compute().today().at(39.7392, -104.9903).truncatedTo(TimeResultParameter.Unit.SECONDS).execute();
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        // The screen shows the geocoded place's coordinates, 39.7392, -104.9903, not the fix's
        // 39.7400, -104.9921. The sun times are computed at those same coordinates, cut to whole
        // seconds and formatted HH:mm to match the 24-hour setting.
        assertEquals("Denver, Colorado", text(screen, R.id.tv_place));
        assertEquals(hhmm.format(sun.getRise()), text(screen, R.id.tv_dawn_time));
        assertEquals(hhmm.format(sun.getSet()), text(screen, R.id.tv_dusk_time));
        assertEquals("39.7392, -104.9903", text(screen, R.id.tv_lat_lng));
        // Next: the timer is connected and told its place, then the summary.
        next(astro, AstroLocationAndAstroEventFragment.TAG);
        Home.waitFor("the summary", () -> {
            BleBulbs.idleFor(100);
            home.bulbs.advertise();
            // Reaching the try-again step fails the test at once instead of waiting out the
            // timeout.
            assertTrue(astro.getSupportFragmentManager().findFragmentByTag(AstroTryAgainFragment.TAG) == null);
            return astro.getSupportFragmentManager().findFragmentByTag(AstroSummaryFragment.TAG) != null;
        });
        assertTrue(astro.getSupportFragmentManager().findFragmentByTag(AstroSummaryFragment.TAG).requireArguments().getBoolean("data_is_sent"));
        byte[] p = null;
        // The last matching packet wins, so the check reads the latest astro packet sent.
        for (byte[] packet : bulb.packets) if ((packet[5] & 0xFF) == 108) p = packet;   // ASTRO_META_DATA
        assertTrue("no astro location packet", p != null);
        // [lat whole s16][lat fraction u16][lng whole s16][lng fraction u16][year][tz minutes s16][DST]
        ByteBuffer f = ByteBuffer.wrap(p, 6, 13).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(39, f.getShort());
        // Fractions are read unsigned: 39.7392 splits into 39 and 7392, and -104.9903 into -104
        // and a positive 9903, so the sign rides on the whole part.
        assertEquals(7392, f.getShort() & 0xFFFF);
        assertEquals(-104, f.getShort());
        assertEquals(9903, f.getShort() & 0xFFFF);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), f.getShort() & 0xFFFF);
        // -420 minutes is seven hours behind UTC.
        assertEquals(-420, f.getShort());
        assertEquals(1, f.get());
    }

    /** Clicks Next on the onboarding step with this tag. */
    private static void next(AstroTimerOnboardingActivity astro, String step) {
        // requireView throws if the step has no view, so the test fails at the wrong step instead
        // of silently clicking nothing.
        astro.getSupportFragmentManager().findFragmentByTag(step).requireView().findViewById(R.id.btn_next).performClick();
        Home.idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
