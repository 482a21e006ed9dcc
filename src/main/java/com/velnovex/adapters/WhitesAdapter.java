/*
 * Shows a list of white color presets in which one row at a time can be selected; the selected row
 * enlarges and shows a brightness percentage with arrow buttons. Tapping a row runs through
 * onClick, which marks that item, records its color and sends the color with the current
 * brightness either to the wrapper or, when no wrapper is set, to BulbManager for all groups.
 * Holding an arrow steps the brightness repeatedly through the ViewHolder's touch handling, and
 * releasing it sends the new value. The brightness is a single adapter-wide field shared by every
 * row, not a per-item value.
 */
package com.velnovex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.models.ILColor;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.utils.FontUtil;

import java.util.List;

public class WhitesAdapter extends RecyclerView.Adapter<WhitesAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Held by reference, so the isClicked and animate flags written in onClick change the caller's
     * items.
     */
    private List<Item> mWhitesList;
    private ILColor mCurrentColor;
    /**
     * Lift applied to the selected row; zero means not loaded yet, and onCreateViewHolder fills it
     * from the general_margin dimension.
     */
    private int elevation;
    /**
     * Index of the last tapped row, or -1 before any tap.
     */
    private int mSelectedPosition = -1;
    private int mNormalHeight;
    /**
     * Percentage from 1 to 100 shared by all rows; -1 means unset and is turned into 100 on the
     * first bind.
     */
    private int brightness = -1;

    private VelnovexWrapper mWrapper;

    public static class Item {
        public CharSequence title;
        public ILColor color;
        public boolean animate;
        /**
         * Drives the expanded look in onBindViewHolder; onClick keeps at most one item set.
         */
        public boolean isClicked = false;

        public Item(CharSequence title, ILColor color) {
            this.title = title;
            this.color = color;
        }
    }

    public ILColor getmCurrentColor() {
        return mCurrentColor;
    }

    public int getBrightness() {
        return brightness;
    }

    public WhitesAdapter(Context context, List<Item> list, VelnovexWrapper velnovexWrapper) {
        mWhitesList = list;
        // Starting row height; setmRowHeight can only raise it.
        mNormalHeight = context.getResources().getDimensionPixelSize(R.dimen.button_min_height);
        mWrapper = velnovexWrapper;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_listitem_whites, parent, false);

        // Read once, from the first inflated view, and reused for every later row.
        if (elevation == 0)
            elevation = (int) layoutView.getResources().getDimension(R.dimen.general_margin);

        FontUtil.overrideFonts(parent.getContext(), layoutView);

        return new ViewHolder(layoutView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.item = mWhitesList.get(position);
        viewHolder.wrapper = mWrapper;
        // On the first bind the -1 marker becomes 100, so a fresh list shows 100%.
        brightness = brightness == -1 ? 100 : brightness;
        viewHolder.brightnessValueTextView.setText(String.valueOf(brightness));
        viewHolder.titleTextView.setText(viewHolder.item.title);
        // Every row gets the same height so setmRowHeight can resize them all by rebinding.
        viewHolder.rootView.getLayoutParams().height = mNormalHeight;
        viewHolder.rootView.setOnClickListener(this);

        if (viewHolder.item.isClicked) {
            viewHolder.rootView.setBackgroundResource(R.drawable.bg_whites_listitem_focused);
            viewHolder.titleTextView.setVisibility(View.INVISIBLE);
            viewHolder.brightnessTextView.setVisibility(View.VISIBLE);
            viewHolder.brightnessValueTextView.setVisibility(View.VISIBLE);
            viewHolder.increaseButton.setVisibility(View.VISIBLE);
            viewHolder.decreaseButton.setVisibility(View.VISIBLE);
            viewHolder.percentSignTextView.setVisibility(View.VISIBLE);
            // Stretches the selected row more vertically than horizontally to make room for the
            // brightness controls.
            ViewCompat.setScaleX(viewHolder.itemView, 1.05f);
            ViewCompat.setScaleY(viewHolder.itemView, 1.3f);
            ViewCompat.setElevation(viewHolder.itemView, elevation);
        } else {
            // Recycled views may come from a selected row, so the scale and elevation are reset
            // explicitly.
            ViewCompat.setScaleX(viewHolder.itemView, 1f);
            ViewCompat.setScaleY(viewHolder.itemView, 1f);
            ViewCompat.setElevation(viewHolder.itemView, 0f);
            viewHolder.rootView.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.titleTextView.setVisibility(View.VISIBLE);
            viewHolder.brightnessTextView.setVisibility(View.INVISIBLE);
            viewHolder.brightnessValueTextView.setVisibility(View.INVISIBLE);
            viewHolder.increaseButton.setVisibility(View.INVISIBLE);
            viewHolder.decreaseButton.setVisibility(View.INVISIBLE);
            viewHolder.percentSignTextView.setVisibility(View.INVISIBLE);
            viewHolder.rootView.setScaleX(1);
            viewHolder.rootView.setScaleY(1);
        }

        // onClick reads this tag back as the row index, so it must be refreshed on every bind.
        viewHolder.rootView.setTag(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for the selected row and the row just before it, otherwise 1; with row 3
        // selected, rows 2 and 3 get 0.
        return (position == mSelectedPosition || position + 1 == mSelectedPosition) ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return mWhitesList.size();
    }

    @Override
    public void onClick(View view) {
        // Relies on the Integer tag stored in onBindViewHolder.
        int position = (int) view.getTag();
        // Walks the whole list so that only the tapped item stays clicked.
        for (int i = 0; i < mWhitesList.size(); i++) {
            Item item = mWhitesList.get(i);
            if (i == position) {
                item.animate = true;
                item.isClicked = true;
                mSelectedPosition = position;
                mCurrentColor = item.color;

                // Sends the new color at the shared brightness, for example 100 becomes 1.0.
                changeColorWithBrightness(mCurrentColor, brightness);
                notifyItemChanged(i);
            } else {
                // Only rows that were expanded need a rebind to collapse; others already look
                // unselected.
                if (item.isClicked) {
                    notifyItemChanged(i);
                }
                item.isClicked = false;
            }
        }
    }

    /**
     * Keeps the larger of the current and requested heights, then rebinds every row so all of them
     * take it.
     */
    public void setmRowHeight(int height) {
        if (mNormalHeight < height) {
            mNormalHeight = height;
        }
        notifyItemRangeChanged(0, getItemCount());
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.detachedFromWindow();
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.attachedToWindow();
    }

    public void setVelnovexWrapper(VelnovexWrapper velnovexWrapper) {
        this.mWrapper = velnovexWrapper;
        // Rebinds all rows so each holder picks up the new wrapper.
        notifyDataSetChanged();
    }

    /**
     * Converts the percentage to a fraction, e.g. 75 becomes 0.75, and routes it to the wrapper
     * when one is set, otherwise to BulbManager for all groups.
     */
    private void changeColorWithBrightness(ILColor color, float brightness) {
        if (mWrapper == null)
            BulbManager.sharedInstance().setDefaultColorForAllGroups(color, brightness / 100f);
        else
            mWrapper.changeColorWithBrightness(brightness / 100f, color);
    }

    /**
     * Same routing and scaling as changeColorWithBrightness, used once an arrow is released.
     */
    private void changeBrightness(ILColor color, float brightness) {
        if (mWrapper == null)
            BulbManager.sharedInstance().setDefaultColorForAllGroups(color, brightness / 100f);
        else
            mWrapper.changeColorWithBrightness(brightness / 100f, color);
    }

    @SuppressWarnings("FieldCanBeLocal")
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, Runnable {

        Item item;
        View rootView;
        TextView titleTextView;
        TextView brightnessTextView;
        TextView brightnessValueTextView;
        TextView percentSignTextView;
        ImageButton increaseButton;
        ImageButton decreaseButton;
        /**
         * True while the increase arrow is being held, false for the decrease arrow.
         */
        boolean increment;
        private Runnable brightnessDispatchRunnable;
        public VelnovexWrapper wrapper;

        /**
         * Builds a task that sends the current color and shared brightness; detachedFromWindow
         * drops it again.
         */
        public void attachedToWindow() {
            brightnessDispatchRunnable = new Runnable() {
                @Override
                public void run() {
                    changeBrightness(mCurrentColor, brightness);
                }
            };
        }

        public void detachedFromWindow() {
            brightnessDispatchRunnable = null;
        }

        public ViewHolder(View view) {
            super(view);

            rootView = view;
            titleTextView = view.findViewById(R.id.title_textview);
            brightnessTextView = view.findViewById(R.id.brightness_itextview);
            brightnessValueTextView = view.findViewById(R.id.brightness_value_textview);
            percentSignTextView = view.findViewById(R.id.percent_sign_textview);

            increaseButton = view.findViewById(R.id.increase_imagebutton);
            // mutate gives this button its own drawable state, so the black tint does not spill
            // onto other users of the same resource.
            Drawable icon = ContextCompat.getDrawable(this.rootView.getContext(), R.drawable.control_right_arrow).mutate();
            icon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            increaseButton.setImageDrawable(icon);
            decreaseButton = view.findViewById(R.id.decrease_imagebutton);
            icon = ContextCompat.getDrawable(this.rootView.getContext(), R.drawable.control_left_arrow).mutate();
            icon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            decreaseButton.setImageDrawable(icon);


            increaseButton.setOnTouchListener(this);
            decreaseButton.setOnTouchListener(this);
        }

        @Override
        public void run() {
            updateText();
            brightnessValueTextView.postDelayed(this, 16);

        }

        /**
         * Clamps to 1..100: at 100 an increase leaves 100, at 1 a decrease leaves 1. It only
         * changes the text; sending happens on release.
         */
        private void updateText() {
            if (increment) {
                if (brightness < 100) {
                    brightness++;
                }
            } else {
                if (brightness > 1) {
                    brightness--;
                }
            }
            brightnessValueTextView.setText(String.valueOf(brightness));
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();

            // The one listener serves both arrows, so the touched view sets the direction.
            if (view == increaseButton) {
                increment = true;
            } else if (view == decreaseButton) {
                increment = false;
            }

            if (MotionEvent.ACTION_DOWN == action) {
                // A press steps once right away, and repeating starts only if the press lasts past
                // 250 ms.
                updateText();
                brightnessTextView.postDelayed(this, 250);

            } else if (MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_UP == action) {
                // The bulb is updated once per press, with the final value, instead of on every
                // step.
                changeBrightness(mCurrentColor, brightness);
                brightnessValueTextView.removeCallbacks(this);
            }

            // Consuming every event keeps the button receiving the stream up to ACTION_UP or
            // ACTION_CANCEL.
            return true;
        }
    }
}
