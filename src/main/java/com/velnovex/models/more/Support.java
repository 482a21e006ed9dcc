/*
 * Turns a tap into opening a nested More screen, passing this item's id as the parent id together
 * with its title.
 */
package com.velnovex.models.more;

import android.content.Context;
import android.content.Intent;

import com.velnovex.activities.MoreActivity;

/**
 * Contain multiple MoreItems
 * Used to show inner More Screen
 */
public class Support extends BaseMoreItem {

    public Support(int mId, int textResId, int viewType) {
        super(mId, textResId, viewType);
    }

    @Override
    public void onItemClick(Context context) {
        String title;
        // A zero resource id means the item carries literal text, so getText supplies the title
        // instead of a string lookup.
        if (getTextResId() == 0) {
            title = getText();
        } else {
            title = context.getString(getTextResId());
        }
        Intent myIntent = new Intent(context, MoreActivity.class);
        myIntent.putExtra("extra_parent_id", getId());
        myIntent.putExtra("extra_title", title);
        context.startActivity(myIntent);
    }
}
