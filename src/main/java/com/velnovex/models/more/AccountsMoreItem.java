/*
 * More-menu entry that opens a nested MoreActivity with this item's own id as parent and waits for
 * a result under request code 1101.
 */
package com.velnovex.models.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velnovex.activities.MoreActivity;

public class AccountsMoreItem extends BaseMoreItem {
    public AccountsMoreItem(int mId, int mTextResId, int mItemType) {
        super(mId, mTextResId, mItemType);
    }

    @Override
    public void onItemClick(Context context) {
        // Uses getText() when the item was built without a text resource; otherwise it resolves
        // that resource.
        String title = getTextResId() == 0 ? getText() : context.getString(getTextResId());
        Intent intent = new Intent(context, MoreActivity.class);
        intent.putExtra("extra_parent_id", getId());
        intent.putExtra("extra_title", title);
        ((Activity) context).startActivityForResult(intent, 1101);
    }
}
