/*
 * Toggle entry drawn with view type 5: each click flips the stored state and then calls the
 * subclass hook for the new state.
 */
package com.velnovex.models.more;

import android.content.Context;

public abstract class CheckableMoreItem extends BaseMoreItem {

    private boolean isChecked;

    public CheckableMoreItem(int mId, int mTextResId, int mItemType, boolean isChecked) {
        super(mId, mTextResId, mItemType);
        this.isChecked = isChecked;
        setViewType(5);
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Override
    public void onItemClick(Context context) {
        // Because the state flips first, onChecked runs on a false-to-true change; setChecked
        // changes the state without calling either hook.
        isChecked = !isChecked;
        if (isChecked()) {
            onChecked();
        } else {
            onUnChecked();
        }
    }

    protected abstract void onChecked();

    protected abstract void onUnChecked();
}
