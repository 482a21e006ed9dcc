/*
 * Lets the user choose how to invite someone, by email or QR code, and hands the choice to the
 * target fragment, which must implement OnInviteItemInteractionListener. A second path picks an
 * email from the contacts: once the contacts permission with request code 3423 is granted, the
 * picker starts with request code 2. Its result is stored in onActivityResult, consumed in
 * onResume and read on a background thread. The email, QR and contact paths all end in
 * launchInviteUserScreen, which closes this dialog before forwarding.
 */
package com.velnovex.dialogs;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.velnovex.logger.Log;

import com.velnovex.VelnovexApp;
import com.velnovex.blueroots.R;

import java.util.ArrayList;
import java.util.List;

public class InviteFromDialog extends OptionsDialogFragment {

    private static final String LOG_TAG = InviteFromDialog.class.getSimpleName();
    /**
     * Picker result held from onActivityResult until the next onResume reads and clears it.
     */
    private Intent data;

     @Override
    protected OptionsAdapter getAdapter(Context ctx) {
        OptionsAdapter options = new OptionsAdapter(this);

        List<OptionsAdapter.Option> optionsList = new ArrayList<>();
        Fragment target = getTargetFragment();

        // Without a suitable target the adapter is returned with no title and no options.
        if(!(target instanceof OnInviteItemInteractionListener)) {
            Log.w(LOG_TAG, "Target fragment "+target+" does not implement OnInviteItemInteractionListener");
            return options;
        }

        options.setTitle(new OptionsAdapter.Title(R.string.button_invite_users, ContextCompat.getColor(ctx, R.color.colorPrimary),
                R.string.msg_invite_user, 0, new OptionsAdapter.CodeBlock() {
            @Override
            public void run(OptionsDialogFragment dialog) {
            }
        }));

        optionsList.add(new OptionsAdapter.Option(R.string.email, ContextCompat.getColor(ctx, R.color.btnTextColotBlue), new OptionsAdapter.CodeBlock() {
            @Override
            public void run(OptionsDialogFragment dialog) {
                // Both options pass no contact details; only the QR flag differs.
                launchInviteUserScreen(null, null, null, false);
            }
        }));
        optionsList.add(new OptionsAdapter.Option(R.string.qr_code, ContextCompat.getColor(ctx, R.color.btnTextColotBlue), new OptionsAdapter.CodeBlock() {
            @Override
            public void run(OptionsDialogFragment dialog) {
                launchInviteUserScreen(null, null, null, true);
            }
        }));

        /*apply options list to the adapter */
        options.setOptions(optionsList);

        return options;
    }

    /**
     * Queries email rows in the contacts provider; the result comes back in onActivityResult under
     * request code 2.
     */
    private void launchContactsPicker() {

        // Pick an email address from the contacts.
        Uri pickEmailAddress = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        Intent pickEmail = new Intent(Intent.ACTION_PICK, pickEmailAddress);
        startActivityForResult(pickEmail, 2);

    }

    private void launchInviteUserScreen(String name, String address, Uri lookupUri, boolean showQR) {
        // The dialog closes before the target check, so it closes even when the target cannot take
        // the result.
        dismissAllowingStateLoss();
        Fragment target = getTargetFragment();

        if(!(target instanceof OnInviteItemInteractionListener)) {
            Log.w(LOG_TAG, "Target fragment " + target + " does not implement OnInviteItemInteractionListener");
            return;
        }

        ((OnInviteItemInteractionListener)target).launchInviteUserScreen(name, address, lookupUri, showQR);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The field is cleared before loading, so a stored pick is handled once even if onResume
        // runs again.
        if (this.data != null) {
            Uri uri = this.data.getData();
            this.data = null;
            ContentResolver contentResolver = VelnovexApp.sharedInstance().getContentResolver();
            loadContactDetailsAndInviteUser(uri, contentResolver);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(LOG_TAG, "onActivityResult");

        switch (requestCode) {

            case 2:

                // Any result other than OK, such as backing out of the picker, stores nothing and
                // only logs.
                if (resultCode == Activity.RESULT_OK) {
                    this.data = data;
                } else {
                    Log.w(LOG_TAG, "User did not pick any contact from contacts");
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 3423) {
            // An empty grant array, as when the request is interrupted, counts as denied.
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                Toast.makeText(getActivity(), R.string.error_contacts_permission_denied, Toast.LENGTH_SHORT).show();
                return;
            }
            launchContactsPicker();
        }
    }

    private void loadContactDetailsAndInviteUser(Uri data, final ContentResolver cr) {

        // The progress dialog is shown on the calling thread and dismissed at the end of the
        // worker thread, whether or not a contact row was found.
        final ProgressDialogFragment pb = new ProgressDialogFragment();
        pb.show(getFragmentManager(), "ProgressDialogFragment");

        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] projection = new String[]{
                        ContactsContract.CommonDataKinds.Email.DATA,
                        ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHONETIC_NAME,
                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_ALTERNATIVE,
                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_SOURCE,
                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
                };

                Cursor contact = cr.query(data, projection, null, null, null);
                Uri lookupUri = null;

                String email = null;
                String name = null;

                if (contact.moveToFirst()) {
                    email = contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    String mLookupkey = contact.getString(contact.getColumnIndex(ContactsContract.CommonDataKinds.Email.LOOKUP_KEY));
                    // The lookup key is turned into a contact lookup URI for the target fragment.
                    lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                            mLookupkey);

                    // Name fallbacks are tried in order until one is non-empty: display name,
                    // alternative display name, display name source, data display name, then
                    // phonetic name; if all are empty the name stays empty or null.
                    name = contact.getString(contact.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    if (TextUtils.isEmpty(name)) {
                        name = contact.getString(contact
                                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE));
                    }

                    if (TextUtils.isEmpty(name)) {
                        name = contact.getString(contact
                                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_SOURCE));
                    }
                    if (TextUtils.isEmpty(name)) {
                        name = contact.getString(contact
                                .getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    }
                    if (TextUtils.isEmpty(name)) {
                        name = contact.getString(contact
                                .getColumnIndex(ContactsContract.Contacts.PHONETIC_NAME));
                    }
                    final String finalName = name;
                    final String finalEmail = email;
                    final Uri lookupUri2 = lookupUri;

                    // The result goes to the UI thread only while the fragment still has an
                    // activity; otherwise the pick is dropped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> launchInviteUserScreen(finalName, finalEmail, lookupUri2, false));
                    }
                }

                // The cursor is closed on both the found and the not-found paths.
                contact.close();

                pb.dismissAllowingStateLoss();
            }
        }).start();
    }

    /**
     * Implemented by the target fragment; name, address and lookupUri are null for the email and
     * QR options.
     */
    public interface OnInviteItemInteractionListener {
        void launchInviteUserScreen(String name, String address, Uri lookupUri, boolean showQR);
    }
}
