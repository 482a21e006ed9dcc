/*
 * Adapts ConfigureAtmosphereActivity's step-driven editor to sun-based and brightness schedules.
 * The static launchers pack their arguments into intent extras for the shared launch helper.
 * readExtras then fills the fields, seeds the shared mData map with the time type and, for new
 * schedules, the matching devices, and sets the step list. skip, createStep and stepForRow shape
 * how the base class walks that list and reopens steps from summary rows, and fillSchedule copies
 * the collected choices into the ScheduleItem. The time type and the offset index decide both the
 * summary text and the saved schedule.
 */
package com.velnovex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.data.utils.AstroHelper;
import com.velnovex.fragments.ScheduleFragment;
import com.velnovex.fragments.astro.schedule.SelectAstroTimeTypeFragment;
import com.velnovex.fragments.astro.schedule.SelectBrightnessFragment;
import com.velnovex.fragments.curatedschedules.ScheduleSummaryFragment.SummaryItem;
import com.velnovex.fragments.curatedschedules.ScheduleTimePickerFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Creates or edits the on (atmosphere type 6) and off (5) schedules of astro timers, street lights
 * and AC PWM dimmers ("scheduler_type" 0, 1, 2), and the brightness schedule (type 0) of street
 * lights and AC PWM dimmers. Steps: introduction (when messages are given), brightness (brightness
 * schedule only), when it runs (sunset, sunrise or a specific time, see astro_schedule_time_type),
 * then the offset from the sun event in a list or the clock time, the days and the summary. The
 * time picker uses request 102, so the clock time is kept under KEY_END.
 */
public class AstroScheduleActivity extends ConfigureAtmosphereActivity implements
        SelectAstroTimeTypeFragment.OnSelectScheduleTimeTypeInteractionListener,
        SelectBrightnessFragment.OnBrightnessInteractionListener {

    /** ScheduleFragment refreshes its list when this request returns RESULT_OK. */
    public static final int REQUEST_CODE = 1257;

    /**
     * Serves both as the summary row id and as the mData key for the chosen time-type index, which
     * is -1 until one is picked.
     */
    static final int KEY_TIME_TYPE = 10202;
    private static final int STEP_BRIGHTNESS = 10, STEP_TIME_TYPE = 11, REQ_TIME = 102;
    /**
     * Extra names read back in readExtras; a non-zero days message replaces the base class's days
     * title.
     */
    private static final String EXTRA_SCHEDULER_TYPE = "scheduler_type", EXTRA_TYPE_TITLE = "time_type_title",
            EXTRA_DAYS_MESSAGE = "days_message", EXTRA_BRIGHTNESS_TITLE = "brightness_title";

    /**
     * mType is the atmosphere type (6 on, 5 off, 0 brightness) and mSchedulerType picks the device
     * kind; the two titles are string resource ids, 0 when not passed.
     */
    private int mType, mSchedulerType, mTypeTitle, mBrightnessTitle;
    /** Offset index of the sun event, see AstroHelper: 0 = -120 min ... 8 = on time ... 16 = +120 min. */
    private int mOffset = 8;

    /** Labels of the offset indexes, in AstroHelper's order: "-120 min" ... "On time" ... "+120 min". */
    public static String[] getAstroOffsetArr(Context context) {
        String[] offsets = new String[17];
        for (int i = 0; i < offsets.length; i++) {
            // Each offset index becomes seconds through AstroHelper and is shown in minutes: -7200
            // seconds gives "-120 min", 0 gives "On time", 1800 would give "+30 min"; negative
            // values already carry their minus sign.
            int minutes = AstroHelper.getOffsetSecondsFromValue(i) / 60;
            offsets[i] = minutes == 0 ? "On time" : (minutes > 0 ? "+" : "") + minutes + " min";
        }
        return offsets;
    }

    // ----- entry points (the date-range and schedule-type titles are accepted but not needed)

    public static void launchAstroOnSchedule(ScheduleFragment fragment, boolean isNetworkSchedule, boolean isEditing, int title,
            Uri image, int background, String[] messages, int appliedToTitle, ArrayList<Integer> deviceIds, long time,
            int typeTitle, int daysMessage, int dateRangeTitle, int scheduleTypeTitle, int timeTitle, int daysTitle,
            ArrayList<Integer> days, int summaryTitle, int atmosphereType, String scheduleUid, int schedulerType, int virtualGroupId) {
        onOff(fragment, isNetworkSchedule, isEditing, title, image, background, messages, appliedToTitle, deviceIds, time,
                typeTitle, daysMessage, timeTitle, daysTitle, days, summaryTitle, atmosphereType, scheduleUid, schedulerType, virtualGroupId);
    }

    public static void launchAstroOnSchedule(Activity activity, boolean isNetworkSchedule, boolean isEditing, int title,
            Uri image, int background, String[] messages, int appliedToTitle, ArrayList<Integer> deviceIds, long time,
            int typeTitle, int daysMessage, int dateRangeTitle, int scheduleTypeTitle, int timeTitle, int daysTitle,
            ArrayList<Integer> days, int summaryTitle, int atmosphereType, String scheduleUid, int schedulerType, int virtualGroupId) {
        onOff(activity, isNetworkSchedule, isEditing, title, image, background, messages, appliedToTitle, deviceIds, time,
                typeTitle, daysMessage, timeTitle, daysTitle, days, summaryTitle, atmosphereType, scheduleUid, schedulerType, virtualGroupId);
    }

    public static void launchAstroOffSchedule(ScheduleFragment fragment, boolean isNetworkSchedule, boolean isEditing, int title,
            Uri image, int background, String[] messages, int appliedToTitle, ArrayList<Integer> deviceIds, long time,
            int typeTitle, int daysMessage, int dateRangeTitle, int scheduleTypeTitle, int timeTitle, int daysTitle,
            ArrayList<Integer> days, int summaryTitle, int atmosphereType, String scheduleUid, int schedulerType, int virtualGroupId) {
        onOff(fragment, isNetworkSchedule, isEditing, title, image, background, messages, appliedToTitle, deviceIds, time,
                typeTitle, daysMessage, timeTitle, daysTitle, days, summaryTitle, atmosphereType, scheduleUid, schedulerType, virtualGroupId);
    }

    public static void launchAstroOffSchedule(Activity activity, boolean isNetworkSchedule, boolean isEditing, int title,
            Uri image, int background, String[] messages, int appliedToTitle, ArrayList<Integer> deviceIds, long time,
            int typeTitle, int daysMessage, int dateRangeTitle, int scheduleTypeTitle, int timeTitle, int daysTitle,
            ArrayList<Integer> days, int summaryTitle, int atmosphereType, String scheduleUid, int schedulerType, int virtualGroupId) {
        onOff(activity, isNetworkSchedule, isEditing, title, image, background, messages, appliedToTitle, deviceIds, time,
                typeTitle, daysMessage, timeTitle, daysTitle, days, summaryTitle, atmosphereType, scheduleUid, schedulerType, virtualGroupId);
    }

    public static void launchStreetLightBrightnessSchedule(ScheduleFragment fragment, boolean isNetworkSchedule, boolean isEditing,
            int title, int appliedToTitle, ArrayList<Integer> deviceIds, long time, int brightnessTitle, int typeTitle,
            int daysMessage, int dateRangeTitle, int scheduleTypeTitle, int timeTitle, int daysTitle, ArrayList<Integer> days,
            int summaryTitle, int atmosphereType, String scheduleUid, int brightness, int schedulerType, int virtualGroupId) {
        brightness(fragment, isNetworkSchedule, isEditing, title, appliedToTitle, deviceIds, time, brightnessTitle, typeTitle,
                daysMessage, timeTitle, daysTitle, days, summaryTitle, atmosphereType, scheduleUid, brightness, schedulerType, virtualGroupId);
    }

    public static void launchStreetLightBrightnessSchedule(Activity activity, boolean isNetworkSchedule, boolean isEditing,
            int title, int appliedToTitle, ArrayList<Integer> deviceIds, long time, int brightnessTitle, int typeTitle,
            int daysMessage, int dateRangeTitle, int scheduleTypeTitle, int timeTitle, int daysTitle, ArrayList<Integer> days,
            int summaryTitle, int atmosphereType, String scheduleUid, int brightness, int schedulerType, int virtualGroupId) {
        brightness(activity, isNetworkSchedule, isEditing, title, appliedToTitle, deviceIds, time, brightnessTitle, typeTitle,
                daysMessage, timeTitle, daysTitle, days, summaryTitle, atmosphereType, scheduleUid, brightness, schedulerType, virtualGroupId);
    }

    /**
     * from is a ScheduleFragment or an Activity; launch takes alternating extra keys and values,
     * the result returns under REQUEST_CODE, and the time travels under EXTRA_END.
     */
    private static void onOff(Object from, boolean network, boolean editing, int title, Uri image, int background,
            String[] messages, int appliedTo, ArrayList<Integer> devices, long time, int typeTitle, int daysMessage,
            int timeTitle, int daysTitle, ArrayList<Integer> days, int summaryTitle, int type, String uid,
            int schedulerType, int virtualGroupId) {
        launch(from, AstroScheduleActivity.class, REQUEST_CODE, EXTRA_NETWORK, network, EXTRA_EDITING, editing,
                EXTRA_TITLE, title, EXTRA_IMAGE, image, EXTRA_BACKGROUND, background, EXTRA_MESSAGES, messages,
                EXTRA_APPLIED_TO, appliedTo, EXTRA_DEVICES, devices, EXTRA_END, time, EXTRA_TYPE_TITLE, typeTitle,
                EXTRA_DAYS_MESSAGE, daysMessage, EXTRA_START_TITLE, timeTitle, EXTRA_DAYS_TITLE, daysTitle, EXTRA_DAYS, days,
                EXTRA_SUMMARY_TITLE, summaryTitle, EXTRA_TYPE, type, EXTRA_UID, uid, EXTRA_SCHEDULER_TYPE, schedulerType,
                EXTRA_VIRTUAL_GROUP, virtualGroupId);
    }

    /**
     * Unlike onOff, this passes no image, background or messages but adds the brightness extra.
     */
    private static void brightness(Object from, boolean network, boolean editing, int title, int appliedTo,
            ArrayList<Integer> devices, long time, int brightnessTitle, int typeTitle, int daysMessage, int timeTitle,
            int daysTitle, ArrayList<Integer> days, int summaryTitle, int type, String uid, int brightness,
            int schedulerType, int virtualGroupId) {
        launch(from, AstroScheduleActivity.class, REQUEST_CODE, EXTRA_NETWORK, network, EXTRA_EDITING, editing,
                EXTRA_TITLE, title, EXTRA_APPLIED_TO, appliedTo, EXTRA_DEVICES, devices, EXTRA_END, time,
                EXTRA_BRIGHTNESS_TITLE, brightnessTitle, EXTRA_TYPE_TITLE, typeTitle, EXTRA_DAYS_MESSAGE, daysMessage,
                EXTRA_START_TITLE, timeTitle, EXTRA_DAYS_TITLE, daysTitle, EXTRA_DAYS, days, EXTRA_SUMMARY_TITLE, summaryTitle,
                EXTRA_TYPE, type, EXTRA_UID, uid, EXTRA_BRIGHTNESS, brightness, EXTRA_SCHEDULER_TYPE, schedulerType,
                EXTRA_VIRTUAL_GROUP, virtualGroupId);
    }

    // ----- flow

    @Override
    void readExtras(Intent intent) {
        // Without an extra the type defaults to 6, the on schedule, and the scheduler type to 0,
        // astro timers.
        mType = intent.getIntExtra(EXTRA_TYPE, 6);
        mSchedulerType = intent.getIntExtra(EXTRA_SCHEDULER_TYPE, 0);
        mTypeTitle = intent.getIntExtra(EXTRA_TYPE_TITLE, 0);
        mBrightnessTitle = intent.getIntExtra(EXTRA_BRIGHTNESS_TITLE, 0);
        // The day list is titled by its own message ("Days of the week"), also in the summary.
        int daysMessage = intent.getIntExtra(EXTRA_DAYS_MESSAGE, 0);
        if (daysMessage != 0) mDaysTitle = daysMessage;
        int timeType = -1;
        if (mSchedule != null) {
            timeType = mSchedule.getTimeType();
            // Offsets of old Android astro schedules are converted to the current index through
            // AstroHelper; newer schedules already store the index.
            mOffset = mSchedule.isOldAndroidAstroSchedule() ? AstroHelper.getCompatIndexForOldSchedule(mSchedule.getOffset())
                    : mSchedule.getOffset();
        } else {
            // Only the devices of this kind take the schedule, when the selection has any.
            List<Device> ofKind = new ArrayList<>();
            for (Device device : devices()) {
                // Scheduler type 1 keeps street lights, 2 keeps AC PWM dimmers, and anything else
                // keeps astronomical timers.
                if (mSchedulerType == 1 ? device.isMeshtekStreetLight() : mSchedulerType == 2 ? device.isAcPwm()
                        : device.isAstronomicalTimer()) ofKind.add(device);
            }
            if (!ofKind.isEmpty()) mData.put(KEY_DEVICES, ofKind);
        }
        // An edited schedule starts from its stored time type; a new one holds -1, which skip and
        // the summary treat as not chosen yet.
        mData.put(KEY_TIME_TYPE, timeType);
        // The base class walks this order and asks skip about each step, so one list serves every
        // schedule kind.
        mFlow = new int[]{STEP_INTRO, STEP_BRIGHTNESS, STEP_TIME_TYPE, STEP_START, STEP_DAYS, STEP_SUMMARY};
    }

    @Override
    boolean skip(int step) {
        // Worked cases: no messages skip the intro, any type but 0 skips brightness, and a time
        // type of -1, 0 or 1 skips the clock picker, which only type 2 needs.
        switch (step) {
            case STEP_INTRO:
                return mMessages == null;
            case STEP_BRIGHTNESS:
                return mType != 0;
            case STEP_START:
                return timeType() != 2;
            default:
                return false;
        }
    }

    @Override
    boolean continuesEdit(int step) {
        return step == STEP_START;
    }

    @Override
    int stepForRow(int rowId) {
        // Tapping the time-type or brightness row in the summary reopens its own step; other rows
        // use the base mapping.
        return rowId == KEY_TIME_TYPE ? STEP_TIME_TYPE : rowId == KEY_BRIGHTNESS ? STEP_BRIGHTNESS : super.stepForRow(rowId);
    }

    @Override
    Fragment createStep(int step) {
        switch (step) {
            case STEP_BRIGHTNESS:
                return SelectBrightnessFragment.newInstance(title(mBrightnessTitle));
            case STEP_TIME_TYPE:
                return SelectAstroTimeTypeFragment.newInstance(title(mTypeTitle));
            case STEP_START:
                // The cast needs KEY_END to hold a Long before this step opens.
                return ScheduleTimePickerFragment.newInstance(REQ_TIME, title(mStartTitle), (long) mData.get(KEY_END), false, false);
            default:
                return super.createStep(step);
        }
    }

    private int timeType() {
        // Unboxing relies on readExtras having stored a value, which it always does.
        return (Integer) mData.get(KEY_TIME_TYPE);
    }

    /** The groups of the schedule's devices. */
    public List<Group> getSelectedGroups() {
        List<Group> groups = new ArrayList<>();
        for (Device device : devices()) {
            // Devices without a group are skipped, and each group is added once, in the order its
            // first device appears.
            Group group = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(device.getDeviceID());
            if (group != null && !groups.contains(group)) groups.add(group);
        }
        return groups;
    }

    /** Sunset or sunrise asks for the offset; a specific time goes on to the time picker. */
    @Override
    public void onTypeSelected(int selectedTypePosition) {
        mData.put(KEY_TIME_TYPE, selectedTypePosition);
        // A specific time needs no offset and moves straight on, and skip then lets the time
        // picker through.
        if (selectedTypePosition == 2) {
            next();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(getResources().getStringArray(R.array.astro_schedule_time_type)[selectedTypePosition])
                .setSingleChoiceItems(getAstroOffsetArr(this), mOffset, (dialog, which) -> {
                    mOffset = which;
                    dialog.dismiss();
                    next();
                })
                .show();
    }

    // ----- summary and schedule

    @Override
    public ArrayList<SummaryItem> getSummaryItems() {
        int timeType = timeType();
        // Type 0 with offset 8 gives the array's first entry followed by "On time"; type 2 shows
        // the clock time from KEY_END; -1 shows nothing.
        String when = timeType < 0 ? null : timeType == 2 ? time((long) mData.get(KEY_END))
                : getResources().getStringArray(R.array.astro_schedule_time_type)[timeType] + " " + getAstroOffsetArr(this)[mOffset];
        ArrayList<SummaryItem> items = summaryRows(row(KEY_TIME_TYPE, mStartTitle, when));
        if (mType == 0) {
            // The adapter takes the brightness row out of the list, so it must come last.
            items.add(row(KEY_BRIGHTNESS, R.string.brightness, String.valueOf(brightness())));
        }
        return items;
    }

    @Override
    void fillSchedule(ScheduleItem item) {
        item.setType(mType);
        if (mSchedulerType == 1) {
            item.setIsStreetLightSchedule();
        } else if (mSchedulerType == 2) {
            item.setIsAcPwmSchedule();
        } else {
            item.setIsAstroSchedule();
        }
        // A type never chosen is saved as 0, the array's first entry.
        int timeType = Math.max(timeType(), 0);
        item.setAstroTimeType(timeType);
        // A specific time always saves offset index 8, so there is no shift from the clock time.
        item.setTimeOffset(timeType == 2 ? 8 : mOffset);
        // The brightness percentage becomes a fraction, so 40 gives 0.4; on and off schedules
        // always save 1.
        item.setBrightness(mType == 0 ? brightness() / 100f : 1f);
        long time = (long) mData.get(KEY_END);
        item.setStartTime(new Date(time));
        // Every schedule is saved as a one-minute event, with the end 60,000 ms after the start.
        item.setDuration(60);
        item.setEndTime(new Date(time + 60 * 1000));
    }

    /** The summary offers the preview only inside ConfigureScheduleActivity. */
    @Override
    public void showSchedulePreview() {
    }
}
