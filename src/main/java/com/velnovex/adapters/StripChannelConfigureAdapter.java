/*
 * Lists a strip controller device's channels. Each channel with zero strip length gets an add row,
 * and every other channel gets a detail row with an edit button. The constructor fills the channel
 * list once from the Device, and updateChannels later refreshes it slot by slot. Taps on add or
 * edit go to the OnChannelConfigureInteractListener with that row's StripControllerChannel.
 */
package com.velnovex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.StripControllerChannel;

import java.util.ArrayList;

public class StripChannelConfigureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = StripChannelConfigureAdapter.class.getSimpleName();
    /**
     * Index i-1 holds channel number i, as initChannels fills it and updateChannels relies on.
     */
    private final ArrayList<StripControllerChannel> mChannelList = new ArrayList<>();
    private Device mDevice;
    private OnChannelConfigureInteractListener mListener;

    public StripChannelConfigureAdapter(Device mDevice) {

        this.mDevice = mDevice;
        initChannels();
    }

    /**
     * Channel ids start at 1. Any exception, including one from a null mDevice, is logged and ends
     * the loop, which keeps only the channels added so far.
     */
    private void initChannels() {
        try {
            Log.i(TAG, "device" + mDevice);
            for (int i = 1; i <= mDevice.getStripChannelCount(); i++) {
                mChannelList.add(mDevice.getChannelDetails(i));
            }
        } catch (Exception e) {
            Log.e(TAG, "e::" + e.getMessage());
        }
    }

    /**
     * Replaces slot i-1 with the fresh details of channel i, and a null result keeps the old
     * entry. set never grows the list, so a channel beyond the initial count throws
     * IndexOutOfBoundsException, which is caught and logged, and that channel is not shown.
     * Failures are caught per channel, so the other channels still update.
     */
    public void updateChannels(Device velnovexItem) {

        for (int i = 1; i <= velnovexItem.getStripChannelCount(); i++) {

            try {
                StripControllerChannel newChannel = velnovexItem.getChannelDetails(i);
                if (newChannel != null) {
                    mChannelList.set(i - 1, newChannel);
                }
            } catch (Exception e) {
                Log.i(TAG, e.getMessage());
            }
        }
        notifyDataSetChanged();
    }

    public void setListener(OnChannelConfigureInteractListener mListener) {
        this.mListener = mListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        switch (viewType) {
            case 0:
                return new EmptyChannelHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_listitem_strip_channel_configure_add, parent, false));
            default:
                return new ConfiguredChannelHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_listitem_strip_channel_configure, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {

        if (mChannelList.get(position).getStripLength() == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Dispatches on the holder class that onCreateViewHolder created for the row's view type.
        if (holder instanceof EmptyChannelHolder) {
            ((EmptyChannelHolder) holder).bindTo(position);
        } else {
            ((ConfiguredChannelHolder) holder).bindTo(position);
        }
    }

    @Override
    public int getItemCount() {
        return mChannelList.size();
    }

    public class ConfiguredChannelHolder extends RecyclerView.ViewHolder {

        private TextView tvChannelName;
        private View imgEdit;
        private TextView tvStripLength;
        private TextView tvStripDirection;
        private ImageView imgIcon;
        private Context context;

        public ConfiguredChannelHolder(View inflate) {

            super(inflate);
            tvChannelName = inflate.findViewById(R.id.tv_label2);
            imgEdit = inflate.findViewById(R.id.img_edit);
            tvStripLength = inflate.findViewById(R.id.tv_label1);
            tvStripDirection = inflate.findViewById(R.id.tv_label3);
            imgIcon = inflate.findViewById(R.id.img_icon);
            context = inflate.getContext();

            imgEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mListener is called without a null check, so setListener must run before any
                    // row can be tapped.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    mListener.onEdit(mChannelList.get(getAdapterPosition()));
                }
            });
        }

        public void bindTo(int position) {

            StripControllerChannel channel = mChannelList.get(position);

            tvChannelName.setText("Channel " + channel.getChannelId());

            // The singular label is used only for exactly one light: 1 gives '1 Light' and 30
            // gives '30 Lights'.
            if (channel.getStripLength() == 1)
                tvStripLength.setText(channel.getStripLength() + " Light");
            else
                tvStripLength.setText(channel.getStripLength() + " Lights");

            // Direction 0 reads as controller-to-end; any other value reads as end-to-controller.
            tvStripDirection.setText("Direction - " + (channel.getStripDirection() == 0 ? context.getString(R.string.controller_to_end) : context.getString(R.string.end_to_controller)));
            // The icon depends on the device's strip type rather than the channel, so every
            // configured row shows the same icon.
            imgIcon.setImageResource(getIcon(mDevice.getStripType()));
        }
    }

    /**
     * Two strip types get their own drawables; any other type falls back to the generic strip
     * icon.
     */
    private int getIcon(int stripType) {
        switch (stripType) {
            case 76:
                return R.drawable.ic_strip_c9;
            case 75:
                return R.drawable.ic_strip_patio_lights;
            default:
                return R.drawable.strip_icon_on;
        }
    }

    public class EmptyChannelHolder extends RecyclerView.ViewHolder {

        private TextView tvChannelName;
        private View view;

        public EmptyChannelHolder(View inflate) {
            super(inflate);
            tvChannelName = inflate.findViewById(R.id.tv_label2);
            this.view = inflate.findViewById(R.id.img_edit);

            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // mListener is called without a null check here as well.
                    mListener.onAdd(mChannelList.get(getAdapterPosition()));
                }
            });
        }

        public void bindTo(int position) {
            tvChannelName.setText("Channel " + mChannelList.get(position).getChannelId());
        }
    }


    /**
     * onAdd receives channels with zero strip length, and onEdit receives the configured ones.
     */
    public interface OnChannelConfigureInteractListener {
        void onAdd(StripControllerChannel channel);

        void onEdit(StripControllerChannel channel);
    }
}
