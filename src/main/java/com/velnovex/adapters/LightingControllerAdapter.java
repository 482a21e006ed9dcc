/*
 * Shows the lighting controls for one wrapped device as five RecyclerView rows, passing view
 * creation, binding and view lifecycle calls to a delegates manager that holds a color delegate
 * and an on/off delegate. The wrapper is stored as the adapter's items, so every row binds against
 * the same object. Color and brightness state stay inside the color delegate. The adapter exposes
 * that state, pushes swatch picks into the delegate and forwards save requests to it.
 */
package com.velnovex.adapters;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.adapterdelegates3.AbsDelegationAdapter;
import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager;
import com.velnovex.data.models.ILColor;
import com.velnovex.models.VelnovexWrapper;

import java.util.List;

/**
 * Adapter over a single VelnovexWrapper rather than a list, so every row binds against the same
 * object.
 */
public class LightingControllerAdapter extends AbsDelegationAdapter<VelnovexWrapper> {
    /**
     * Gets both delegates in the constructor. Every create, bind, recycle and attach call below is
     * passed to this manager.
     */
    protected AdapterDelegatesManager<VelnovexWrapper> delegatesManager = new AdapterDelegatesManager<>();
    private final ColorDelegate colorDelegate;

    public LightingControllerAdapter(VelnovexWrapper wrapper, Activity activity) {
        // Kept as a field so the swatch, getter and save methods can reach the same delegate
        // instance that binds the rows.
        colorDelegate = new ColorDelegate(wrapper, activity);
        colorDelegate.setCallBackActivity(activity);
        delegatesManager.addDelegate(colorDelegate);
        delegatesManager.addDelegate(new OnOffDelegate());
        // Must run after the delegates are added. The wrapper becomes the items object handed to
        // each bind call.
        setItems(wrapper);
    }

    public void setColorFromSwatch(ILColor color) {
        colorDelegate.setColorFromSwatch(color);
        // The delegate changes its own state only, so a full rebind is needed for the visible rows
        // to show the new color.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports view type 0, so all rows share one view type and one pool of
        // holders.
        return 0;
    }

    @Override
    public int getItemCount() {
        // Fixed at five rows, whatever the wrapper holds.
        return 5;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegatesManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null payload asks the delegate for a full bind rather than a partial update.
        delegatesManager.onBindViewHolder(items, position, holder, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        delegatesManager.onBindViewHolder(items, position, holder, payloads);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        delegatesManager.onViewRecycled(holder);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return delegatesManager.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        delegatesManager.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        delegatesManager.onViewDetachedFromWindow(holder);
    }

    public ILColor getmColor() {
        return colorDelegate.getmColor();
    }

    public float getBrightness() {
        return colorDelegate.getBrightness();
    }

    public void saveLightSettings() {
        colorDelegate.saveLightSettings();
    }
}
