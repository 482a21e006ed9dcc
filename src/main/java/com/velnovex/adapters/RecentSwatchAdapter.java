/*
 * Shows a strip of colour swatches: four fixed defaults (white, green, blue and red), followed by
 * the caller's recent swatches. Adapter positions 0 to 3 are built fresh on each bind. Position p
 * from 4 on reads recent index p - 4, so adding, removing and counting all apply that offset of
 * four. Each holder gets its swatch and the click listener at bind time. It reports taps, and long
 * presses when deletion is enabled, with the adapter position.
 */
package com.velnovex.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.Swatch;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class RecentSwatchAdapter extends RecyclerView.Adapter<RecentSwatchAdapter.ViewHolder> {

    private List<Swatch> mRecentSwatches = new ArrayList<>();

    private ViewHolder.SwatchClickedListener mSwatchClickedListener;
    private boolean mIsDeleteEnabled = false;

    public RecentSwatchAdapter(List<Swatch> mRecentSwatches){
        // Keeps the caller's list itself, not a copy, so addSwatch and removeSwatch change that
        // list too.
        this.mRecentSwatches = mRecentSwatches;
    }

    public RecentSwatchAdapter(List<Swatch> mRecentSwatches, boolean isDeleteEnabled){
        this.mIsDeleteEnabled = isDeleteEnabled;
        this.mRecentSwatches = mRecentSwatches;
    }

    public List<Swatch> getSwatchesList(){
        return mRecentSwatches;
    }

    public void setOnSwatchClickedListener(ViewHolder.SwatchClickedListener listener) {
        mSwatchClickedListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_swatch, parent, false);
        FontUtil.overrideFonts(parent.getContext(), view);

        return new ViewHolder(view, mIsDeleteEnabled);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The first four positions are fixed default swatches, recent ones follow.
        Swatch model;
        switch (position) {
            case 0:
                model = new Swatch(Color.WHITE, 100f, 100f);
                break;
            case 1:
                model = new Swatch(Color.GREEN, 100f, 100f);
                break;
            case 2:
                model = new Swatch(Color.BLUE, 100f, 100f);
                break;
            case 3:
                model = new Swatch(Color.RED, 100f, 100f);
                break;
            default:
                // Example: position 6 reads mRecentSwatches.get(2).
                model = mRecentSwatches.get(position-4);
                break;
        }

        holder.item = model;
        holder.listener = mSwatchClickedListener;

        // White, and any swatch whose four channel values are all zero, is tinted by multiplying
        // with its plain colour. Otherwise the channel values are turned into a display colour
        // drawn over the image with SRC_ATOP.
        if (model.color == Color.WHITE) {
            holder.swatchImageView.setColorFilter(model.color, PorterDuff.Mode.MULTIPLY);
        } else if (model.colorBlue == 0 && model.colorGreen == 0 && model.colorRed == 0 && model.colorWhite == 0) {
            holder.swatchImageView.setColorFilter(model.color, PorterDuff.Mode.MULTIPLY);
        } else {
            holder.swatchImageView.setColorFilter(UiUtils.getBgColorFromVelnovexColor(new ILColor(model.colorRed, model.colorGreen, model.colorBlue, model.colorWhite)), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public int getItemCount() {
        // Four defaults plus the recents, so an empty list still shows four swatches.
        return mRecentSwatches.size()+4;
    }

    public void addSwatch(int color, float brightness, float saturation){
        mRecentSwatches.add(new Swatch(color, brightness, saturation));
        // The new swatch is appended, so it sits at the last adapter position: with two recents
        // already present it lands at 6.
        notifyItemInserted(getItemCount() - 1);
    }

    public void addSwatch(ILColor ilColor, float brightness, float saturation){
        // Keeps the separate red, green, blue and white channels too, so onBindViewHolder can tint
        // from them when any of them is nonzero.
        mRecentSwatches.add(new Swatch(ilColor.getColor(), ilColor.red, ilColor.green, ilColor.blue, ilColor.white, brightness, saturation));
        notifyItemInserted(getItemCount() - 1);
    }

    public void removeSwatch(int position){
        // Converts the adapter position back to a list index: position 5 removes index 1. The
        // fixed positions 0 to 3 and out-of-range values are ignored.
        int toRemovePos = position - 4;
        if(toRemovePos >= 0 && toRemovePos < mRecentSwatches.size()) {
            mRecentSwatches.remove(toRemovePos);
            notifyItemRemoved(position);
        }
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView swatchImageView;
        Swatch item;
        SwatchClickedListener listener;

        public ViewHolder(View itemView, boolean isDeleteEnabled) {
            super(itemView);
            swatchImageView = (ImageView) itemView;
            swatchImageView.setOnClickListener(this);

            // Returns true in every case, so a long press is consumed even when deletion is off
            // and does not also fire a click.
            swatchImageView.setOnLongClickListener(v -> {
                if(isDeleteEnabled){
                    listener.onSwatchDelete(item, getAdapterPosition());
                }
                return true;
            });
        }

        @Override
        public void onClick(final View view) {
            if (listener != null) {
                // Skips taps that arrive while the row has no adapter position, such as during
                // removal.
                if (RecyclerView.NO_POSITION == getAdapterPosition()) return;
                listener.onSwatchClick(item, getAdapterPosition());
            }
        }

        /**
         * Both callbacks receive adapter positions, which count the four defaults, so removeSwatch
         * can take them as they are.
         */
        public interface SwatchClickedListener {
            void onSwatchClick(Swatch swatch, int position);
            void onSwatchDelete(Swatch swatch, int position);
        }
    }
}
