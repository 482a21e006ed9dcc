/*
 * More-menu entry that opens SharedConfigListActivity in its accept-invitations mode, waits for a
 * result and is drawn with view type 2.
 */
package com.velnovex.models.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velnovex.activities.SharedConfigListActivity;
import com.velnovex.blueroots.R;

public class AcceptInvitationsMoreItem extends BaseMoreItem {

    public AcceptInvitationsMoreItem() {
        super(0, R.string.more_item_my_accept_invitations, 0);
    }

    public AcceptInvitationsMoreItem(int mId, int mTextResId, int mItemType, int mDrawableResId) {
        super(mId, mTextResId, mItemType);
        setDrawableResId(mDrawableResId);
    }

    @Override
    public void onItemClick(Context context) {
        // The title comes from getText() only when no text resource was set; otherwise it is
        // always the fixed invitations string, whatever resource id was passed.
        String title = getTextResId() == 0 ? getText() : context.getString(R.string.more_item_my_accept_invitations);
        // The context must be an Activity for the cast below; the result returns under request
        // code 1102.
        Intent intent = new Intent(context, SharedConfigListActivity.class);
        intent.putExtra("extra_parent_id", "SHOW_FOR_ACCEPT_INVITATIONS");
        intent.putExtra("extra_title", title);
        ((Activity) context).startActivityForResult(intent, 1102);
    }

    @Override
    public int getViewType() {
        return 2;
    }
}
