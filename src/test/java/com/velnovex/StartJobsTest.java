package com.velnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velnovex.activities.AccountActivity;
import com.velnovex.activities.InternalActivityStack;
import com.velnovex.activities.LandingPageActivity;
import com.velnovex.activities.MoreActivity;
import com.velnovex.activities.NewHomeActivity;
import com.velnovex.activities.NewLoginActivity;
import com.velnovex.activities.NewSignUpActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.serviceagents.ServiceAgentBase;
import com.velnovex.standin.BackendStandIn;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The start jobs from the app's launcher: landing, sign-up, login, home with the network's groups,
 * logout and the More menu, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void prepare() throws Exception {
        AppHost.prepare();
        freshInstall();
    }

    @After
    public void leave() {
        freshInstall();
    }

    /**
     * The app's process-wide state outlives a Robolectric test: forget the screens a test left (so
     * the next start initialises the managers for its own Application) and clear the signed-in
     * data the way the app's own logout does, as a fresh install would have it. Run before and
     * after each test, so tests of other classes start clean too. The JVM-wide backend address is
     * set back to this class loader's stand-in, which a class run in another sandbox (StartApp's
     * graphics mode) may have replaced with its own.
     */
    static void freshInstall() {
        System.setProperty(BackendStandIn.URL_PROPERTY, AppHost.backend.baseUrl());
        AppHost.closeAll();
        for (Activity top; (top = InternalActivityStack.topActivity()) != null; ) {
            top.finish();
            InternalActivityStack.removeActivity(top);
        }
        new VelnovexApp.SessionExpireHandler().clearDataAndNavigateToLandingActivity();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newUserSignsUpAndLandsOnHomeShowingTheNetworksGroups() throws Exception {
        Activity landing = startAtLanding();
        assertEquals(View.VISIBLE, landing.findViewById(R.id.tv_may_be_later).getVisibility());

        landing.findViewById(R.id.btn_signup).performClick();
        Activity signUp = next(landing, NewSignUpActivity.class);
        String email = "new-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        ((EditText) signUp.findViewById(R.id.et_email)).setText(email);
        ((EditText) signUp.findViewById(R.id.et_password)).setText("secret1");
        ((EditText) signUp.findViewById(R.id.et_repeat_password)).setText("secret1");
        signUp.findViewById(R.id.btn_signup).performClick();

        // The account and its network exist once the sign-up request is answered; while the main
        // looper waits the app does not go on, so a group put in the network now (as another
        // phone would) is there when the app fetches the network.
        long end = System.currentTimeMillis() + 10000;
        while (AppHost.backend.account(email) == null && System.currentTimeMillis() < end) Thread.sleep(20);
        putGroup(email, "secret1", "Kitchen");

        Activity home = next(signUp, NewHomeActivity.class);
        waitFor(() -> findText(home.findViewById(R.id.rv_dashboard), "Kitchen") != null);

        // The password and the saved account list are kept for later logins, but not as typed.
        assertEquals("secret1", SharedPrefManager.sharedManager().getPassword());
        assertEquals("secret1", AccountManager.sharedInstance().getAccountList().get(0).getPassword());
        for (String file : new String[]{"velnovex_prefs", "velnovex_secure_prefs"}) {
            for (Object value : home.getSharedPreferences(file, 0).getAll().values()) {
                assertFalse(file, String.valueOf(value).contains("secret1"));
            }
        }
    }

    @Test
    public void loginWithAWrongPasswordShowsTheErrorAndStays() throws Exception {
        String email = "known-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        AppHost.call("POST", "/accounts", "{\"email\":\"" + email + "\",\"password\":\"right1\"}", "application/json", null);
        Activity login = openLogin();

        submitLogin(login, email, "wrong1");
        waitFor(() -> findText(login.getWindow().getDecorView(), login.getString(R.string.login_invalid_email_password)) != null);
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(login.isFinishing());

        // An unknown email is told apart from a wrong password.
        submitLogin(login, "nobody-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com", "wrong1");
        waitFor(() -> findText(login.getWindow().getDecorView(), login.getString(R.string.login_failed_to_login)) != null);
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void logoutFromTheAccountScreenReturnsToLanding() throws Exception {
        Activity home = loginToHome();
        clickMenu(home, "Account");
        Activity account = next(home, AccountActivity.class);
        account.findViewById(R.id.btn_logout).performClick();
        next(account, LandingPageActivity.class);
        assertNull(AccountManager.sharedInstance().account);
        assertNull(ServiceAgentBase.currentToken);
    }

    @Test
    public void moreMenuListsItsItemsAndOpensANestedList() throws Exception {
        Activity home = loginToHome();
        clickMenu(home, home.getString(R.string.tab_name_more));
        Activity more = next(home, MoreActivity.class);
        View root = more.getWindow().getDecorView();
        assertNotNull(findText(root, more.getString(R.string.sync_current_time)));
        assertNotNull(findText(root, more.getString(R.string.more_item_about)));

        rowOf(findText(root, "Support")).performClick();
        Activity support = next(more, MoreActivity.class);
        assertEquals("Support", ((TextView) support.findViewById(R.id.title_textview)).getText().toString());
        assertNotNull(findText(support.getWindow().getDecorView(), support.getString(R.string.title_knowledge_base)));
        assertNotNull(findText(support.getWindow().getDecorView(), "Contact support"));
    }

    // ---------------------------------------------------------------- the user's steps

    private static Activity startAtLanding() throws Exception {
        Activity launcher = AppHost.launch().get();
        return next(launcher, LandingPageActivity.class);
    }

    private static Activity openLogin() throws Exception {
        Activity landing = startAtLanding();
        landing.findViewById(R.id.btn_login).performClick();
        return next(landing, NewLoginActivity.class);
    }

    private static void submitLogin(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Logs in on a fresh install to an account whose network has a group, which home shows. */
    private static Activity loginToHome() throws Exception {
        String email = "user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        AppHost.call("POST", "/accounts", "{\"email\":\"" + email + "\",\"password\":\"secret1\"}", "application/json", null);
        putGroup(email, "secret1", "Porch");
        Activity login = openLogin();
        submitLogin(login, email, "secret1");
        Activity home = next(login, NewHomeActivity.class);
        waitFor(() -> findText(home.findViewById(R.id.rv_dashboard), "Porch") != null);
        return home;
    }

    /** Clicks the drawer's row with this label. */
    private static void clickMenu(Activity home, String label) {
        View text = findText(home.findViewById(R.id.rv_menu), label);
        assertNotNull("menu " + label, text);
        rowOf(text).performClick();
        AppHost.idle();
    }

    /** Waits for the activity to start the given screen, then starts it for real. */
    private static Activity next(Activity from, Class<? extends Activity> expected) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return AppHost.follow(from).get();
    }

    // ---------------------------------------------------------------- helpers

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The clickable row (the list item) holding this view. */
    private static View rowOf(View view) {
        View row = view;
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) row = (View) row.getParent();
        return row;
    }

    /** Puts a group in the account's network through the stand-in's API, as another phone would. */
    private static void putGroup(String email, String password, String name) throws Exception {
        String form = "grant_type=password&username=" + email + "&password=" + password;
        String token = JsonParser.parseString(AppHost.call("POST", "/oauth/token", form, "application/x-www-form-urlencoded", null)).getAsJsonObject().get("access_token").getAsString();
        String configUid = AppHost.backend.account(email).getAsJsonArray("configurations").get(0).getAsJsonObject().get("uid").getAsString();
        AppHost.call("POST", "/configurations/" + configUid + "/groups", "{\"groupId\":7,\"name\":\"" + name + "\",\"displayOrder\":1100}", "application/json", token);
    }
}
