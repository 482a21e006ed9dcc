/*
 * Lets the user pick an hour and minute in a dialog and returns the choice as epoch milliseconds.
 * getInstance puts the starting time in the arguments, and onCreateView reads it back and seeds
 * the picker. Each picker change rebuilds mTimeInMillis on today's date. The next button passes
 * that value to the listener set through setTimeSelectListener, and either button closes the
 * dialog. When the host activity's intent has atmosphere type 8, the picker steps in 30-minute
 * slots and its minute value becomes a slot index.
 */
package com.velnovex.dialogs;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.velnovex.blueroots.R;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.UiUtils;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements View.OnClickListener, TimePicker.OnTimeChangedListener {
    /**
     * Starts as the argument value and is replaced on every picker change; this is the value the
     * listener receives.
     */
    private long mTimeInMillis;
    private OnTimeSelectListener mListener;
    /**
     * Turns the picker's minute value into real minutes: 1 normally, 30 in slot mode.
     */
    int minuteGap = 1;

    public TimePickerFragment() {
    }

    /**
     * Passing the time through arguments lets it survive re-creation of the fragment, which an
     * argument to the constructor would not.
     */
    public static TimePickerFragment getInstance(long millis) {
        TimePickerFragment contactUsDialog = new TimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("time_in_millis", millis);
        contactUsDialog.setArguments(bundle);
        return contactUsDialog;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.EditVelnovexDialogStyle);
        setCancelable(true);
    }

    public void setTimeSelectListener(OnTimeSelectListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments must not be null here, because readFromBundle dereferences it, so instances
        // should come from getInstance.
        readFromBundle(getArguments());
        View view = inflater.inflate(R.layout.dialog_schedule_time_picker, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        TimePicker timePicker = (TimePicker) view.findViewById(R.id.timepicker);
        timePicker.setOnTimeChangedListener(this);
        // Stops the picker's child views from taking focus.
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mTimeInMillis);
        int hour = getHour(c);
        int minute = getMinute(c);
        int millis = c.get(Calendar.MILLISECOND);
        if (millis > 0) {
            minute += (millis / (60 * 1000));
        }
        if (getActivity() != null && getActivity().getIntent().getIntExtra("atmosphere_type", 0) == 8) {
            minuteGap = 30;
            UiUtils.setMinuteInterval(timePicker, 30);
            // In slot mode the picker shows slot indexes. For example, 10:45 gives 45 / 30 = 1,
            // which is the 10:30 slot, and onTimeChanged turns 1 back into 30, so minutes round
            // down to the start of their slot.
            minute = minute / minuteGap;
        }

        // setHour and setMinute exist only from API 23; older devices use the deprecated setters.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        } else {
            timePicker.setHour(hour);
            timePicker.setMinute(minute);
        }
        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        view.findViewById(R.id.next_button).setOnClickListener(this);
        return view;
    }

    private void readFromBundle(Bundle bundle) {
        mTimeInMillis = bundle.getLong("time_in_millis");
    }


    @Override
    public void onTimeChanged(TimePicker view, int hour, int minute) {
        // Until the user moves the picker, mTimeInMillis keeps the original value with its own
        // date; after a change, the date part is today's.
        mTimeInMillis = getTimeInMillis(hour, minute * minuteGap);
    }

    private long getTimeInMillis(int hour, int minute) {
        // Calendar.getInstance starts from the current moment in the default zone, so only the
        // time of day changes; picking 14:30 gives today at 14:30:00.000.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Cancel just dismisses; with no listener set, the chosen time is dropped.
        if (viewId == R.id.next_button) {
            if (mListener != null) {
                mListener.onTimeSelect(mTimeInMillis);
            }
        }
        dismiss();
    }

    private int getMinute(Calendar calendar) {
        return calendar.get(Calendar.MINUTE);
    }

    private int getHour(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(long selectedTime);
    }
}
