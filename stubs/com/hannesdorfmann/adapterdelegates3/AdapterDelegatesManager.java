/*
 * Stand-in for AdapterDelegates 3's AdapterDelegatesManager, on androidx RecyclerView (the served
 * 3.1.0 is built on the old support RecyclerView). Delegates get view types 0, 1, 2… in the order
 * they are added; the view type of a position is that of the first delegate whose isForViewType is
 * true, and ViewHolder creation, binding and the recycling callbacks go to the delegate of the
 * view type.
 */
package com.hannesdorfmann.adapterdelegates3;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

public class AdapterDelegatesManager<T> {

    protected final SparseArray<AdapterDelegate<T>> delegates = new SparseArray<>();

    /** Adds the delegate under the next free view type. */
    public AdapterDelegatesManager<T> addDelegate(@NonNull AdapterDelegate<T> delegate) {
        int viewType = delegates.size();
        while (delegates.get(viewType) != null) {
            viewType++;
        }
        delegates.put(viewType, delegate);
        return this;
    }

    public int getItemViewType(@NonNull T items, int position) {
        for (int i = 0; i < delegates.size(); i++) {
            if (delegates.valueAt(i).isForViewType(items, position)) {
                return delegates.keyAt(i);
            }
        }
        // This stub has no fallback delegate and throws IllegalStateException here, where the
        // library uses its fallback delegate or else throws NullPointerException.
        throw new IllegalStateException("No AdapterDelegate handles position " + position);
    }

    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = delegateFor(viewType).onCreateViewHolder(parent);
        if (holder == null) {
            throw new NullPointerException("The delegate for view type " + viewType + " returned no ViewHolder");
        }
        return holder;
    }

    /** A null payloads list is passed on as an empty one. */
    public void onBindViewHolder(@NonNull T items, int position, @NonNull RecyclerView.ViewHolder holder,
                                 @Nullable List payloads) {
        @SuppressWarnings("unchecked")
        List<Object> p = payloads != null ? payloads : Collections.emptyList();
        delegateFor(holder.getItemViewType()).onBindViewHolder(items, position, holder, p);
    }

    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        delegateFor(holder.getItemViewType()).onViewRecycled(holder);
    }

    public boolean onFailedToRecycleView(@NonNull RecyclerView.ViewHolder holder) {
        return delegateFor(holder.getItemViewType()).onFailedToRecycleView(holder);
    }

    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        delegateFor(holder.getItemViewType()).onViewAttachedToWindow(holder);
    }

    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        delegateFor(holder.getItemViewType()).onViewDetachedFromWindow(holder);
    }

    private AdapterDelegate<T> delegateFor(int viewType) {
        AdapterDelegate<T> delegate = delegates.get(viewType);
        if (delegate == null) {
            // The library throws NullPointerException for an unregistered view type; this stub
            // throws IllegalStateException.
            throw new IllegalStateException("No AdapterDelegate for view type " + viewType);
        }
        return delegate;
    }
}
