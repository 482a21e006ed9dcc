/*
 * Checks the pattern tables that the shared pattern manager serves, looking each pattern up by
 * name within one pattern group. Both tests use the same shared instance. The first reads Disco's
 * music sync settings. The second shows that a name is found only in its own group's table and
 * only with exact case.
 */
package com.velnovex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.velnovex.experiences.musicsync.PatternManager;
import com.velnovex.experiences.musicsync.model.Pattern;
import com.velnovex.experiences.musicsync.model.PatternGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The patterns music sync and the other light games look up by name, each group in its own table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PatternManagerTest {

    /** Music sync sends every beat with Disco's effect and transit time, in one of its colours. */
    @Test
    public void musicSyncFindsDiscoWithItsBeatSettings() {
        // Disco sits in the default group's table, and its effect index 1, transit time 5 and
        // eight colour schemes are what music sync sends with each beat.
        Pattern disco = PatternManager.sharedManager().patternForPatternName("Disco", PatternGroup.PatternGroupDefault);
        assertNotNull(disco);
        assertEquals(1, disco.getMusicEffectIndex());
        assertEquals(5, disco.getMusicTransitTime());
        assertEquals(8, disco.getColorSchemes().size());
        assertSame("a null group reads the music table", disco,
                PatternManager.sharedManager().patternForPatternName("Disco", null));
    }

    @Test
    public void namesAreLookedUpExactlyInTheirGroupsTableOnly() {
        PatternManager patterns = PatternManager.sharedManager();
        assertNotNull(patterns.patternForPatternName("Easy", PatternGroup.PatternGroupSimon));
        // Easy exists only under Simon, so the default table returns null for it instead of
        // falling back to another group.
        assertNull(patterns.patternForPatternName("Easy", PatternGroup.PatternGroupDefault));
        assertNotNull(patterns.patternForPatternName("Sunrise", PatternGroup.PatternGroupRiseNShine));
        assertNull(patterns.patternForPatternName("Sunrise", PatternGroup.PatternGroupSimon));
        assertNull(patterns.patternForPatternName("Disco", PatternGroup.PatternGroupRiseNShine));
        // Matching is case-sensitive: lower-case disco finds nothing, although Disco is in this
        // very table.
        assertNull(patterns.patternForPatternName("disco", PatternGroup.PatternGroupDefault));
    }
}
