/*
 * A single-method callback that reports which view was clicked.
 */
package com.velnovex.customlistener;

import android.view.View;

public interface RecyclerViewClickListener
{
    void recyclerViewListClicked(View v);
}
