/*
 * Builds a group picker for adding a device: the groups come from ConfigurationManager, and one
 * extra final row opens group creation. reload() fills mGroups and refreshes the list; the
 * constructor calls it, and so does the receiver whenever the configuration cache is saved. The
 * receiver is registered only while the adapter is attached to a RecyclerView. Binding and clicks
 * both treat position mGroups.size() as the add row, so that index must stay one past the last
 * group.
 */
package com.velnovex.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups of the current network (gateways left out) with their device counts, followed by an
 * "Add group" row that reports to the GroupListEventListener. The list reloads whenever the
 * configuration is saved.
 */
public class AddDeviceGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the rows in order before the add row; reload() clears and refills it.
     */
    private final List<Group> mGroups = new ArrayList<>();
    /**
     * Optional; a click on the add row does nothing while this is null.
     */
    private GroupListEventListener mListener;
    private final BroadcastReceiver mConfigReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives the configuration-saved broadcast that onAttachedToRecyclerView subscribes
            // to.
            reload();
        }
    };

    public AddDeviceGroupAdapter() {
        reload();
    }

    public void setGroupListEventListener(GroupListEventListener listener) {
        mListener = listener;
    }

    /**
     * With no configuration loaded, the list ends up empty and only the add row shows.
     */
    private void reload() {
        mGroups.clear();
        if (ConfigurationManager.sharedInstance().configuration != null) {
            for (Group g : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
                if (!g.isGateway()) mGroups.add(g);
            }
        }
        // This is a full refresh, because both the group count and the add row's position can
        // change.
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // A layout manager set by the host is kept; the vertical default applies only when none is
        // set.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        }
        // The subscription pairs with the unregister in onDetachedFromRecyclerView, so the
        // receiver never outlives the attachment.
        LocalBroadcastManager.getInstance(recyclerView.getContext()).registerReceiver(mConfigReceiver, new IntentFilter("NOTIF_CONFIG_MANAGER_CACHE_SAVED"));
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(recyclerView.getContext()).unregisterReceiver(mConfigReceiver);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_simple_text_line, parent, false)) {
        };
        // The position is read at click time, not bind time, so the check stays right after a
        // reload moves the add row. NO_POSITION (-1) never equals the size, so stale holders
        // ignore clicks.
        holder.itemView.setOnClickListener(v -> {
            if (holder.getAdapterPosition() == mGroups.size() && mListener != null) {
                mListener.onAddGroup();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TextView tv = (TextView) holder.itemView;
        // With 3 groups, positions 0 to 2 show groups and position 3 shows "+ " and the add-group
        // label.
        if (position == mGroups.size()) {
            tv.setText("+ " + tv.getContext().getString(R.string.add_group));
        } else {
            Group group = mGroups.get(position);
            int count = group.nonDeletedDevices().size();
            // getQuantityString picks the plural form for count and also formats count into it,
            // which is why count is passed twice.
            tv.setText(group.getName() + " - " + tv.getResources().getQuantityString(R.plurals.device_str, count, count));
        }
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the add row, so the count is never below 1.
        return mGroups.size() + 1;
    }

    public interface GroupListEventListener {
        void onAddGroup();
    }
}
