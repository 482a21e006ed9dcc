/*
 * Lists firmware entries appended through addFirmwares, one text row each. A tap records the row
 * as selected, hands its model to the download listener at once and redraws all rows so that only
 * the selected one gets a dark gray background. getFirmware returns that same selection later, or
 * null before any tap.
 */
package com.velnovex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.models.FirmwareModel;

import java.util.ArrayList;
import java.util.List;

public class FirmwareListAdapter extends RecyclerView.Adapter<FirmwareListAdapter.FirmwareHolder> {

    public interface OnFirmwareDownloadListener{
        void onFirmwareDownload(FirmwareModel firmwareModel);
    }

    private ArrayList<FirmwareModel> firmwareModels = new ArrayList<>();
    /**
     * Stays -1 until the first tap; after that the click handler only moves it to another row.
     */
    private int selectedPos = -1;

    private OnFirmwareDownloadListener mListener;

    public FirmwareListAdapter(OnFirmwareDownloadListener listener) {
        mListener = listener;
    }

    public FirmwareModel getFirmware(){
        if (selectedPos == -1)
            return null;
        return firmwareModels.get(selectedPos);
    }

    @Override
    public FirmwareHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_firmware, parent, false);
        return new FirmwareHolder(v);
    }


    @Override
    public void onBindViewHolder(FirmwareHolder holder, int position) {
        FirmwareModel model = firmwareModels.get(position);
        holder.bindTo(position, model);
    }

    @Override
    public int getItemCount() {
        return firmwareModels.size();
    }

    class FirmwareHolder extends RecyclerView.ViewHolder {

        TextView tvFirmware;

        FirmwareHolder(View itemView) {
            super(itemView);
            tvFirmware = itemView.findViewById(R.id.tv_firmware);

            itemView.setOnClickListener(view -> {
                // Ignores taps on a row that has no adapter position, such as one being removed.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // The selection is stored before the listener runs, so a listener that calls
                // getFirmware gets the tapped model.
                selectedPos = getAdapterPosition();
                FirmwareModel model = firmwareModels.get(getAdapterPosition());
                mListener.onFirmwareDownload(model);
                notifyDataSetChanged();
            });
        }

        void bindTo(int position, FirmwareModel model) {
            tvFirmware.setTextColor(ContextCompat.getColor(tvFirmware.getContext(), android.R.color.white));

            // The background is set on every bind so a recycled holder does not keep an old
            // highlight.
            if (position == selectedPos) {
                tvFirmware.setBackgroundResource(android.R.color.darker_gray);
            } else {
                tvFirmware.setBackgroundResource(android.R.color.transparent);
            }

            tvFirmware.setText(model.getDetails());
        }
    }

    /**
     * Appends rather than replaces: calling it twice with the same list shows each entry twice,
     * and the selection index is left unchanged.
     */
    public void addFirmwares(List<FirmwareModel> firmwareModels) {
        this.firmwareModels.addAll(firmwareModels);
        notifyDataSetChanged();
    }
}
