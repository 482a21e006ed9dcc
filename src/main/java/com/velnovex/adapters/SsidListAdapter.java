/*
 * Shows Wi-Fi scan results as rows of SSID text and reports taps to an optional
 * OnItemClickListener. setSsidList merges each new scan into the list built up so far, drops any
 * result whose SSID is already present, then sorts by signal level. Rows are never removed.
 */
package com.velnovex.adapters;

import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.models.OnItemClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SsidListAdapter extends RecyclerView.Adapter<SsidListAdapter.ViewHolder> {


    private List<ScanResult> mSsids = new ArrayList<ScanResult>();
    private OnItemClickListener<ScanResult> mOnItemClickListener;

    /**
     * The duplicate check also sees results added earlier in the same call, so only the first
     * result ever seen for each SSID is kept, even when a later one has a stronger signal.
     */
    public void setSsidList(List<ScanResult> ssidList) {
        for (ScanResult sl : ssidList) {
            if (!containScanResult(sl)) {
                mSsids.add(sl);
            }
        }

        // Sorts ascending by level, the signal strength in dBm, so the weakest signals come first:
        // -80 sorts before -45.
        Collections.sort(mSsids, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult o1, ScanResult o2) {
                return o1.level == o2.level ? 0 :
                        o1.level > o2.level ? 1 : -1;
            }
        });
        notifyDataSetChanged();
    }

    private boolean containScanResult(ScanResult result) {
        for (ScanResult s : mSsids) {
            if (s.SSID.equals(result.SSID)) {
                 return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.layout_simple_text_line, parent, false);
        final ViewHolder holder = new ViewHolder(view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while the row has no adapter position (-1).
                if (-1 == holder.getAdapterPosition()) {
                    return;
                }
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(mSsids.get(holder.getAdapterPosition()));
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ScanResult ssid = mSsids.get(position);
        holder.updateView(ssid);

    }

    @Override
    public int getItemCount() {
        return mSsids.size();
    }

    public void setOnItemClickListener(OnItemClickListener<ScanResult> mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void updateView(ScanResult result) {
            // Casts the row's root view, so R.layout.layout_simple_text_line must have an
            // AppCompatTextView as its root.
            AppCompatTextView textView = (AppCompatTextView) itemView;
            textView.setText(result.SSID);
        }
    }
}
