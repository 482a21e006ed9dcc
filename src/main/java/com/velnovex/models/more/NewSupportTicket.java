/*
 * Opens an email app through the system chooser, with support's address, a subject built from the
 * app name and version, and the app's log file attached when it exists.
 */
package com.velnovex.models.more;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.velnovex.data.utils.AppHelper;

import java.io.File;

/**
 * Starts an email to support, with the app's name and version in the subject and the app's log
 * attached when there is one.
 */
public class NewSupportTicket extends BaseMoreItem {

    /**
     * The address the Terms of Use give for requests.
     */
    private static final String SUPPORT_EMAIL = "support@brightbulb.example";

    public NewSupportTicket(int mId, int mTextResId, int mItemType) {
        super(mId, mTextResId, mItemType);
    }

    /**
     * The log is the logs.txt that VelnovexApp writes to the external cache (or the internal cache
     * without external storage); it is shared through the app's FileProvider.
     */
    @Override
    public void onItemClick(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser toward email apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_EMAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, AppHelper.getAppName(context) + " " + AppHelper.getAppVersion(context) + " - support request");

        // Checks the external cache first and falls back to the internal cache when it is
        // unavailable.
        File cacheDir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File log = new File(cacheDir, "logs.txt");
        // When there is no log file the email is sent without an attachment instead of failing.
        if (log.exists()) {
            // The authority is the package name plus ".fileprovider". getUriForFile throws
            // IllegalArgumentException if no provider with that authority covers the file.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", log));
            // Lets the receiving email app read the content URI for the attachment.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // A null title leaves the chooser's heading to the system.
        context.startActivity(Intent.createChooser(intent, null));
    }
}
