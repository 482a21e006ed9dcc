/*
 * More-menu entry that starts CommandCenterActivity from the clicked context.
 */
package com.velnovex.models.more;

import android.content.Context;
import android.content.Intent;

import com.velnovex.activities.BaseActivity;
import com.velnovex.activities.CommandCenterActivity;

public class CommandCenter extends BaseMoreItem {

    public CommandCenter(int mId, int mTextResId, int mItemType) {
        super(mId, mTextResId, mItemType);
    }

    @Override
    public void onItemClick(Context context) {
        // The cast means the context must be a BaseActivity, or the click throws
        // ClassCastException.
        BaseActivity activity = (BaseActivity) context;
        Intent intent = new Intent(activity, CommandCenterActivity.class);
        activity.startActivity(intent);
    }
}
