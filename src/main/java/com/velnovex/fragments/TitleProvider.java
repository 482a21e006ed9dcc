/*
 * Lets a page supply its own title, given a Context for resources.
 */
package com.velnovex.fragments;

import android.content.Context;

/**
 * Implemented by pages that name themselves; pager adapters use it for the page title.
 */
public interface TitleProvider {
    CharSequence getTitle(Context context);
}
