/*
 * Toggle that turns SqsPollManager polling on or off.
 */
package com.velnovex.models.more;

import com.velnovex.data.managers.SqsPollManager;

public class CloudMoreItem extends CheckableMoreItem {

    public CloudMoreItem(int mId, int mTextResId, int mItemType, boolean isChecked) {
        super(mId, mTextResId, mItemType, isChecked);
    }

    @Override
    protected void onUnChecked() {
        // Unchecking also clears the Wi-Fi-only setting, and checking does not set it back.
        SqsPollManager.sharedInstance().setIsPollingEnabled(false);
        SqsPollManager.sharedInstance().setIsWifiOnly(false);
    }

    @Override
    protected void onChecked() {
        SqsPollManager.sharedInstance().setIsPollingEnabled(true);
    }
}
