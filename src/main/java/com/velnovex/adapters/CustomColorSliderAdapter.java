/*
 * Provides three slider rows that edit one shared color: row 0 is blue, row 1 is green and row 2
 * is red. Each channel is stored as a float from 0 to 1 and shown as an integer from 0 to 255. A
 * value can change through the row's seek bar, by pressing or holding its plus and minus buttons,
 * or by typing a number into a dialog. Each change goes into the shared ILColor, and finishing a
 * change sends the color to BulbManager's preview and then calls the slider listener. setColor
 * replaces the color from outside and rebinds all rows.
 */
package com.velnovex.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.models.ILColor;
import com.velnovex.utils.MethodCallLimiter;

public class CustomColorSliderAdapter extends RecyclerView.Adapter<CustomColorSliderAdapter.CustomColorSliderHolder> {
    /**
     * Starts with each channel at 1.0. Holders write its fields directly, so every row reads and
     * writes this one object.
     */
    private ILColor mColor = new ILColor(1.0f, 1.0f, 1.0f);
    private OnSliderChangeListener mListener;

    public CustomColorSliderAdapter(OnSliderChangeListener listener) {
        mListener = listener;
    }

    @Override
    public CustomColorSliderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CustomColorSliderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_custom_color_slider, parent, false));
    }

    @Override
    public void onBindViewHolder(CustomColorSliderHolder holder, int position) {
        holder.bindTo(position);
    }

    public int getColor() {
        return mColor.getColor();
    }

    public void setColor(int color) {
        // Each 0–255 channel becomes a float, so 128 becomes about 0.502. A new object replaces
        // the old one, and holders see it on their next read.
        mColor = new ILColor((float) Color.red(color) / 255f, (float) Color.green(color) / 255f, (float) Color.blue(color) / 255f);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Fixed at three rows, one per channel.
        return 3;
    }

    public interface OnSliderChangeListener {
        void onSliderChange();
    }

    /**
     * The holder is its own Runnable: while a plus or minus button is held, run steps the value
     * and reposts itself.
     */
    public class CustomColorSliderHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, Runnable, SeekBar.OnSeekBarChangeListener{
        private Runnable methodCallRunnable;
        private ImageView imgEdit;

        AppCompatTextView text;
        AppCompatTextView value;
        ImageButton increaseButton;
        ImageButton decreaseButton;
        SeekBar seekBar;

        /**
         * Direction of the repeat, where true steps up and false steps down; it is set on each
         * button press.
         */
        boolean increment;

        public CustomColorSliderHolder(View itemView) {
            super(itemView);

            text = itemView.findViewById(R.id.text);
            value = itemView.findViewById(R.id.value);
            increaseButton = itemView.findViewById(R.id.plus_button);
            decreaseButton = itemView.findViewById(R.id.minus_button);
            seekBar = itemView.findViewById(R.id.seek_bar);

            increaseButton.setOnTouchListener(this);
            decreaseButton.setOnTouchListener(this);
            seekBar.setOnSeekBarChangeListener(this);

            imgEdit = itemView.findViewById(R.id.img_edit);

            imgEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSetSliderValueAlert(imgEdit.getContext(), getAdapterPosition());
                }
            });
        }

        /**
         * Reposting every 16 ms keeps the value stepping until removeCallbacks stops it on
         * release, on cancel or at the end of a seek drag.
         */
        @Override
        public void run() {
            updateText();
            value.postDelayed(this, 16);
        }

        /**
         * One step reads the channel as 0–255, moves it by one in the pressed direction and stops
         * at 0 or 255, then writes it back and syncs the label and the seek bar. For example, 254
         * stepped up gives 255, and a further step up stays at 255. It returns early when the row
         * has no position.
         */
        private void updateText() {
            int value = getValueForPosition(getAdapterPosition());

            if (-1 == value) {
                return;
            }

            if(increment) {
                if(value < 255) {
                    value++;
                }
            } else {
                if(value > 0) {
                    value--;
                }
            }

            value = valueInBounds(value);

            MethodCallLimiter.doWorkWithLimit(R.id.brightness_item, 500, false, methodCallRunnable);

            // Updates the shared color at once; the bulb is only written when the button is
            // released.
            setValueForPosition(getAdapterPosition(), value);

            this.value.setText(String.valueOf(value));
            seekBar.setProgress(value);
        }

        /**
         * With commit false only the label changes, so a seek drag leaves the color untouched
         * until onStopTrackingTouch commits it.
         */
        private void updateText(int newValue, boolean commit) {
            MethodCallLimiter.doWorkWithLimit(R.id.brightness_item, 500, false, methodCallRunnable);
            if(commit) {
                setValueForPosition(getAdapterPosition(), newValue);
            }
            this.value.setText(String.valueOf(newValue));
        }

        /**
         * The position maps to a channel by its remainder of 5: 0 is blue, 1 is green and 2 is
         * red. Other remainders change nothing, and NO_POSITION (-1) is ignored. For example, 200
         * at position 2 sets red to about 0.784.
         */
        private void setValueForPosition(int position, int value) {
            if (-1 == position){
                return;
            }

            switch (position % 5) {
                case 0:
                    mColor.blue = (float)value / 255f;
                    break;
                case 1:
                    mColor.green = (float)value / 255f;
                    break;
                case 2:
                    mColor.red = (float)value / 255f;
                    break;
            }
        }

        /**
         * Converts the channel back to 0–255 by truncation, so 0.5 becomes 127; -1 signals that
         * there is no row or no channel.
         */
        private int getValueForPosition(int position) {
            if(-1 == position) {
                return -1;
            }

            switch(position % 5) {
                case 0:
                    return (int) (mColor.blue * 255f);
                case 1:
                    return (int) (mColor.green * 255f);
                case 2:
                    return (int) (mColor.red * 255f);
            }

            return -1;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            // A press applies one step at once and starts repeating only after 250 ms, so a quick
            // tap changes the value by exactly one.
            if(action == MotionEvent.ACTION_DOWN) {
                if (view == increaseButton) {
                    increment = true;
                } else if (view == decreaseButton) {
                    increment = false;
                }

                updateText();

                value.postDelayed(this, 250);

            } else if (MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_UP == action) {
                // Releasing or cancelling sends the color to the bulb once and stops the repeat.
                writeToBulb();
                value.removeCallbacks(this);
            }

            // Returning true consumes the touch, so this listener keeps receiving the rest of the
            // gesture.
            return true;
        }

        /**
         * The dialog's title and hint use the letter of the row's channel, and the chosen channel
         * is the position captured when the dialog was opened.
         */
        private void showSetSliderValueAlert(Context context, int adapterPosition) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.VelnovexLightDialog);
            View dialogView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_input, null);
            builder.setView(dialogView);

            TextView tvTitle = dialogView.findViewById(R.id.tv_enter_password);

            String colorName = "";
            if (adapterPosition == 0) {
                colorName = "B";
            } else if (adapterPosition == 1) {
                colorName = "G";
            } else if (adapterPosition == 2) {
                colorName = "R";
            }
            tvTitle.setText("Set " + colorName + " value");

            TextView tvReason = dialogView.findViewById(R.id.tv_sub_title);
            tvReason.setVisibility(View.GONE);

            EditText et_password = dialogView.findViewById(R.id.et_password);
            et_password.setInputType(InputType.TYPE_CLASS_NUMBER);
            et_password.setHint("Enter " + colorName + " value (0-255)");

            // A null listener here leaves the button's real handler to onShow, so invalid input
            // can keep the dialog open instead of closing it.
            builder.setPositiveButton(R.string.set, null);
            builder.setNegativeButton(R.string.button_cancel, (dialog, i) -> dialog.dismiss());

            AlertDialog alertDialog = builder.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(view -> {
                            String pwd = et_password.getText().toString();
                            try {
                                // Empty or non-numeric text throws and lands in the catch. "300"
                                // or "-1" gets the range toast. "128" sets the channel, redraws
                                // that row, previews the color and closes the dialog.
                                int value = Integer.parseInt(pwd);
                                if (value < 0 || value > 255) {
                                    Toast.makeText(et_password.getContext(), "Enter valid value", Toast.LENGTH_SHORT).show();
                                } else {
                                    setValueForPosition(adapterPosition, value);
                                    notifyItemChanged(adapterPosition);
                                    writeToBulb();

                                    dialog.dismiss();
                                }
                            } catch (Exception e) {
                                Toast.makeText(et_password.getContext(), "Enter valid value", Toast.LENGTH_SHORT).show();
                            }
                        });
                }
            });

            alertDialog.show();
        }

        /**
         * Sends the whole shared color, not only the edited channel, to BulbManager's preview with
         * fixed arguments, then tells the listener.
         */
        private void writeToBulb() {
            BulbManager.sharedInstance().checkColorPreview(65535, mColor, 1, 2);
            mListener.onSliderChange();
        }

        /**
         * Only user drags are handled, so the setProgress calls in bindTo and updateText do not
         * loop back here.
         */
        @Override
        public void onProgressChanged(SeekBar s, int newValue, boolean fromUser) {
            if(fromUser){
                updateText(newValue, false);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar s) {
            // The final progress is committed to the color and sent to the bulb once per drag.
            int newValue = s.getProgress();
            updateText(newValue, true);
            writeToBulb();
            value.removeCallbacks(this);
        }

        /**
         * Fills the row's label, number, bar tint and bar position from the shared color, using
         * the same remainder-of-5 mapping as setValueForPosition.
         */
        public void bindTo(int position) {
            switch (position % 5) {
                case 0:
                    text.setVisibility(View.VISIBLE);
                    text.setText("B(CH3)");
                    value.setText(String.valueOf((int)(mColor.blue * 255f)));
                    seekBar.setProgressTintList(ColorStateList.valueOf(Color.BLUE));
                    seekBar.setProgress((int)(mColor.blue * 255f));
                    break;
                case 1:
                    text.setVisibility(View.VISIBLE);
                    text.setText("G(CH2)");
                    value.setText(String.valueOf((int)(mColor.green * 255f)));
                    seekBar.setProgressTintList(ColorStateList.valueOf(Color.GREEN));
                    seekBar.setProgress((int)(mColor.green * 255f));
                    break;
                case 2:
                    text.setVisibility(View.VISIBLE);
                    text.setText("R(CH1)");
                    value.setText(String.valueOf((int)(mColor.red * 255f)));
                    seekBar.setProgressTintList(ColorStateList.valueOf(Color.RED));
                    seekBar.setProgress((int)(mColor.red * 255f));
                    break;
            }
        }

        /**
         * Clamps to 0–255, so 300 becomes 255 and -3 becomes 0.
         */
        private int valueInBounds(int value) {
            if(value < 0) {
                return 0;
            }else if (value > 255) {
                return 255;
            }else{
                return value;
            }
        }
    }
}
