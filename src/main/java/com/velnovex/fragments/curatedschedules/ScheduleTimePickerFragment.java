/*
 * Shows a time picker for one schedule step and reports the chosen time to the host activity when
 * the user goes forward. The time lives in mTimeInMillis: arguments or saved state set it first,
 * onResume overwrites it from the host's data, picker changes rewrite it, and onNext hands it back
 * with the request code. The host must implement OnScheduleTimePickerInteractionListener, because
 * attaching throws otherwise. minuteGap links setTimeToPicker and onTimeChanged: the picker shows
 * minute indexes, and the real minute is the index times the gap.
 */
package com.velnovex.fragments.curatedschedules;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.velnovex.activities.AstroScheduleActivity;
import com.velnovex.activities.ConfigureScheduleActivity;
import com.velnovex.blueroots.R;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.DataProviderInterface;
import com.velnovex.models.NextActionProvider;
import com.velnovex.models.more.FirmwareUpdate;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.UiUtils;

import java.util.Calendar;

/**
 * Also answers the host's "next" action and the no-button of a yes/no dialog, which opens a
 * firmware update flow.
 */
public class ScheduleTimePickerFragment extends Fragment implements TimePicker.OnTimeChangedListener, NextActionProvider,
        YesNoDialog.OnButtonClickistener {
    /**
     * Set on attach and cleared on detach, so it is null only while the fragment is detached.
     */
    private OnScheduleTimePickerInteractionListener mListener;
    private long mTimeInMillis;
    private TimePicker timePicker;
    private String mTitle;
    private int mReqCode;
    private boolean mEndTimeAutomation;
    private boolean mEnableOnAutomationOption;
    /**
     * 1 by default and 30 for atmosphere type 8; the picker minute index and the real minute
     * differ by this factor.
     */
    private int minuteGap = 1;

    /**
     * A time of 0 stands for "unset" and is replaced with the current moment, so the picker never
     * opens at the epoch.
     */
    public static ScheduleTimePickerFragment newInstance(int reqCode, String title, long time, boolean endTimeAutomation,
                                                         boolean enableOnAutomationOption) {
        time = 0L == time ? System.currentTimeMillis() : time;
        final ScheduleTimePickerFragment fragment = new ScheduleTimePickerFragment();
        final Bundle bundle = new Bundle();
        fragment.saveToBundle(bundle, reqCode, title, time, endTimeAutomation, enableOnAutomationOption);
        fragment.setArguments(bundle);
        return fragment;
    }

    public ScheduleTimePickerFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            readFromBundle(getArguments());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host's stored value wins over the argument time on each resume; the cast unboxes it,
        // so the host must return a non-null Long for the key.
        if (null != mListener) {
            // end-time request codes read data key 345, all others read 453
            if (mReqCode != 435 && mReqCode != 102)
                mTimeInMillis = ((long) mListener.getDataFor(453));
            else
                mTimeInMillis = ((long) mListener.getDataFor(345));
            setTimeToPicker();
            mListener.setNextButtonText(R.string.button_next);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void readFromBundle(Bundle bundle) {
        if (null == bundle) {
            return;
        }
        mTitle = bundle.getString("title");
        mTimeInMillis = bundle.getLong("time_in_millis");
        mReqCode = bundle.getInt("req_code");
        mEndTimeAutomation = bundle.getBoolean("end_automation");
        mEnableOnAutomationOption = bundle.getBoolean("enable_on_automation_option");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (null == outState) {
            outState = new Bundle();
        }
        saveToBundle(outState, mReqCode, mTitle, mTimeInMillis, mEndTimeAutomation, mEnableOnAutomationOption);
        super.onSaveInstanceState(outState);
    }

    private void saveToBundle(Bundle bundle, int reqCode, String title, long timeInMillis,
                              boolean endTimeAutomation, boolean enableOnAutomationOption) {
        if (null == bundle) {
            return;
        }
        bundle.putString("title", title);
        bundle.putLong("time_in_millis", timeInMillis);
        bundle.putInt("req_code", reqCode);
        bundle.putBoolean("end_automation", endTimeAutomation);
        bundle.putBoolean("enable_on_automation_option", enableOnAutomationOption);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On first creation savedInstanceState is null and the argument values from onCreate stay;
        // after recreation the saved values replace them.
        readFromBundle(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_schedule_time_picker, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);

        AppCompatTextView titleTextView = (AppCompatTextView) view.findViewById(R.id.title_textview);
        if (TextUtils.isEmpty(mTitle)) {
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setText(mTitle);
        }
        timePicker = (TimePicker) view.findViewById(R.id.timepicker);
        // Blocking descendant focus keeps the picker's text fields from taking keyboard input, so
        // changes only come through the spinners or clock.
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        setTimeToPicker();
        AppCompatCheckBox is24hourCheckbox = (AppCompatCheckBox) view.findViewById(R.id.is_24_hour_checkbox);
        // The listener is registered before setChecked below, so the initial check state is also
        // applied to the picker.
        is24hourCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                timePicker.setIs24HourView(isChecked);
                timePicker.invalidate(0, 0, timePicker.getMeasuredWidth(),
                        timePicker.getMeasuredHeight());
            }
        });
        is24hourCheckbox.setChecked(DateFormat.is24HourFormat(getActivity()));
        timePicker.setOnTimeChangedListener(this);

        LinearLayout lllcDisable = view.findViewById(R.id.ll_end_disable);
        SwitchCompat swichDisabled = view.findViewById(R.id.swich_end_disabled);

        // mListener is non-null here, because attachListener throws when the host lacks the
        // interface; the message shows only when not editing and the request code and host
        // activity match.
        if (!mListener.isEditing()) {
            TextView tv_msg_forever = view.findViewById(R.id.tv_msg_forever);
            Log.i("TYPE::", "" + getActivity().getIntent().getIntExtra("atmosphere_type", 0));
            // show the "forever" message for end-time requests, except for atmosphere types 5 and 8
            if ((mReqCode == 435 && getActivity() instanceof ConfigureScheduleActivity && getActivity().getIntent().getIntExtra("atmosphere_type", 0) != 5 &&  getActivity().getIntent().getIntExtra("atmosphere_type", 0) != 8) ||
                    (mReqCode == 102 && getActivity() instanceof AstroScheduleActivity && getActivity().getIntent().getIntExtra("atmosphere_type", 0) != 5)) {
                tv_msg_forever.setVisibility(View.VISIBLE);
            }
        }

        // The disable-end-time row is always hidden, so swichDisabled is found but has no effect.
        lllcDisable.setVisibility(View.GONE);

        return view;
    }

    /**
     * Splits mTimeInMillis into a local hour and minute and writes them in through the API that
     * fits the SDK level (setCurrentHour before M, setHour after).
     */
    private void setTimeToPicker() {

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mTimeInMillis);

        int hour = getHour(calendar);
        int minute = getMinute(calendar);
        int millis = calendar.get(Calendar.MILLISECOND);

        if (millis > 0) {
            minute += (millis / 60000);
        }
        // atmosphere type 8 uses a 30 minute picker step
        if (getActivity() != null && getActivity().getIntent().getIntExtra("atmosphere_type", 0) == 8) {
            minuteGap = 30;
            UiUtils.setMinuteInterval(timePicker, 30);
        }
        // Integer division turns the minute into a picker index, e.g. with a gap of 30, 14:45
        // gives 45 / 30 = 1, which shows as 14:30; with a gap of 1 the minute is unchanged.
        minute /= minuteGap;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        } else {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        }
    }

    private int getMinute(Calendar calendar) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return calendar.get(Calendar.MINUTE);
        } else {
            return calendar.get(Calendar.MINUTE);
        }
    }

    private int getHour(Calendar calendar) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            return calendar.get(Calendar.HOUR_OF_DAY);
        }
    }

    /**
     * Both onAttach overloads funnel into attachListener, so the check runs whichever one the
     * platform calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    private void attachListener(Context context) {
        if (context instanceof OnScheduleTimePickerInteractionListener) {
            mListener = (OnScheduleTimePickerInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnScheduleTimePickerInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Converts the picker index back to minutes, e.g. index 1 with a gap of 30 stores 30
        // minutes past the hour.
        mTimeInMillis = getTimeInMillis(hourOfDay, minute * minuteGap);
    }

    /**
     * Builds the time on the current day from Calendar.getInstance, with seconds and milliseconds
     * zeroed, so the date part of any earlier mTimeInMillis is not kept.
     */
    private long getTimeInMillis(int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Override
    public void onNext() {
        if (null != mListener) {
            // Both flags are passed as true, so the host gets the time with re-schedule
            // confirmation bypassed and recurrence on all days.
            mListener.onTimeSelected(mReqCode, mTimeInMillis, true, true);
        }
    }

    /**
     * Contract the host activity must meet; getDataFor from DataProviderInterface supplies the
     * stored times read in onResume.
     */
    public interface OnScheduleTimePickerInteractionListener extends DataProviderInterface {
        void onTimeSelected(int reqCode, long timeInMillis, boolean bypassReScheduleConfirmation,
                            boolean recurAllDays);
        void setNextButtonText(int resId);

        boolean isEditing();

        byte[] getMacAddressForOldFirmwareBulb();
    }

    @Override
    public void onNoClick(int requestCode) {
        // Starts the firmware update flow for the bulb whose MAC address the host reports as
        // running old firmware.
        FirmwareUpdate firmwareUpdate = new FirmwareUpdate(0, 0, 2);
        firmwareUpdate.onItemClick(getActivity(), mListener.getMacAddressForOldFirmwareBulb());
    }

    @Override
    public void onYesClick(int requestCode) {

    }
}
