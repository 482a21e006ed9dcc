/*
 * Shows header rows and device rows in one list, built from FirmwareUpdateDeviceWrapper entries
 * that setDevices copies in. Each wrapper's type field is returned as the view type, so it picks
 * both the layout in onCreateViewHolder and the holder class that onBindViewHolder casts to.
 * Device rows show a name and an update button that hands the row's device to the listener. The
 * button is hidden for type 2 entries, and a gateway that belongs to a group is shown under the
 * group's name.
 */
package com.velnovex.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.activities.FirmwareUpdatingActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.models.FirmwareUpdateDeviceWrapper;

import java.util.ArrayList;

public class FirmwareUpdateDevicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    public interface UpdateFirmwareInteractionListener {
        void onUpdateFirmware(Device device);
    }

    private ArrayList<FirmwareUpdateDeviceWrapper> mDeviceList = new ArrayList<>();
    private UpdateFirmwareInteractionListener mListener;

    public FirmwareUpdateDevicesAdapter(UpdateFirmwareInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Clears and then copies, so the adapter keeps its own list and later changes to the caller's
     * list are not seen until setDevices runs again.
     */
    public void setDevices(ArrayList<FirmwareUpdateDeviceWrapper> devices) {
        mDeviceList.clear();
        mDeviceList.addAll(devices);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is a section header
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_firmware_update_device_title, parent, false);
            return new HeaderHolder(v);
        }
        // Any non-zero type, including 2, gets the device layout.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_firmware_update_device, parent, false);
        return new DeviceHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FirmwareUpdateDeviceWrapper deviceWrapper = mDeviceList.get(position);
        Log.i(FirmwareUpdatingActivity.LOG_TAG,"pos: "+position + " type:"+ deviceWrapper.type+ "header:"+deviceWrapper.header+ " Device:"+deviceWrapper.mDevice);
        // The holder's class, fixed by the view type, decides whether the header text or the
        // device data is bound.
        if (holder instanceof HeaderHolder) {
            HeaderHolder headerHolder = (HeaderHolder) holder;
            headerHolder.setTitle(deviceWrapper.header);
        }else {
            DeviceHolder deviceHolder = (DeviceHolder) holder;
            deviceHolder.setData(deviceWrapper);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a wrapper with type 0 becomes a header row and one with type 2 a device row
        // without an update button.
        return mDeviceList.get(position).type;
    }

    @Override
    public int getItemCount() {
        return mDeviceList == null ? 0 : mDeviceList.size();
    }

    public class DeviceHolder extends RecyclerView.ViewHolder {
        TextView tvDeviceName, tvUpdate;


        DeviceHolder(View itemView) {
            super(itemView);
            tvDeviceName = itemView.findViewById(R.id.tv_device_name);
            tvUpdate = itemView.findViewById(R.id.tv_update);

            tvUpdate.setOnClickListener(view -> {
                // Drops taps on a row with no adapter position; otherwise the device of the
                // wrapper at that position goes to the listener.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                mListener.onUpdateFirmware(mDeviceList.get(getAdapterPosition()).mDevice);
            });

        }

        void setData(FirmwareUpdateDeviceWrapper deviceWrapper) {
            // Type 2 entries get no update button
            if (deviceWrapper.type == 2) {
                // INVISIBLE keeps the button's space so the row's layout does not shift, and the
                // VISIBLE branch resets recycled holders.
                tvUpdate.setVisibility(View.INVISIBLE);
            }else {
                tvUpdate.setVisibility(View.VISIBLE);
            }
            // A broken entry shows its stored name and never reads its device.
            if (deviceWrapper.isBroken){
                tvDeviceName.setText(deviceWrapper.mBrokenDeviceName);
            }else {
                Device device = deviceWrapper.mDevice;
                // Looks up the group holding the device; a gateway in a group shows the group
                // name, and any other device, or a gateway with no group, shows its own name.
                Group group = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(device.getDeviceID());
                if (device.isGateway() && group != null) {
                    tvDeviceName.setText(group.getName());
                } else {
                    tvDeviceName.setText(deviceWrapper.mDevice.getName());
                }
            }
        }
    }


    public class HeaderHolder extends RecyclerView.ViewHolder {

        private TextView tvTitle;

        HeaderHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_device_name_title);
        }

        public void setTitle(String title) {
            tvTitle.setText(title);
        }
    }

}
