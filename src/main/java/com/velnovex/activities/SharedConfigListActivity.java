/*
 * Handles sharing of the current network in one of two modes chosen by "extra_parent_id". In
 * manage mode it hosts ManageUsersListFragment in the fragment container, swaps in the invite,
 * network-picking and access-level fragments with a slide, and toggles the edit button with the
 * list's editing state. In accept mode it hides nothing but the fragments: it loads the received
 * invitations into a selectable list, accepts the chosen ones in parallel, and after the last
 * answer refetches the account and the invitations. mInvitations ties each displayed row back to
 * the JSON it came from.
 */
package com.velnovex.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.adapters.SelectNetworkAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.fragments.ChooseAccessLevelFragment;
import com.velnovex.fragments.InviteUserFragment;
import com.velnovex.fragments.ManageUsersListFragment;
import com.velnovex.fragments.SelectNetworkFragment;
import com.velnovex.fragments.SharedConfigListFragment;
import com.velnovex.models.sharedconfigs.SharedConfig;
import com.velnovex.models.sharedconfigs.SharedConfigImpl;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sharing of the current network. "extra_parent_id" picks the mode: SHOW_FOR_MANAGE_USERS (the
 * default) lists who shares it (ManageUsersListFragment) and runs the invite flow (InviteUserFragment,
 * then SelectNetworkFragment) and the access level change; SHOW_FOR_ACCEPT_INVITATIONS lists the
 * invitations this account received and accepts the chosen ones, reporting RESULT_OK once one is
 * accepted. "extra_title" names the screen.
 */
public class SharedConfigListActivity extends BaseActivity implements SharedConfigListFragment.OnSharedConfigListInteractionListener,
        ManageUsersListFragment.OnManageUserInteractionListener, SelectNetworkFragment.OnInviteUserInteractionListener {

    private static final String LOG_TAG = SharedConfigListActivity.class.getSimpleName();
    public static final String SHOW_FOR_MANAGE_USERS = "SHOW_FOR_MANAGE_USERS";
    public static final String SHOW_FOR_ACCEPT_INVITATIONS = "SHOW_FOR_ACCEPT_INVITATIONS";
    private static final String TAG_USERS = "ManageUsersListFragment";

    /**
     * Set only when the users fragment is first added, so the list is fetched once on the first
     * onResume instead of on every return to the screen.
     */
    private boolean mRefreshUsers;
    private RecyclerView mInvitationsList;
    private TextView mMessage;
    private SelectNetworkAdapter mInvitationsAdapter;
    /**
     * Maps each row object to its invitation JSON, so the row returned by the adapter's selection
     * can find the uid and account to accept. It is rebuilt on every load.
     */
    private final Map<SharedConfig, JSONObject> mInvitations = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_titled_list);
        ((TextView) findViewById(R.id.title_textview)).setText(getIntent().getStringExtra("extra_title"));
        findViewById(R.id.up_button).setOnClickListener(v -> onBackPressed());
        mInvitationsList = findViewById(R.id.rv_list);
        mMessage = findViewById(R.id.tv_list_message);

        // Any other value, including a missing extra, falls back to the manage-users mode.
        if (SHOW_FOR_ACCEPT_INVITATIONS.equals(getIntent().getStringExtra("extra_parent_id"))) {
            mInvitationsList.setLayoutManager(new LinearLayoutManager(this));
            Button accept = findViewById(R.id.btn_list_action);
            accept.setText("Accept");
            accept.setVisibility(View.VISIBLE);
            accept.setOnClickListener(v -> acceptSelectedInvitations());
            loadInvitations();
        } else {
            // In manage mode the fragment shows the users, so the activity's own list is hidden.
            mInvitationsList.setVisibility(View.GONE);
            // As DetailActivity's edit button: the list is edited (each user's edit control shown)
            // until its Done button, which comes back to endEditing.
            Button edit = findViewById(R.id.btn_list_action);
            edit.setText(R.string.edit);
            edit.setVisibility(View.VISIBLE);
            edit.setOnClickListener(v -> {
                ManageUsersListFragment users = getUsersFragment();
                // The button hides only when the fragment exists, and endEditing shows it again.
                if (users != null) {
                    users.startEditing();
                    edit.setVisibility(View.GONE);
                }
            });
            // On recreation the tagged fragment is restored, and mRefreshUsers stays false.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, ManageUsersListFragment.newInstance(), TAG_USERS)
                        .commit();
                mRefreshUsers = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list's view exists from onStart on; it is fetched once per visit of the screen.
        ManageUsersListFragment users = getUsersFragment();
        // The flag is cleared before refresh, so later resumes after a returning fragment or
        // activity do not fetch again.
        if (mRefreshUsers && users != null) {
            mRefreshUsers = false;
            users.refresh();
        }
    }

    private ManageUsersListFragment getUsersFragment() {
        return (ManageUsersListFragment) getSupportFragmentManager().findFragmentByTag(TAG_USERS);
    }

    @Override
    void onBluetoothEnabled() {
    }

    @Override
    void onConfigurationUpdated() {
    }

    @Override
    void onStatesUpdated() {
    }

    /**
     * Called by ManageUsersListFragment when its Done button is tapped.
     */
    public void endEditing() {
        ManageUsersListFragment users = getUsersFragment();
        if (users != null) {
            users.endEditing();
            // The edit button is shown again only when the fragment was found, which matches
            // startEditing's condition.
            findViewById(R.id.btn_list_action).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The invitee has an account: pick the networks to share with them.
     */
    public void launchSelectNetworks(String name, String email, Uri photoUri) {
        // Slides the network chooser over the container, using the invitee's details as given.
        UiUtils.replaceFragmentWithSlide(this, R.id.fragment_container,
                SelectNetworkFragment.newInstance(name, email, photoUri, true), "SelectNetworkFragment", null, true);
    }

    // region [ ManageUsersListFragment.OnManageUserInteractionListener ]

    /**
     * From InviteFromDialog: a contact's name, address and lookup URI (its picture), or nothing
     * for a form typed by hand. Scanning an invitee's QR code is not available, so that choice
     * also opens the form.
     */
    @Override
    public void launchInviteUserScreen(String name, String address, Uri lookupUri, boolean showQR) {
        // A QR request only adds a toast; both choices end on the same form.
        if (showQR) {
            Toast.makeText(this, "Scanning a QR code is not available, please enter the email.", Toast.LENGTH_SHORT).show();
        }
        UiUtils.replaceFragmentWithSlide(this, R.id.fragment_container,
                InviteUserFragment.newInstance(name, address, lookupUri), InviteUserFragment.TAG, null, true);
    }

    /**
     * The access level screen reports the change to the list (its target), which fetches the
     * shares again, and then goes back.
     */
    @Override
    public void launchChooseAccessScreen(SharedConfig item, ManageUsersListFragment fragment) {
        // The row's name titles the chooser. Setting the list as target is what lets the chooser
        // report the new level back to it.
        ChooseAccessLevelFragment chooser = ChooseAccessLevelFragment.newInstance(item.getName(), item);
        chooser.setTargetFragment(fragment, 0);
        UiUtils.replaceFragmentWithSlide(this, R.id.fragment_container, chooser, "ChooseAccessLevelFragment", null, true);
    }

    // endregion

    // region [ SelectNetworkFragment.OnInviteUserInteractionListener ]

    /**
     * Back to the list, which shows the new invitation from AccountManager's refreshed shares.
     */
    @Override
    public void onUserInvited(String name, String email) {
        // Pops every back-stack entry, which returns to the list whichever invite steps were
        // pushed on top of it.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onUserInviteFailed(String error) {
        Log.w(LOG_TAG, "onUserInviteFailed - " + error);
        Toast.makeText(this, "Could not invite: " + error, Toast.LENGTH_LONG).show();
    }

    // endregion

    // region [ accept invitations ]

    private void loadInvitations() {
        showProgressDialog();
        AccountManager.sharedInstance().getReceivedInvitations(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                hideProgressDialog();
                // Both branches show AccountManager's receivedShares. After a failure this is
                // whatever the manager still holds, and it may be null, which shows as an empty
                // list.
                showInvitations(AccountManager.sharedInstance().receivedShares);
            }

            @Override
            public void onFailure(Exception e) {
                hideProgressDialog();
                Log.e(LOG_TAG, "getReceivedInvitations - onFailure - " + e.getMessage());
                showInvitations(AccountManager.sharedInstance().receivedShares);
            }
        });
    }

    /**
     * One row per invitation: the network and who shares it.
     */
    private void showInvitations(JSONArray invitations) {
        mInvitations.clear();
        List<SharedConfig> rows = new ArrayList<>();
        // A null array or a non-object entry is skipped, so either gives the "no pending
        // invitations" message.
        for (int i = 0; invitations != null && i < invitations.length(); i++) {
            JSONObject invitation = invitations.optJSONObject(i);
            if (invitation == null) continue;
            // The network name falls back to "name" when "networkName" is absent. The row's
            // display text reads, for example, "Home (from Alex)".
            String network = invitation.optString("networkName", invitation.optString("name"));
            SharedConfig row = new SharedConfigImpl(invitation.optInt("privilegeType"), invitation.optString("accountName"),
                    invitation.optString("uid"), network + " (from " + invitation.optString("accountName") + ")", 3, null);
            // Row objects are the map keys, so the lookup works on the same instances the adapter
            // was built from.
            mInvitations.put(row, invitation);
            rows.add(row);
        }
        mMessage.setText(rows.isEmpty() ? "You have no pending invitations." : "Choose the invitations to accept.");
        mMessage.setVisibility(View.VISIBLE);
        // A new adapter on each load also clears the previous selection.
        mInvitationsAdapter = new SelectNetworkAdapter(rows, true);
        mInvitationsList.setAdapter(mInvitationsAdapter);
    }

    private void acceptSelectedInvitations() {
        final List<SharedConfig> selected = new ArrayList<>();
        if (mInvitationsAdapter != null) {
            // The selection is copied so that a reload during acceptance cannot change the list
            // being iterated.
            selected.addAll(mInvitationsAdapter.mSelectedNetworkUids);
        }
        if (selected.isEmpty()) {
            Toast.makeText(this, "Please select an invitation.", Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressDialog();
        // The count lives in an array because the anonymous callbacks cannot reassign a captured
        // local variable. With 3 selected, each answer decrements it, and only the third reaches
        // the refresh below.
        final int[] pending = {selected.size()};
        final List<String> failed = new ArrayList<>();
        for (final SharedConfig row : selected) {
            JSONObject invitation = mInvitations.get(row);
            AccountManager.sharedInstance().acceptInvitation(invitation.optString("uid"), invitation.optString("accountId"),
                    invitation.optString("accountName"), new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            // One success is enough for the caller to get OK, even when other
                            // invitations fail.
                            setResult(Activity.RESULT_OK);
                            onAccepted();
                        }

                        @Override
                        public void onFailure(Exception e) {
                            Log.e(LOG_TAG, "acceptInvitation - onFailure - " + e.getMessage());
                            // Failed names are gathered so a single toast lists them all once
                            // every answer is in.
                            failed.add(row.getDisplayName());
                            onAccepted();
                        }

                        private void onAccepted() {
                            // Only the last answer, success or failure, goes on. This keeps the
                            // dialog up and the reload single.
                            if (--pending[0] > 0) return;
                            if (!failed.isEmpty()) {
                                Toast.makeText(SharedConfigListActivity.this, "Could not accept: " + failed, Toast.LENGTH_LONG).show();
                            }
                            // The account lists its networks: fetch it so the accepted ones show.
                            AccountManager.sharedInstance().getCurrentAccount(new ServiceAgentCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    hideProgressDialog();
                                    // The reload runs after either outcome, and accepted
                                    // invitations drop out of the refreshed list.
                                    loadInvitations();
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    hideProgressDialog();
                                    loadInvitations();
                                }
                            });
                        }
                    });
        }
    }

    // endregion
}
