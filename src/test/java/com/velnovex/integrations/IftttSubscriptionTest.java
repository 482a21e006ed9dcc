package com.velnovex.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velnovex.AppHost;
import com.velnovex.activities.IftttDetailsActivity;
import com.velnovex.activities.ifttt.IftttCategoryActivity;
import com.velnovex.activities.ifttt.IftttIntegrationActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.serviceagents.ServiceAgentBase;
import com.velnovex.dialogs.YesNoDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * The IFTTT screen (IftttIntegrationActivity) shows the plan the backend stand-in reports for the
 * current network. The Play store answers unavailable here, so only a record the test sets in the
 * stand-in makes the plan paid.
 */
@RunWith(RobolectricTestRunner.class)
public class IftttSubscriptionTest {

    @BeforeClass
    public static void backend() throws Exception {
        Integrations.startBackend();
    }

    @Before
    public void logIn() throws Exception {
        Integrations.logIn();
    }

    @After
    public void logOut() {
        Integrations.logOut();
    }

    @Test
    public void paidPlanShowsItsRenewalAndNextOpensTheCatalogue() throws Exception {
        // This record names this network in parentConfiguId and sets renew and an expiry. The
        // screen is expected to show a renewal line and the manage link.
        Integrations.subscription("{\"isIftttEnabled\":true,\"productId\":\"blueroots.iap.plan_3\",\"parentConfiguId\":\"" + Integrations.configUid
                + "\",\"platform\":\"Google\",\"expiryDate\":\"2031-05-04T10:00:00\",\"renew\":true,\"isManageSubsciptionAvailable\":true}");
        Activity details = Screens.open(IftttDetailsActivity.class);
        // Reaches the integration screen from the details page's setup button, following the
        // activity that button starts.
        details.findViewById(R.id.btn_integration_setup).performClick();
        Activity screen = Screens.follow(details);
        assertEquals(IftttIntegrationActivity.class, screen.getClass());

        // The expected date is the record's expiry, parsed with the record's pattern and formatted
        // with the default locale's date format.
        String renewal = DateFormat.getDateInstance().format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2031-05-04T10:00:00"));
        assertEquals("Subscription Plan 3 will renew on " + renewal, Screens.text(screen, R.id.tv_subscription_time));
        assertEquals("Next", Screens.text(screen, R.id.btn_next));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_manage_subscription).getVisibility());
        Screens.click(screen, screen.findViewById(R.id.btn_next));
        // Only the started intent's target class is checked; no catalogue activity is actually run
        // here.
        assertEquals(IftttCategoryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpaidPlanOffersNoWayPastTheGate() throws Exception {
        // isIftttEnabled is false for this same network, and a plans catalogue naming plan_1 is
        // seeded next to it.
        Integrations.subscription("{\"isIftttEnabled\":false,\"productId\":\"blueroots.iap.plan_1\",\"parentConfiguId\":\"" + Integrations.configUid
                + "\",\"platform\":\"Google\",\"isManageSubsciptionAvailable\":true}");
        Integrations.seed("/subscriptions/plans", "{\"PlanName\":\"blueroots.iap.plan_1\"}");
        Activity screen = Screens.open(IftttIntegrationActivity.class);
        // No store answers with a price, so there is nothing to buy: the button offers a retry.
        assertEquals("Retry", Screens.text(screen, R.id.btn_next));
        // An unpaid plan shows neither the manage link nor the change-email link.
        assertEquals(View.GONE, screen.findViewById(R.id.tv_manage_subscription).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_change_ifttt_email).getVisibility());

        Screens.click(screen, screen.findViewById(R.id.btn_next));
        // Retry leads to the add-gateway dialog and starts no activity.
        assertEquals("You need to add gateway to use this feature.", dialogMessage(screen));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The catalogue checks the plan itself: opened unpaid, it closes.
        Activity catalogue = Screens.open(IftttCategoryActivity.class);
        // The catalogue opened directly while unpaid finishes at once and reports it with a toast.
        assertTrue(catalogue.isFinishing());
        assertEquals("IFTTT needs an active subscription.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void planOfAnotherNetworkShowsExpiredAndCannotBeBoughtHere() throws Exception {
        // parentConfiguId names a network other than configUid. The screen shows that plan as
        // "Expired" and disables the button.
        Integrations.subscription("{\"isIftttEnabled\":false,\"productId\":\"blueroots.iap.plan_2\",\"parentConfiguId\":\"another-network\",\"platform\":\"Google\"}");
        Activity screen = Screens.open(IftttIntegrationActivity.class);
        Button next = screen.findViewById(R.id.btn_next);
        assertEquals("Expired", next.getText().toString());
        assertFalse(next.isEnabled());
    }

    @Test
    public void unknownPlanStateOffersRetryWhichAsksTheBackendAgain() throws Exception {
        // A network that never had a plan: the stand-in answers with an empty record.
        Activity screen = Screens.open(IftttIntegrationActivity.class);
        assertEquals("Retry", Screens.text(screen, R.id.btn_next));

        // A paid record is set before the click, so Retry must ask the backend again for Next to
        // appear without reopening the screen.
        Integrations.subscription("{\"isIftttEnabled\":true,\"productId\":\"blueroots.iap.plan_1\"}");
        Screens.click(screen, screen.findViewById(R.id.btn_next));
        assertEquals("Next", Screens.text(screen, R.id.btn_next));
    }

    @Test
    public void openedWhileTheBackendIsUnreachableItLoadsThePlanOnceItIsBack() throws Exception {
        Integrations.subscription("{\"isIftttEnabled\":true,\"productId\":\"blueroots.iap.plan_1\"}");
        // The real address is saved and restored in finally, so a failing assert cannot leave
        // later tests pointed at the dead port.
        String backend = ServiceAgentBase.baseUrl;
        Activity screen;
        try {
            ServiceAgentBase.baseUrl = "http://127.0.0.1:1"; // nothing answers there
            // The app's own reachability check is run and awaited against the dead address, so the
            // screen opens while the app counts the backend as unreachable.
            Integrations.checkServer(false);
            screen = Screens.open(IftttIntegrationActivity.class);
            // While unreachable, the screen reports no internet in a toast instead of showing the
            // plan.
            assertEquals(screen.getString(R.string.msg_no_internet), ShadowToast.getTextOfLatestToast());
        } finally {
            ServiceAgentBase.baseUrl = backend;
        }
        Integrations.checkServer(true);
        Integrations.settle(screen);
        assertEquals("Next", Screens.text(screen, R.id.btn_next));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_change_ifttt_email).getVisibility());
    }

    @Test
    public void linkedEmailChangesOnlyToAnEmailWithAnAccount() throws Exception {
        Integrations.subscription("{\"isIftttEnabled\":true,\"productId\":\"blueroots.iap.plan_1\"}");
        String other = "other-" + Integrations.email;
        Integrations.seed("/accounts", "{\"email\":\"" + other + "\",\"password\":\"x\"}");
        Activity screen = Screens.open(IftttIntegrationActivity.class);

        Screens.click(screen, screen.findViewById(R.id.tv_change_ifttt_email));
        // Confirming the dialog through its no_button brings up the input alert, whose field has
        // the id et_password.
        Screens.click(screen, yesNoDialog(screen).getView().findViewById(R.id.no_button)); // "OK"
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = input.findViewById(R.id.et_password);

        email.setText("nobody-" + Integrations.email);
        Screens.click(screen, input.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("This Email Id does not have a Meshtek account.", ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());

        email.setText(other);
        Screens.click(screen, input.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(other, AppHost.backend.account(Integrations.email).get("iftttEmail").getAsString());
        assertFalse(input.isShowing());
    }

    /**
     * Returns the first YesNoDialog in the fragment manager's list, and fails the test when none
     * is attached.
     */
    private static YesNoDialog yesNoDialog(Activity screen) {
        for (Fragment fragment : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof YesNoDialog) {
                return (YesNoDialog) fragment;
            }
        }
        throw new AssertionError("no dialog shown");
    }

    /**
     * Reads the message text from the inflated view of that dialog.
     */
    private static String dialogMessage(Activity screen) {
        return Screens.text(yesNoDialog(screen).getView(), R.id.message_textview);
    }
}
