/*
 * Shows twelve custom color slots in a RecyclerView, each either an empty add row or a filled row
 * showing its color and an RGB caption. fetchCustomColors builds the slot list from the saved
 * configuration. The selected index is shared by the adapter and both holder types: it decides
 * which row is highlighted and which slot updateColor and getSelectedColor touch. Clicking an
 * empty row fills it with blue and selects it, clicking a filled row selects it, and the delete
 * icon hands the item to the listener. The view type depends on whether a slot has a swatch, so
 * filling a slot changes which holder draws it.
 */
package com.velnovex.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.models.CustomEffectColor;
import com.velnovex.data.models.Swatch;
import com.velnovex.models.SwatchItem;
import com.velnovex.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomColorEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds twelve items once fetchCustomColors has run, one per slot index 0–11 in slot order, so
     * a list position equals its slot index.
     */
    private List<SwatchItem> mCustomColorList = new ArrayList<>();
    /**
     * Slot index of the highlighted row; updateColor and getSelectedColor read the list at this
     * index.
     */
    private int mSelectedPosition;
    private OnCustomColorEditListener mListener;

    public CustomColorEditAdapter(int selectedPosition) {
        // A position of 52 or more is shifted down by 52, so 53 becomes slot 1; smaller values are
        // kept as they are.
        if (selectedPosition >= 52)
            mSelectedPosition = selectedPosition - 52;
        else
            mSelectedPosition = selectedPosition;

        // Runs after the selection is set because fetchCustomColors gives the selected empty slot
        // a blue placeholder swatch.
        fetchCustomColors();
    }

    public void setListener(OnCustomColorEditListener listener) {
        mListener = listener;
    }

    public interface OnCustomColorEditListener {
        void onSelectedItemChanged();

        void onDelete(SwatchItem item);
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * Rebuilds the list from scratch. Slot i takes the first saved color whose display order is i
     * + 52, so display order 55 fills slot 3. An unfilled slot gets a blue swatch if it is the
     * selected one; otherwise it gets a null swatch, which makes it an add row.
     */
    public void fetchCustomColors() {
        mCustomColorList.clear();

        List<CustomEffectColor> customColors = ConfigurationManager.sharedInstance().configuration.customEffectColors;

        for (int i = 0; i < 12; i++) {
            boolean isAddedCustomColor = false;

            for (CustomEffectColor customEffectColor: customColors) {
                if(customEffectColor.getDisplayOrder() == i + 52) {
                    isAddedCustomColor = true;

                    // The saved color string is turned into an int by SwatchManager and captioned
                    // as "(r, g, b)"; pure red gives "(255, 0, 0)".
                    int colorValue = SwatchManager.sharedManager().parseColorString(customEffectColor.getColor());
                    Swatch swatch = new Swatch(colorValue, 1f, 1f);

                    String colorTitle = "(" + Color.red(swatch.color) + ", " + Color.green(swatch.color) + ", " + Color.blue(swatch.color) + ")";
                    SwatchItem item = new SwatchItem(true, i, swatch, colorTitle);

                    mCustomColorList.add(item);

                    // When several saved colors share a display order, only the first one is used.
                    break;
                }
            }

            if  (!isAddedCustomColor) {
                if (i == mSelectedPosition) {
                    Swatch swatch = new Swatch(Color.BLUE, 1f, 1f);
                    String colorTitle = "(" + Color.red(swatch.color) + ", " + Color.green(swatch.color) + ", " + Color.blue(swatch.color) + ")";
                    SwatchItem item = new SwatchItem(true, i, swatch, colorTitle);

                    mCustomColorList.add(item);
                } else {
                    SwatchItem item = new SwatchItem(true, i, null, "");
                    mCustomColorList.add(item);
                }
            }
        }

        // Redraws every row because any slot may have changed type.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        SwatchItem item = mCustomColorList.get(position);

        if (item.getSwatch() == null)
            return 0;

        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new CustomColorEditHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_custom_color_edit, parent, false));
        } else {
            return new CustomColorAddHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_custom_color_add, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder class, not the view type, picks the binding path; both paths read the item at
        // the same position.
        if (holder instanceof CustomColorEditHolder) {
            CustomColorEditHolder editHolder = (CustomColorEditHolder) holder;
            SwatchItem item = mCustomColorList.get(position);

            editHolder.bindTo(item, position);
        } else if (holder instanceof CustomColorAddHolder) {
            CustomColorAddHolder addHolder = (CustomColorAddHolder) holder;
            SwatchItem item = mCustomColorList.get(position);

            addHolder.bindTo(item, position);
        }
    }

    @Override
    public int getItemCount() {
        return mCustomColorList.size();
    }

    /**
     * Replaces the selected slot's swatch and caption and redraws only that row; 0xFF00FF00
     * becomes "(0, 255, 0)". An add row at that slot becomes an edit row because its swatch is no
     * longer null.
     */
    public void updateColor(int color) {
        SwatchItem item = mCustomColorList.get(mSelectedPosition);
        item.setSwatch(new Swatch(color, 1f, 1f));
        item.setColorName("(" + Color.red(color) + ", " + Color.green(color) + ", " + Color.blue(color) + ")");

        notifyItemChanged(mSelectedPosition);
    }

    /**
     * Returns the adapter's own list field, so changes the caller makes to it show up in the
     * adapter.
     */
    public List<SwatchItem> getCustomSwatches() {
        return mCustomColorList;
    }

    /**
     * Finds the row with indexOf and redraws it; an item that is not in the list gives -1 and
     * nothing happens. The list itself is not modified here.
     */
    public void deleteItem(SwatchItem item) {
        int position = mCustomColorList.indexOf(item);

        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    // Retrieve Selected Color
    public int getSelectedColor() {
        // A selected slot with no swatch reports blue, the same placeholder a click on an empty
        // row gives.
        SwatchItem item = mCustomColorList.get(mSelectedPosition);
        return item.getSwatch() ==  null ? Color.BLUE : item.getSwatch().color;
    }

    /**
     * Add row: a click fills its slot with a blue swatch and selects it.
     */
    public class CustomColorAddHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_index)
        TextView tvIndex;

        public CustomColorAddHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);

            itemView.setOnClickListener(view -> {
                // NO_POSITION means the holder is not tied to a current row, so the click is
                // ignored.
                if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;

                mSelectedPosition = getAdapterPosition();

                SwatchItem item = mCustomColorList.get(mSelectedPosition);
                Swatch swatch = new Swatch(Color.BLUE, 1f, 1f);
                item.setSwatch(swatch);

                String colorTitle = "(" + Color.red(swatch.color) + ", " + Color.green(swatch.color) + ", " + Color.blue(swatch.color) + ")";
                item.setColorName(colorTitle);

                // A full refresh is needed: the old selection loses its highlight and the clicked
                // row changes from add type to edit type.
                notifyDataSetChanged();

                mListener.onSelectedItemChanged();
            });
        }

        /**
         * Highlights the row when it is the selection and labels it "C" plus the slot index plus
         * one, so slot 0 shows C1.
         */
        private void bindTo(SwatchItem item, int position) {
            if (position == mSelectedPosition) {
                itemView.setBackgroundResource(R.drawable.bg_custom_color_selected);
            } else {
                itemView.setBackgroundResource(android.R.color.transparent);
            }

            tvIndex.setText("C" + (item.getColorIndex() + 1));

            if (position == mSelectedPosition) {
                itemView.setBackgroundResource(R.drawable.bg_custom_color_selected);
            } else {
                itemView.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    public class CustomColorEditHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.img_color)
        ImageView ivColor;

        @BindView(R.id.img_delete)
        ImageView imgDelete;

        @BindView(R.id.tv_color_value)
        TextView tvColor;

        @BindView(R.id.tv_color_label)
        TextView tvColorLabel;

        @BindView(R.id.tv_index)
        TextView tvIndex;

        public CustomColorEditHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);

            itemView.setOnClickListener(view -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;

                // Only the selection changes; the full refresh moves the highlight from the old
                // row to this one.
                mSelectedPosition = getAdapterPosition();
                notifyDataSetChanged();

                mListener.onSelectedItemChanged();
            });

            imgDelete.setOnClickListener(view -> {
                if (getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;

                // The item is only handed to the listener; this holder neither removes it nor
                // changes the selection.
                SwatchItem item = mCustomColorList.get(getAdapterPosition());
                mListener.onDelete(item);
            });
        }

        /**
         * Uses the same highlight and C-label rules as the add row, then draws the swatch color.
         */
        public void bindTo(SwatchItem item, int position) {
            if (position == mSelectedPosition) {
                itemView.setBackgroundResource(R.drawable.bg_custom_color_selected);
            } else {
                itemView.setBackgroundResource(android.R.color.transparent);
            }

            tvIndex.setText("C" + (item.getColorIndex() + 1));

            updateColor(item);
        }

        public void updateColor(SwatchItem item) {
            // Needs a non-null swatch, which the view-type split guarantees for rows bound here.
            int color = item.getSwatch().color;

            tvColor.setText(item.getColorName());

            // MULTIPLY tints the color image by the swatch color.
            ivColor.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            int textColor;

            // The channels are scaled to 0–1 (255 becomes 1.0) for UiUtils.isDarkFontWith. When it
            // returns true, the index, both labels and the delete icon are drawn in black;
            // otherwise they are drawn in white.
            if (UiUtils.isDarkFontWith((float) Color.red(color) / 255f, (float) Color.green(color) / 255f, (float) Color.blue(color) / 255f, 0f))
                textColor = R.color.black;
            else
                textColor = R.color.white;

            tvIndex.setTextColor(ContextCompat.getColor(tvIndex.getContext(), textColor));
            tvIndex.setBackgroundTintList(ContextCompat.getColorStateList(tvIndex.getContext(), textColor));
            tvColor.setTextColor(ContextCompat.getColor(tvIndex.getContext(), textColor));
            tvColorLabel.setTextColor(ContextCompat.getColor(tvIndex.getContext(), textColor));
            imgDelete.setImageTintList(ContextCompat.getColorStateList(tvIndex.getContext(), textColor));
        }
    }
}
