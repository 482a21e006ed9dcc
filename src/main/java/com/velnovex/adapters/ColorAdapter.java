/*
 * Lists colour swatches and keeps a single tick on the selected one. In custom-colour mode it
 * lists the new-strip swatches, then twelve custom slots with colour indices 52 to 63, each filled
 * from the saved configuration or left empty as an "Add New Custom Color" placeholder. Otherwise
 * it lists only the strip swatches. Tapping a filled swatch moves the tick with payload updates to
 * the old and new rows. Tapping an empty slot, or the edit icon, passes the colour index to the
 * listener. selectItemIndex is a list position, and the constructor turns a colour index of 52 or
 * more into that position.
 */
package com.velnovex.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.models.CustomEffectColor;
import com.velnovex.data.models.Swatch;
import com.velnovex.models.SwatchItem;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorHolder> {

    private ArrayList<SwatchItem> swatches = new ArrayList<>();
    /**
     * A list position, not a colour index; it defaults to 0, the first swatch.
     */
    private int selectItemIndex = 0;
    private OnColorSelectionListener mListener;
    private boolean isNewStripEffectFromCustomColors;

    public ColorAdapter(boolean isNewStripEffectFromCustomColors) {
        this(isNewStripEffectFromCustomColors, 0);
    }

    public void setListener(OnColorSelectionListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Custom indices start at 52 but follow the new-strip swatches in the list; with 48 of those,
     * an index of 54 maps to position 2 + 48 = 50. The new-strip count is used in either mode.
     */
    public ColorAdapter(boolean isNewStripEffectFromCustomColors, int selectedItemIndex) {
        this.isNewStripEffectFromCustomColors = isNewStripEffectFromCustomColors;
        getEffectColorSwatches();

        if (selectedItemIndex >= 52) {
            this.selectItemIndex = (selectedItemIndex - 52) + SwatchManager.sharedManager().getStripNewCustomColorColorsAsSwatch().size();
        } else {
            this.selectItemIndex = selectedItemIndex;
        }
    }

    public void getEffectColorSwatches() /*list of swatches for the effect colors*/ {
        // Clearing first lets the list be rebuilt from scratch on each call without duplicating
        // entries.
        swatches.clear();
        if (isNewStripEffectFromCustomColors) {
            List<Swatch> colorSwatches = SwatchManager.sharedManager().getStripNewCustomColorColorsAsSwatch();

            for (int i = 0; i < colorSwatches.size(); i++) {

                int colorValue = colorSwatches.get(i).color;
                // The default name is the RGB text, so 0xFF8000 gives "Red:255 Green:128 Blue:0".
                String colorName = "Red:" + Color.red(colorValue) + " Green:" + Color.green(colorValue) + " Blue:" + Color.blue(colorValue);
                // Positions 42 to 45 get fixed names in place of the RGB text.
                if (i == 42) {
                    colorName = "OFF";
                } else if (i == 43) {
                    colorName = "Natural White";
                } else if (i == 44) {
                    colorName = "Cool White";
                } else if (i == 45) {
                    colorName = "Warm White";
                }
                swatches.add(new SwatchItem(false, i, colorSwatches.get(i), colorName));
            }

            List<CustomEffectColor> customColors = ConfigurationManager.sharedInstance().configuration.customEffectColors;

            // Exactly twelve custom entries are added in order; each takes the first saved colour
            // whose display order matches its colour index.
            for (int index = 0; index < 12; index++) {
                boolean found = false;
                int colorIndex = index + 52;
                for (CustomEffectColor color : customColors) {
                    if (color.getDisplayOrder() == colorIndex) {

                        int color_val = SwatchManager.sharedManager().parseColorString(color.getColor());
                        Swatch swat = new Swatch(color_val, 1f, 1f);
                        String colorName = "Red:" + Color.red(swat.color) + " Green:" + Color.green(swat.color) + " Blue:" + Color.blue(swat.color);
                        swatches.add(new SwatchItem(true, colorIndex, swat, colorName));
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // An unmatched slot has a null swatch and an empty name, which the holder
                    // shows as the add-new placeholder.
                    swatches.add(new SwatchItem(true, colorIndex, null, ""));
                }
            }
        } else {
            // In this mode each swatch's colour index equals its list position.
            List<Swatch> swatchList = SwatchManager.sharedManager().getStripColorsAsSwatch();

            for (int i = 0; i < swatchList.size(); i++) {
                Swatch swatch = swatchList.get(i);
                String colorName = "Red:" + Color.red(swatch.color) + " Green:" + Color.green(swatch.color) + " Blue:" + Color.blue(swatch.color);
                swatches.add(new SwatchItem(false, i, swatch, colorName));
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Returns null only when selectItemIndex is negative; otherwise it indexes the list directly.
     */
    public SwatchItem getSelectedSwatchItem() {
        if (selectItemIndex >= 0) {
            return swatches.get(selectItemIndex);
        } else {
            return null;
        }
    }

    @NonNull
    @Override
    public ColorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ColorHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_colors, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ColorHolder holder, int position) {
        holder.bindTo(swatches.get(position), position);
    }

    @Override
    public void onBindViewHolder(@NonNull ColorHolder holder, int position, @Nullable List<Object> payloads) {
        // Integer payloads come from the click handler and only refresh the tick and edit icon,
        // not the whole row.
        if (payloads != null && payloads.size() > 0 && payloads.get(0) instanceof Integer) {
            holder.updateSelection(swatches.get(position), position);
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        return swatches.size();
    }

    public class ColorHolder extends RecyclerView.ViewHolder {
        TextView tvColor;
        TextView tvIndex;
        ImageView ivColor, imgTick, imgEdit;

        public ColorHolder(View itemView) {
            super(itemView);
            ivColor = itemView.findViewById(R.id.img_color);
            imgTick = itemView.findViewById(R.id.img_tick);
            tvColor = itemView.findViewById(R.id.tv_color_name);
            tvIndex = itemView.findViewById(R.id.tv_index);
            imgEdit = itemView.findViewById(R.id.img_edit);

            imgEdit.setOnClickListener(v -> {
                // NO_POSITION means the row is no longer bound, so there is no swatch to read.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                if (mListener != null) {
                    mListener.onSelectCustomColor(swatches.get(getAdapterPosition()).getColorIndex());
                }
            });
            itemView.setOnClickListener(v -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                // An empty custom slot opens the editor through the listener instead of being
                // selected, so a tap never puts the tick on a null swatch.
                if (swatches.get(getAdapterPosition()).getSwatch() == null) {
                    if (mListener != null) {
                        mListener.onSelectCustomColor(swatches.get(getAdapterPosition()).getColorIndex());
                    }
                } else {
                    // The old row and then the new row are notified with Integer payloads; if they
                    // are the same row, it is just updated twice.
                    int unselectedPosition = selectItemIndex;
                    selectItemIndex = getAdapterPosition();
                    notifyItemChanged(unselectedPosition, unselectedPosition);
                    notifyItemChanged(selectItemIndex, selectItemIndex);
                }
            });
        }

        void bindTo(SwatchItem swatch, int position) {
            if (swatch.isCustomSwatch()) {
                // Custom swatches are numbered from C1, so colour index 52 shows "C1"; built-in
                // index 0 shows "1".
                tvIndex.setText("C" + (swatch.getColorIndex() + 1 - 52));
            } else {
                tvIndex.setText("" + (swatch.getColorIndex() + 1));
            }
            if (swatch.getSwatch() == null) {
                tvColor.setText("Add New Custom Color");

                // CLEAR with colour 0 blanks the image so the placeholder shows no colour.
                ivColor.setColorFilter(0, PorterDuff.Mode.CLEAR);
                tvIndex.setTextColor(ContextCompat.getColor(imgTick.getContext(), R.color.white));
                tvIndex.setBackgroundTintList(ContextCompat.getColorStateList(imgTick.getContext(), R.color.white));
                tvColor.setTextColor(ContextCompat.getColor(imgTick.getContext(), R.color.white));
            } else {
                ivColor.setColorFilter(swatch.getSwatch().color, PorterDuff.Mode.MULTIPLY);
                tvColor.setText(swatch.getColorName());
                int color = swatch.getSwatch().color;
                // The channels are scaled to 0 to 1 for UiUtils.isDarkFontWith, which picks black
                // or white text to contrast with the swatch.
                float r = Color.red(color) / 255f;
                float g = Color.green(color) / 255f;
                float b = Color.blue(color) / 255f;
                boolean isDarkFont = UiUtils.isDarkFontWith(r, g, b, 0);
                tvIndex.setTextColor(ContextCompat.getColor(imgTick.getContext(), isDarkFont ? R.color.black : R.color.white));
                tvIndex.setBackgroundTintList(ContextCompat.getColorStateList(imgTick.getContext(), isDarkFont ? R.color.black : R.color.white));

                tvColor.setTextColor(ContextCompat.getColor(imgTick.getContext(), isDarkFont ? R.color.black : R.color.white));
            }

            updateSelection(swatch, position);
        }

        /**
         * Used by both the full bind and the payload path; the edit icon shows only on filled
         * custom swatches and the tick only at the selected position.
         */
        void updateSelection(SwatchItem swatch, int position) {
            if (swatch.getSwatch() != null) {
                int color = swatch.getSwatch().color;
                float r = Color.red(color) / 255f;
                float g = Color.green(color) / 255f;
                float b = Color.blue(color) / 255f;
                boolean isDarkFont = UiUtils.isDarkFontWith(r, g, b, 0);

                if (swatch.isCustomSwatch()) {
                    imgEdit.setVisibility(View.VISIBLE);
                    imgEdit.setImageTintList(ContextCompat.getColorStateList(imgTick.getContext(), isDarkFont ? R.color.black : R.color.white));
                } else {
                    imgEdit.setVisibility(View.GONE);
                }

                if (selectItemIndex == position) {
                    imgTick.setVisibility(View.VISIBLE);
                    imgTick.setImageTintList(ContextCompat.getColorStateList(imgTick.getContext(), isDarkFont ? R.color.black : R.color.white));
                } else {
                    imgTick.setVisibility(View.GONE);
                }
            } else {
                imgEdit.setVisibility(View.GONE);
                imgTick.setVisibility(View.GONE);
            }
        }
    }

    public interface OnColorSelectionListener {
        /**
         * Receives the colour index (52 to 63 for custom slots), not the list position.
         */
        void onSelectCustomColor(int selectIndex);
    }
}
