/*
 * Runs the Spotify login from the music screen's Spotify tab to the signed-in state. The login
 * button starts the sign-in activity for a result. The test builds that activity from the captured
 * intent, lets it finish, and hands its result back to the player. It then checks the stored
 * access token, the swapped login and logout buttons, and the empty playlist view. The Spotify
 * helper is a shared singleton, so its playlists are cleared both before and after the test.
 */
package com.velnovex.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.spotify.sdk.android.authentication.LoginActivity;
import com.velnovex.AppHost;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.experiences.musicsync.utils.SpotifyHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Spotify on the music screen (from the home screen's Experience screen, through the now playing
 * screen): the Spotify page offers a login; the login goes through the sign-in screen and back to
 * the music screen, which then shows the signed-in Spotify page with the user's playlists loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotifyLoginTest {

    @After
    public void closeScreenAndSignOut() {
        AppHost.closeAll();
        // Clearing the playlists again keeps the shared helper from carrying this test's state
        // into later tests.
        SpotifyHelper.sharedInstance().clearPlaylists();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void loginFromTheSpotifyPageEndsOnThePlayerSignedIn() throws Exception {
        // The property is set before the host is prepared, as the music screens need it while they
        // start.
        System.setProperty("robolectric.bindRealServices", "true");
        AppHost.prepare();
        MusicHost.install();
        SpotifyHelper.sharedInstance().clearPlaylists();

        Activity player = MusicHost.player(AppHost.experience(), true).get();
        ViewPager pager = player.findViewById(R.id.tabs_viewpager);
        // The Spotify page is the fifth tab, index 4, and the next assertion confirms that by its
        // title.
        pager.setCurrentItem(4);
        AppHost.idle();
        assertEquals("Spotify", pager.getAdapter().getPageTitle(4).toString());
        // The login and logout views are taken from the page's view now and read again after the
        // result arrives, so the later checks see the same page updated in place.
        View spotifyPage = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(4).requireView();
        View login = spotifyPage.findViewById(R.id.spotify_login_button);
        View logout = spotifyPage.findViewById(R.id.spotify_logout_button);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, logout.getVisibility());

        login.performClick();
        // The click does not open the sign-in screen directly. It records an activity started for
        // a result, and the test takes that intent.
        ShadowActivity.IntentForResult signIn = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // Running the sign-in activity through setup drives its lifecycle, and it finishes at once
        // with a result code and intent.
        Activity signInScreen = Robolectric.buildActivity(LoginActivity.class, signIn.intent).setup().get();
        assertTrue(signInScreen.isFinishing());
        // Passing that result back to the player is the step that stores the token and refreshes
        // the Spotify page.
        shadowOf(player).receiveResult(signIn.intent, shadowOf(signInScreen).getResultCode(),
                shadowOf(signInScreen).getResultIntent());
        AppHost.idle();

        assertFalse(player.isFinishing());
        // The shared preferences hold the access token under this key, and it begins with the
        // prefix that the sign-in produces here.
        assertTrue(SharedPrefManager.sharedManager().getSharedDataString("KEY_SPOTIFY_ACCESS_TOKEN").startsWith("standin-"));
        assertEquals(View.GONE, login.getVisibility());
        assertEquals(View.VISIBLE, logout.getVisibility());
        // Once the playlists have loaded, the progress bar is hidden and, with zero playlists, the
        // empty view shows.
        assertEquals("playlists loaded", View.GONE, spotifyPage.findViewById(R.id.loading_progressbar).getVisibility());
        assertEquals("none to list", View.VISIBLE, spotifyPage.findViewById(R.id.emptyview).getVisibility());
        assertEquals(0, SpotifyHelper.sharedInstance().getPlaylists().size());
    }
}
