/*
 * Drives the app's user-sharing screens end to end under Robolectric, against a backend reached
 * through SetupHome and AppHost. In the first test an owner invites by email and picks the only
 * network, and the guest accepts it from the invitations screen. The second test checks that an
 * address with no account is turned away, and the third changes an accepted guest's access and
 * then removes the guest. Some helpers click through the screens (manageUsers, option,
 * inviteByEmail) and others read or write the backend directly (invite, privilege, invitations),
 * so each test checks both what the screens show and what the server ends up holding. Each test
 * makes its own owner, and a guest where needed, and logs the acting user in before opening any
 * screen.
 */
package com.velnovex.setup;

import static com.velnovex.setup.SetupHome.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnovex.AppHost;
import com.velnovex.activities.AccountActivity;
import com.velnovex.activities.SharedConfigListActivity;
import com.velnovex.blueroots.R;
import com.velnovex.dialogs.EditManageUserItemDialog;
import com.velnovex.dialogs.InviteFromDialog;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.fragments.InviteUserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SharedConfigListTest {

    /** The owner's Account screen, its "Manage users". */
    private static SharedConfigListActivity manageUsers() {
        // Opened with an empty Intent, so the screen shows whoever is logged in at that moment;
        // callers must log in first.
        AccountActivity account = open(AccountActivity.class, new Intent());
        click(account.getWindow().getDecorView(), R.id.tv_manage_users);
        // follow picks up the activity that the click started, which is the users list the tests
        // drive.
        return follow(account, SharedConfigListActivity.class);
    }

    /** Taps the option with this label in the options dialog. */
    private static void option(DialogFragment options, String label) {
        // The options dialog is read from its own view, so it must already be shown when this
        // runs.
        RecyclerView rows = options.getView().findViewById(R.id.recyclerview);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // A row matches only when one of its texts equals the label exactly; only the first
            // match is clicked. When no row matches, nothing is clicked and nothing fails here.
            if (texts(row(rows, i)).contains(label)) {
                row(rows, i).performClick();
                break;
            }
        }
        // The condition is never true, so this only runs out the 100 limit, which lets what the
        // click posted run before the caller looks at the screen.
        idleUntil(() -> false, 100);
    }

    /** Invite users, by email, the invitee's name and address, Next. */
    private static InviteUserFragment inviteByEmail(SharedConfigListActivity screen, String name, String email) {
        // The list fragment is found by its tag string; if that tag changes, getView() is called
        // on null.
        click(screen.getSupportFragmentManager().findFragmentByTag("ManageUsersListFragment").getView(), R.id.button);
        option(dialog(screen, InviteFromDialog.class), screen.getString(R.string.email));
        // Looked up right after option() has idled, so the email form is expected to be attached
        // by then.
        InviteUserFragment form = (InviteUserFragment) screen.getSupportFragmentManager().findFragmentByTag(InviteUserFragment.TAG);
        ((EditText) form.getView().findViewById(R.id.name_editText)).setText(name);
        ((EditText) form.getView().findViewById(R.id.email_editText)).setText(email);
        // Next only starts the invite; what follows appears later, so callers wait for it with
        // idleUntil.
        click(form.getView(), R.id.next_button);
        // Returned so a caller can look among its child fragments for the dialog it raises (see
        // find).
        return form;
    }

    @Test
    public void theOwnerInvitesAUserWhoAcceptsAndGetsTheNetwork() throws Exception {
        SetupHome owner = SetupHome.create();
        // The nanoTime suffix gives each run a fresh guest address, so signUp never meets an
        // account left by an earlier run.
        String guest = SetupHome.signUp("guest." + System.nanoTime() + "@example.com");
        owner.logIn();

        SharedConfigListActivity users = manageUsers();
        inviteByEmail(users, "Robin", guest);
        // The network choice opens only after the backend has answered the invite, hence the long
        // wait.
        assertTrue("the network choice opens", idleUntil(() -> users.getSupportFragmentManager().findFragmentByTag("SelectNetworkFragment") != null, 10000));
        Fragment networks = users.getSupportFragmentManager().findFragmentByTag("SelectNetworkFragment");
        RecyclerView choices = networks.getView().findViewById(R.id.rv_networks);
        // The owner from SetupHome.create() holds exactly one network, named Home, so the choice
        // offers one row.
        assertEquals(1, choices.getAdapter().getItemCount());
        assertEquals("Home", ((TextView) row(choices, 0).findViewById(R.id.group_name_radiobutton)).getText().toString());
        row(choices, 0).performClick();
        click(networks.getView(), R.id.done_button);
        assertTrue("invited", idleUntil(() -> dialog(users, YesNoDialog.class) != null, 10000));
        click(dialog(users, YesNoDialog.class).getView(), R.id.yes_button);
        // A back stack of 0 means the invite fragments have all been popped and the users list is
        // showing again.
        assertTrue("back on the users list", idleUntil(() -> users.getSupportFragmentManager().getBackStackEntryCount() == 0, 5000));
        // The message is the list's current texts, so a failure shows what the list held; here a
        // substring match is enough.
        assertTrue(texts(users.findViewById(R.id.items_recyclerview)).toString(),
                idleUntil(() -> texts(users.findViewById(R.id.items_recyclerview)).stream().anyMatch(t -> t.contains("Robin")), 5000));

        // The guest logs in and accepts, as "Accept invitations" opens the screen.
        SetupHome.logIn(guest);
        // SHOW_FOR_ACCEPT_INVITATIONS under extra_parent_id switches the list screen into its
        // accept mode.
        SharedConfigListActivity accept = open(SharedConfigListActivity.class, new Intent()
                .putExtra("extra_parent_id", SharedConfigListActivity.SHOW_FOR_ACCEPT_INVITATIONS).putExtra("extra_title", "Accept invitations"));
        RecyclerView invitations = accept.findViewById(R.id.rv_list);
        // The adapter may still be null until the invitations load, so it is checked before it is
        // counted.
        assertTrue(idleUntil(() -> invitations.getAdapter() != null && invitations.getAdapter().getItemCount() == 1, 10000));
        String from = ((TextView) row(invitations, 0).findViewById(R.id.group_name_radiobutton)).getText().toString();
        // The row's label joins the network name and the inviter's address, for example "Home
        // (from owner@…)".
        assertEquals("Home (from " + owner.email + ")", from);
        row(invitations, 0).performClick();
        click(accept.getWindow().getDecorView(), R.id.btn_list_action);
        TextView message = accept.findViewById(R.id.tv_list_message);
        assertTrue(idleUntil(() -> "You have no pending invitations.".equals(message.getText().toString()), 10000));
        // The screen reports RESULT_OK once the invitation is accepted.
        assertEquals(Activity.RESULT_OK, shadowOf(accept).getResultCode());

        JsonObject shared = null;
        // The loop keeps the last entry whose uid matches the owner's network; shared stays null
        // if none does.
        for (JsonElement c : owner.backend.account(guest).getAsJsonArray("configurations")) {
            if (owner.configUid.equals(c.getAsJsonObject().get("uid").getAsString())) shared = c.getAsJsonObject();
        }
        assertNotNull("the guest's account holds the owner's network", shared);
        assertEquals(2, shared.get("ownershipType").getAsInt());
        assertEquals(2, shared.get("privilegeType").getAsInt());
    }

    @Test
    public void anAddressWithoutAnAccountIsNotInvited() throws Exception {
        SetupHome owner = SetupHome.create();
        owner.logIn();

        SharedConfigListActivity users = manageUsers();
        InviteUserFragment form = inviteByEmail(users, "Nobody", "nobody." + System.nanoTime() + "@example.com");
        assertTrue(idleUntil(() -> find(form, YesNoDialog.class) != null, 10000));
        // The refusal dialog is a child of the invite form, not of the activity, so it is found
        // with find() and not with dialog().
        assertTrue(texts(find(form, YesNoDialog.class).getView()).contains(users.getString(R.string.msg_forgot_user_not_exist_invite)));
        assertNull(users.getSupportFragmentManager().findFragmentByTag("SelectNetworkFragment"));
        // Counts the backend's invitations for the owner's network, so an invite that was refused
        // must leave none.
        assertEquals(0, invitations(owner));
    }

    @Test
    public void anAcceptedUsersPermissionIsChangedThenTheUserRemoved() throws Exception {
        SetupHome owner = SetupHome.create();
        String guest = SetupHome.signUp("guest." + System.nanoTime() + "@example.com");
        // Creates the invitation and accepts it on the backend with the guest's own token,
        // skipping the screens the first test covers.
        AppHost.call("POST", "/invitations/" + invite(owner, guest) + "/accept", "{}", "application/json", SetupHome.token(guest));
        // A second invitation that is never accepted, so the list holds one user and one pending
        // entry.
        invite(owner, "pending." + System.nanoTime() + "@example.com");
        owner.logIn();

        SharedConfigListActivity users = manageUsers();
        RecyclerView list = users.findViewById(R.id.items_recyclerview);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 2, 10000));   // the user, then the invited one
        // Puts the list into edit mode so that each row shows its edit_button.
        click(users.getWindow().getDecorView(), R.id.btn_list_action);                // Edit
        click(row(list, 0), R.id.edit_button);
        // Row 0 is the accepted guest; the option label comes from the string resource, so it
        // matches in any locale.
        option(dialog(users, EditManageUserItemDialog.class), users.getString(R.string.edit_dialog_change_permission));
        click(users.getSupportFragmentManager().findFragmentByTag("ChooseAccessLevelFragment").getView(), R.id.next_button);   // Admin
        assertTrue("made admin", idleUntil(() -> privilege(owner, guest) == 1, 10000));

        // Waits until the access-level fragment has gone, so the next click reaches the list row
        // and not a screen still closing.
        assertTrue(idleUntil(() -> users.getSupportFragmentManager().getBackStackEntryCount() == 0, 5000));
        click(row(list, 0), R.id.edit_button);
        option(dialog(users, EditManageUserItemDialog.class), users.getString(R.string.button_delete));
        // privilege() returns 0 once the owner's network is gone from the guest's account, so 0
        // here means the removal reached the backend.
        assertTrue("removed", idleUntil(() -> privilege(owner, guest) == 0, 10000));
    }

    /** An invitation to the owner's network on the backend, as the invite flow leaves it; returns its uid. */
    private static String invite(SetupHome owner, String email) throws Exception {
        // The body is built by joining strings; sharee name and privilegeType are fixed, and only
        // the address and the network differ.
        String body = "{\"email\":\"" + email + "\",\"shareeName\":\"Sam\",\"configurationUid\":\"" + owner.configUid + "\",\"privilegeType\":2}";
        // Posts as the owner, using the owner's token, and returns the uid the backend gives the
        // new invitation.
        return JsonParser.parseString(AppHost.call("POST", "/invitations", body, "application/json", SetupHome.token(owner.email)))
                .getAsJsonObject().get("uid").getAsString();
    }

    /** The guest's access level to the owner's network, 0 when it has none. */
    private static int privilege(SetupHome owner, String guest) {
        for (JsonElement c : owner.backend.account(guest).getAsJsonArray("configurations")) {
            // Returns the privilegeType of the first configuration whose uid is the owner's
            // network.
            if (owner.configUid.equals(c.getAsJsonObject().get("uid").getAsString())) return c.getAsJsonObject().get("privilegeType").getAsInt();
        }
        return 0;
    }

    private static int invitations(SetupHome owner) throws Exception {
        // Fetched as the owner, so it lists the invitations that are still pending on the owner's
        // network.
        return JsonParser.parseString(owner.get("/configurations/" + owner.configUid + "/invitations")).getAsJsonArray().size();
    }

    private static YesNoDialog find(Fragment parent, Class<YesNoDialog> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            // Only a child that is still added counts, so a dialog already dismissed but not yet
            // removed is not returned.
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        return null;
    }
}
