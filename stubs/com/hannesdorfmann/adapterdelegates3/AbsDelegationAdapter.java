/*
 * Stand-in for AdapterDelegates 3's AbsDelegationAdapter, on androidx RecyclerView (the served
 * 3.1.0 is built on the old support RecyclerView). Only what the app uses: a RecyclerView adapter
 * holding one items object (T) for its AdapterDelegatesManager. The app's subclass keeps its own
 * manager and routes view types, ViewHolder creation and binding to it.
 */
package com.hannesdorfmann.adapterdelegates3;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Routes no callbacks to a manager, unlike the library's class, which does.
 */
public abstract class AbsDelegationAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected T items;

    public void setItems(T items) {
        this.items = items;
    }
}
