/*
 * More-menu entry that opens GatewayOnboardingActivity with the gateway_choose_wifi extra set to
 * true and waits for a result.
 */
package com.velnovex.models.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velnovex.activities.GatewayOnboardingActivity;
import com.velnovex.activities.MainActivity;

public class ConnectGatewayToWifi extends BaseMoreItem {

    public ConnectGatewayToWifi(int mId, int mTextResId, int mItemType) {
        super(mId, mTextResId, mItemType);
    }

    @Override
    public void onItemClick(Context context) {
        Intent intent = new Intent(context, GatewayOnboardingActivity.class);
        // The result returns to the hosting activity under MainActivity.REQ_CONNECT_GATEWAY, and
        // the context must be an Activity for the cast.
        intent.putExtra("gateway_choose_wifi", true);
        ((Activity) context).startActivityForResult(intent, MainActivity.REQ_CONNECT_GATEWAY);
    }
}
