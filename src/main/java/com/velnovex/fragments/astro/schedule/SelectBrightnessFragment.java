/*
 * Lets the user pick a brightness percentage from 1 to 100, held on a seek bar whose progress
 * equals the percentage minus one. The value is loaded from the host listener on create and on
 * every resume. It changes by dragging, by holding plus or minus (one step at once, then repeated
 * steps), or by typing into a dialog. Every path sets the seek bar progress and refreshes the
 * percent label. On next, the value is saved to shared preferences and handed to the host before
 * the host is asked to advance.
 */
package com.velnovex.fragments.astro.schedule;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.models.DataProviderInterface;
import com.velnovex.models.NextActionProvider;
import com.velnovex.utils.FontUtil;

/**
 * Fragment used for brightness selection.
 */

public class SelectBrightnessFragment extends Fragment implements NextActionProvider, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    private static final String TYPE = "title";
    @BindView(R.id.seek_bar)
    SeekBar sbBrightness;
    @BindView(R.id.minus_button)
    ImageButton btnMinus;
    @BindView(R.id.plus_button)
    ImageButton btnPlus;
    @BindView(R.id.value)
    TextView tvValue;
    /**
     * Direction used by the repeating step, set on each press of plus or minus.
     */
    boolean increment;
    private OnBrightnessInteractionListener mListener;
    private String mTitle;
    /**
     * Created in onCreateView. It reposts itself every 16 ms until onTouch removes it on release.
     */
    private Runnable touchRunnable;

    public SelectBrightnessFragment() {
    }

    public static SelectBrightnessFragment newInstance(String title) {
        SelectBrightnessFragment fragment = new SelectBrightnessFragment();
        Bundle args = new Bundle();
        args.putString(TYPE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnBrightnessInteractionListener) {
            mListener = (OnBrightnessInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnBrightnessInteractionListener");
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_brightness, container, false);
        // Binding fills the annotated fields and must run before the listeners below use them.
        ButterKnife.bind(this, view);

        readFromBundle(getArguments());
        FontUtil.overrideFonts(inflater.getContext(), view);
        AppCompatTextView titleView = view.findViewById(R.id.title_textview);
        if (TextUtils.isEmpty(mTitle)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(mTitle);
        }
        btnPlus.setOnTouchListener(this);
        btnMinus.setOnTouchListener(this);

        int dimBrightness = (int) mListener.getDataFor(894);
        // For example, a stored value of 40 sets progress 39. Programmatic setProgress calls are
        // not handled by onProgressChanged, so the label is refreshed explicitly after each one.
        sbBrightness.setProgress(getSeekbarSliderValue(dimBrightness));
        updateText();
        sbBrightness.setOnSeekBarChangeListener(this);

        touchRunnable = new Runnable() {

            @Override
            public void run() {
                updateBrightnessValue();
                // After the 250 ms start delay set in onTouch, holding a button for one second
                // gives the first step plus about 47 repeated steps.
                sbBrightness.postDelayed(this, 16);
            }
        };


        return view;
    }

    @OnClick({R.id.ll_value})
    public void onClick(View view) {
        // Tapping the value area opens the numeric entry dialog.
        if (view.getId() == R.id.ll_value) showChangeBrightness();
    }

    private void readFromBundle(Bundle argument) {
        if (argument == null)
            return;
        mTitle = argument.getString(TYPE);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null) {
            // Reloads the host's value on each resume, so a change not passed on through onNext is
            // replaced by the stored value.
            int dimBrightness = (int) mListener.getDataFor(894);
            sbBrightness.setProgress(getSeekbarSliderValue(dimBrightness));
            updateText();
            mListener.setNextButtonText(R.string.button_next);
        }
    }

    @Override
    public void onNext() {
        int brightness = getBrightnessValue();
        // The same value goes to preferences under "dim_brightness" and to the host, and then the
        // host advances.
        SharedPrefManager.sharedManager().setSharedData("dim_brightness", brightness);
        mListener.setDataFor(894, brightness);
        mListener.onIntroductionScreenNextButton();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        // Pressing starts repeated stepping; releasing or cancelling stops it
        if (action == MotionEvent.ACTION_DOWN) {
            // Any other view keeps the direction left by the previous press.
            if (v == btnPlus) {
                increment = true;
            } else if (v == btnMinus) {
                increment = false;
            }
            updateBrightnessValue();
            // The 250 ms delay before repeating lets a short tap move exactly one step.
            sbBrightness.postDelayed(touchRunnable, 250);

        } else if (MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_UP == action) {
            // Removing the callback ends the repeat loop; otherwise stepping would continue after
            // the finger lifts.
            sbBrightness.removeCallbacks(touchRunnable);
        }
        // Consuming every touch event means the buttons' normal click handling never runs.
        return true;
    }

    private void updateBrightnessValue() {
        int brightness = getBrightnessValue();
        if (increment) {
            // Plus at 100 and minus at 1 leave the value unchanged.
            if (brightness < 100) {
                brightness++;
            }
        } else {
            if (brightness > 1) {
                brightness--;
            }
        }
        brightness = valueInBounds(brightness);
        sbBrightness.setProgress(getSeekbarSliderValue(brightness));
        updateText();
    }

    private void updateText() {
        int value = getBrightnessValue();
        tvValue.setText(value + "%");
    }

    private int getBrightnessValue() {
        // Progress 0 maps to 1% and progress 99 maps to 100%.
        int value = sbBrightness.getProgress() + 1;
        return value > 101 ? 100 : value;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes are skipped here because their callers refresh the label
        // themselves.
        if (fromUser) {
            updateText();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Refreshes the label once more when a drag ends.
        updateText();
    }

    private void showChangeBrightness() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.VelnovexLightDialog);
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_input, null);
        builder.setView(layout);
        ((TextView) layout.findViewById(R.id.tv_enter_password)).setText(getString(R.string.change_brightness));
        TextView tvSubTitle = ((TextView) layout.findViewById(R.id.tv_sub_title));
        tvSubTitle.setVisibility(View.VISIBLE);
        tvSubTitle.setText("Please enter brightness in percentage");
        EditText et_password = layout.findViewById(R.id.et_password);
        et_password.setInputType(InputType.TYPE_CLASS_NUMBER);
        et_password.setHint("Enter Percentage 1-100");
        // The real handler is installed in onShow so that invalid input keeps the dialog open
        // instead of closing it on the first press.
        builder.setPositiveButton(R.string.set, null);
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {
            dialog.dismiss();
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    String percentage = et_password.getText().toString();
                    try {
                        // Empty or non-numeric text throws NumberFormatException, which is caught
                        // below with the same toast. For example, "150" is rejected, while "75"
                        // sets progress 74 and closes the dialog.
                        int value = Integer.parseInt(percentage);
                        if (value <= 0 || value > 100) {
                            Toast.makeText(et_password.getContext(), "Enter valid brightness value", Toast.LENGTH_SHORT).show();
                        } else {
                            sbBrightness.setProgress(getSeekbarSliderValue(value));
                            updateText();
                            dialogInterface.dismiss();
                        }
                    } catch (Exception e) {
                        Toast.makeText(et_password.getContext(), "Enter valid brightness value", Toast.LENGTH_SHORT).show();
                    }

                });
            }
        });
        alertDialog.show();
    }

    private int getSeekbarSliderValue(int dimBrightness) {
        // Values below 1 are raised to 1, so 0 or a negative stored value maps to progress 0.
        if (dimBrightness < 1) dimBrightness = 1;
        return dimBrightness - 1; // Always Minimum range should be 1
    }

    /**
     * Clamps a value into the range 1 to 100.
     */
    private int valueInBounds(int brightness) {
        if (brightness < 1)
            return 1;
        if (brightness > 100)
            return 100;
        return brightness;
    }

    /**
     * Host contract: getDataFor and setDataFor, from DataProviderInterface, carry the brightness,
     * and onIntroductionScreenNextButton advances to the next screen.
     */
    public interface OnBrightnessInteractionListener extends DataProviderInterface {
        void setNextButtonText(int res);

        void onIntroductionScreenNextButton();
    }
}
