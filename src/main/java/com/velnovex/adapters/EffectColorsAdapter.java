/*
 * Shows an effect's colour swatches as tappable dots, optionally followed by a plus button for
 * adding a colour. Swatches arrive through setData, which wraps plain Swatch objects into
 * SwatchItems, or through setSwatchItems. Both methods replace the list, and in the default swatch
 * type with the old effect format they keep only the first four. getItemCount decides whether a
 * trailing plus slot exists, and onBindViewHolder treats the position just past the last swatch as
 * that slot. Taps reach the SwatchClickedListener as onAddClick or onSwatchClick, while swatch
 * type 1 draws smaller dots that get no swatch handler at bind time.
 */
package com.velnovex.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.Swatch;
import com.velnovex.models.SwatchItem;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class EffectColorsAdapter extends RecyclerView.Adapter<EffectColorsAdapter.ViewHolder> {

    private SwatchClickedListener mSwatchClickedListener;
    private List<SwatchItem> mRecentSwatches = new ArrayList<>();
    /**
     * Type 0 is the default layout, with the plus button and a size cap. Type 1 is a compact
     * layout with no swatch taps. Any non-zero type shows exactly the stored swatches.
     */
    private int swatchType = 0;
    private final Effect mEffect;
    /**
     * Set only by the second constructor. When true, the cap rises from four to eight swatches,
     * and setData and setSwatchItems stop trimming the list.
     */
    private boolean isNewEffectFormatSupported;

    /**
     * Leaves isNewEffectFormatSupported false, so type 0 lists are trimmed to four swatches.
     */
    public EffectColorsAdapter(Context context, Effect effect, int swatchType) {
        this.mEffect = effect;
        this.swatchType = swatchType;
    }

    /**
     * Leaves swatchType at 0, so this adapter always shows the plus slot while it is below the
     * cap.
     */
    public EffectColorsAdapter(Context context, Effect mWrapperEffect, boolean isNewEffectFormatSupported) {
        this.mEffect = mWrapperEffect;
        this.isNewEffectFormatSupported = isNewEffectFormatSupported;
    }


    public int getSwatchType() {
        return swatchType;
    }

    public void setSwatchType(int swatchType) {
        this.swatchType = swatchType;
    }

    /**
     * A null list is ignored and the current items stay. Each swatch is wrapped as a SwatchItem
     * built from false, 0 and an empty string. For example, six swatches in type 0 with the old
     * format keep only the first four.
     */
    public void setData(List<Swatch> swatches) {

        if (swatches == null) {
            return;
        }

        mRecentSwatches.clear();

        if ((swatchType == 0 && isNewEffectFormatSupported == false)
                && swatches.size() > 4) {

            mRecentSwatches.addAll(swatches.subList(0, 4)
                    .stream().map(swatch -> new SwatchItem(false, 0, swatch, "")).collect(Collectors.toList()));
        } else {
            mRecentSwatches.addAll(swatches.stream().map(swatch -> new SwatchItem(false, 0, swatch, "")).collect(Collectors.toList()));
        }

        notifyDataSetChanged();
    }

    /**
     * Same trimming rule as setData, but it takes items that are already built. The elements are
     * copied into the adapter's own list; the caller's list object is not kept.
     */
    public void setSwatchItems(List<SwatchItem> swatches) {

        if (swatches == null) {
            return;
        }

        mRecentSwatches.clear();

        if (swatchType == 0 && !isNewEffectFormatSupported && swatches.size() > 4) {
            mRecentSwatches.addAll(swatches.subList(0, 4));
        } else {
            mRecentSwatches.addAll(swatches);
        }

        notifyDataSetChanged();
    }

    public void setOnSwatchClickedListener(SwatchClickedListener onSwatchClickedListener) {
        this.mSwatchClickedListener = onSwatchClickedListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View listView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_swatch_effect_details, parent, false);
        FontUtil.overrideFonts(parent.getContext(), listView);
        return new ViewHolder(listView);
    }


    @Override
    public void onBindViewHolder(EffectColorsAdapter.ViewHolder holder, int position) {

        // The listener is copied onto the holder at bind time. A listener set after binding
        // therefore reaches a row only once that row is rebound.
        holder.listener = mSwatchClickedListener;

        //+ Button:
        if ((mRecentSwatches.size() == 0) || ((position == mRecentSwatches.size()))) {

            holder.swatchImageView.setImageResource(R.drawable.plus_icon);
            holder.llRootSwatch.setBackground(null);
            // The filter is cleared because a recycled holder may still carry a previous swatch's
            // colour tint.
            holder.swatchImageView.clearColorFilter();

            holder.swatchImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (RecyclerView.NO_POSITION == holder.getAdapterPosition()) return;

                    if (holder.listener != null) {
                        holder.listener.onAddClick();
                    }

                    //safeguard double click
                    v.setEnabled(false);
                    // Re-enabling the view after 300 ms ignores any second tap within that window.
                    v.postDelayed(() -> v.setEnabled(true), 300);
                }
            });

        } else {
            //Else 'Dot' Swatch Button:
            Swatch item = mRecentSwatches.get(position).getSwatch();
            holder.item = item;

            holder.swatchImageView.setImageResource(R.drawable.swatch_background);
            // MULTIPLY tints the swatch background drawable with the swatch's own colour.
            holder.swatchImageView.setColorFilter(item.color, android.graphics.PorterDuff.Mode.MULTIPLY);
            holder.llRootSwatch.setBackgroundResource(R.drawable.drawable_white_border_circle);


            // Type 1 dots get no tap handler here, so they only display the colour.
            if (swatchType != 1) {

                holder.swatchImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (RecyclerView.NO_POSITION == holder.getAdapterPosition()) return;

                        if (holder.listener != null) {
                            // The position is read at click time rather than captured at bind, so
                            // it matches the row's current place in the list.
                            holder.listener.onSwatchClick(item, holder.getAdapterPosition());
                        }

                        //safeguard double click
                        v.setEnabled(false);
                        v.postDelayed(() -> v.setEnabled(true), 300);
                    }
                });

            }
        }
    }

    /**
     * In type 0 the count is the number of swatches plus one for the plus slot while below the
     * cap. With the old format, three swatches give 4 and four give 4. With the new format, seven
     * give 8 and eight give 8. A strip candle light effect always reports 1, which shows the first
     * swatch, or the plus button when there is none.
     */
    @Override
    public int getItemCount() {

        // New effect format allows up to 8 items instead of 4.
        int numberOfSwatches = 4;

        if (isNewEffectFormatSupported) {
            numberOfSwatches = 8;
        }

        if (swatchType != 0) {
            return mRecentSwatches.size();
        }

        /* Candle light effect just shows a single swatch. */
        if (mEffect != null && mEffect.isStripCandleLightEffect()) {
            return 1;
        }

        return mRecentSwatches.size() < numberOfSwatches ? mRecentSwatches.size() + 1 : mRecentSwatches.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView swatchImageView;
        Swatch item;
        SwatchClickedListener listener;

        LinearLayout llRootSwatch;

        public ViewHolder(View itemView) {
            super(itemView);
            swatchImageView = (ImageView) itemView.findViewById(R.id.iv_swatch);
            llRootSwatch = itemView.findViewById(R.id.ll_root_swatch);
            swatchImageView.setOnClickListener(this);

            // Type 1 shrinks the dot to 26 dp with 2 dp margins and gives the row 4 dp margins.
            // The type is read only once, here, so changing it later does not resize holders that
            // already exist.
            if (swatchType == 1) {

                int margin = (int) UiUtils.dpToPix(4f, llRootSwatch.getContext());

                int widthHeight = (int) UiUtils.dpToPix(26f, llRootSwatch.getContext());

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthHeight, widthHeight);

                int marginLayout = (int) UiUtils.dpToPix(2f, llRootSwatch.getContext());

                layoutParams.setMargins(marginLayout, marginLayout, marginLayout, marginLayout);

                swatchImageView.setLayoutParams(layoutParams);

                RecyclerView.LayoutParams recyclerViewLayoutParams = ((RecyclerView.LayoutParams) llRootSwatch.getLayoutParams());

                recyclerViewLayoutParams.setMargins(margin, margin, margin, margin);

            }
        }

        /**
         * Installed by the constructor as the dot's first click handler. onBindViewHolder replaces
         * it for the plus slot and for swatches outside type 1.
         */
        @Override
        public void onClick(View v) {

        }

    }

    /**
     * Get the items from adapter.
     *
     * @return the list of items in the adapter.
     */
    public List<SwatchItem> getItems() {
        // Returns the adapter's live list, so changes the caller makes show up after the next
        // notify call.
        return mRecentSwatches;
    }

    public interface SwatchClickedListener {
        void onAddClick();

        void onSwatchClick(Swatch swatch, int position);
    }
}
