package com.velnovex.setup;

import static com.velnovex.setup.SetupHome.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velnovex.activities.SharedConfigListActivity;
import com.velnovex.blueroots.R;
import com.velnovex.dialogs.InviteFromDialog;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.fragments.InviteUserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SharedConfigListTest {

    /** The owner's "Manage users", as AccountActivity opens it. */
    private static SharedConfigListActivity manageUsers() {
        return open(SharedConfigListActivity.class, new Intent().putExtra("extra_parent_id", SharedConfigListActivity.SHOW_FOR_MANAGE_USERS)
                .putExtra("extra_title", "Manage users"));
    }

    /** Invite users, by email, the invitee's name and address, Next. */
    private static InviteUserFragment inviteByEmail(SharedConfigListActivity screen, String name, String email) {
        click(screen.getSupportFragmentManager().findFragmentByTag("ManageUsersListFragment").getView(), R.id.button);
        InviteFromDialog options = dialog(screen, InviteFromDialog.class);
        RecyclerView rows = options.getView().findViewById(R.id.recyclerview);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            if (texts(row(rows, i)).contains(screen.getString(R.string.email))) {
                row(rows, i).performClick();
                break;
            }
        }
        idleUntil(() -> false, 100);
        InviteUserFragment form = (InviteUserFragment) screen.getSupportFragmentManager().findFragmentByTag(InviteUserFragment.TAG);
        ((EditText) form.getView().findViewById(R.id.name_editText)).setText(name);
        ((EditText) form.getView().findViewById(R.id.email_editText)).setText(email);
        click(form.getView(), R.id.next_button);
        return form;
    }

    @Test
    public void theOwnerInvitesAUserWhoAcceptsAndGetsTheNetwork() throws Exception {
        SetupHome owner = SetupHome.create();
        String guest = SetupHome.signUp("guest." + System.nanoTime() + "@example.com");
        owner.logIn();

        SharedConfigListActivity users = manageUsers();
        inviteByEmail(users, "Robin", guest);
        assertTrue("the network choice opens", idleUntil(() -> users.getSupportFragmentManager().findFragmentByTag("SelectNetworkFragment") != null, 10000));
        Fragment networks = users.getSupportFragmentManager().findFragmentByTag("SelectNetworkFragment");
        RecyclerView choices = networks.getView().findViewById(R.id.rv_networks);
        assertEquals(1, choices.getAdapter().getItemCount());
        assertEquals("Home", ((TextView) row(choices, 0).findViewById(R.id.group_name_radiobutton)).getText().toString());
        row(choices, 0).performClick();
        click(networks.getView(), R.id.done_button);
        assertTrue("invited", idleUntil(() -> dialog(users, YesNoDialog.class) != null, 10000));
        click(dialog(users, YesNoDialog.class).getView(), R.id.yes_button);
        assertTrue("back on the users list", idleUntil(() -> users.getSupportFragmentManager().getBackStackEntryCount() == 0, 5000));
        assertTrue(texts(users.findViewById(R.id.items_recyclerview)).toString(),
                idleUntil(() -> texts(users.findViewById(R.id.items_recyclerview)).stream().anyMatch(t -> t.contains("Robin")), 5000));

        // The guest logs in and accepts, as "Accept invitations" opens the screen.
        SetupHome.logIn(guest);
        SharedConfigListActivity accept = open(SharedConfigListActivity.class, new Intent()
                .putExtra("extra_parent_id", SharedConfigListActivity.SHOW_FOR_ACCEPT_INVITATIONS).putExtra("extra_title", "Accept invitations"));
        RecyclerView invitations = accept.findViewById(R.id.rv_list);
        assertTrue(idleUntil(() -> invitations.getAdapter() != null && invitations.getAdapter().getItemCount() == 1, 10000));
        String from = ((TextView) row(invitations, 0).findViewById(R.id.group_name_radiobutton)).getText().toString();
        assertEquals("Home (from " + owner.email + ")", from);
        row(invitations, 0).performClick();
        click(accept.getWindow().getDecorView(), R.id.btn_list_action);
        TextView message = accept.findViewById(R.id.tv_list_message);
        assertTrue(idleUntil(() -> "You have no pending invitations.".equals(message.getText().toString()), 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(accept).getResultCode());

        JsonObject shared = null;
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
        assertTrue(texts(find(form, YesNoDialog.class).getView()).contains(users.getString(R.string.msg_forgot_user_not_exist_invite)));
        assertNull(users.getSupportFragmentManager().findFragmentByTag("SelectNetworkFragment"));
        assertEquals(0, invitations(owner));
    }

    private static int invitations(SetupHome owner) throws Exception {
        return com.google.gson.JsonParser.parseString(owner.get("/configurations/" + owner.configUid + "/invitations")).getAsJsonArray().size();
    }

    private static YesNoDialog find(Fragment parent, Class<YesNoDialog> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        return null;
    }
}
