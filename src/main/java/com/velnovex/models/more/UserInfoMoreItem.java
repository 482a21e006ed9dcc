/*
 * Supplies the signed-in user's full name as a More-list item with fixed view type 4 and no click
 * action. The name is built from the current account at construction, again whenever the
 * account-cache update broadcast arrives, and lazily in getText while it is still empty.
 */
package com.velnovex.models.more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.velnovex.logger.Log;

import com.velnovex.VelnovexApp;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.models.Account;

public class UserInfoMoreItem extends BaseMoreItem {

    private static final String LOG_TAG = "UserInfoMoreItem";

    private String name;

    public UserInfoMoreItem(int mId, int textResId, int viewType, int drawableResId) {
        super(mId, textResId, viewType);
        setDrawableResId(drawableResId);
        init();

        // The receiver field is already set here, because field initializers run before the rest
        // of the constructor body.
        LocalBroadcastManager.getInstance(VelnovexApp.sharedInstance()).registerReceiver(accountLoadedReceiver, new IntentFilter("NOTIF_ACCOUNT_MANAGER_CACHE_UPDATED"));
    }

    private BroadcastReceiver accountLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(LOG_TAG, "accountLoadedReceiver fired");
            init();
        }
    };

    @Override
    public String getText() {
        if (TextUtils.isEmpty(name)) {
            init();
        }
        return name;
    }

    @Override
    public int getTextResId() {
        return 0;
    }

    @Override
    public int getViewType() {
        return 4;
    }

    @Override
    public void onItemClick(Context context) {

    }

    private void init() {
        Account account = AccountManager.sharedInstance().account;
        if (account != null) {
            // First name A and last name B give "A B". A null account leaves the previous name in
            // place, which is null before any account has loaded.
            name = account.firstName + " " + account.lastName;
        }
    }
}
