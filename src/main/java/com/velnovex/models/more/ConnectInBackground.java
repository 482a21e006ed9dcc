/*
 * Toggle that stores the connect-in-background setting in SqsPollManager and then sends a numeric
 * message to the connection holder service through VelnovexApp.
 */
package com.velnovex.models.more;

import com.velnovex.VelnovexApp;
import com.velnovex.data.managers.SqsPollManager;

public class ConnectInBackground extends CheckableMoreItem {


    public ConnectInBackground(int mId, int mTextResId, int mItemType, boolean isChecked) {
        super(mId, mTextResId, mItemType, isChecked);
    }

    @Override
    protected void onUnChecked() {
        // The setting is stored before the message is sent, and each state sends its own message
        // code.
        SqsPollManager.sharedInstance().setConnectInBackground(false);
        VelnovexApp.sharedInstance().sendMessageToConnectionHolderService(3513);
    }

    @Override
    protected void onChecked() {
        SqsPollManager.sharedInstance().setConnectInBackground(true);
        VelnovexApp.sharedInstance().sendMessageToConnectionHolderService(3613);
    }
}
