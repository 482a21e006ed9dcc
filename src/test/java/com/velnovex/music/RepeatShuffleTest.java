/*
 * Drives the now playing screen through real button clicks over three one-second tracks and reads
 * the shown title and the media controller's playback state after each track ends. Robolectric's
 * main looper is advanced by hand: each press idles it, and each track end moves its clock past a
 * track's length. Repeat and shuffle state live in shared managers, which the tests read directly
 * after each press. The setup must install the music host, add the tracks and load a configuration
 * before the screen opens, and the teardown stops playback before closing everything.
 */
package com.velnovex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.media.session.PlaybackState;
import android.widget.TextView;

import com.velnovex.AppHost;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.experiences.musicsync.RepeatManager;
import com.velnovex.experiences.musicsync.ShuffleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * What plays next when a track ends, as set with the now playing screen's repeat and shuffle
 * buttons (the screen opened from the home screen's Experience screen): in order and stopping
 * after the last track, all tracks again, the same track again, or every track once in a random
 * order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MusicHost.Sessions.class, MusicHost.Controllers.class, MusicHost.Transport.class})
public class RepeatShuffleTest {
    private Activity nowPlaying;

    @Before
    public void openNowPlayingWithThreeOneSecondTracks() throws Exception {
        // The property is set before the app host is prepared so that service bindings made while
        // preparing see it, and it is cleared in the teardown so it does not leak into other test
        // classes.
        System.setProperty("robolectric.bindRealServices", "true");
        AppHost.prepare();
        MusicHost.install();
        MusicHost.addTrack("A", "Ann", "Album", 1, 120);
        MusicHost.addTrack("B", "Ann", "Album", 1, 120);
        MusicHost.addTrack("C", "Ann", "Album", 1, 120);
        // The music screens are reached with a network loaded.
        ConfigurationManager.sharedInstance().configuration = new Configuration();
        // The three tracks, A, B and C, each last one second, so one endTrack call moves playback
        // on by exactly one track.
        nowPlaying = MusicHost.player(AppHost.experience(), false).get();
    }

    @After
    public void stopMusicAndCloseScreen() throws InterruptedException {
        // The guard covers a setup that failed before the screen or its controller existed.
        // Stopping here ends playback before the limiter settles and the screens close.
        if (nowPlaying != null && nowPlaying.getMediaController() != null) {
            nowPlaying.getMediaController().getTransportControls().stop();
        }
        MusicHost.settleLimiter();
        AppHost.closeAll();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void repeatButtonCyclesNoneAllOneAndDecidesTheNextTrack() throws Exception {
        // The first play starts at A, and with no repeat the end of A moves to B.
        pressPlayFirst();
        assertEquals("A", title());
        endTrack();
        assertEquals("no repeat: the next one", "B", title());

        // Presses cycle the repeat state from none (0) to all (2) to one (1) and back to none.
        // Here the first press gives all.
        press(R.id.repeat_button);
        assertEquals(2, RepeatManager.sharedManager().getRepeatState());
        endTrack();
        // The two track ends go from B to C and then from C back to A, which shows the
        // wrap-around.
        endTrack();
        assertEquals("repeat all: after the last, the first", "A", title());
        assertEquals(PlaybackState.STATE_PLAYING, state());

        press(R.id.repeat_button);
        assertEquals(1, RepeatManager.sharedManager().getRepeatState());
        assertEquals(nowPlaying.getString(R.string.button_repeat_one), text(R.id.repeat_button));
        endTrack();
        assertEquals("repeat one: the same again", "A", title());
        assertEquals(PlaybackState.STATE_PLAYING, state());

        // The third press returns to none. From A, two track ends reach C, and the third stops
        // playback instead of wrapping.
        press(R.id.repeat_button);
        assertEquals(0, RepeatManager.sharedManager().getRepeatState());
        endTrack();
        endTrack();
        assertEquals("C", title());
        endTrack();
        assertEquals("no repeat: stops after the last", PlaybackState.STATE_STOPPED, state());

        // Pressing play after playback has stopped at the end replays the last track, C, and does
        // not restart the list at A.
        press(R.id.play_pause_button);
        assertEquals("play after the end: the last one from its start", "C", title());
        assertEquals(PlaybackState.STATE_PLAYING, state());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStopsOrStartsAnotherRoundWithRepeatAll() throws Exception {
        // Shuffle is turned on before the first play, so the very first track already comes from a
        // shuffled round.
        press(R.id.shuffle_button);
        assertEquals(true, ShuffleManager.sharedManager().isShuffleEnabled());
        pressPlayFirst();
        HashSet<String> round = new HashSet<>();
        round.add(title());
        endTrack();
        round.add(title());
        endTrack();
        round.add(title());
        // Three titles collected across two track ends form a set of all three tracks, so no track
        // repeats within a round.
        assertEquals(new HashSet<>(Arrays.asList("A", "B", "C")), round);
        String last = title();
        endTrack();
        assertEquals("round over, no repeat: stops", PlaybackState.STATE_STOPPED, state());

        // The repeat state was none, so one press sets it to all before play is pressed again.
        press(R.id.repeat_button);
        press(R.id.play_pause_button);
        endTrack();
        assertEquals("repeat all: a new round", PlaybackState.STATE_PLAYING, state());
        // The new round must not begin with the track that closed the previous round.
        assertNotEquals(last, title());
    }

    private void press(int button) {
        nowPlaying.findViewById(button).performClick();
        // Idling the looper runs the work the click posted, so the labels and state read next
        // already reflect the press.
        ShadowLooper.idleMainLooper();
    }

    /** The first play loads the library on a background thread. */
    private void pressPlayFirst() throws InterruptedException {
        press(R.id.play_pause_button);
        // This polls for up to 100 rounds of 20 ms, about two seconds, and stops as soon as a
        // title appears. The real sleep gives the background loader time, and each idle delivers
        // what it posted.
        for (int wait = 0; wait < 100 && title().isEmpty(); wait++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lets the playing one-second track run to its end. */
    private void endTrack() {
        // Moving the clock 1100 ms passes the one-second track's end with a margin, and the
        // callbacks due in that time run.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    }

    private String title() {
        return text(R.id.song_title_textview);
    }

    private String text(int id) {
        return ((TextView) nowPlaying.findViewById(id)).getText().toString();
    }

    private int state() {
        return nowPlaying.getMediaController().getPlaybackState().getState();
    }
}
