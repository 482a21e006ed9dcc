/*
 * Fills a RecyclerView with the configuration's non-deleted, non-gateway devices and labels each
 * row with its group's name. The adapter keeps itself current by listening for the
 * config-cache-saved local broadcast while its RecyclerView is in a window. It registers when
 * attached to the RecyclerView or when the view attaches to a window, reloads on window attach and
 * on every broadcast, and unregisters on window detach or when the adapter is removed. A tap
 * starts MoveDeviceActivity with the device id and the id of the device's current group.
 */
package com.velnovex.adapters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.activities.MoveDeviceActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices of the current network (gateways left out), each with the group it is in. Tapping
 * one opens the move-device flow to put it into another group. The list reloads whenever the
 * configuration is saved.
 */
public class AddDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A snapshot of the devices taken by reload; both rows and taps index into it.
     */
    private final List<Device> mDevices = new ArrayList<>();
    private final BroadcastReceiver mConfigReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };
    private final View.OnAttachStateChangeListener mWindowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            // Reloading on window attach picks up saves that were broadcast while the view was off
            // screen and unregistered.
            LocalBroadcastManager.getInstance(v.getContext()).registerReceiver(mConfigReceiver, new IntentFilter("NOTIF_CONFIG_MANAGER_CACHE_SAVED"));
            reload();
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            LocalBroadcastManager.getInstance(v.getContext()).unregisterReceiver(mConfigReceiver);
        }
    };

    public AddDeviceAdapter() {
        // Filled at construction so the first layout already has rows before any broadcast
        // arrives.
        reload();
    }

    private void reload() {
        mDevices.clear();
        // Without a configuration the list is left empty.
        if (ConfigurationManager.sharedInstance().configuration != null) {
            mDevices.addAll(ConfigurationManager.sharedInstance().configuration.allNonDeletedDevicesExceptGateway());
        }
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Supplies a vertical list when the caller has set no layout manager.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        }
        // If the RecyclerView is already in a window, the attach callback will not fire for that
        // attachment, so the receiver is registered here instead.
        if (recyclerView.isAttachedToWindow()) {
            LocalBroadcastManager.getInstance(recyclerView.getContext()).registerReceiver(mConfigReceiver, new IntentFilter("NOTIF_CONFIG_MANAGER_CACHE_SAVED"));
        }
        recyclerView.addOnAttachStateChangeListener(mWindowListener);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(mWindowListener);
        // Unregistering here covers an adapter that is swapped out while the view stays on screen.
        LocalBroadcastManager.getInstance(recyclerView.getContext()).unregisterReceiver(mConfigReceiver);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_simple_text_line, parent, false)) {
        };
        // The position is read at tap time, so it stays correct after the list reloads or rows
        // move.
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            // An Activity context is needed to start the move screen, and a tap on a row without
            // an adapter position is ignored.
            if (position == RecyclerView.NO_POSITION || !(v.getContext() instanceof Activity)) return;
            Device device = mDevices.get(position);
            // The current group, if any, is passed as a one-element list, and an ungrouped device
            // passes an empty list.
            ArrayList<String> current = new ArrayList<>();
            Group group = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(device.getDeviceID());
            if (group != null) current.add(group.getObjectID());
            MoveDeviceActivity.startMoveDeviceActivity((Activity) v.getContext(), device.getDeviceID(), false, current);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Device device = mDevices.get(position);
        // For example, a device "Lamp" in group "Kitchen" shows "Lamp (Kitchen)", and without a
        // group it shows just "Lamp".
        Group group = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(device.getDeviceID());
        ((TextView) holder.itemView).setText(group == null ? device.getName() : device.getName() + " (" + group.getName() + ")");
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }
}
