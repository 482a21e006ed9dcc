/*
 * Runs a step-by-step wizard that builds one ScheduleItem and hands it back to the caller under
 * REQUEST_CODE. The static launchers pack their arguments into alternating key/value pairs for the
 * base launch method. readExtras turns those extras into fields, into entries of the shared mData
 * map and into the step order mFlow. The base class then walks mFlow, asking skip and createStep
 * for each step, and the step listeners write their choice into mData (or effectDetail) before
 * calling next. At the end, getSummaryItems lists the choices and fillSchedule copies them into
 * the schedule, so both must read the same mData keys that readExtras and the listeners fill.
 */
package com.velnovex.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.managers.ServerPresetManager;
import com.velnovex.data.managers.SwatchManager;
import com.velnovex.data.models.CircadianSlot;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Effect;
import com.velnovex.data.models.EffectDetail;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.Preset;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.data.models.Swatch;
import com.velnovex.dialogs.EffectPreviewDialog;
import com.velnovex.fragments.LightingControllerFragment;
import com.velnovex.fragments.ScheduleFragment;
import com.velnovex.fragments.WhitesFragment;
import com.velnovex.fragments.curatedschedules.ScheduleSummaryFragment.SummaryItem;
import com.velnovex.fragments.curatedschedules.SelectCircadianTimeslotFragment;
import com.velnovex.fragments.curatedschedules.SelectColorFragment;
import com.velnovex.fragments.curatedschedules.SelectEffectFragment;
import com.velnovex.fragments.curatedschedules.SelectFavoriteFragment;
import com.velnovex.fragments.curatedschedules.SelectMinutesFragment;
import com.velnovex.fragments.curatedschedules.SelectPresetFragment;
import com.velnovex.fragments.curatedschedules.SelectStripEffectDetailFragment;
import com.velnovex.fragments.curatedschedules.SelectThemeFragment;
import com.velnovex.fragments.curatedschedules.SelectWhiteFragment;
import com.velnovex.models.effects.risenshine.RiseAndShineThemesFactory;
import com.velnovex.models.themes.Theme;
import com.velnovex.sdk.VelnovexDef;
import com.velnovex.utils.ParcelableUtil;
import com.velnovex.utils.VelnovexUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Creates or edits a light schedule. "atmosphere_type" picks the kind and the steps, each after
 * the introduction (when messages are given) and the light selection, and before start time,
 * days and summary: 0 light setting (lighting controller), 20 colour, 1 white, 2 effect (plus
 * colours and speed when the lights support effect details), 3 preset, 4 favourite, each with an
 * end time; 5 off and 6 on automation (time only); 7 rise and shine (theme, wake-up time,
 * minutes); 8 circadian (start time, then the time slots, which give the end). Stored as
 * ScheduleItem type = atmosphere type, except 20, stored as type 0 without the light-setting flag.
 */
public class ConfigureScheduleActivity extends ConfigureAtmosphereActivity implements
        SelectColorFragment.OnColorsInteractionListener,
        SelectWhiteFragment.OnWhitesInteractionListener,
        SelectThemeFragment.OnSelectThemeInteractionListener,
        SelectStripEffectDetailFragment.OnStripEffectDetailsSelectListener,
        SelectFavoriteFragment.OnFavoriteInteractionListener,
        SelectMinutesFragment.OnSelectMinuteInteractionListener,
        SelectCircadianTimeslotFragment.OnCircadianTimeSlotInteractionListener {

    /** ScheduleFragment refreshes its list when this request returns RESULT_OK. */
    public static final int REQUEST_CODE = 99781;

    /**
     * Keys into mData; KEY_MINUTES and KEY_SLOTS also act as summary row ids that stepForRow sends
     * back to their steps, and KEY_THEME holds the chosen theme, effect index or preset id as a
     * string.
     */
    static final int KEY_THEME = 523, KEY_FAVORITE = 9857, KEY_MINUTES = 9860, KEY_SLOTS = 9865, KEY_NEW_EFFECT = 1267;
    /**
     * Step ids placed in mFlow by readExtras and turned into fragments by createStep; ids the base
     * class owns go to super.createStep.
     */
    private static final int STEP_LIGHTING = 10, STEP_COLOR = 11, STEP_WHITE = 12, STEP_EFFECT = 13, STEP_EFFECT_DETAIL = 14,
            STEP_PRESET = 15, STEP_THEME = 16, STEP_FAVORITE = 17, STEP_MINUTES = 18, STEP_SLOTS = 19;
    /**
     * Intent extra names written by the launchers and read back in readExtras; EXTRA_COLOR is read
     * as a float array of at least four values.
     */
    private static final String EXTRA_THEME_TITLE = "theme_title", EXTRA_THEME = "theme_id", EXTRA_COLOR = "color",
            EXTRA_FAVORITE = "favorite_id", EXTRA_MINUTES_TITLE = "minutes_title", EXTRA_MINUTES = "minutes",
            EXTRA_SMART_PLUG = "is_smart_plug", EXTRA_OFF = "off_automation", EXTRA_ON = "on_automation",
            EXTRA_END_DISABLE = "end_disable";
    /**
     * One day in milliseconds, 86,400,000, used to wrap clock-time spans in fillSchedule.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** Colours, speed and length of the effect; read and replaced by SelectStripEffectDetailFragment. */
    public EffectDetail effectDetail;

    /**
     * A theme or minutes title of 0 means no title was given: the theme step is skipped and its
     * summary row left out.
     */
    private int mType, mThemeTitle, mMinutesTitle;
    /**
     * Copied as they are into the ScheduleItem by fillSchedule; mEndDisable also drops the end
     * step and the end row.
     */
    private boolean mSmartPlug, mOffAutomation, mOnAutomation, mEndDisable;

    // ----- entry points (isOverlapping, the date title and fromList are accepted but not needed)

    public static void launchAtmosphereConfiguration(ScheduleFragment fragment, boolean isNetworkSchedule, boolean isOverlapping,
            boolean isEditing, int title, int background, int atmosphereType, int dateTitle, int appliedToTitle,
            ArrayList<Integer> deviceIds, int themeTitle, String themeId, ILColor color, int brightness, int favoriteId,
            int startTitle, long startTime, int endTitle, long endTime, int daysTitle, ArrayList<Integer> days,
            int summaryTitle, String scheduleUid, boolean fromList, boolean offAutomation, boolean onAutomation,
            boolean endDisable, int virtualGroupId) {
        // Forwards everything that atmosphere packs, with the fragment as the source passed to
        // launch.
        atmosphere(fragment, isNetworkSchedule, isEditing, title, background, atmosphereType, appliedToTitle, deviceIds,
                themeTitle, themeId, color, brightness, favoriteId, startTitle, startTime, endTitle, endTime, daysTitle, days,
                summaryTitle, scheduleUid, offAutomation, onAutomation, endDisable, virtualGroupId);
    }

    public static void launchAtmosphereConfiguration(Activity activity, boolean isNetworkSchedule, boolean isEditing, int title,
            int background, int atmosphereType, int dateTitle, int appliedToTitle, ArrayList<Integer> deviceIds,
            int themeTitle, String themeId, ILColor color, int brightness, int favoriteId, int startTitle, long startTime,
            int endTitle, long endTime, int daysTitle, ArrayList<Integer> days, int summaryTitle, String scheduleUid,
            boolean offAutomation, boolean onAutomation, boolean endDisable, int virtualGroupId) {
        // Same packing as the fragment variant, with an activity as the source.
        atmosphere(activity, isNetworkSchedule, isEditing, title, background, atmosphereType, appliedToTitle, deviceIds,
                themeTitle, themeId, color, brightness, favoriteId, startTitle, startTime, endTitle, endTime, daysTitle, days,
                summaryTitle, scheduleUid, offAutomation, onAutomation, endDisable, virtualGroupId);
    }

    public static void launchRiseAndShineConfiguration(ScheduleFragment fragment, boolean isNetworkSchedule, boolean isOverlapping,
            boolean isEditing, int title, Uri image, int background, String[] messages, int dateTitle, int appliedToTitle,
            ArrayList<Integer> deviceIds, int themeTitle, String themeId, int timeTitle, long time, int minutesTitle,
            int minutes, int daysTitle, ArrayList<Integer> days, int summaryTitle, int brightness, int atmosphereType,
            String scheduleUid, int virtualGroupId) {
        // Rise and shine travels as a curated launch whose time argument becomes the start extras
        // and whose theme and minutes ride as extra pairs.
        riseAndShine(fragment, isNetworkSchedule, isEditing, title, image, background, messages,
                appliedToTitle, deviceIds, themeTitle, themeId, timeTitle, time, minutesTitle, minutes, daysTitle, days,
                summaryTitle, brightness, atmosphereType, scheduleUid, virtualGroupId);
    }

    public static void launchRiseAndShineConfiguration(Activity activity, boolean isNetworkSchedule, boolean isEditing, int title,
            Uri image, int background, String[] messages, int dateTitle, int appliedToTitle, ArrayList<Integer> deviceIds,
            int themeTitle, String themeId, int timeTitle, long time, int minutesTitle, int minutes, int daysTitle,
            ArrayList<Integer> days, int summaryTitle, int brightness, int atmosphereType, String scheduleUid, int virtualGroupId) {
        // Activity variant of the rise-and-shine launch with the same packing.
        riseAndShine(activity, isNetworkSchedule, isEditing, title, image, background, messages,
                appliedToTitle, deviceIds, themeTitle, themeId, timeTitle, time, minutesTitle, minutes, daysTitle, days,
                summaryTitle, brightness, atmosphereType, scheduleUid, virtualGroupId);
    }

    public static void launchCircadianConfiguration(ScheduleFragment fragment, boolean isNetworkSchedule, boolean isOverlapping,
            boolean isEditing, int title, Uri image, int background, String[] messages, int dateTitle, int appliedToTitle,
            ArrayList<Integer> deviceIds, int startTitle, long startTime, int endTitle, long endTime, int daysTitle,
            ArrayList<Integer> days, int summaryTitle, int brightness, int atmosphereType, String scheduleUid, int virtualGroupId) {
        // Circadian has no smart-plug flag, and its end title and end time are appended as an
        // extra key/value pair each.
        curated(fragment, isNetworkSchedule, isEditing, title, image, background, messages, appliedToTitle, deviceIds, startTitle,
                startTime, daysTitle, days, summaryTitle, brightness, atmosphereType, scheduleUid, false, virtualGroupId,
                EXTRA_END_TITLE, endTitle, EXTRA_END, endTime);
    }

    public static void launchCircadianConfiguration(Activity activity, boolean isNetworkSchedule, boolean isEditing, int title,
            Uri image, int background, String[] messages, int dateTitle, int appliedToTitle, ArrayList<Integer> deviceIds,
            int startTitle, long startTime, int endTitle, long endTime, int daysTitle, ArrayList<Integer> days,
            int summaryTitle, int brightness, int atmosphereType, String scheduleUid, int virtualGroupId) {
        // Activity variant of the circadian launch; the end pairs are appended the same way.
        curated(activity, isNetworkSchedule, isEditing, title, image, background, messages, appliedToTitle, deviceIds, startTitle,
                startTime, daysTitle, days, summaryTitle, brightness, atmosphereType, scheduleUid, false, virtualGroupId,
                EXTRA_END_TITLE, endTitle, EXTRA_END, endTime);
    }

    public static void launchOffAutomationConfiguration(ScheduleFragment fragment, boolean isNetworkSchedule, boolean isOverlapping,
            boolean isEditing, int title, Uri image, int background, String[] messages, int dateTitle, int appliedToTitle,
            ArrayList<Integer> deviceIds, int timeTitle, long time, int daysTitle, ArrayList<Integer> days, int summaryTitle,
            int brightness, int atmosphereType, String scheduleUid, boolean isSmartPlug, int virtualGroupId) {
        // The curated launchers never send EXTRA_OFF or EXTRA_ON, so mOffAutomation and
        // mOnAutomation stay false for schedules opened here; only atmosphere carries those flags.
        curated(fragment, isNetworkSchedule, isEditing, title, image, background, messages, appliedToTitle, deviceIds, timeTitle,
                time, daysTitle, days, summaryTitle, brightness, atmosphereType, scheduleUid, isSmartPlug, virtualGroupId);
    }

    public static void launchOffAutomationConfiguration(Activity activity, boolean isNetworkSchedule, boolean isEditing, int title,
            Uri image, int background, String[] messages, int dateTitle, int appliedToTitle, ArrayList<Integer> deviceIds,
            int timeTitle, long time, int daysTitle, ArrayList<Integer> days, int summaryTitle, int brightness,
            int atmosphereType, String scheduleUid, int virtualGroupId) {
        // Overload without a smart-plug argument; it forwards false for it.
        launchOffAutomationConfiguration(activity, isNetworkSchedule, isEditing, title, image, background, messages, dateTitle,
                appliedToTitle, deviceIds, timeTitle, time, daysTitle, days, summaryTitle, brightness, atmosphereType,
                scheduleUid, false, virtualGroupId);
    }

    public static void launchOffAutomationConfiguration(Activity activity, boolean isNetworkSchedule, boolean isEditing, int title,
            Uri image, int background, String[] messages, int dateTitle, int appliedToTitle, ArrayList<Integer> deviceIds,
            int timeTitle, long time, int daysTitle, ArrayList<Integer> days, int summaryTitle, int brightness,
            int atmosphereType, String scheduleUid, boolean isSmartPlug, int virtualGroupId) {
        // The single time of the automation is stored as the start; there is no end extra for this
        // kind.
        curated(activity, isNetworkSchedule, isEditing, title, image, background, messages, appliedToTitle, deviceIds, timeTitle,
                time, daysTitle, days, summaryTitle, brightness, atmosphereType, scheduleUid, isSmartPlug, virtualGroupId);
    }

    public static void launchOnAutomationConfiguration(ScheduleFragment fragment, boolean isNetworkSchedule, boolean isOverlapping,
            boolean isEditing, int title, Uri image, int background, String[] messages, int dateTitle, int appliedToTitle,
            ArrayList<Integer> deviceIds, int timeTitle, long time, int daysTitle, ArrayList<Integer> days, int summaryTitle,
            int brightness, int atmosphereType, String scheduleUid, boolean isSmartPlug, int virtualGroupId) {
        // Same packing as the off automation; the type argument alone tells the two apart.
        curated(fragment, isNetworkSchedule, isEditing, title, image, background, messages, appliedToTitle, deviceIds, timeTitle,
                time, daysTitle, days, summaryTitle, brightness, atmosphereType, scheduleUid, isSmartPlug, virtualGroupId);
    }

    public static void launchOnAutomationConfiguration(Activity activity, boolean isNetworkSchedule, boolean isEditing, int title,
            Uri image, int background, String[] messages, int dateTitle, int appliedToTitle, ArrayList<Integer> deviceIds,
            int timeTitle, long time, int daysTitle, ArrayList<Integer> days, int summaryTitle, int brightness,
            int atmosphereType, String scheduleUid, boolean isSmartPlug, int virtualGroupId) {
        // Activity variant of the on-automation launch.
        curated(activity, isNetworkSchedule, isEditing, title, image, background, messages, appliedToTitle, deviceIds, timeTitle,
                time, daysTitle, days, summaryTitle, brightness, atmosphereType, scheduleUid, isSmartPlug, virtualGroupId);
    }

    /**
     * Packs every extra of the colour, white, effect, preset, favourite and light-setting kinds;
     * no image or messages are sent from here.
     */
    private static void atmosphere(Object from, boolean network, boolean editing, int title, int background, int type,
            int appliedTo, ArrayList<Integer> devices, int themeTitle, String themeId, ILColor color, int brightness,
            int favoriteId, int startTitle, long start, int endTitle, long end, int daysTitle, ArrayList<Integer> days,
            int summaryTitle, String uid, boolean off, boolean on, boolean endDisable, int virtualGroupId) {
        launch(from, ConfigureScheduleActivity.class, REQUEST_CODE, EXTRA_NETWORK, network, EXTRA_EDITING, editing,
                EXTRA_TITLE, title, EXTRA_BACKGROUND, background, EXTRA_TYPE, type, EXTRA_APPLIED_TO, appliedTo,
                EXTRA_DEVICES, devices, EXTRA_THEME_TITLE, themeTitle, EXTRA_THEME, themeId, EXTRA_COLOR, color,
                EXTRA_BRIGHTNESS, brightness, EXTRA_FAVORITE, favoriteId, EXTRA_START_TITLE, startTitle, EXTRA_START, start,
                EXTRA_END_TITLE, endTitle, EXTRA_END, end, EXTRA_DAYS_TITLE, daysTitle, EXTRA_DAYS, days,
                EXTRA_SUMMARY_TITLE, summaryTitle, EXTRA_UID, uid, EXTRA_OFF, off, EXTRA_ON, on,
                EXTRA_END_DISABLE, endDisable, EXTRA_VIRTUAL_GROUP, virtualGroupId);
    }

    private static void riseAndShine(Object from, boolean network, boolean editing, int title, Uri image,
            int background, String[] messages, int appliedTo, ArrayList<Integer> devices, int themeTitle, String themeId,
            int timeTitle, long time, int minutesTitle, int minutes, int daysTitle, ArrayList<Integer> days, int summaryTitle,
            int brightness, int type, String uid, int virtualGroupId) {
        curated(from, network, editing, title, image, background, messages, appliedTo, devices, timeTitle, time, daysTitle,
                days, summaryTitle, brightness, type, uid, false, virtualGroupId, EXTRA_THEME_TITLE, themeTitle,
                EXTRA_THEME, themeId, EXTRA_MINUTES_TITLE, minutesTitle, EXTRA_MINUTES, minutes);
    }

    /** The curated kinds (rise and shine, circadian, on/off automation); more holds their own extras. */
    private static void curated(Object from, boolean network, boolean editing, int title, Uri image, int background,
            String[] messages, int appliedTo, ArrayList<Integer> devices, int startTitle, long start, int daysTitle,
            ArrayList<Integer> days, int summaryTitle, int brightness, int type, String uid, boolean smartPlug,
            int virtualGroupId, Object... more) {
        // Eighteen key/value pairs shared by every curated kind, 36 entries in all.
        Object[] extras = {EXTRA_NETWORK, network, EXTRA_EDITING, editing, EXTRA_TITLE, title, EXTRA_IMAGE, image,
                EXTRA_BACKGROUND, background, EXTRA_MESSAGES, messages, EXTRA_APPLIED_TO, appliedTo, EXTRA_DEVICES, devices,
                EXTRA_START_TITLE, startTitle, EXTRA_START, start, EXTRA_DAYS_TITLE, daysTitle, EXTRA_DAYS, days,
                EXTRA_SUMMARY_TITLE, summaryTitle, EXTRA_BRIGHTNESS, brightness, EXTRA_TYPE, type, EXTRA_UID, uid,
                EXTRA_SMART_PLUG, smartPlug, EXTRA_VIRTUAL_GROUP, virtualGroupId};
        // Appends more after the shared pairs; more must hold whole pairs to keep keys and values
        // aligned, e.g. rise and shine adds 8 entries for 44 in all.
        Object[] all = new Object[extras.length + more.length];
        System.arraycopy(extras, 0, all, 0, extras.length);
        System.arraycopy(more, 0, all, extras.length, more.length);
        launch(from, ConfigureScheduleActivity.class, REQUEST_CODE, all);
    }

    // ----- flow

    @Override
    void readExtras(Intent intent) {
        // Missing type falls to 0, which selects the light-setting flow.
        mType = intent.getIntExtra(EXTRA_TYPE, 0);
        mThemeTitle = intent.getIntExtra(EXTRA_THEME_TITLE, 0);
        mMinutesTitle = intent.getIntExtra(EXTRA_MINUTES_TITLE, 0);
        mSmartPlug = intent.getBooleanExtra(EXTRA_SMART_PLUG, false);
        mOffAutomation = intent.getBooleanExtra(EXTRA_OFF, false);
        mOnAutomation = intent.getBooleanExtra(EXTRA_ON, false);
        mEndDisable = intent.getBooleanExtra(EXTRA_END_DISABLE, false);
        // The colour needs four floats; a shorter array would throw here.
        float[] color = intent.getFloatArrayExtra(EXTRA_COLOR);
        if (color != null) mData.put(KEY_COLOR, new ILColor(color[0], color[1], color[2], color[3]));
        String theme = intent.getStringExtra(EXTRA_THEME);
        // Example: a theme string that matches no uid, index or name ends up as "", so effect()
        // later finds nothing and the detail step is skipped.
        if (mType == 2 && !TextUtils.isEmpty(theme)) {
            // The effect may come as uid, index or name; the effect steps work with the index.
            ServerEffectManager effects = ServerEffectManager.sharedInstance();
            Effect effect = effects.getEffectFor(theme);
            if (effect == null) effect = effects.getEffectForIndex(theme);
            if (effect == null) effect = effects.getEffectForName(theme);
            theme = effect == null ? "" : String.valueOf(effects.getIndexForEffect(effect));
        }
        // KEY_THEME is never null after this, which themeId and the fragments that take it rely
        // on.
        mData.put(KEY_THEME, theme == null ? "" : theme);
        // -1 stands for no favourite chosen yet.
        mData.put(KEY_FAVORITE, intent.getIntExtra(EXTRA_FAVORITE, -1));
        // Rise and shine starts at 5 minutes unless the caller sends a value.
        mData.put(KEY_MINUTES, intent.getIntExtra(EXTRA_MINUTES, 5));
        // New schedules always count as a new effect; when editing this turns true only once
        // onThemeSelected picks a different effect.
        mData.put(KEY_NEW_EFFECT, !mEditing);
        // The slots of an edited circadian schedule are copied so that changes in the wizard stay
        // out of mSchedule until fillSchedule runs.
        if (mSchedule != null && mType == 8 && !mSchedule.slots.isEmpty()) {
            mData.put(KEY_SLOTS, new ArrayList<>(mSchedule.slots));
        }
        // A positive speed marks an edited effect schedule that already holds details; they are
        // rebuilt into effectDetail so the detail step starts from them.
        if (mSchedule != null && mType == 2 && mSchedule.effectSpeedMs > 0) {
            effectDetail = new EffectDetail(mSchedule.isCustomColorSupported(), mSchedule.effectSpeedMs,
                    new ArrayList<>(mSchedule.effectColorIndexList), mSchedule.effectLength);
        }
        // Index 2 of every flow is the kind's own step; stepForRow falls back to it, so keep it
        // there when changing an order.
        switch (mType) {
            case 5:
            case 6:
                mFlow = new int[]{STEP_INTRO, STEP_LIGHTS, STEP_START, STEP_DAYS, STEP_SUMMARY};
                break;
            case 7:
                mFlow = new int[]{STEP_INTRO, STEP_LIGHTS, STEP_THEME, STEP_START, STEP_MINUTES, STEP_DAYS, STEP_SUMMARY};
                break;
            case 8:
                mFlow = new int[]{STEP_INTRO, STEP_LIGHTS, STEP_START, STEP_SLOTS, STEP_DAYS, STEP_SUMMARY};
                break;
            default:
                // Any type not listed, including 4, picks the favourite step; e.g. type 3 gives
                // STEP_PRESET and type 20 gives STEP_COLOR.
                int pick = mType == 0 ? STEP_LIGHTING : mType == 20 ? STEP_COLOR : mType == 1 ? STEP_WHITE
                        : mType == 2 ? STEP_EFFECT : mType == 3 ? STEP_PRESET : STEP_FAVORITE;
                // The detail step sits in every default flow and is dropped by skip unless an
                // effect that supports details was chosen.
                mFlow = new int[]{STEP_INTRO, STEP_LIGHTS, pick, STEP_EFFECT_DETAIL, STEP_START, STEP_END, STEP_DAYS, STEP_SUMMARY};
        }
    }

    @Override
    boolean skip(int step) {
        switch (step) {
            case STEP_INTRO:
                // The introduction is shown only when messages were supplied.
                return mMessages == null;
            case STEP_EFFECT_DETAIL:
                Effect effect = effect();
                // Details need an effect resolved by index, not of the newer MR16 kind, and lights
                // that accept details; any failing test skips the step.
                return effect == null || effect.isEffectNewMr16() || !VelnovexUtils.isEffectDetailsSupported(devices(), effect, mNetwork);
            case STEP_END:
                return mEndDisable;
            case STEP_THEME:
                // Without a theme title the theme keeps whatever KEY_THEME held from the intent.
                return mThemeTitle == 0;
            default:
                return false;
        }
    }

    @Override
    boolean continuesEdit(int step) {
        // True only for the two steps that rest on an earlier choice: details on the effect, slots
        // on the start time.
        return step == STEP_EFFECT_DETAIL || step == STEP_SLOTS;
    }

    /** Rows other than time, days, minutes and slots belong to the kind's own step, the third. */
    @Override
    int stepForRow(int rowId) {
        int step = super.stepForRow(rowId);
        // A negative base result means the row is not one the base class handles; e.g. for type 3
        // a KEY_THEME row opens mFlow[2], the preset step.
        return step >= 0 ? step : rowId == KEY_MINUTES ? STEP_MINUTES : rowId == KEY_SLOTS ? STEP_SLOTS : mFlow[2];
    }

    @Override
    Fragment createStep(int step) {
        switch (step) {
            case STEP_LIGHTING:
                return LightingControllerFragment.newInstance();
            case STEP_COLOR:
                return SelectColorFragment.newInstance();
            case STEP_WHITE:
                return SelectWhiteFragment.newInstance(isWhiteOnly());
            case STEP_EFFECT:
                // The effect list is built from the current index, brightness and whether all
                // lights are white-only.
                return SelectEffectFragment.newInstance(getString(R.string.title_effects), themeId(), brightness(), isWhiteOnly(), false);
            case STEP_EFFECT_DETAIL:
                // The detail fragment gets -1 for a network schedule or when no group was found,
                // otherwise the first group id.
                List<Integer> targets = targets();
                return SelectStripEffectDetailFragment.newInstance(getString(R.string.title_effects), themeId(),
                        mNetwork || targets.isEmpty() ? -1 : targets.get(0));
            case STEP_PRESET:
                return SelectPresetFragment.newInstance(getString(R.string.title_presets), themeId(), brightness(), isWhiteOnly());
            case STEP_THEME:
                return SelectThemeFragment.newInstance(title(mThemeTitle), themeId());
            case STEP_FAVORITE:
                return SelectFavoriteFragment.newInstance();
            case STEP_MINUTES:
                // KEY_MINUTES is always set in readExtras, so the cast finds an Integer.
                return SelectMinutesFragment.newInstance(title(mMinutesTitle), (Integer) mData.get(KEY_MINUTES));
            case STEP_SLOTS:
                // Slots are laid out from the start already in mData; onTimeSelected drops old
                // slots when that start changes.
                return SelectCircadianTimeslotFragment.newInstance(REQ_START, mEditing, title(mEndTitle), (long) mData.get(KEY_START), false, false);
            default:
                return super.createStep(step);
        }
    }

    private String themeId() {
        return (String) mData.get(KEY_THEME);
    }

    private Effect effect() {
        // The stored theme is an index string for effects (readExtras converts it), so the lookup
        // is by index; other kinds get null.
        return mType == 2 ? ServerEffectManager.sharedInstance().getEffectForIndex(themeId()) : null;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<CircadianSlot> slots() {
        // Null until an edited circadian schedule or the slot step supplies slots.
        return (ArrayList<CircadianSlot>) mData.get(KEY_SLOTS);
    }

    /** Network schedules go to every device (0xFFFF), others to the groups of their devices. */
    private List<Integer> targets() {
        // 0xFFFF is the single target of a network schedule.
        List<Integer> targets = new ArrayList<>();
        if (mNetwork) {
            targets.add(0xFFFF);
            return targets;
        }
        for (Device device : devices()) {
            Group group = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(device.getDeviceID());
            // Devices without a group are left out and each group appears once, in the order of
            // the first device that has it; the list can be empty.
            if (group != null && !targets.contains(group.getGroupID())) targets.add(group.getGroupID());
        }
        return targets;
    }

    private boolean isWhiteOnly() {
        // Network schedules take the answer from WhitesFragment instead of checking devices.
        if (mNetwork) return WhitesFragment.isWhiteOnly();
        for (Device device : devices()) {
            // Any device other than the two white bulb types makes the set not white-only.
            if (device.getDeviceType() != VelnovexDef.LED_TYPE_WHITE_A19 && device.getDeviceType() != VelnovexDef.LED_TYPE_WHTIE_BR30) return false;
        }
        // An empty device list counts as not white-only.
        return !devices().isEmpty();
    }

    /** Special effects need lights that take effect details; SelectEffectFragment drops the others. */
    public boolean isSpecialEffectSupported(Effect effect) {
        // Effects that are not special always pass.
        return !effect.isSpecialEffect() || VelnovexUtils.isEffectDetailsSupported(devices(), effect, mNetwork);
    }

    // ----- step listeners

    @Override
    public void onThemeSelected(Theme theme) {
        // The pattern id is stored for every kind that picks through this listener, effect index
        // or theme id alike.
        String id = theme.getPatternId();
        if (mType == 2 && !id.equals(themeId())) {
            // Another effect: its colours start from what was saved for it, not from this schedule.
            effectDetail = null;
            mData.put(KEY_NEW_EFFECT, true);
        }
        mData.put(KEY_THEME, id);
        next();
    }

    @Override
    public void onEffectDetailSelected(EffectDetail detail) {
        // The fragment's result replaces the details wholesale; fillSchedule writes them as they
        // are.
        effectDetail = detail;
        next();
    }

    @Override
    public void onMinuteSelected(int minute) {
        mData.put(KEY_MINUTES, minute);
        next();
    }

    @Override
    public void onTimeSelected(int reqCode, long timeInMillis, boolean bypassReScheduleConfirmation, boolean recurAllDays) {
        // New circadian start: the slots are laid out again from it.
        if (mType == 8 && reqCode == REQ_START && timeInMillis != (long) mData.get(KEY_START)) mData.remove(KEY_SLOTS);
        super.onTimeSelected(reqCode, timeInMillis, bypassReScheduleConfirmation, recurAllDays);
    }

    @Override
    public void onTimeSlotSelect(ArrayList<CircadianSlot> slots) {
        // The slots must be non-empty, since the first and last slot give the start and end.
        mData.put(KEY_SLOTS, new ArrayList<>(slots));
        mData.put(KEY_START, slots.get(0).getStartTime().getTime());
        mData.put(KEY_END, slots.get(slots.size() - 1).getEndTime().getTime());
        next();
    }

    // ----- summary and schedule

    @Override
    public ArrayList<SummaryItem> getSummaryItems() {
        // The colour may be null when none was chosen; several rows below fall back to white or
        // show nothing.
        ILColor color = (ILColor) mData.get(KEY_COLOR);
        List<SummaryItem> rows = new ArrayList<>();
        switch (mType) {
            case 0:
            case 20:
                // The colour row value carries the colour string between COLOR__ and __ markers,
                // using white when no colour was chosen.
                rows.add(row(KEY_COLOR, mType == 0 ? R.string.str_schedule_light_setting : R.string.str_schedule_light_color,
                        "COLOR__" + (color == null ? ILColor.whiteColor() : color).getColorString() + "__"));
                break;
            case 1:
                // The white row shows a name only when a colour is stored.
                rows.add(row(KEY_COLOR, R.string.str_schedule_light_white, color == null ? null : SelectWhiteFragment.getWhiteNameFor(this, color)));
                break;
            case 2:
                Effect effect = effect();
                // An effect index that resolves to nothing leaves the row value null.
                rows.add(row(KEY_THEME, R.string.str_schedule_light_effect, effect == null ? null : effect.getName()));
                break;
            case 3:
                // Presets are looked up by the stored id; an unknown id gives a null value.
                Preset preset = ServerPresetManager.sharedInstance().getPresetFor(themeId());
                rows.add(row(KEY_THEME, R.string.str_schedule_light_preset, preset == null ? null : preset.getName()));
                break;
            case 4:
                // The favourite row shows the name found for the stored id, which may be -1.
                rows.add(row(KEY_FAVORITE, R.string.title_favorites, SelectFavoriteFragment.getNameFor(this, (Integer) mData.get(KEY_FAVORITE))));
                break;
            case 7:
                Theme theme = RiseAndShineThemesFactory.getThemeFor(themeId());
                // The row is added only when a theme title exists, matching the skipped theme
                // step.
                if (mThemeTitle != 0) rows.add(row(KEY_THEME, mThemeTitle, theme == null ? null : theme.getTitle().toString()));
                break;
        }
        // Every kind has a start row, used as the wake-up time for rise and shine.
        rows.add(row(KEY_START, mStartTitle, time((long) mData.get(KEY_START))));
        if (mType == 7) {
            // Example: 5 minutes shows as "5 min".
            rows.add(row(KEY_MINUTES, mMinutesTitle, mData.get(KEY_MINUTES) + " min"));
        } else if (mType == 8) {
            // The circadian end row is keyed KEY_SLOTS so tapping it reopens the slot step; it has
            // no value until slots exist.
            rows.add(row(KEY_SLOTS, mEndTitle, slots() == null ? null : time((long) mData.get(KEY_END))));
        } else if (mType != 5 && mType != 6 && !mEndDisable) {
            // Only the kinds that have an end step get an end row, and not when the end is
            // disabled.
            rows.add(row(KEY_END, mEndTitle, time((long) mData.get(KEY_END))));
        }
        ArrayList<SummaryItem> items = summaryRows(rows.toArray(new SummaryItem[0]));
        // Favourite, automation and circadian schedules carry no brightness row.
        if (mType != 4 && mType != 5 && mType != 6 && mType != 8) {
            // The adapter takes the brightness row out of the list, so it must come last.
            items.add(row(KEY_BRIGHTNESS, R.string.brightness, String.valueOf(brightness())));
        }
        return items;
    }

    @Override
    void fillSchedule(ScheduleItem item) {
        // Colour schedules are stored as type 0; only a real type 0 gets the light-setting flag.
        item.setType(mType == 20 ? 0 : mType);
        if (mType == 0) item.setIsLightSettingSchedule();
        if (mSmartPlug) item.setIsSmartPlugSchedule();
        item.setOffAutomation(mOffAutomation);
        item.setOnAutomation(mOnAutomation);
        item.setEndDisable(mEndDisable);
        ILColor color = (ILColor) mData.get(KEY_COLOR);
        // Both times unbox from mData; circadian replaces them with the slot bounds below.
        long start = (long) mData.get(KEY_START);
        long end = (long) mData.get(KEY_END);
        switch (mType) {
            case 1:
                String white = color == null ? null : SelectWhiteFragment.getWhiteNameFor(this, color);
                if (white != null) item.setWhitesName(white);
                break;
            case 2:
                item.setEffectId(themeId());
                // New details are written with their colour mode; when details were cleared, for
                // example by picking another effect, details left on an edited item are removed.
                if (effectDetail != null) {
                    item.setEffectDetailsWithCustomColorSupport(effectDetail.getEffectSpeed(), effectDetail.getSegmentLength(),
                            new ArrayList<>(effectDetail.getIndexList()), effectDetail.isCustomColorSupported());
                } else if (item.effectSpeedMs > 0) {
                    item.removeEffectDetails();
                }
                break;
            case 3:
                Preset preset = ServerPresetManager.sharedInstance().getPresetFor(themeId());
                if (preset != null) item.setPresetTitle(preset.getName());
                break;
            case 4:
                // The favourite object is looked up by id; if none is found the item keeps no
                // favourite.
                ILFavorite favorite = ConfigurationManager.sharedInstance().configuration.favoriteByFavoriteId((Integer) mData.get(KEY_FAVORITE));
                if (favorite != null) item.setFavorite(favorite);
                break;
            case 7:
                Theme theme = RiseAndShineThemesFactory.getThemeFor(themeId());
                // The theme title text is stored, not the theme id.
                if (theme != null) item.setRiseAndShineTheme(theme.getTitle().toString());
                break;
            case 8:
                ArrayList<CircadianSlot> slots = slots();
                // The first and last slots give the exact start and end, overriding the stored
                // times.
                if (slots != null && !slots.isEmpty()) {
                    item.setCircadianSlot(new ArrayList<>(slots));
                    start = slots.get(0).getStartTime().getTime();
                    end = slots.get(slots.size() - 1).getEndTime().getTime();
                }
                break;
        }
        // Every kind but the favourite, preset and effect sends this colour (white when none).
        item.setColor(color == null ? ILColor.whiteColor() : color);
        item.setBrightness(brightness() / 100f);
        long duration;
        if (mType == 7) {
            // Minutes become seconds, e.g. 5 gives 300.
            duration = (Integer) mData.get(KEY_MINUTES) * 60L;
        } else if (mType == 8) {
            // Circadian uses the slot bounds as they are, with no day wrap.
            duration = (end - start) / 1000;
        } else {
            // Clock times only: an end before the start is on the next day.
            long span = ((end - start) % DAY + DAY) % DAY;
            duration = (span == 0 ? DAY : span) / 1000;
        }
        item.setStartTime(new Date(start));
        item.setDuration(duration);
        // The end is recomputed from start plus duration, so a 22:00 start with 8 h stores 06:00
        // on the next day.
        item.setEndTime(new Date(start + item.duration * 1000));
    }

    /**
     * Effects play on screen with their colours; the other kinds show their colour on the lights.
     */
    @Override
    public void showSchedulePreview() {
        Effect effect = effect();
        if (effect != null) {
            List<Swatch> colors = new ArrayList<>();
            SwatchManager swatches = SwatchManager.sharedManager();
            // Each saved index maps to a custom or a standard swatch according to the detail's
            // colour mode; indices with no swatch are skipped.
            if (effectDetail != null && effectDetail.getIndexList() != null) {
                for (int index : effectDetail.getIndexList()) {
                    Swatch swatch = effectDetail.isCustomColorSupported() ? swatches.getNewCustomColorSwatchFromIndex(index)
                            : swatches.getSwatchFromIndex(index);
                    if (swatch != null) colors.add(swatch);
                }
            }
            // With no usable detail colours the effect's default swatches are shown.
            if (colors.isEmpty()) colors = swatches.getDefaultSwatchesForEffect(true, effect.getIndex());
            Bundle args = new Bundle();
            args.putString("effect_data_list", ParcelableUtil.getJsonStringFromList(colors));
            args.putInt("effect_index", effect.getIndex());
            // Without details the speed is 100; for effect index 180 the segment length is sent in
            // place of the speed.
            args.putInt("effect_speed", effectDetail == null ? 100
                    : effect.getIndex() == 180 ? effectDetail.getSegmentLength() : effectDetail.getEffectSpeed());
            args.putInt("strip_direction", 0);
            EffectPreviewDialog dialog = new EffectPreviewDialog();
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), null);
            return;
        }
        // A preset previews one random colour from it; other kinds use the stored colour.
        Preset preset = mType == 3 ? ServerPresetManager.sharedInstance().getPresetFor(themeId()) : null;
        ILColor color = preset != null ? ServerPresetManager.sharedInstance().getRandomPresetColor(preset.getName()) : (ILColor) mData.get(KEY_COLOR);
        // Nothing is previewed when no colour is known, as for a favourite schedule.
        if (color == null) return;
        // Each target group, or the network-wide target, gets the colour at the current brightness
        // fraction; an empty target list shows nothing.
        for (int target : targets()) {
            BulbManager.sharedInstance().checkColorPreview(target, color, brightness() / 100f, 2);
        }
    }
}
