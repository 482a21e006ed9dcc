/*
 * Shared state for More-menu entries: id, item type, a label held either as a string resource or
 * as a literal string, a drawable resource and a view type. Subclasses supply onItemClick and may
 * change the drawable and the view type through the protected setters.
 */
package com.velnovex.models.more;

import android.net.Uri;

public abstract class BaseMoreItem implements MoreItem {

    private int mId, mTextResId, mItemType, mDrawableResId = 0, mViewType = 0;
    private Uri mImageURL;
    private String mText;

    public BaseMoreItem() {
    }

    /**
     * Each constructor sets only one label form and leaves the other at 0 or null, which is why
     * subclasses test getTextResId() == 0 before falling back to getText().
     */
    public BaseMoreItem(int mId, int mTextResId, int mItemType) {
        this.mId = mId;
        this.mTextResId = mTextResId;
        this.mItemType = mItemType;
    }

    public BaseMoreItem(int mId, String mText, int mItemType) {
        this.mId = mId;
        this.mText = mText;
        this.mItemType = mItemType;
    }

    @Override
    public Uri getImageUri() {
        return mImageURL;
    }

    @Override
    public int getItemType() {
        return mItemType;
    }

    @Override
    public int getTextResId() {
        return mTextResId;
    }

    @Override
    public String getText() {
        return mText;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public int getDrawableResId() {
        return mDrawableResId;
    }

    @Override
    public int getViewType() {
        return mViewType;
    }

    protected void setDrawableResId(int mDrawableResId) {
        this.mDrawableResId = mDrawableResId;
    }

    protected void setViewType(int mViewType) {
        this.mViewType = mViewType;
    }
}
