/*
 * Lists scanned WiFi networks, one row per WiFiModel, showing the SSID and a marker for the
 * network that is connected. setWifiList replaces the whole data set, and onBindViewHolder reads
 * each model's ScanResult. A tap on a row's frame layout passes that ScanResult to the callback
 * supplied in the constructor.
 */
package com.velnovex.adapters;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velnovex.blueroots.R;
import com.velnovex.models.WiFiModel;

import java.util.ArrayList;

public class WiFiListAdapter extends RecyclerView.Adapter<WiFiListAdapter.ViewHolder> {
    /**
     * Owned by the adapter; setWifiList copies into it instead of keeping the caller's list.
     */
    private ArrayList<WiFiModel> mDataSet = new ArrayList<>();
    private Context mContext;
    private WifiClickCallback wifiClickCallback;

    public WiFiListAdapter(Context context, WifiClickCallback wifiClickCallback) {
        this.mContext = context;
        this.wifiClickCallback = wifiClickCallback;
    }

    public void setWifiList(ArrayList<WiFiModel> wifiDevices) {
        // Clears before adding so repeated scans replace rows instead of appending duplicates.
        mDataSet.clear();
        mDataSet.addAll(wifiDevices);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the constructor's context rather than the parent's.
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_wifi_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ScanResult scanResult = mDataSet.get(position).getScanResult();

        holder.tvWifiName.setText(scanResult.SSID);

        if(mDataSet.get(position).isConnected()){
            holder.ivConnected.setVisibility(View.VISIBLE);
        }else {
            // INVISIBLE keeps the marker's space, so names line up whether or not a row is
            // connected.
            holder.ivConnected.setVisibility(View.INVISIBLE);
        }

        // A new listener on each bind captures this row's ScanResult, so recycled views report the
        // network now shown.
        holder.fmEthernetCable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback may be null, in which case taps do nothing.
                if (wifiClickCallback != null) {
                    wifiClickCallback.onWifiClick(scanResult);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.iv_ethernet_cable)
        ImageView ivEthernetCable;

        @BindView(R.id.iv_connected)
        ImageView ivConnected;

        @BindView(R.id.fm_ethernet_cable)
        FrameLayout fmEthernetCable;

        @BindView(R.id.tv_wifi_name)
        TextView tvWifiName;

        ViewHolder(View view) {
            super(view);
            // Fills the annotated view fields from the row layout.
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Receives the scan result of the network row the user tapped.
     */
    public interface WifiClickCallback {
        void onWifiClick(ScanResult scanResult);
    }
}
