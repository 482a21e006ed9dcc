/*
 * Lists gateway IP addresses given to setIpList, one row each with a connect button. Rows reuse
 * the firmware update device layout: its name view shows the IP and its update button is relabeled
 * with the connect string. A tap on the button passes that row's IP string to the listener.
 */
package com.velnovex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;

import java.util.ArrayList;
import java.util.List;

public class GatewayListAdapter extends RecyclerView.Adapter<GatewayListAdapter.GatewayHolder> {

    public interface OnConnectGatewayListener {
        void onConnect(String ip);
    }

    private List<String> mIpList = new ArrayList<>();
    private OnConnectGatewayListener mListener;

    public GatewayListAdapter(OnConnectGatewayListener listener) {
        mListener = listener;
    }

    /**
     * Clears the adapter's own list, copies the given IPs into it, then redraws all rows.
     */
    public void setIpList(List<String> ipList) {
        mIpList.clear();
        mIpList.addAll(ipList);
        notifyDataSetChanged();
    }

    @Override
    public GatewayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GatewayHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_firmware_update_device, parent, false));
    }

    @Override
    public void onBindViewHolder(GatewayHolder holder, int position) {
        holder.bindTo(mIpList.get(position));
    }

    @Override
    public int getItemCount() {
        return mIpList.size();
    }

    public class GatewayHolder extends RecyclerView.ViewHolder {

        private TextView tvIp;
        private TextView tvConnect;

        public GatewayHolder(View itemView) {
            super(itemView);
            tvIp = itemView.findViewById(R.id.tv_device_name);
            tvConnect = itemView.findViewById(R.id.tv_update);

            tvConnect.setOnClickListener(view -> {
                // The IP is read from the list at the holder's current position when tapped, not
                // captured at bind time, so a recycled holder reports the row it now shows.
                int pos = getAdapterPosition();
                mListener.onConnect(mIpList.get(pos));
            });
        }

        public void bindTo(String ip) {
            // The borrowed layout's button text is replaced with the connect string on every bind.
            tvConnect.setText(tvConnect.getResources().getText(R.string.connect));
            tvIp.setText(ip);
        }
    }
}
