/*
 * Shows a brightness control made of a seek bar, plus and minus buttons and a tappable percentage,
 * and sends the chosen level to the lights of the host's current wrapper. The target is one group,
 * one bulb, or every group when the wrapper is neither. The seek bar is the only store of the
 * current value: progress 0–99 maps to 1–100%, and getBrightnessValue and getSeekbarSliderValue
 * convert between the two. Holding plus or minus steps the value once, then repeats it every 16 ms
 * after a 250 ms delay until release, which writes once. Each writeToBulb call also saves the
 * level under "dim_brightness", which seeds the seek bar the next time the view is created.
 */
package com.velnovex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.dialogs.SelectGroupFragment;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.utils.FontUtil;

import java.util.List;

/**
 * The host context must implement ColorsFragment.OnColorsInteractionListener, or attaching throws.
 * The Next button opens a group picker, and the picker's choice comes back to onSelectGroups.
 */
public class BrightnessFragment extends ConfigurationChangeObserverFragment implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener, SelectGroupFragment.OnSelectGroupInteractionListener {

    @BindView(R.id.seek_bar)
    SeekBar sbBrightness;

    @BindView(R.id.plus_button)
    ImageButton btnPlus;

    @BindView(R.id.minus_button)
    ImageButton btnMinus;

    @BindView(R.id.value)
    TextView tvValue;

    @BindView(R.id.next_button)
    Button btnNext;

    private VelnovexWrapper mWrapper;
    private ColorsFragment.OnColorsInteractionListener mListener;
    /**
     * Direction of the current press-and-hold: true for plus, false for minus. It is set on
     * ACTION_DOWN and read by every repeat step.
     */
    boolean increment;

    public static BrightnessFragment newInstance() {

        return new BrightnessFragment();
    }


    public BrightnessFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mWrapper is read once here, so it must be set before onCreateView, which decides from it
        // whether to show the Next button.
        attachListener(context);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_brightness, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        ButterKnife.bind(this, view);
        btnPlus.setOnTouchListener(this);
        btnMinus.setOnTouchListener(this);

        // Restores the level saved by the last write, defaulting to 100; for example, 100 becomes
        // progress 99.
        int defaultBrightness = SharedPrefManager.sharedManager().getSharedDataInt("dim_brightness", 100);
        sbBrightness.setProgress(getSeekbarSliderValue(defaultBrightness));
        // Next is shown only for a non-virtual group; bulbs, virtual groups and the all-lights
        // case hide it.
        if (mWrapper instanceof VelnovexGroup) {
            Group group = (Group) mWrapper.getWrappedObject();
            if (!group.getIsVirtual()) {
                btnNext.setVisibility(View.VISIBLE);
            } else {
                btnNext.setVisibility(View.GONE);
            }
        } else {
            btnNext.setVisibility(View.GONE);
        }
        updateText();
        sbBrightness.setOnSeekBarChangeListener(this);

        valueDispatchRunnable = new Runnable() {
            @Override
            public void run() {
                writeToBulb();
            }
        };

        // Reposts itself after each step, so it runs until onTouch removes it on release or
        // cancel.
        touchRunnable = new Runnable() {
            @Override
            public void run() {
                updateBrightnessValue();
                sbBrightness.postDelayed(this, 16);
            }
        };
        return view;
    }

    private void attachListener(Context context) {
        // The wrapper comes from the host, so the host decides which lights this fragment
        // controls.
        if (context instanceof ColorsFragment.OnColorsInteractionListener) {
            mListener = (ColorsFragment.OnColorsInteractionListener) context;
            mWrapper = mListener.getCurrentWrapper();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnColorsInteractionListener");
        }
    }

    @Override
    public void onConfigurationUpdated() {
    }

    @OnClick({R.id.ll_value, R.id.next_button})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_value:
                showChangeBrightness();
                break;
            case R.id.next_button:
                // Stays -1 unless the wrapper is a group.
                int groupId = -1;
                if (mWrapper instanceof VelnovexGroup) {
                    groupId = mWrapper.getId();
                }
                SelectGroupFragment selectGroupFragment = SelectGroupFragment.newInstance(true, groupId);
                selectGroupFragment.setTargetFragment(this, 0);
                selectGroupFragment.show(getFragmentManager(), null);
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // On press, steps once at once, then starts the repeat after 250 ms so a short tap moves
        // the value by exactly one.
        if (action == MotionEvent.ACTION_DOWN) {
            if (v == btnPlus) {
                increment = true;

            } else if (v == btnMinus) {
                increment = false;

            }
            updateBrightnessValue();
            sbBrightness.postDelayed(touchRunnable, 250);

        } else if (MotionEvent.ACTION_CANCEL == action
                || MotionEvent.ACTION_UP == action) {
            // The lights get one write per press, on release or cancel, instead of one per step.
            writeToBulb();
            sbBrightness.removeCallbacks(touchRunnable);
        }

        // Returning true consumes every touch, so the buttons' own click handling never runs.
        return true;
    }

    private Runnable touchRunnable;
    private Runnable valueDispatchRunnable;

    private void updateBrightnessValue() {
        int brightnessValue = getBrightnessValue();

        // Steps by one inside 1–100: at 100, plus leaves 100, and at 1, minus leaves 1.
        if (increment) {
            if (brightnessValue < 100)
                brightnessValue = brightnessValue + 1;
        } else {
            if (brightnessValue > 1)
                brightnessValue = brightnessValue - 1;
        }

        brightnessValue = valueInBounds(brightnessValue);

        sbBrightness.setProgress(getSeekbarSliderValue(brightnessValue));

        updateText();
    }

    private void updateText() {
        int brightnessValue = getBrightnessValue();
        tvValue.setText(brightnessValue + "%");
    }

    private int getBrightnessValue() {
        // Progress plus one gives the percentage; for example, progress 49 reads as 50%. Only
        // values above 101 are capped to 100.
        int progress = sbBrightness.getProgress() + 1;
        if (progress > 101) {
            progress = 100;
        }
        return progress;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean
            fromUser) {
        // Programmatic setProgress calls refresh the text themselves, so only user drags are
        // handled here.
        if (fromUser)
            updateText();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        updateText();
        // A drag writes once, when the finger lifts, not on every move.
        writeToBulb();
    }

    private void writeToBulb() {
        //update brightness value

        int brightness = getBrightnessValue();
        // Scales 1–100 to 0.01–1.0; for example, 75 becomes 0.75.
        float bValue = ((float) brightness) / 100f;
        SharedPrefManager.sharedManager().setSharedData("dim_brightness", getBrightnessValue());
        if (mWrapper instanceof VelnovexGroup) {
            Group group = (Group) mWrapper.getWrappedObject();
            // A virtual group gets no stored default brightness. Its AC PWM test looks at its
            // sub-group devices, and any AC PWM device there sends the whole group through the AC
            // PWM path.
            if (group.getIsVirtual()) {
                if (isAcPwmPresent(group.getSubGroupDevices())) {
                    // The AC PWM path converts the level with ILColor and sends it as a default
                    // colour with the off colour. Other lights get a plain street-light
                    // brightness.
                    float calculatedBrightnessForAcPwm = ILColor.getCalculatedBrightnessForAcPwm(bValue);
                    BulbManager.sharedInstance().setDefaultColor(ILColor.getOffColor(), calculatedBrightnessForAcPwm, group);

                } else {

                    BulbManager.sharedInstance().setStreetLightBrightness(bValue, group);
                }
            } else {
                // A non-virtual group stores the new default on its model before the command is
                // sent.
                group.setDefaultBrightness(bValue);
                if (group.isAcPwm()) {
                    float calculatedBrightnessForAcPwm = ILColor.getCalculatedBrightnessForAcPwm(bValue);
                    BulbManager.sharedInstance().setDefaultColor(ILColor.getOffColor(), calculatedBrightnessForAcPwm, group);
                } else {

                    BulbManager.sharedInstance().setStreetLightBrightness(bValue, group);
                }
            }
        } else if (mWrapper instanceof VelnovexBulb) {
            Device device = (Device) mWrapper.getWrappedObject();
            device.setDefaultBrightness(bValue);

            if (device.isAcPwm()) {

                float calculatedBrightnessForAcPwm = ILColor.getCalculatedBrightnessForAcPwm(bValue);
                BulbManager.sharedInstance().setDefaultColor(ILColor.getOffColor(), calculatedBrightnessForAcPwm, device);

            } else {

                BulbManager.sharedInstance().setStreetLightBrightness(bValue, device);
            }

        } else {
            // With neither a group nor a bulb, the default is stored on every street-light or AC
            // PWM group. Then one all-groups command is sent, chosen by whether any non-gateway
            // device in the configuration is AC PWM.
            for (Group group : ConfigurationManager.sharedInstance().configuration.groups) {
                if (group.isMeshtekStreetLight() || group.isAcPwm())
                    group.setDefaultBrightness(bValue);
            }
            if (isAcPwmPresent(ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices())) {

                float calculatedBrightnessForAcPwm = ILColor.getCalculatedBrightnessForAcPwm(bValue);
                BulbManager.sharedInstance().setDefaultColorForAllGroups(ILColor.getOffColor(), calculatedBrightnessForAcPwm);
            } else {
                BulbManager.sharedInstance().setStreetLightBrightnessAll(bValue);
            }
        }
    }

    private boolean isAcPwmPresent(List<Device> devices) {
        // Returns false at once when the configuration has no non-deleted devices. Otherwise it
        // returns true at the first AC PWM device in the given list.
        if (ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices().size() == 0) {
            return false;
        }
        for (Device device : devices) {

            // Gateways are skipped even if they report AC PWM.
            if (!device.isGateway()) {
                if (device.isAcPwm())
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onStatesUpdated() {

    }

    private void showChangeBrightness() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.VelnovexLightDialog);
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.layout_dialog_input, null);

        builder.setView(view);

        final TextView tv_title = view.findViewById(R.id.tv_enter_password);
        tv_title.setText(getString(R.string.change_brightness));
        TextView tv_sub_title = view.findViewById(R.id.tv_sub_title);
        tv_sub_title.setVisibility(View.VISIBLE);
        tv_sub_title.setText("Please enter brightness in percentage");
        final EditText et_password = view.findViewById(R.id.et_password);
        et_password.setInputType(InputType.TYPE_CLASS_NUMBER);
        et_password.setHint("Enter Percentage 1-100");
        // The null listener is replaced after show, which stops the dialog from closing by itself
        // on invalid input.
        builder.setPositiveButton(R.string.set, null);
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {
            dialog.dismiss();
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                // The positive button exists only once the dialog is shown, which is why its
                // listener is attached here.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(view -> {
                    String value = et_password.getText().toString();
                    try {
                        int brightness = Integer.parseInt(value);
                        // Accepts 1–100; for example, 0 or 150 shows the toast. Empty or
                        // non-numeric text throws from parseInt and reaches the same toast below.
                        if (brightness > 0 && brightness <= 100) {
                            sbBrightness.setProgress(getSeekbarSliderValue(brightness));
                            updateText();
                            writeToBulb();
                            dialog.dismiss();
                        } else {
                            Toast.makeText(et_password.getContext(), "Enter valid brightness value", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(et_password.getContext(), "Enter valid brightness value", Toast.LENGTH_SHORT).show();
                    }

                });
            }
        });
        alertDialog.show();
    }

    @Override
    public void onSelectGroups(Group[] groups) {
        // Unlike writeToBulb, this path does not save the level to shared preferences.
        int brightness = getBrightnessValue();
        float bValue = ((float) brightness) / 100f;
        // An empty selection sends nothing.
        if (groups.length > 0) {
            // More than one selected group takes the same all-groups path as writeToBulb's final
            // branch.
            if (groups.length > 1) {
                for (Group group : ConfigurationManager.sharedInstance().configuration.groups) {
                    if (group.isMeshtekStreetLight() || group.isAcPwm())
                        group.setDefaultBrightness(bValue);
                }
                if (isAcPwmPresent(ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices())) {

                    float calculatedBrightnessForAcPwm = ILColor.getCalculatedBrightnessForAcPwm(bValue);
                    BulbManager.sharedInstance().setDefaultColorForAllGroups(ILColor.getOffColor(), calculatedBrightnessForAcPwm);
                } else {
                    BulbManager.sharedInstance().setStreetLightBrightnessAll(bValue);
                }
            } else {
                // With exactly one selection, the command goes to this fragment's own wrapped
                // group, not the group that was returned. The cast holds because Next is shown
                // only when the wrapper is a non-virtual group.
                Group group = (Group) mWrapper.getWrappedObject();
                group.setDefaultBrightness(bValue);
                if (group.isAcPwm()) {
                    float calculatedBrightnessForAcPwm = ILColor.getCalculatedBrightnessForAcPwm(bValue);
                    BulbManager.sharedInstance().setDefaultColor(ILColor.getOffColor(), calculatedBrightnessForAcPwm, group);
                } else {

                    BulbManager.sharedInstance().setStreetLightBrightness(bValue, group);
                }
            }
        }
    }

    private int getSeekbarSliderValue(int brightness) {
        // Raises values below 1 to 1, so 0 and 1 both give progress 0 and 50 gives 49. There is no
        // upper clamp.
        if (brightness < 1) {
            brightness = 1;
        }
        return brightness - 1;
    }

    /**
     * Limits a value to 1–100; for example, 101 returns 100 and 0 returns 1.
     */
    private int valueInBounds(int value) {
        if(value < 1)
        {
            return 1;
        }
        if(value > 100)
        {
            return 100;
        }
        return value;
    }
}
