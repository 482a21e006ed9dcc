/*
 * Shows a list of effect colors as tinted image swatches, one per StripRGBColor, for the summary
 * row with id 9858.
 */
package com.velnovex.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

public class ScheduleSummaryEffectColorAdapter extends RecyclerView.Adapter<ScheduleSummaryEffectColorAdapter.ViewHolder> {

    private List<VelnovexSDK.StripRGBColor> stripRGBColors = new ArrayList<>();

    /**
     * Keeps the given list as is; a null list makes getItemCount throw.
     */
    public ScheduleSummaryEffectColorAdapter(List<VelnovexSDK.StripRGBColor> stripRGBColors){
        this.stripRGBColors = stripRGBColors;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder vh = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_schedule_summary_effect_color, parent, false));
        FontUtil.overrideFonts(parent.getContext(), vh.swatchImageView);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VelnovexSDK.StripRGBColor strip = stripRGBColors.get(position);
        // Alpha is forced to 255. Example: Red 255, Green 128, Blue 0 gives 0xFFFF8000, which
        // MULTIPLY applies to the swatch drawable's pixels.
        int color = Color.argb(255,strip.Red,strip.Green,strip.Blue);
        if (color == 0xffffffff) {
            holder.swatchImageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }else{
            holder.swatchImageView.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public int getItemCount() {
        return stripRGBColors.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        ImageView swatchImageView;
        public ViewHolder(View itemView) {
            super(itemView);
            // The inflated layout's root must itself be an ImageView, or this cast throws
            // ClassCastException.
            swatchImageView = (ImageView) itemView;
        }
    }
}
