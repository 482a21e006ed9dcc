/*
 * Builds the options menu for one of the user's networks, with rename and remove options that both
 * forward the stored configuration to the target fragment's listener. Removing also closes the
 * dialog and then compares the removed configuration's name with the current-config uid kept in
 * shared preferences. On a match it blanks that stored value, so later reads do not find a deleted
 * network. A target that is not the listener leaves the menu empty.
 */
package com.velnovex.dialogs;

import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.models.Account;
import com.velnovex.models.sharedconfigs.SharedConfig;

import java.util.ArrayList;
import java.util.List;

public class EditMyNetworkItemDialog extends OptionsDialogFragment {
    public static final String LOG_TAG = EditMyNetworkItemDialog.class.getSimpleName();

    /**
     * Must be non-null before the remove option is tapped, because its name is read after the
     * listener call; the rename option only passes it through.
     */
    public SharedConfig mConfig = null;

    public interface OnEditMyNetworkItemInteractionListener {
        void rename(SharedConfig config);
        void delete(SharedConfig config);
    }

    @Override
    protected OptionsAdapter getAdapter(final Context c) {
        OptionsAdapter mAdapter = new OptionsAdapter(this);
        final int targetCode = getTargetRequestCode();
        final Fragment requesterFragment = getTargetFragment();
        if (!(requesterFragment instanceof OnEditMyNetworkItemInteractionListener)) {
            Log.w(LOG_TAG, "Target fragment " + requesterFragment + " does not implement OnEditMyNetworkItemInteractionListener");
            return mAdapter;
        }

        // Add a title to the dialog
        mAdapter.setTitle(new OptionsAdapter.Title(R.string.edit_dialog_edit_network,
                ContextCompat.getColor(c, R.color.colorPrimary),
                0,
                0,
                new OptionsAdapter.CodeBlock() {
                    @Override
                    public void run(final OptionsDialogFragment f) {
                    }
                }));

        // Initialize the list of options available to the user
        final List<OptionsAdapter.Option> options = new ArrayList<>();

        // Build a list of options
        options.add(new OptionsAdapter.Option(R.string.button_rename,
                ContextCompat.getColor(c, R.color.btnTextColotBlue),
                new OptionsAdapter.CodeBlock() {
                    @Override
                    public void run(final OptionsDialogFragment f) {
                        ((OnEditMyNetworkItemInteractionListener) requesterFragment).rename(mConfig);
                        // The dialog closes after the listener has been asked to rename, with
                        // state loss allowed so that a saved host state does not block the close.
                        EditMyNetworkItemDialog.this.dismissAllowingStateLoss();
                    }
                }));

        options.add(new OptionsAdapter.Option(R.string.edit_dialog_remove_network,
                ContextCompat.getColor(c, R.color.editTextErrorColor),
                new OptionsAdapter.CodeBlock() {
                    @Override
                    public void run(OptionsDialogFragment f) {
                        ((OnEditMyNetworkItemInteractionListener) requesterFragment).delete(mConfig);
                        // Order: the listener deletes first, then the dialog closes, then the
                        // stored current-config uid is checked.
                        EditMyNetworkItemDialog.this.dismissAllowingStateLoss();

                        // The comparison below uses the configuration's name as the receiver, so a
                        // null stored uid just yields false and leaves preferences untouched,
                        // while mConfig and its name must be non-null.
                        Account account = AccountManager.sharedInstance().account;
                        // After deleting the current network, the saved current-config uid is
                        // cleared so the removed network is not read back as the current one.
                        if (mConfig.getName().equals(SharedPrefManager.sharedManager().getSharedDataString("KEY_CURRENT_CONFIG_UID")))
                            SharedPrefManager.sharedManager().setSharedData("KEY_CURRENT_CONFIG_UID", "");
                    }
                }));

        // Options appear in the order they were added: rename above remove.
        mAdapter.setOptions(options);

        return mAdapter;
    }
}
