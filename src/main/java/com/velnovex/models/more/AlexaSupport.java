/*
 * More-menu entry whose click opens a fixed web page through AppHelper.openWeb with the given
 * context.
 */
package com.velnovex.models.more;

import android.content.Context;

import com.velnovex.data.utils.AppHelper;

public class AlexaSupport extends BaseMoreItem {

    public AlexaSupport(int mId, int mTextResId, int mItemType) {
        super(mId, mTextResId, mItemType);
    }

    @Override
    public void onItemClick(Context context) {
        AppHelper.openWeb(context, "https://www.velnovex.co/alexa");
    }
}
