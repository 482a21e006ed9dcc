package com.velnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.ServerError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SessionManager;
import com.velnovex.data.models.Account;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Group;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentBase;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.data.serviceagents.velnovexServiceAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The cloud-backend jobs through the managers, as the screens join them, against the backend
 * stand-in: sign-up, login and the account's network; token refresh; pending changes uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    @Before
    public void startApp() throws Exception {
        // prepare runs before launch, so the backend URL, the permissions and Bluetooth are in
        // place when the launcher activity starts.
        AppHost.prepare();
        StartJobsTest.freshInstall();
        AppHost.launch();
    }

    @After
    public void leave() {
        // Tests shorten the lifetime on the shared backend, so it goes back to an hour before the
        // next test.
        AppHost.backend.tokenLifetimeSeconds = 3600;
        StartJobsTest.freshInstall();
    }

    @Test
    public void signUpThenLogInAndFetchTheAccountsNetwork() {
        String email = signUpAndLogIn(3600);
        Account me = AccountManager.sharedInstance().account;
        assertEquals(email, me.emailAddress);
        assertEquals(AppHost.backend.account(email).getAsJsonArray("configurations").get(0).getAsJsonObject().get("uid").getAsString(),
                me.configurationUID);

        // Set as the current configuration before fetching it, the order the test keeps for the
        // network's screens.
        ConfigurationManager.sharedInstance().setCurrentConfigUid(me.configurationUID);
        Configuration network = (Configuration) call(cb -> ConfigurationManager.sharedInstance().getNewConfigurationByUID(me.configurationUID, cb)).value();
        JsonObject standIn = AppHost.backend.object(me.configurationUID);
        assertEquals(standIn.get("name").getAsString(), network.name);
        assertEquals(standIn.get("networkKey").getAsInt(), network.networkKey);
        assertEquals(1, network.accessLevel);

        // The same email again is refused with the conflict the sign-up screen tells apart.
        Exception again = call(cb -> AccountManager.sharedInstance().createAccount(newAccount(email), cb)).failure();
        assertTrue(again.getCause() instanceof ServerError);
        assertEquals(409, ((ServerError) again.getCause()).networkResponse.statusCode);
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheRequestRetried() throws Exception {
        // A one-second token lifetime makes the login's token expire within waitFor's ten-second
        // limit.
        String email = signUpAndLogIn(1);
        String expired = ServiceAgentBase.currentToken.getAccessToken();
        waitFor(() -> ServiceAgentBase.currentToken.isExpired());
        // Raised back so the token obtained by the refresh does not expire during the rest of the
        // check.
        AppHost.backend.tokenLifetimeSeconds = 3600;

        Account me = (Account) call(cb -> AccountManager.sharedInstance().getCurrentAccount(cb)).value();
        assertEquals(email, me.emailAddress);
        // getCurrentAccount succeeds with the expired token only if a new access token was fetched
        // and the request retried.
        assertNotEquals(expired, ServiceAgentBase.currentToken.getAccessToken());
        // The token saved under oauth_token in the settings file must contain the refreshed access
        // token.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences(velnovexServiceAgent.SETTINGS_FILE, Context.MODE_PRIVATE).getString("oauth_token", "");
        assertTrue(stored.contains(ServiceAgentBase.currentToken.getAccessToken()));

        // A refresh the backend refuses (the session was ended elsewhere) fails the waiting request.
        AppHost.backend.tokenLifetimeSeconds = 2;
        // A new session with a two-second token, which is then ended through the API using that
        // same token.
        call(cb -> SessionManager.sharedInstance().createOAuthSession(email, "secret1", cb)).value();
        AppHost.call("DELETE", "/sessions/current", null, null, ServiceAgentBase.currentToken.getAccessToken());
        waitFor(() -> ServiceAgentBase.currentToken.isExpired());
        // With the session gone, the refresh fails, and the waiting request reports this exact
        // message.
        Exception refused = call(cb -> AccountManager.sharedInstance().getCurrentAccount(cb)).failure();
        assertEquals("Could not refresh access token!", refused.getMessage());
    }

    @Test
    public void aPendingChangeReachesTheStandIn() {
        // A one-hour token keeps expiry from interfering with the upload checks.
        signUpAndLogIn(3600);
        String configUid = AccountManager.sharedInstance().account.configurationUID;
        ConfigurationManager.sharedInstance().setCurrentConfigUid(configUid);
        call(cb -> ConfigurationManager.sharedInstance().getNewConfigurationByUID(configUid, cb)).value();
        // Waits until the server is reachable and the configuration is populated from it, so the
        // change below is uploaded rather than only kept locally.
        waitFor(() -> ReachabilityManager.sharedInstance().isServerReachable
                && ConfigurationManager.sharedInstance().isPopulatedFromServer);

        // A group added on the phone, as the group picker does without a connection.
        Group group = Group.newGroup();
        group.setName("Hall");
        ConfigurationManager.sharedInstance().configuration.addGroup(group);
        waitFor(() -> groupNamed(configUid, "Hall") != null);

        // A later rename goes up as an update of the same group.
        String uid = groupNamed(configUid, "Hall").get("uid").getAsString();
        // Waits until the local group holds the server's uid and is no longer new. Renaming
        // earlier could send another create instead of an update.
        waitFor(() -> uid.equals(group.getUID()) && !group.isNew);
        group.setName("Hallway");
        waitFor(() -> "Hallway".equals(AppHost.backend.object(uid).get("name").getAsString()));
    }

    // ---------------------------------------------------------------- helpers

    private static Account newAccount(String email) {
        Account account = new Account();
        account.emailAddress = email;
        account.password = "secret1";
        account.firstName = "velnovex";
        account.lastName = "velnovex";
        account.mobile = "";
        account.acceptTerms = true;
        return account;
    }

    /** Signs up a new account, then logs in as the login screen does (session, account); its email. */
    private static String signUpAndLogIn(long tokenLifetimeSeconds) {
        // Eight characters of a random UUID give each call a new email, so sign-up does not hit
        // the 409 conflict.
        String email = "b-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        call(cb -> AccountManager.sharedInstance().createAccount(newAccount(email), cb)).value();
        // The lifetime is set after sign-up and before login, so it applies to the session's
        // token.
        AppHost.backend.tokenLifetimeSeconds = tokenLifetimeSeconds;
        call(cb -> SessionManager.sharedInstance().createOAuthSession(email, "secret1", cb)).value();
        call(cb -> AccountManager.sharedInstance().getCurrentAccount(cb)).value();
        return email;
    }

    private static JsonObject groupNamed(String configUid, String name) {
        for (JsonElement group : AppHost.backend.object(configUid).getAsJsonArray("groups")) {
            if (name.equals(group.getAsJsonObject().get("name").getAsString())) return group.getAsJsonObject();
        }
        return null;
    }

    /** The outcome a callback was given. */
    private static final class Outcome extends ServiceAgentCallback {
        /**
         * volatile so that a write from whichever thread runs the callback is seen by the polling
         * in waitFor.
         */
        volatile boolean done;
        volatile Object value;
        volatile Exception failure;

        @Override
        public void onSuccess(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void onFailure(Exception e) {
            failure = e;
            done = true;
        }

        Object value() {
            // Turns a failure into an AssertionError with the original exception as its cause, so
            // the test stops with the real reason.
            if (failure != null) throw new AssertionError("failed", failure);
            return value;
        }

        Exception failure() {
            // Fails the test when the request succeeded, showing the value it got instead.
            assertTrue("expected a failure, got " + value, failure != null);
            return failure;
        }
    }

    private static Outcome call(Consumer<ServiceAgentCallback> request) {
        Outcome outcome = new Outcome();
        // The request is started before polling begins. The callback may fire on any later round
        // of waitFor.
        request.accept(outcome);
        waitFor(() -> outcome.done);
        return outcome;
    }

    private static void waitFor(BooleanSupplier condition) {
        // Ten seconds from now, measured by wall clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Draining the main looper each round runs callbacks posted there, on the test thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked once more after the deadline before this throws, so a
            // result that arrives at the last moment still counts.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }
}
