package com.velnovex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.velnovex.activities.AstroTimerOnboardingActivity;
import com.velnovex.activities.MoreActivity;
import com.velnovex.activities.RestoreLightsActivity;
import com.velnovex.blueroots.R;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Set;

/**
 * Restoring lights reset by their wall switch (J17) from the More list, and the start of the astro
 * timer's onboarding (J26) that a restored astro timer without its location leads to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleBulbs.Scanner.class, BleBulbs.Advertiser.class})
public class RestoreAndAstroJobsTest {

    static final String A = "C0:FF:EE:00:00:01";

    @After
    public void close() {
        Home.closeAll();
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
        Home.waitFor("the bulb repaired", () -> {
            BleBulbs.idleFor(500);
            home.bulbs.advertise();
            return "1 Of 1 devices repaired.".equals(message.getText().toString());
        });
        assertTrue(bulb.commissioned);
        assertEquals(home.networkKey, bulb.networkKey);
        assertEquals(5, bulb.nodeId);
        assertEquals(Set.of(3), bulb.groups);
    }

    @Test
    public void aRestoredAstroTimerWithoutItsLocationLeadsToTheAstroOnboarding() throws Exception {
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
            return Home.hasDialog(restore) && restore.getString(R.string.msg_update_astro).equals(Home.dialogMessage(restore));
        });
        Home.confirm(restore);
        AstroTimerOnboardingActivity astro = Home.next(restore, AstroTimerOnboardingActivity.class);
        assertEquals(astro.getString(R.string.msg_info_update_astro), Home.dialogMessage(astro));
        // The timers whose location is missing, to pick from; the location step that follows
        // needs Google Play services' location, which this host does not have.
        assertTrue(Home.text(astro.getWindow().getDecorView(), "Porch 5") != null);
    }
}
