/*
 * Shows a read-only list of title and value text pairs, one GatewayItem per row. The list passed
 * to the constructor is kept as is rather than copied, and the adapter has no method that changes
 * it or reports changes to it.
 */
package com.velnovex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;

import java.util.List;

public class GatewayDetailAdapter extends RecyclerView.Adapter<GatewayDetailAdapter.GatewayDetailHolder> {

    /**
     * The caller's list itself; its size is the row count.
     */
    private List<GatewayItem> mDetailsMap;

    public GatewayDetailAdapter(List<GatewayItem> detailsMap) {
        mDetailsMap = detailsMap;
    }

    @Override
    public GatewayDetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GatewayDetailHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_gateway_detail_item, parent, false));
    }

    @Override
    public void onBindViewHolder(GatewayDetailHolder holder, int position) {
        holder.bindTo(mDetailsMap.get(position));
    }

    @Override
    public int getItemCount() {
        return mDetailsMap.size();
    }

    /**
     * A plain title and value pair without getters; the holder reads its private fields directly,
     * which Java allows because both classes are nested in the same outer class.
     */
    public static class GatewayItem{
        private String mTitle;
        private String mValue;

        public GatewayItem(String title, String value) {
            mTitle = title;
            mValue = value;
        }
    }

    public static class GatewayDetailHolder extends RecyclerView.ViewHolder {

        private TextView mTvTitle;
        private TextView mTvValue;


        public GatewayDetailHolder(View itemView) {
            super(itemView);
            mTvTitle = itemView.findViewById(R.id.tv_title);
            mTvValue = itemView.findViewById(R.id.tv_value);
        }

        /**
         * Copies the item's title and value into the row's two text views.
         */
        public void bindTo(GatewayItem gatewayItem){
            mTvTitle.setText(gatewayItem.mTitle);
            mTvValue.setText(gatewayItem.mValue);
        }

    }
}
