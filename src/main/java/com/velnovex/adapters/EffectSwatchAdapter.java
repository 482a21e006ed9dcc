/*
 * Shows saved effect swatches as selectable rows, each with its title, effect name, speed on a
 * display-only seek bar and a nested list of color chips drawn by EffectColorsAdapter. The effect
 * is looked up by the swatch's effect id. Its colors come from the swatch's index list resolved
 * through SwatchManager, or, when that list is absent, from the swatch's own swatch list. When
 * neither gives colors, the effect's default swatches are shown where supported, and otherwise a
 * default-colors label. One selection index is shared by the row click handler that toggles it,
 * bindTo that highlights it, and the getters and deleteSwatch that read it.
 */
package com.velnovex.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.EffectSwatch;
import com.velnovex.data.models.Swatch;
import com.velnovex.utils.VelnovexUtils;

import java.util.ArrayList;
import java.util.List;

public class EffectSwatchAdapter extends RecyclerView.Adapter<EffectSwatchAdapter.EffectHolder> {


    private ArrayList<EffectSwatch> effectSwatches;
    private final boolean isStripPresent;
    /**
     * Index of the highlighted row, or -1 when nothing is selected; getSelectedEffectSwatch treats
     * -1 as no selection.
     */
    private int selectedPosition = -1;
    /**
     * Device list handed to BulbManager and VelnovexUtils when deciding how many strip colors to
     * show and whether default colors apply.
     */
    private List<Device> devices;


    /**
     * A null list is replaced with an empty one so getItemCount returns 0; a non-null list is kept
     * as the caller's own list, not copied, so deleteSwatch removes from that same list.
     */
    public EffectSwatchAdapter(ArrayList<EffectSwatch> effectSwatches, boolean isStripPresent, List<Device> devices) {
        if (effectSwatches == null) {
            effectSwatches = new ArrayList<>();
        }

        this.isStripPresent = isStripPresent;
        this.effectSwatches = effectSwatches;
        this.devices = devices;
    }

    /**
     * Removes the row at the current selection, tells the RecyclerView that only that row went
     * away, then clears the selection; it indexes the list with selectedPosition directly, so a
     * row must be selected when it is called.
     */
    public void deleteSwatch(){
        effectSwatches.remove(selectedPosition);
        notifyItemRemoved(selectedPosition);
        selectedPosition = -1;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Returns null while nothing is selected, otherwise the swatch at the selected row.
     */
    public EffectSwatch getSelectedEffectSwatch() {
        if (selectedPosition == -1) return null;
        else return effectSwatches.get(selectedPosition);
    }

    @Override
    public EffectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_effect_swatch, parent, false);
        return new EffectHolder(view);
    }

    @Override
    public void onBindViewHolder(EffectHolder holder, int position) {
        // Each bind logs the swatch's string form before bindTo fills the row.
        Log.i("EffectSwatch", "" + effectSwatches.get(position));
        holder.bindTo(position);
    }




    @Override
    public int getItemCount() {
        return effectSwatches.size();
    }

    public class EffectHolder extends RecyclerView.ViewHolder{

        private TextView tvTitle;
        private TextView tvEffectName;
        private TextView tvLength;
        private SeekBar sbSpeed;
        private RecyclerView rvColors;
        private FrameLayout flContainer;
        private TextView tvEffectLengthLbl;
        private TextView tvColorsDefault;
        private TextView tvEffectSpeed;

        /**
         * Looks up the row's views once per holder, so bindTo, which runs on every recycle, only
         * changes their contents.
         */
        @SuppressLint("ClickableViewAccessibility")
        public EffectHolder(View itemView) {
            super(itemView);

            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvEffectName = (TextView) itemView.findViewById(R.id.tv_effect_name);
            tvLength = (TextView) itemView.findViewById(R.id.tv_effect_length);
            sbSpeed = (SeekBar) itemView.findViewById(R.id.seek_bar);
            rvColors = (RecyclerView) itemView.findViewById(R.id.rv_colors);
            TextView tvColors = (TextView) itemView.findViewById(R.id.tv_colors);
            flContainer = (FrameLayout) itemView.findViewById(R.id.fl_container);
            tvEffectLengthLbl = (TextView) itemView.findViewById(R.id.tv_effect_length_lbl);
            tvColorsDefault = (TextView) itemView.findViewById(R.id.tv_colors_default);
            tvEffectSpeed = (TextView) itemView.findViewById(R.id.tv_effect_speed);

            // The seek bar only displays the stored speed, so it is disabled and the user cannot
            // drag it.
            sbSpeed.setEnabled(false);

            // Tapping the selected item deselects it, otherwise selects it
            flContainer.setOnClickListener((view)-> {
                // Clicking the already selected row sets the index back to -1; clicking any other
                // row moves the selection to it.
                if (selectedPosition == getAdapterPosition()) {
                    selectedPosition = -1;
                }else {
                    selectedPosition = getAdapterPosition();
                }
                // Rebinding every row is what clears the old highlight and draws the new one,
                // since bindTo sets each row's background from selectedPosition.
                notifyDataSetChanged();
            });

            // The nested color list is only for display, so it is disabled and kept from taking
            // focus.
            rvColors.setEnabled(false);
            rvColors.setFocusable(false);
        }

        /**
         * Every path sets the visibility of each view it toggles and the row background, because a
         * recycled holder would otherwise keep the previous row's state.
         */
        public void bindTo(int position) {
            EffectSwatch es = effectSwatches.get(position);
            tvTitle.setText(es.getName());
            tvEffectName.setText(es.getEffectName());
            sbSpeed.setProgress(es.getSpeedMs());

            // The code allows for a null effect and checks for it before each of its own calls on
            // it.
            Effect effect = ServerEffectManager.sharedInstance().getEffectForIndex(es.getEffectId());

            // A fresh colors adapter is made on each bind, filled by whichever branch below
            // applies and attached only where colors are shown.
            EffectColorsAdapter colorsAdapter = new EffectColorsAdapter(rvColors.getContext(), effect, 1);
            List<Integer> indexList = es.getSwatchIndexList();
            // A non-empty index list takes precedence; the swatch's stored list is read only when
            // the index list is null or empty.
            if (indexList != null && indexList.size() > 0) {
                List<Swatch> swatches = new ArrayList<>();
                if (es.isCustomColorSwatch()) {
                    swatches.addAll(SwatchManager.sharedManager().getStripSwatchListNewCustomColorFromIndexes(indexList));
                } else {
                    swatches.addAll(SwatchManager.sharedManager().getStripSwatchListFromIndexes(indexList));
                }
                // Strips without the new effect format show at most four colors
                if (effect != null && effect.isStripEffect() && isStripPresent) {
                    // Example: a strip effect with six colors, with a strip present whose devices
                    // lack the new format, shows only the first four; with the new format, or for
                    // a non-strip effect, all six are shown.
                    if (!BulbManager.sharedInstance().isNewStripEffectFormatSupported(devices)) {
                        if (swatches.size() > 4) {
                            colorsAdapter.setData(swatches.subList(0, 4));
                        } else {
                            colorsAdapter.setData(swatches);
                        }
                    } else {
                        colorsAdapter.setData(swatches);
                    }
                } else {
                    colorsAdapter.setData(swatches);
                }
                // Indexes that resolve to no swatches fall back to the same default handling as a
                // swatch with no colors at all.
                if (swatches.isEmpty()) {

                    if (effect != null && VelnovexUtils.isEffectDefaultColorSupported(effect, devices)) {
                        int effectIndex = ServerEffectManager.sharedInstance().getIndexForEffect(effect);

                        // A strip effect uses its own index; any other effect uses the index
                        // ServerEffectManager reports for it.
                        effectIndex = effect.isStripEffect() ? effect.getIndex(): effectIndex;

                        // The strip default set is requested when the effect is a strip effect or
                        // when a strip is present.
                        List<Swatch> swatchesDefault = SwatchManager.sharedManager().getDefaultSwatchesForEffect(effect.isStripEffect() || isStripPresent, effectIndex);
                        colorsAdapter.setData(swatchesDefault);

                        rvColors.setAdapter(colorsAdapter);
                        rvColors.setVisibility(View.VISIBLE);
                        tvColorsDefault.setVisibility(View.GONE);
                    } else {
                        tvColorsDefault.setVisibility(View.VISIBLE);
                        rvColors.setVisibility(View.GONE);
                    }

                } else {
                    rvColors.setVisibility(View.VISIBLE);
                    rvColors.setAdapter(colorsAdapter);
                    tvColorsDefault.setVisibility(View.GONE);
                }
            } else {
                List<Swatch> swatchList = es.getSwatchList();
                if (swatchList != null && !swatchList.isEmpty()) {
                    tvColorsDefault.setVisibility(View.GONE);
                    rvColors.setVisibility(View.VISIBLE);
                    // Same four-color limit as above, applied to the swatch's stored list.
                    if (effect != null && effect.isStripEffect() && isStripPresent) {
                        if (!BulbManager.sharedInstance().isNewStripEffectFormatSupported(devices)) {
                            if (swatchList.size() > 4) {
                                colorsAdapter.setData(swatchList.subList(0, 4));
                            } else {
                                colorsAdapter.setData(swatchList);
                            }
                        } else {
                            colorsAdapter.setData(swatchList);
                        }
                    } else {
                        colorsAdapter.setData(swatchList);
                    }
                    rvColors.setAdapter(colorsAdapter);
                } else {
                    // Same default fallback as for indexes that resolve to nothing.
                    if (effect != null && VelnovexUtils.isEffectDefaultColorSupported(effect, devices)){
                        int effectIndex = ServerEffectManager.sharedInstance().getIndexForEffect(effect);
                        effectIndex = effect.isStripEffect() ? effect.getIndex(): effectIndex;
                        List<Swatch> swatches = SwatchManager.sharedManager().getDefaultSwatchesForEffect(effect.isStripEffect() || isStripPresent, effectIndex);
                        colorsAdapter.setData(swatches);
                        rvColors.setAdapter(colorsAdapter);
                        rvColors.setVisibility(View.VISIBLE);
                        tvColorsDefault.setVisibility(View.GONE);
                    } else {
                        tvColorsDefault.setVisibility(View.VISIBLE);
                        rvColors.setVisibility(View.GONE);
                    }

                }
            }
            // Effect 180 shows a segment length instead of a speed
            if (effect != null && effect.getIndex() == 180) {
                tvLength.setVisibility(View.VISIBLE);
                tvEffectLengthLbl.setVisibility(View.VISIBLE);
                tvLength.setText("" + es.getSegmentLength());
                sbSpeed.setVisibility(View.GONE);
                tvEffectSpeed.setVisibility(View.GONE);
            } else {
                tvEffectLengthLbl.setVisibility(View.GONE);
                tvLength.setVisibility(View.GONE);
                sbSpeed.setVisibility(View.VISIBLE);
                tvEffectSpeed.setVisibility(View.VISIBLE);
            }

            // Only the selected row is highlighted; every other row is set transparent so a
            // recycled holder drops an old highlight.
            if (position == selectedPosition) {
                flContainer.setBackgroundResource(R.drawable.btn_gray);
            } else {
                flContainer.setBackgroundResource(android.R.color.transparent);
            }
        }
    }
}
