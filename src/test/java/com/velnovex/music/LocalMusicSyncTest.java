/*
 * Plays a track from an in-memory phone library through the real app screens, and checks that
 * beat-driven brightness reaches only the music-sync groups. Setup runs in a fixed order: library
 * and shadows first, then the picker screens, then bulbs, configuration and preferences, then the
 * bulb manager. The test waits for the SDK link before a track is picked. Captures are triggered
 * by hand on every live Visualizer while the clock advances, and the test then polls in wall time,
 * since the limiter thread runs outside the paused looper. Every opened screen is kept in screens
 * so teardown can stop playback and close it.
 */
package com.velnovex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velnovex.AppHost;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Group;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.standin.BleBulbs;
import com.velnovex.standin.BulbMeshStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Music sync with the phone's own music: the music screen (from the home screen's Experience
 * screen, through the now playing screen) lists the tracks of the phone's library, picking one
 * plays it, and the beats heard in its audio set the brightness of the groups chosen for music
 * sync, and of no other group.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MusicHost.CaptureVisualizer.class, MusicHost.Sessions.class, MusicHost.Controllers.class,
        MusicHost.Transport.class, BleBulbs.Scanner.class})
public class LocalMusicSyncTest {
    // One value is shared by the bulbs' commissioning, the configuration and the bulb manager, so
    // all three describe the same network.
    private static final int NETWORK_KEY = 0x12340000;
    // Filled in the order the screens open, so teardown stops playback through the last one, which
    // is the now playing screen once a track is picked.
    private final List<ActivityController<Activity>> screens = new ArrayList<>();

    @After
    public void stopMusicAndCloseScreens() throws InterruptedException {
        // Stopping through the media controller is dispatched to the session (see
        // MusicHost.Transport), so the player stops before the limiter is drained. A test that
        // failed before opening any screen skips this.
        if (!screens.isEmpty() && screens.get(screens.size() - 1).get().getMediaController() != null) {
            screens.get(screens.size() - 1).get().getMediaController().getTransportControls().stop();
        }
        // Done after the stop, so the work that the stop itself hands to the limiter is drained
        // too.
        MusicHost.settleLimiter();
        AppHost.closeAll();
        // The SDK's links and the bulbs it knows outlive the test: drop the links while this
        // network is still loaded to hear of it, then let the next test's SDK start afresh.
        VelnovexSDK.sharedManager().stopScanAndConnection();
        BleBulbs.idle();
        BleBulbs.resetSdkSingletons();
        // Cleared so the real-service binding switched on at the test's start does not carry into
        // later tests in the same JVM.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void pickedLocalTrackPlaysAndItsBeatsSetTheSelectedGroupsBrightness() throws Exception {
        // Set before any screen starts, so the app's service binds to its real service.
        System.setProperty("robolectric.bindRealServices", "true");
        AppHost.prepare();
        MusicHost.install();
        // The tracks are added in reverse title order to show the list is sorted by title rather
        // than by insertion. Both are 8 s at 120 bpm, giving a beat every 500 ms.
        MusicHost.addTrack("Beta Beat", "Bob", "Second", 8, 120);
        MusicHost.addTrack("Alpha Beat", "Ann", "First", 8, 120);

        Activity home = AppHost.experience();
        screens.add(MusicHost.player(home, true));
        Activity picker = screens.get(0).get();
        ViewPager pager = picker.findViewById(R.id.tabs_viewpager);
        assertEquals("Songs", pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString());
        Fragment songsPage = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        RecyclerView songs = songsPage.requireView().findViewById(R.id.media_items_recyclerview);
        // RecyclerView makes no child views until it is measured and laid out, so titles() would
        // see none without this. 1000 × 1000 px is room enough for both rows.
        songs.measure(1000, 1000);
        songs.layout(0, 0, 1000, 1000);
        assertEquals(Arrays.asList("Alpha Beat", "Beta Beat"), titles(songs));

        // Three groups of one bulb each; music sync is set to groups 1 and 3 at 40 % brightness.
        BleBulbs bulbs = BleBulbs.install();
        BulbMeshStandIn.Bulb one = bulbs.add("C0:FF:EE:00:00:01").commissioned(NETWORK_KEY, 1, 1);
        BulbMeshStandIn.Bulb two = bulbs.add("C0:FF:EE:00:00:02").commissioned(NETWORK_KEY, 2, 2);
        BulbMeshStandIn.Bulb three = bulbs.add("C0:FF:EE:00:00:03").commissioned(NETWORK_KEY, 3, 3);
        Configuration configuration = new Configuration();
        configuration.networkKey = NETWORK_KEY;
        ConfigurationManager.sharedInstance().configuration = configuration;
        for (int id = 1; id <= 3; id++) {
            Group group = Group.newGroup();
            // The object ids are what the music-sync preference lists, while the numeric group ids
            // tie each group to the bulbs commissioned above.
            group.setObjectID("group-" + id);
            group.setGroupID(id);
            configuration.groups.add(group);
        }
        // group-2 is left out, so its bulb shows whether commands stay inside the selected groups.
        SharedPrefManager.sharedManager().setSharedData("KEY_MUSIC_SYNC_SELECTED_GROUPS", "group-1,group-3");
        SharedPrefManager.sharedManager().setSharedData("KEY_MUSIC_SYNC_SETTINGS_BRIGHTNESS", 40);
        BulbManager.sharedInstance().startBulbManagerWithNetworkKey(NETWORK_KEY);
        // Polls for at most 50 × 100 ms, which is 5 s of looper time.
        for (int i = 0; i < 50 && !VelnovexSDK.sharedManager().isSDKConnected(); i++) {
            BleBulbs.idleFor(100);
        }
        assertTrue("the phone reaches the bulbs", VelnovexSDK.sharedManager().isSDKConnected());

        // The first row is Alpha Beat, because the list is sorted by title.
        songs.getChildAt(0).performClick();
        AppHost.idle();
        // The now playing screen becomes screens[1], so teardown stops playback through it.
        screens.add(AppHost.follow(picker));
        Activity nowPlaying = screens.get(1).get();
        assertEquals("Alpha Beat", ((TextView) nowPlaying.findViewById(R.id.song_title_textview)).getText().toString());
        assertEquals("the Experience screen shows it too", "Alpha Beat",
                ((TextView) home.findViewById(R.id.song_title_textview)).getText().toString());
        MediaPlayer player = MusicHost.players().get(MusicHost.players().size() - 1);
        assertTrue(player.isPlaying());
        // Brightness is still 255 before any capture, so the later drop can only come from beats.
        assertEquals("no beat heard yet, no command", 255, one.brightness);

        // The Visualizer on the player's session captures 10 times a second (half its maximum rate).
        for (int capture = 0; capture < 25; capture++) {
            BleBulbs.idleFor(100);
            for (Visualizer visualizer : MusicHost.visualizers()) {
                shadowOf(visualizer).triggerDataCapture();
            }
        }
        // Onsets reach the lights through a limiter that runs on its own thread in real time.
        for (int wait = 0; wait < 50 && (one.brightness == 255 || three.brightness == 255); wait++) {
            Thread.sleep(100);
            BleBulbs.idle();
        }
        // Both selected groups must have changed before the loop ended, or this fails while still
        // reading 255. 255 × 0.4 is exactly 102.
        assertEquals("40 % of 255 on group 1", 102, one.brightness);
        assertEquals("40 % of 255 on group 3", 102, three.brightness);
        assertEquals("group 2 is not in music sync", 255, two.brightness);
        assertTrue(player.isPlaying());
    }

    // Reads only laid-out children, so it depends on the measure and layout done earlier.
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_textview)).getText().toString());
        }
        return titles;
    }
}
