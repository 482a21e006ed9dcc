/*
 * Lists the circadian white swatches from WhitesManager and marks one selected index with a
 * bordered background. A tap moves the selection to the tapped row and redraws just the old and
 * new rows; getSelectedSwatch returns the current choice. The "OFF" swatch is drawn as an outline,
 * while every other swatch is an orange fill whose opacity falls as its white component rises.
 */
package com.velnovex.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.WhitesManager;
import com.velnovex.data.models.WhiteColorItem;

import java.util.List;

public class WhiteAdapter extends RecyclerView.Adapter<WhiteAdapter.WhiteHolder>{

    private List<WhiteColorItem> whiteColorItems;
    private int selectItemIndex = 0;

    public WhiteAdapter (){
        whiteColorItems = WhitesManager.getWhitesForCircadian();
        notifyDataSetChanged();
    }

    /**
     * Preselects the first swatch whose value equals the given string. With no match, or a null
     * argument, the index stays 0, so the first swatch is selected.
     */
    public WhiteAdapter (String white){
        whiteColorItems = WhitesManager.getWhitesForCircadian();
        for (int count = 0; count < whiteColorItems.size(); count++) {
            if (whiteColorItems.get(count).value.equals(white)) {
                selectItemIndex = count;
                break;
            }
        }
        notifyDataSetChanged();
    }

    public class WhiteHolder extends RecyclerView.ViewHolder{
        TextView tvWhite;
        LinearLayout llWhite;


        public WhiteHolder(View itemView) {
            super(itemView);

            tvWhite = itemView.findViewById(R.id.tv_white);
            llWhite = itemView.findViewById(R.id.ll_white);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Redraws only the previous and new rows instead of the whole list. If the tap
                    // comes while the holder has no position, the index becomes -1 and
                    // getSelectedSwatch then returns null.
                    int prev = selectItemIndex;
                    selectItemIndex = getAdapterPosition();
                    notifyItemChanged(prev);
                    notifyItemChanged(selectItemIndex);
                }
            });
        }

        void bindTo(WhiteColorItem white, int position){
            tvWhite.setText(white.value);
            Log.i("WhiteColor","val:" + white.value);
            if (selectItemIndex == position )
                itemView.setBackgroundResource(R.drawable.bg_white_rounded_border_5dp);
            else
                itemView.setBackgroundResource(android.R.color.transparent);

            if (white.value.equals("OFF")){
                tvWhite.setBackgroundResource(R.drawable.bg_black_rounded_rectangle_5dp);
                llWhite.setBackgroundResource(android.R.color.transparent);
            } else {
                llWhite.setBackgroundResource(R.drawable.bg_black_rounded_rectangle_5dp);
                tvWhite.setBackgroundResource(R.drawable.bg_black_rounded_rectangle_solid_5dp);
                // Alpha is 255 minus the white component scaled to 0..255. For example, white 0
                // gives a fully opaque orange, 0.5 gives 255 - 127 = 128, and 1.0 gives a fully
                // transparent fill. SRC_ATOP tints only the drawable's own pixels, so its rounded
                // shape is kept.
                int color = Color.argb(255 - ((int) (white.color.white * 255)), 255, 144, 0);
                tvWhite.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @NonNull
    @Override
    public WhiteHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new WhiteHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_white, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull WhiteHolder holder, int position) {
            holder.bindTo(whiteColorItems.get(position), position);
    }

    @Override
    public int getItemCount() {
        return whiteColorItems.size();
    }


    public WhiteColorItem getSelectedSwatch(){
        // Returns null only when a tap has set the index to -1.
        if (selectItemIndex >=0) {
            return whiteColorItems.get(selectItemIndex);
        }
        return null;
    }
}
