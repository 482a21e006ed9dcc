/*
 * More-menu entry whose click starts AboutActivity from the given context with a plain explicit
 * intent, no extras and no result.
 */
package com.velnovex.models.more;

import android.content.Context;
import android.content.Intent;

import com.velnovex.activities.AboutActivity;

public class AboutMoreItem extends BaseMoreItem {

    public AboutMoreItem(int mId, int mTextResId, int mItemType) {
        super(mId, mTextResId, mItemType);
    }

    @Override
    public void onItemClick(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }
}
