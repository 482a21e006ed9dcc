/*
 * Builds the options menu for a managed user: a title, a change-permission option and a delete
 * option. Each option forwards the stored shared configuration to the target fragment's listener
 * and then closes the dialog. The target fragment is read once, when the adapter is built, and
 * both option blocks capture it, so they never see a later change of target.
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

public class EditManageUserItemDialog extends OptionsDialogFragment {
    private static final String LOG_TAG = EditManageUserItemDialog.class.getSimpleName();

    /**
     * Set by the caller before the dialog is shown; both options pass it unchanged to the listener
     * when tapped.
     */
    public SharedConfig mConfig = null;

    public interface OnEditManageUserItemInteractionListener {
        void changePermission(SharedConfig config);

        void removeUser(SharedConfig mConfig);
    }

    @Override
    protected OptionsAdapter getAdapter(final Context c) {
        OptionsAdapter mAdapter = new OptionsAdapter(this);

        final int targetCode = getTargetRequestCode();
        final Fragment requesterFragment = getTargetFragment();
        if (!(requesterFragment instanceof OnEditManageUserItemInteractionListener)) {
            Log.w(LOG_TAG, "Target fragment " + requesterFragment + " does not implement OnEditManageUserItemInteractionListener");
            // A target that does not implement the listener yields an empty adapter, so the dialog
            // has no options and the casts inside the option blocks are never reached.
            return mAdapter;
        }

        // Add a title to the dialog
        mAdapter.setTitle(new OptionsAdapter.Title(R.string.edit_dialog_edit_user,
                ContextCompat.getColor(c, R.color.colorPrimary),
                0,
                0,
                new OptionsAdapter.CodeBlock() {
                    // Tapping the title does nothing.
                    @Override
                    public void run(final OptionsDialogFragment f) {
                    }
                }));

        // Initialize the list of options available to the user
        final List<OptionsAdapter.Option> options = new ArrayList<>();

        // Build a list of options
        options.add(new OptionsAdapter.Option(R.string.edit_dialog_change_permission,
                ContextCompat.getColor(c, R.color.btnTextColotBlue),
                new OptionsAdapter.CodeBlock() {
                    @Override
                    public void run(final OptionsDialogFragment f) {
                        ((OnEditManageUserItemInteractionListener) requesterFragment).changePermission(mConfig);

                        f.dismissAllowingStateLoss();
                    }
                }));

        options.add(new OptionsAdapter.Option(R.string.button_delete,
                ContextCompat.getColor(c, R.color.editTextErrorColor),
                new OptionsAdapter.CodeBlock() {
                    @Override
                    public void run(OptionsDialogFragment f) {
                        ((OnEditManageUserItemInteractionListener) requesterFragment).removeUser(mConfig);

                        // Same order as the permission option: the listener is called first, then
                        // a dismiss that tolerates saved state.
                        f.dismissAllowingStateLoss();
                    }
                }));

        mAdapter.setOptions(options);

        return mAdapter;
    }
}
