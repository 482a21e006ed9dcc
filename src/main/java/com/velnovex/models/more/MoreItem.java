/*
 * Describes what MoreAdapter needs to draw and handle one row: an id, a type, a layout, a label,
 * an icon or image, and a click action.
 */
package com.velnovex.models.more;

import android.content.Context;
import android.net.Uri;

/**
 * One row of a "More" list, as MoreAdapter shows it.
 */
public interface MoreItem {

    /**
     * Identifies the row; MoreAdapter treats some ids specially (12 to 14 need a signed-in user, 13
     * shows the network's name, 38 shows the sub text) and nested lists are keyed by their
     * parent's id.
     */
    int getId();

    /**
     * 1 adds a trailing arrow (the row opens a list or screen); 0 is a plain row.
     */
    int getItemType();

    /**
     * The row's layout: 0 plain, 2 with icon, 4 user info, 5 toggle, 6 BLE switch.
     */
    int getViewType();

    /**
     * 0 when the row's label comes from getText().
     */
    int getTextResId();

    /**
     * Used when getTextResId returns 0.
     */
    String getText();

    /**
     * 0 when the row has no icon.
     */
    int getDrawableResId();

    Uri getImageUri();

    /**
     * Receives the context of the screen that shows the row, so implementations start their
     * activity or dialog from it.
     */
    void onItemClick(Context context);
}
