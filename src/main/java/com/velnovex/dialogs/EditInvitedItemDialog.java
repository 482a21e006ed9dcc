/*
 * Builds the options menu for an invited entry. The menu has a title and one revoke option, which
 * hands the entry's shared configuration to the target fragment and then closes the dialog; that
 * fragment must implement the nested listener.
 */
package com.velnovex.dialogs;

import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.models.sharedconfigs.SharedConfig;

import java.util.ArrayList;
import java.util.List;

public class EditInvitedItemDialog extends OptionsDialogFragment {
    private static final String LOG_TAG = EditInvitedItemDialog.class.getSimpleName();

    /**
     * Assigned by the caller before the dialog shows. It is read only when the revoke option is
     * tapped, so removeUser receives whatever value it holds at that moment, null included.
     */
    public SharedConfig mConfig = null;

    public interface OnEditInvitedItemInteractionListener {
        void removeUser(SharedConfig sharedConfig);
    }

    @Override
    protected OptionsAdapter getAdapter(final Context c) {
        OptionsAdapter mAdapter = new OptionsAdapter(this);

        final Fragment requesterFragment = getTargetFragment();
        if (!(requesterFragment instanceof OnEditInvitedItemInteractionListener)) {
            Log.w(LOG_TAG, "Target fragment " + requesterFragment + " does not implement OnEditInvitedItemInteractionListener");
            // Without a listener the adapter carries no title and no options.
            return mAdapter;
        }

        // Add a title to the dialog
        mAdapter.setTitle(new OptionsAdapter.Title(R.string.edit_dialog_edit_invite,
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
        options.add(new OptionsAdapter.Option(R.string.alter_edit_invited_item_revoke,
                ContextCompat.getColor(c, R.color.btnTextColotBlue),
                new OptionsAdapter.CodeBlock() {
                    @Override
                    public void run(final OptionsDialogFragment f) {
                        ((OnEditInvitedItemInteractionListener) requesterFragment).removeUser(mConfig);

                        // The listener runs first and the dialog closes afterwards. Dismissing
                        // with state loss allowed keeps the close from throwing when the host
                        // state has already been saved.
                        f.dismissAllowingStateLoss();
                    }
                }));

        mAdapter.setOptions(options);

        return mAdapter;
    }
}
