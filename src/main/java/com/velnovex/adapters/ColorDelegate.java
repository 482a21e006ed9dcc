/*
 * Drives five slider rows (blue, green, red and white channels, then brightness), chosen by
 * adapter position modulo 5, and all rows read and write one ILColor and one brightness kept by
 * the delegate. Starting values come from shared preferences, else from the wrapper or the off
 * colour, and inside ConfigureAtmosphereActivity from that activity's stored data. Held plus/minus
 * buttons step a value repeatedly and the seek bar sets it on release; each committed change is
 * saved to preferences and copied into the wrapper. Releasing writes to the bulb outside
 * ConfigureAtmosphereActivity, while inside it values go back through setCallBackActivity or
 * saveLightSettings.
 */
package com.velnovex.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.hannesdorfmann.adapterdelegates3.AdapterDelegate;
import com.velnovex.activities.ConfigureAtmosphereActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.models.ILColor;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.utils.MethodCallLimiter;

import java.util.List;

/**
 * A delegate responsible for the colour channel and brightness sliders in the
 * lighting controller screen.
 */
public class ColorDelegate extends AdapterDelegate<VelnovexWrapper> {

    /**
     * Channel values are fractions from 0 to 1, scaled by 255 for the sliders, so blue 0.5 shows
     * as (int) 127.5 = 127.
     */
    private ILColor mColor;
    /**
     * Fraction from 0 to 1; 0.5 puts the slider at Math.round(127.5) = 128 and the label at 50%.
     */
    private float brightness;
    private Activity currentActivity = null;


    /**
     * Replaces the colour and persists it with the current brightness; nothing here redraws the
     * rows, so they show it only once rebound.
     */
    public void setColorFromSwatch(ILColor color) {
        this.mColor = color;
        saveSliderValue(mColor, brightness);
    }

    public ILColor getmColor() {
        return mColor;
    }

    public float getBrightness() {
        return brightness;
    }

    /**
     * Pushes the current values to the activity only when it is a ConfigureAtmosphereActivity that
     * is not editing, so in edit mode the activity keeps its own values.
     */
    public void setCallBackActivity(Activity activity) {
        this.currentActivity = activity;
        if ((currentActivity instanceof ConfigureAtmosphereActivity) && !((ConfigureAtmosphereActivity) currentActivity).isEditing()) {
            updateColorValue(mColor, brightness);
        }
    }

    /**
     * Does nothing for other activities; it writes under the same two keys the constructor reads
     * back with getDataFor.
     */
    private void updateColorValue(ILColor color, float brightness) {
        if (currentActivity instanceof ConfigureAtmosphereActivity) {
            ((ConfigureAtmosphereActivity) currentActivity).setColorForLightingControl(9856, color);
            ((ConfigureAtmosphereActivity) currentActivity).setBrightnessForLightingControl(894, brightness);
        }
    }

    /**
     * Precedence: saved preference colour and brightness first; if no colour was saved, the
     * wrapper's colour and brightness, or the off colour at full brightness when there is no
     * wrapper. The pref brightness is kept only when a pref colour exists.
     */
    public ColorDelegate(VelnovexWrapper wrapper, Activity activity) {
        mColor = getColorFromPref();
        brightness = getBrightnessFromPref();
        if (mColor == null) {
            if (wrapper != null) {
                mColor = wrapper.getColor();
                brightness = wrapper.getBrightness();
            } else {
                mColor = (ILColor.getOffColor());
                brightness = 1;
            }
        }
        currentActivity = activity;
        // Outside ConfigureAtmosphereActivity the chosen colour is pushed into the wrapper at
        // once.
        if (!(currentActivity instanceof ConfigureAtmosphereActivity) && wrapper != null) {
            wrapper.setColor(mColor);
        }
        // Inside ConfigureAtmosphereActivity the activity's data wins: its colour when present,
        // and its brightness stored as a percentage, so 75 becomes 0.75.
        if (currentActivity instanceof ConfigureAtmosphereActivity) {
            ILColor currentColor = (ILColor) ((ConfigureAtmosphereActivity) currentActivity).getDataFor(9856);
            if (currentColor != null) {
                mColor = currentColor;
            }

            brightness = (Integer) ((ConfigureAtmosphereActivity) currentActivity).getDataFor(894) / 100f;
        }
    }


    /**
     * Claims every item, so this delegate handles every position it is given.
     */
    @Override
    protected boolean isForViewType(VelnovexWrapper items, int position) {
        return true;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_lighting_controller_item, parent, false));
    }

    @Override
    protected void onBindViewHolder(VelnovexWrapper item, int position, RecyclerView.ViewHolder viewHolder, List<Object> payloads) {
        // Rows are picked by position % 5, so positions 0 to 4 map to blue, green, red, white and
        // brightness; channel text is truncated to 0..255.
        ViewHolder holder = (ViewHolder) viewHolder;
        holder.wrapper = item;
        switch (position % 5) {
            case 0:
                holder.text.setVisibility(View.VISIBLE);
                holder.text.setText(R.string.blue_ch4);
                holder.value.setText("" + (int) (255 * mColor.blue));
                holder.seekBar.setProgressTintList(ColorStateList.valueOf(Color.BLUE));
                holder.seekBar.setProgress((int) (255 * mColor.blue));
                break;
            case 1:
                holder.text.setVisibility(View.VISIBLE);
                holder.text.setText(R.string.green_ch3);
                holder.value.setText("" + (int) (255 * mColor.green));
                holder.seekBar.setProgressTintList(ColorStateList.valueOf(Color.GREEN));
                holder.seekBar.setProgress((int) (255 * mColor.green));
                break;
            case 2:
                holder.text.setVisibility(View.VISIBLE);
                holder.text.setText(R.string.red_ch2);
                holder.value.setText("" + (int) (255 * mColor.red));
                holder.seekBar.setProgressTintList(ColorStateList.valueOf(Color.RED));
                holder.seekBar.setProgress((int) (255 * mColor.red));
                break;
            case 3:
                holder.text.setVisibility(View.VISIBLE);
                holder.text.setText(R.string.white_ch1);
                holder.value.setText("" + (int) (255 * mColor.white));
                holder.seekBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
                holder.seekBar.setProgress((int) (255 * mColor.white));
                break;
            case 4:
                // The brightness row shows a truncated percentage but a rounded slider position,
                // so 0.505 reads 50% with the slider at 129.
                holder.brightnessIcon.setVisibility(View.VISIBLE);
                holder.seekBar.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
                holder.value.setText((int) (100 * brightness) + "%");
                holder.seekBar.setProgress(Math.round(255 * brightness));
                break;
        }
    }

    /**
     * Returns null when nothing was saved, which lets the constructor fall back; otherwise starts
     * from white and overwrites it with the saved colour string.
     */
    private ILColor getColorFromPref() {
        String string;
        if ((string = SharedPrefManager.sharedManager().getSharedDataString("slider_colors")) != null) {
            ILColor color = ILColor.whiteColor();
            color.setColorString(string);
            return color;
        }
        return null;
    }

    /**
     * A missing or unparsable value gives full brightness 1.0.
     */
    private float getBrightnessFromPref() {
        String string = SharedPrefManager.sharedManager().getSharedDataString("slider_brightness");
        if (string == null) {
            return 1.0f;
        }
        try {
            return Float.parseFloat(string);
        } catch (NumberFormatException e) {
            return 1.0f;
        }
    }

    /**
     * Stores the colour string and brightness as decimal text, the two forms the getters above
     * read back.
     */
    private void saveSliderValue(ILColor color, float brightness) {
        SharedPrefManager.sharedManager().setSharedData("slider_colors", color.getColorString());
        SharedPrefManager.sharedManager().setSharedData("slider_brightness", "" + brightness);
    }

    public void saveLightSettings() {
        updateColorValue(mColor, brightness);
    }

    /**
     * Only colour reaches the wrapper; the brightness argument is not used, and nothing is pushed
     * inside ConfigureAtmosphereActivity or without a wrapper.
     */
    private void setColor(VelnovexWrapper wrapper, ILColor color, float brightness) {
        if (!(currentActivity instanceof ConfigureAtmosphereActivity) && wrapper != null) {
            wrapper.setColor(color);
        }
    }

    private void setColorWithBrightness(VelnovexWrapper wrapper, ILColor color, float brightness) {
        if (!(currentActivity instanceof ConfigureAtmosphereActivity) && wrapper != null) {
            wrapper.setColor(color);
            wrapper.setBrightness(brightness);
        }
    }

    /**
     * One slider row; it handles presses on the plus/minus buttons, seek bar changes and the info
     * button, and posts itself as a Runnable to repeat steps while a button is held.
     */
    private class ViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener,
            Runnable, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

        AppCompatTextView text, value;
        ImageButton increaseButton;
        ImageButton decreaseButton;
        ImageButton infoButton;
        ImageView brightnessIcon;
        SeekBar seekBar;
        /**
         * Step direction, set on each button press and read by every repeated step.
         */
        boolean increment;
        VelnovexWrapper wrapper;
        private Runnable methodCallRunnable;

        public ViewHolder(View itemView) {
            super(itemView);
            text = (AppCompatTextView) itemView.findViewById(R.id.text);
            value = (AppCompatTextView) itemView.findViewById(R.id.value);
            increaseButton = (ImageButton) itemView.findViewById(R.id.plus_button);
            decreaseButton = (ImageButton) itemView.findViewById(R.id.minus_button);
            brightnessIcon = (ImageView) itemView.findViewById(R.id.brightness_icon);
            seekBar = (SeekBar) itemView.findViewById(R.id.seek_bar);
            infoButton = (ImageButton) itemView.findViewById(R.id.info_button);

            increaseButton.setOnTouchListener(this);
            decreaseButton.setOnTouchListener(this);
            seekBar.setOnSeekBarChangeListener(this);
            infoButton.setOnClickListener(this);
        }

        /**
         * Each run steps once and reposts itself after 16 ms, repeating until onTouch or
         * onStopTrackingTouch removes the callback.
         */
        @Override
        public void run() {
            updateText();
            value.postDelayed(this, 16);
        }

        /**
         * Steps the row's 0..255 value by one, clamps it, commits it and refreshes label and
         * slider. Brightness 0.5 reads as 127 and becomes 128, so 128/255 ≈ 0.502 is stored and
         * 128*100/255 = 50% shown.
         */
        private void updateText() {
            int value;
            // A row without an adapter position yields -1 and no step happens.
            if (-1 == (value = getValueForPosition(getAdapterPosition()))) {
                return;
            }
            if (increment) {
                if (value < 255) {
                    ++value;
                }
            } else {
                if (value > 0) {
                    --value;
                }
            }

            value = valueInBounds(value);
            MethodCallLimiter.doWorkWithLimit(R.id.brightness_item, 500, false, methodCallRunnable);

            setValurForPosition(getAdapterPosition(), value);
            // Only position 4 is labelled as a percentage.
            if (getAdapterPosition() == 4) {
                this.value.setText(String.valueOf(value * 100 / 255) + "%");
            } else {
                this.value.setText(String.valueOf(value));
            }
            seekBar.setProgress(value);
        }

        /**
         * With fromUser false only the label changes, so seek bar drags do not touch the model
         * until onStopTrackingTouch commits with true.
         */
        private void updateText(int value, boolean fromUser) {
            MethodCallLimiter.doWorkWithLimit(R.id.brightness_item, 500, false, methodCallRunnable);
            if (fromUser) {
                setValurForPosition(getAdapterPosition(), value);
            }
            if (getAdapterPosition() == 4) {
                this.value.setText(String.valueOf(value * 100 / 255) + "%");
            } else {
                this.value.setText(String.valueOf(value));
            }
        }

        /**
         * Converts 0..255 back to a 0..1 fraction for the row's channel or brightness and saves
         * both to preferences on every call, including each repeated step.
         */
        private void setValurForPosition(int position, int value) {
            if (-1 == (position)) {
                return;
            }

            switch (position % 5) {
                case 0:
                    mColor.blue = value / 255f;
                    setColor(wrapper, mColor, brightness);
                    break;
                case 1:
                    mColor.green = value / 255f;
                    setColor(wrapper, mColor, brightness);
                    break;
                case 2:
                    mColor.red = value / 255f;
                    setColor(wrapper, mColor, brightness);
                    break;
                case 3:
                    mColor.white = value / 255f;
                    setColor(wrapper, mColor, brightness);
                    break;
                case 4:
                    brightness = (float) (value / 255.);
                    setColorWithBrightness(wrapper, mColor, brightness);
                    break;
            }
            saveSliderValue(mColor, brightness);
        }

        /**
         * Truncating inverse of setValurForPosition; -1 marks a row without a position.
         */
        private int getValueForPosition(int position) {
            if (-1 == position) {
                return -1;
            }
            int value = 0;
            switch (position % 5) {
                case 0:
                    value = (int) (255 * mColor.blue);
                    break;
                case 1:
                    value = (int) (255 * mColor.green);
                    break;
                case 2:
                    value = (int) (255 * mColor.red);
                    break;
                case 3:
                    value = (int) (255 * mColor.white);
                    break;
                case 4:
                    value = (int) (255 * brightness);
                    break;
                default:
                    return -1;
            }
            return value;
        }

        /**
         * Press sets direction, steps once at once and starts repeating after 250 ms; release or
         * cancel writes to the bulb and stops the repeat. Returning true consumes every event on
         * the buttons.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                if (v == increaseButton) {
                    increment = true;
                } else if (v == decreaseButton) {
                    increment = false;
                }
                updateText();
                this.value.postDelayed(this, 250);
            } else if (MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_UP == action) {
                writeToBulb();
                this.value.removeCallbacks(this);
            }
            return true;
        }

        /**
         * Only outside ConfigureAtmosphereActivity; with a wrapper the change is sent to it
         * immediately, otherwise the colour becomes the default for all groups.
         */
        private void writeToBulb() {

            if (!(currentActivity instanceof ConfigureAtmosphereActivity)) {
                if (wrapper != null) {
                    wrapper.instantlyChangeColorWithBrightness(brightness, mColor);
                } else {
                    BulbManager.sharedInstance().setDefaultColorForAllGroups(mColor, brightness);
                }
            }
        }

        /**
         * Programmatic setProgress calls in binding and stepping pass fromUser false and are
         * ignored here.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                updateText(progress, false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Commits the final position, sends it to the bulb and cancels any pending repeat.
            updateText(seekBar.getProgress(), true);
            writeToBulb();
            this.value.removeCallbacks(this);
        }

        /**
         * Clamps to the 0..255 slider range.
         */
        private int valueInBounds(int value) {
            if (value < 0) {
                return 0;
            } else if (value > 255) {
                return 255;
            }
            return value;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.info_button) {
                // Assumes the row's context is an AppCompatActivity so the dialog can use its
                // fragment manager.
                AppCompatActivity activity = (AppCompatActivity) v.getContext();
                YesNoDialog.newInstance(R.string.info, R.string.msg_info_white_channel_only, R.string.alert_button_ok, 0)
                        .show(activity.getSupportFragmentManager(), null);
            }
        }
    }
}
