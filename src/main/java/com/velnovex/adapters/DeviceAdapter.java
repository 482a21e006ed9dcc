/*
 * Keeps a list of up to four device MAC addresses and draws each one as a row. A row's tint shows
 * whether BulbManager reports that device as connected, and its text shows the device's signal
 * strength. Callers add addresses with addMac, ask for the first unconnected device with
 * getDisconnectedDevice, refresh one row with updateConnection and copy model data in with
 * updateModel. Tapping a row stores its position as the selection, reports that device to the
 * OnDeviceListener and redraws every row, so only the selected row shows its marker. The list
 * position drives both the selection and the colour, which cycles through four pairs of bright and
 * dim tints.
 */
package com.velnovex.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.models.Device;

import java.util.ArrayList;
import java.util.Objects;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceHolder> {

    /**
     * Holds at most four entries with distinct address strings. addMac enforces both rules, and
     * nothing here removes entries, so a device keeps its position once added.
     */
    private ArrayList<CmdDevice> mMacList = new ArrayList<>();
    private OnDeviceListener mListener;
    /**
     * Position of the tapped row, or -1 while nothing has been tapped. bindTo compares it with
     * each row's position to decide whether to show the selection marker.
     */
    private int mSelectedPos = -1;

    public interface OnDeviceListener {
        void onDeviceClick(CmdDevice device);
    }

    public DeviceAdapter(OnDeviceListener listener) {
        this.mListener = listener;
    }

    /**
     * Returns false and changes nothing when four devices are already listed or the exact string
     * is already present. Matching uses String.equals, so the same address in different letter
     * case counts as new. On success the whole list is redrawn.
     */
    public boolean addMac(String macAddress) {
        if (mMacList.size() >= 4) {
            return false;
        }

        for (CmdDevice device : mMacList) {
            if (device.getMacAddress().equals(macAddress)) {
                return false;
            }
        }

        mMacList.add(new CmdDevice(macAddress));
        Log.i("mac", "macs:" + mMacList.toString());
        notifyDataSetChanged();

        return true;
    }


    /**
     * Converts each stored address to bytes and asks BulbManager about it in list order. It
     * returns the bytes of the first device not reported as connected, or null when the list is
     * empty or every device is connected.
     */
    public byte[] getDisconnectedDevice() {

        if (mMacList.size() == 0) {
            return null;
        }

        for (CmdDevice device : mMacList) {

            byte[] macAddress = Device.stringToMacByteArray(device.getMacAddress());

            if (!BulbManager.sharedInstance().isDeviceConnected(macAddress)) {
                return macAddress;
            }
        }

        return null;
    }

    /**
     * Redraws only the first row whose address matches, so its tint and signal text are read again
     * from BulbManager. An address that is not listed does nothing.
     */
    public void updateConnection(String macAddress) {
        for (int i = 0; i < mMacList.size(); i++) {
            if (mMacList.get(i).getMacAddress().equals(macAddress)) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Returns null until a row has been tapped, and otherwise the entry at the stored position.
     */
    public CmdDevice getSelectedDevice() {
        return mSelectedPos == -1 ? null : mMacList.get(mSelectedPos);
    }

    /**
     * Bright tints for connected devices, picked by position modulo four. Because of the
     * four-device cap, each row gets its own colour.
     */
    private Integer[] getColors() {
        return new Integer[]{R.color.red, R.color.green, R.color.blue, R.color.pink};
    }

    /**
     * Dim counterparts in the same order, used when a device is not connected. A row therefore
     * keeps its hue and only changes brightness.
     */
    private Integer[] getColorsUnSelected() {
        return new Integer[]{R.color.redDim, R.color.greenDim, R.color.blueDim, R.color.pinkDim};
    }

    public class DeviceHolder extends RecyclerView.ViewHolder {

        private ImageView imgBg;
        private TextView tvRssi;
        private View viewSelected;
        public DeviceHolder(@NonNull View itemView) {
            super(itemView);
            imgBg = itemView.findViewById(R.id.img_bg);
            tvRssi = itemView.findViewById(R.id.tv_device);
            viewSelected = itemView.findViewById(R.id.view_selected);
            // The position is read at click time because the holder may have been rebound since it
            // was created. NO_POSITION means the row has no current adapter position, and the
            // click is dropped.
            itemView.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                mSelectedPos = pos;
                mListener.onDeviceClick(mMacList.get(mSelectedPos));
                // A full redraw is needed because the previously selected row must hide its marker
                // as well.
                notifyDataSetChanged();
            });
        }

        public void bindTo(int position) {
            if (mSelectedPos == position) {
                viewSelected.setVisibility(View.VISIBLE);
            } else {
                viewSelected.setVisibility(View.INVISIBLE);
            }
            // Connection state and RSSI are looked up live on every bind, so a row shows
            // BulbManager's state as of its last redraw.
            byte[] mac = Device.stringToMacByteArray(mMacList.get(position).getMacAddress());
            if (BulbManager.sharedInstance().isDeviceConnected(mac)) {
                // For example, position 2 picks blue when the device is connected and blueDim when
                // it is not.
                int color = getColors()[position % 4];
                imgBg.setBackgroundTintList(imgBg.getResources().getColorStateList(color));
            } else {
                int color = getColorsUnSelected()[position % 4];
                imgBg.setBackgroundTintList(imgBg.getResources().getColorStateList(color));
            }
            int rssi = BulbManager.sharedInstance().getRssiForDevice(mac);
            tvRssi.setText(rssi + "");
        }
    }

    @NonNull
    @Override
    public DeviceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DeviceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_commandcenter_device, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceHolder holder, int position) {
        holder.bindTo(position);
    }

    @Override
    public int getItemCount() {
        return mMacList.size();
    }

    /**
     * Copies the model number and firmware version from the given device onto every stored entry
     * with the same address string. No rows are redrawn, since bindTo shows neither value.
     */
    public void updateModel(CmdDevice device) {
        for (CmdDevice device1 :
                mMacList) {
            if (device1.getMacAddress().equals(device.getMacAddress())) {
                device1.setModelNumber(device.getModelNumber());
                device1.setFirmwareVersion(device.getFirmwareVersion());
            }
        }
    }

    /**
     * Holds one device's address together with its model number and firmware version. Both numbers
     * stay 0 until updateModel copies them in.
     */
    public static class CmdDevice {
        private String macAddress;
        private int modelNumber;
        private int firmwareVersion;

        public CmdDevice(String macAddress){
            this.macAddress = macAddress;
        }

        public void setFirmwareVersion(int firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
        }

        public int getFirmwareVersion() {
            return this.firmwareVersion;
        }

        public void setModelNumber(int modelNumber) {
            this.modelNumber = modelNumber;
        }

        public int getModelNumber() {
            return this.modelNumber;
        }

        public String getMacAddress() {
            return this.macAddress;
        }

        /**
         * Two devices are equal when their address strings match, whatever their model number or
         * firmware.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) return true;
            if (obj == null || CmdDevice.class != obj.getClass()) return false;
            CmdDevice device = (CmdDevice) obj;
            return this.macAddress.equals(device.macAddress);
        }

        @NonNull
        @Override
        public String toString() {
            return "CmdDevice{" +
                    "macAddress='" + macAddress + '\'' +
                    ", modelNumber=" + modelNumber +
                    ", firmwareVersion=" + firmwareVersion +
                    '}';
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.macAddress, this.modelNumber, this.firmwareVersion);
        }
    }
}
