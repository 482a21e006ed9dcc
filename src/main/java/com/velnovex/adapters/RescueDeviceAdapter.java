/*
 * Shows the MAC addresses collected for rescue in a RecyclerView, one row per distinct address,
 * with the rssi and connection state read from the shared BulbManager each time a row binds. Row
 * positions are indices into the MAC set, and both the adapter and the holder resolve a position
 * back to a MAC through it. Button taps become callbacks on the registered listener, and taps are
 * ignored while no listener is set.
 */
package com.velnovex.adapters;

import android.util.ArraySet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.models.Device;

public class RescueDeviceAdapter extends RecyclerView.Adapter<RescueDeviceAdapter.RescueDeviceHolder> {

    /**
     * Row order follows the set's index order, and adding or removing a MAC can shift the indices
     * of other entries, so those changes refresh the whole list rather than single rows.
     */
    private ArraySet<String> mDeviceMacSet = new ArraySet<>();

    private OnRescueDeviceListener mListener;

    public void setListener(OnRescueDeviceListener listener) {
        mListener = listener;
    }

    public void addDevice(String mac) {
        // Adding a MAC that is already present leaves the set unchanged but still redraws the
        // list.
        mDeviceMacSet.add(mac);
        notifyDataSetChanged();
    }

    @Override
    public RescueDeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RescueDeviceHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_listitem_device, parent, false));
    }

    @Override
    public void onBindViewHolder(RescueDeviceHolder holder, int position) {
        holder.bindTo(mDeviceMacSet.valueAt(position));
    }

    @Override
    public int getItemCount() {
        return mDeviceMacSet.size();
    }

    public void updateDevice(String mac) {
        // indexOf returns a negative value for an unknown MAC, and the check then skips the
        // refresh. For a known MAC only that row rebinds, pulling the current rssi and connection
        // state.
        int position = mDeviceMacSet.indexOf(mac);
        if (position >= 0 && position < mDeviceMacSet.size()) {
            notifyItemChanged(position);
        }
    }

    public void removeMac(String mac) {
        mDeviceMacSet.remove(mac);
        notifyDataSetChanged();
    }

    public interface OnRescueDeviceListener {
        void onConnect(String mac);
        void onDisconnect(String mac);
        void onBlink(String mac);
        void onReset(String mac);
    }

    class RescueDeviceHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_mac)
        TextView tvMac;
        @BindView(R.id.tv_rssi)
        TextView tvRssi;
        @BindView(R.id.tv_connect)
        TextView tvConnect;
        @BindView(R.id.tv_blink)
        TextView tvBlink;
        @BindView(R.id.tv_reset)
        TextView tvReset;
        @BindView(R.id.connected_group)
        Group connectedGroup;

        RescueDeviceHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * A connected device shows the connected group and a disconnect label on the connect
         * button. Otherwise the group is gone and the label reads connect.
         */
        public void bindTo(String mac) {
            byte[] macBytes = Device.stringToMacByteArray(mac);
            tvMac.setText("Mac: " + mac);
            tvRssi.setText("Rssi: " + BulbManager.sharedInstance().getRssiForDevice(macBytes));
            if (BulbManager.sharedInstance().isDeviceConnected(macBytes)) {
                connectedGroup.setVisibility(View.VISIBLE);
                tvConnect.setText(R.string.disconnect);
            } else {
                connectedGroup.setVisibility(View.GONE);
                tvConnect.setText(R.string.connect);
            }
        }

        @OnClick
        void onClick(View v) {
            // A position of -1 means the row no longer maps to an adapter item, for example after
            // a removal before the next layout, so the tap is dropped.
            if (mListener == null || getAdapterPosition() == -1) return;
            String mac = mDeviceMacSet.valueAt(getAdapterPosition());
            byte[] macBytes = Device.stringToMacByteArray(mac);
            switch (v.getId()) {
                case R.id.tv_connect:
                    // The choice follows the live connection state at tap time, not the label set
                    // when the row last bound.
                    if (BulbManager.sharedInstance().isDeviceConnected(macBytes)) mListener.onDisconnect(mac);
                    else mListener.onConnect(mac);
                    break;
                case R.id.tv_blink:
                    mListener.onBlink(mac);
                    break;
                case R.id.tv_reset:
                    mListener.onReset(mac);
                    break;
                default:
                    break;
            }
        }
    }
}
