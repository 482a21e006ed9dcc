/*
 * Builds the first screen of schedule creation from the kinds of device behind mWrapper: a bulb, a
 * regular group, a virtual group, or the whole network when the wrapper is neither a bulb nor a
 * group. It assembles an expandable list of sections whose child items carry an integer
 * child_type, and hands that list to AddToScheduleAdapter. The five kind checks run once per
 * onCreateView and their results are kept in fields, so setWrapper must be called before the view
 * is created. showCreateScheduleScreen turns a child_type into default times, a seven-day
 * repetition and a list of device ids, then launches the matching ConfigureScheduleActivity or
 * AstroScheduleActivity screen. The host activity supplies the Next button text and receives
 * onNext through the listener interface, and YesNoDialog button callbacks arrive in onYesClick and
 * onNoClick.
 */
package com.velnovex.fragments.curatedschedules;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.activities.AstroScheduleActivity;
import com.velnovex.activities.ConfigureScheduleActivity;
import com.velnovex.adapters.AddToScheduleAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.ServerEffectManager;
import com.velnovex.data.managers.ServerPresetManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.fragments.WhitesFragment;
import com.velnovex.models.AddSchedMainItem;
import com.velnovex.models.DataProviderInterface;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexGroup;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.models.NextActionProvider;
import com.velnovex.models.effects.risenshine.RiseAndShineThemesFactory;
import com.velnovex.models.more.FirmwareUpdate;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

/**
 * First step of creating a schedule. It lists the schedule types the selected bulb, group or whole
 * network supports, grouped into one section per device kind. The host activity must implement
 * OnSelectVelnovexInteractionListener.
 */
public class AddToScheduleFragment extends Fragment implements NextActionProvider, YesNoDialog.OnButtonClickistener {

    /**
     * Log tag, used when onCreateView finds the configuration missing.
     */
    public static final String TAG = AddToScheduleFragment.class.getSimpleName();

    /**
     * Created in onCreateView from the section list and the current wrapper, and stays null until
     * the first view exists.
     */
    private AddToScheduleAdapter mAddToScheduleAdapter;

    /**
     * Bulb or group whose device kinds decide the sections. If this holds neither a VelnovexGroup
     * nor a VelnovexBulb, including null, every kind check scans all non-deleted devices of the
     * network instead. The wrapper is not written to the bundle, so it has to be supplied again
     * through setWrapper after recreation.
     */
    private VelnovexWrapper mWrapper;

    /**
     * Heading above the list. Null or empty hides the title view.
     */
    private String mTitle;
    /**
     * True when the schedule targets the whole network. It selects the network branches of
     * isWhiteOnly and getSelectedDeviceList, picks the network wording of the astro availability
     * dialog, and is forwarded to every launched screen.
     */
    private boolean isNetworkSchedule;

    /**
     * Host activity, assigned in attachListener and cleared in onDetach, which is why onResume and
     * onNext check it for null.
     */
    private OnSelectVelnovexInteractionListener mListener;

    /**
     * Result of isAstroSchedule, refreshed at each onCreateView. The four flags below are set the
     * same way from their own checks, and together they decide which sections appear and which
     * section titles are used.
     */
    private boolean isAstroSchedule = false;
    private boolean isOtherDeviceSchedule = false;
    /**
     * showCreateScheduleScreen also passes this flag for child types 2 and 12, so the value used
     * there is the one from the latest onCreateView.
     */
    private boolean isSmartPlugLikeSchedule = false;
    private boolean isStreetLightSchedule = false;
    private boolean isAcPwmSchedule = false;

    /**
     * Public no-argument constructor the fragment framework uses when it recreates the fragment.
     * Callers pass arguments through newInstance instead.
     */
    public AddToScheduleFragment() {}

    /**
     * Overload that starts with no selected device ids.
     */
    public static AddToScheduleFragment newInstance(String title, boolean isNetworkSchedule) {
        return newInstance(title, isNetworkSchedule, new ArrayList<>());
    }

    /**
     * Writes the arguments through saveToBundle with an empty selected-group list and the given
     * device id list. onCreate later reads back only the title and the network flag from them.
     */
    public static AddToScheduleFragment newInstance(String title, boolean isNetworkSchedule, ArrayList<Integer> selectedDeviceIds) {
        AddToScheduleFragment addToScheduleFragment = new AddToScheduleFragment();
        Bundle args = new Bundle();
        addToScheduleFragment.saveToBundle(args, title, isNetworkSchedule, new ArrayList<>(), selectedDeviceIds);
        addToScheduleFragment.setArguments(args);
        return addToScheduleFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state takes precedence over the original arguments. Both carry the same title
        // and network keys because onSaveInstanceState also writes through saveToBundle.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        readFromBundle(args);
    }

    private void readFromBundle(Bundle bundle) {
        // With no bundle the title stays null and isNetworkSchedule stays false, so the heading is
        // hidden and the per-wrapper branches are taken.
        if (bundle == null) {
            return;
        }
        // Only these two keys are read. The id lists stored under selected_group_id and
        // selected_device_id stay in the bundle untouched.
        mTitle = bundle.getString("title");
        isNetworkSchedule = bundle.getBoolean("is_network_schedule");
    }

    /**
     * Each instance keeps its own wrapper. The host sets it again on a restored instance.
     */
    public void setWrapper(VelnovexWrapper wrapper) {
        mWrapper = wrapper;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both id lists are written empty, so after recreation only the title and the network flag
        // come back from this state.
        saveToBundle(outState, mTitle, isNetworkSchedule, new ArrayList<>(), new ArrayList<>());
        if (mAddToScheduleAdapter == null) {
            super.onSaveInstanceState(outState);
            return;
        }
        super.onSaveInstanceState(outState);
    }

    private void saveToBundle(Bundle bundle,
                              String title,
                              boolean isNetworkSchedule,
                              ArrayList<Integer> selectedGroupsIds,
                              ArrayList<Integer> selectedDeviceIds) {
        // A null bundle is ignored and nothing is written.
        if (bundle == null) {
            return;
        }
        // The title and network keys here must match the ones readFromBundle reads, or a recreated
        // fragment loses its heading and target scope.
        bundle.putIntegerArrayList("selected_group_id", selectedGroupsIds);
        bundle.putIntegerArrayList("selected_device_id", selectedDeviceIds);
        bundle.putString("title", title);
        bundle.putBoolean("is_network_schedule", isNetworkSchedule);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Next button label is set again on every resume, so coming back from a later step
        // restores it.
        if (mListener != null) {
            mListener.setNextButtonText(R.string.button_next);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // The kind checks and list builders below read this configuration, so when it is null the
        // host activity is finished and no view is returned.
        if (ConfigurationManager.sharedInstance().configuration == null) {
            Log.e(TAG, "ConfigurationManager.sharedInstance().configuration is null. This should not happen. Finishing activity");
            getActivity().finish();
            return null;
        } else {
            rootView = inflater.inflate(R.layout.fragment_add_to_schedule, container, false);
            // Passes the inflated tree to FontUtil.overrideFonts before any view is filled in.
            FontUtil.overrideFonts(inflater.getContext(), rootView);
        }

        AppCompatTextView textView = rootView.findViewById(R.id.title_textview);
        // A null or empty title hides the heading view rather than leaving a blank line.
        if (TextUtils.isEmpty(mTitle)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(mTitle);
        }

        ImageButton backButton = rootView.findViewById(R.id.up_button);
        // The up arrow and the Cancel button both trigger the host activity's Back action.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        AppCompatButton cancelButton = rootView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerview);
        // Vertical, non-reversed list. setHasFixedSize tells RecyclerView that adapter content
        // changes do not change the list's own size.
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);

        // Sections are appended in a fixed order: astro, smart plug, street light, AC PWM, then
        // the light and automation sections for other devices.
        List<AddSchedMainItem> data = new ArrayList<>();
        // The checks run here because they read mWrapper, so setWrapper must already have been
        // called. Their results are stored in fields because showCreateScheduleScreen reads
        // isSmartPlugLikeSchedule later.
        isAstroSchedule = isAstroSchedule();
        isOtherDeviceSchedule = isOtherDevice();
        isSmartPlugLikeSchedule = isSmartPlugLikeSchedule();
        isStreetLightSchedule = isStreetLightSchedule();
        isAcPwmSchedule = isAcPwmSchedule();

        // Each section is a parent item with child false and child_type -1. Its sub items have
        // child true and carry the child_type values that showCreateScheduleScreen switches on.
        // Every item starts collapsed.
        if (isAstroSchedule) {
            AddSchedMainItem astroSection = new AddSchedMainItem();
            astroSection.expanded = false;
            astroSection.child = false;
            astroSection.child_type = -1;
            // When astro timers are the only kind present, this section gets the generic on/off
            // automation wording. If any other kind is also present, it gets the astro-specific
            // wording instead. Example: a network with astro timers and smart plugs shows the
            // astro title here and the smart plug title in the next section.
            if (!isOtherDeviceSchedule && !isSmartPlugLikeSchedule && !isStreetLightSchedule && !isAcPwmSchedule) {
                astroSection.setTitle(getString(R.string.str_schedule_on_off_automation_title));
                astroSection.setSubTitle(getString((R.string.str_schedule_on_off_automation_description)));
            } else {
                astroSection.setTitle(getString(R.string.str_astro_schedule_on_off_automation_title));
                astroSection.setSubTitle(getString(R.string.str_astro_schedule_on_off_automation_description));
            }

            ArrayList<AddSchedMainItem> astroOnOffSubItems = new ArrayList<>();

            AddSchedMainItem onAstro = new AddSchedMainItem();
            onAstro.expanded = false;
            onAstro.child = true;
            onAstro.iconId = R.drawable.on;
            // Types 10 and 11 are the astro on and off items, and showCreateScheduleScreen maps
            // both to astroType 0.
            onAstro.child_type = 10;
            onAstro.setTitle(getString(R.string.str_schedule_automation_on));
            astroOnOffSubItems.add(onAstro);

            AddSchedMainItem offAstro = new AddSchedMainItem();
            offAstro.expanded = false;
            offAstro.child = true;
            offAstro.iconId = R.drawable.off;
            offAstro.child_type = 11;
            offAstro.setTitle(getString(R.string.str_schedule_automation_off));
            astroOnOffSubItems.add(offAstro);

            astroSection.setSubItems(astroOnOffSubItems);
            data.add(astroSection);
        }

        // Smart plugs and single-channel PWM controllers share this section.
        if (isSmartPlugLikeSchedule) {
            AddSchedMainItem plugSection = new AddSchedMainItem();
            plugSection.expanded = false;
            plugSection.child = false;
            plugSection.child_type = -1;
            // Same title rule as the astro section: generic wording only when no other kind is
            // present.
            if (!isOtherDeviceSchedule && !isAstroSchedule && !isStreetLightSchedule && !isAcPwmSchedule) {
                plugSection.setTitle(getString(R.string.str_schedule_on_off_automation_title));
                plugSection.setSubTitle(getString((R.string.str_schedule_on_off_automation_description)));
            } else {
                plugSection.setTitle(getString(R.string.str_smartplug_automation_title));
                plugSection.setSubTitle(getString((R.string.str_smartplug_automation_description)));
            }

            ArrayList<AddSchedMainItem> plugSubItems = new ArrayList<>();

            AddSchedMainItem onPlug = new AddSchedMainItem();
            onPlug.expanded = false;
            onPlug.child = true;
            onPlug.iconId = R.drawable.on;
            // Type 12 shares the on automation launch with type 2, and type 13 opens the off
            // automation screen with the plug flag set to true.
            onPlug.child_type = 12;
            onPlug.setTitle(getString(R.string.str_schedule_automation_on));
            plugSubItems.add(onPlug);

            AddSchedMainItem offPlug = new AddSchedMainItem();
            offPlug.expanded = false;
            offPlug.child = true;
            offPlug.iconId = R.drawable.off;
            offPlug.child_type = 13;
            offPlug.setTitle(getString(R.string.str_schedule_automation_off));
            plugSubItems.add(offPlug);

            plugSection.setSubItems(plugSubItems);
            data.add(plugSection);
        }

        // The street light section has a single fixed title and adds a third item for brightness.
        if (isStreetLightSchedule) {
            AddSchedMainItem lightSchedTemp = new AddSchedMainItem();
            lightSchedTemp.expanded = false;
            lightSchedTemp.child = false;
            lightSchedTemp.child_type = -1;

            lightSchedTemp.setTitle(getString(R.string.str_street_light_schedule_on_off_automation_title));
            lightSchedTemp.setSubTitle(getString(R.string.str_street_light_schedule_on_off_automation_description));

            ArrayList<AddSchedMainItem> astroOnOffSubItems = new ArrayList<>();

            AddSchedMainItem onSched = new AddSchedMainItem();
            onSched.expanded = false;
            onSched.child = true;
            onSched.iconId = R.drawable.on;
            // Types 14 and 15 map to astroType 1 for on and off, and type 16 maps to brightness
            // schedule type 1.
            onSched.child_type = 14;
            onSched.setTitle(getString(R.string.str_schedule_automation_on));
            astroOnOffSubItems.add(onSched);

            AddSchedMainItem offSched = new AddSchedMainItem();
            offSched.expanded = false;
            offSched.child = true;
            offSched.iconId = R.drawable.off;
            offSched.child_type = 15;
            offSched.setTitle(getString(R.string.str_schedule_automation_off));
            astroOnOffSubItems.add(offSched);


            final AddSchedMainItem brightnessSched = new AddSchedMainItem();
            brightnessSched.expanded = false;
            brightnessSched.child = true;
            brightnessSched.iconId = R.drawable.icon_preset;
            brightnessSched.child_type = 16;
            brightnessSched.setTitle(getString(R.string.brightness));
            astroOnOffSubItems.add(brightnessSched);

            lightSchedTemp.setSubItems(astroOnOffSubItems);
            data.add(lightSchedTemp);
        }

        // Same three items as the street light section, with types 17 and 18 mapping to astroType
        // 2 and type 19 to brightness schedule type 2.
        if (isAcPwmSchedule) {
            AddSchedMainItem acPwmSchedTemp = new AddSchedMainItem();
            acPwmSchedTemp.expanded = false;
            acPwmSchedTemp.child = false;
            acPwmSchedTemp.child_type = -1;

            acPwmSchedTemp.setTitle(getString(R.string.str_ac_pwm_schedule_on_off_automation_title));
            acPwmSchedTemp.setSubTitle(getString(R.string.str_ac_pwm_schedule_on_off_automation_description));

            ArrayList<AddSchedMainItem> astroOnOffSubItems = new ArrayList<>();

            AddSchedMainItem onSched = new AddSchedMainItem();
            onSched.expanded = false;
            onSched.child = true;
            onSched.iconId = R.drawable.on;
            onSched.child_type = 17;
            onSched.setTitle(getString(R.string.str_schedule_automation_on));
            astroOnOffSubItems.add(onSched);

            AddSchedMainItem offSched = new AddSchedMainItem();
            offSched.expanded = false;
            offSched.child = true;
            offSched.iconId = R.drawable.off;
            offSched.child_type = 18;
            offSched.setTitle(getString(R.string.str_schedule_automation_off));
            astroOnOffSubItems.add(offSched);

            final AddSchedMainItem brightnessSched = new AddSchedMainItem();
            brightnessSched.expanded = false;
            brightnessSched.child = true;
            brightnessSched.iconId = R.drawable.icon_preset;
            brightnessSched.child_type = 19;
            brightnessSched.setTitle(getString(R.string.brightness));
            astroOnOffSubItems.add(brightnessSched);

            acPwmSchedTemp.setSubItems(astroOnOffSubItems);
            data.add(acPwmSchedTemp);
        }

        // Any device outside the special kinds adds two sections: light schedules, and an
        // automation section holding only an off item.
        if (isOtherDeviceSchedule) {
            AddSchedMainItem section_light = new AddSchedMainItem();
            section_light.expanded = false;
            section_light.child = false;
            section_light.child_type = -1;

            section_light.setTitle(getString(R.string.str_schedule_light_title));
            section_light.setSubTitle(getString((R.string.str_schedule_light_desc)));

            // Sub item for Light Tap Section > Condition: Start
            ArrayList<AddSchedMainItem> scheduleItems_lightSchedule = new ArrayList<>();

            AddSchedMainItem item_lightSetting = new AddSchedMainItem();
            item_lightSetting.expanded = false;
            item_lightSetting.child = true;
            item_lightSetting.iconId = R.drawable.light_settings;
            item_lightSetting.child_type = 4;
            item_lightSetting.setTitle(getString(R.string.str_schedule_light_setting));
            scheduleItems_lightSchedule.add(item_lightSetting);

            // For a white-only target, the color item (type 9) and the effect item (type 7) are
            // left out, leaving light setting (4), white (5) and preset (6).
            if (!isWhiteOnly()) {
                AddSchedMainItem item_lightschedule_color = new AddSchedMainItem();
                item_lightschedule_color.expanded = false;
                item_lightschedule_color.child = true;
                item_lightschedule_color.iconId = R.drawable.light_settings;
                item_lightschedule_color.child_type = 9;
                item_lightschedule_color.setTitle(getString(R.string.str_schedule_light_color));
                scheduleItems_lightSchedule.add(item_lightschedule_color);
            }

            AddSchedMainItem item_lightschedule_white = new AddSchedMainItem();
            item_lightschedule_white.expanded = false;
            item_lightschedule_white.child = true;
            item_lightschedule_white.iconId = R.drawable.icon_white;
            item_lightschedule_white.child_type = 5;
            item_lightschedule_white.setTitle(getString(R.string.str_schedule_light_white));
            scheduleItems_lightSchedule.add(item_lightschedule_white);

            AddSchedMainItem item_lightschedule_preset = new AddSchedMainItem();
            item_lightschedule_preset.expanded = false;
            item_lightschedule_preset.child = true;
            item_lightschedule_preset.iconId = R.drawable.icon_preset;
            item_lightschedule_preset.child_type = 6;
            item_lightschedule_preset.setTitle(getString(R.string.str_schedule_light_preset));
            scheduleItems_lightSchedule.add(item_lightschedule_preset);

            if (!isWhiteOnly()) {
                AddSchedMainItem item_lightschedule_effect = new AddSchedMainItem();
                item_lightschedule_effect.expanded = false;
                item_lightschedule_effect.child = true;
                item_lightschedule_effect.iconId = R.drawable.icon_effects;
                item_lightschedule_effect.child_type = 7;
                item_lightschedule_effect.setTitle(getString(R.string.str_schedule_light_effect));
                scheduleItems_lightSchedule.add(item_lightschedule_effect);
            }

            section_light.setSubItems(scheduleItems_lightSchedule);
            data.add(section_light);
            //Sub item for Light Tap Section > Condition: END

            // Automation Tap Section
            AddSchedMainItem section_automation = new AddSchedMainItem();
            section_automation.expanded = false;
            section_automation.child = false;
            section_automation.child_type = -1;

            section_automation.setTitle(getString(R.string.str_schedule_automation_title));
            section_automation.setSubTitle(getString((R.string.str_schedule_automation_description)));

            //Sub item for Automation Tap Section > Condition: Start
            ArrayList<AddSchedMainItem> scheduleItems_activity = new ArrayList<>();
            AddSchedMainItem item_automationschedule_off = new AddSchedMainItem();
            item_automationschedule_off.expanded = false;
            item_automationschedule_off.child = true;
            item_automationschedule_off.iconId = R.drawable.off;
            // Type 3 opens the off automation screen through the overload that takes no plug flag.
            item_automationschedule_off.child_type = 3;
            item_automationschedule_off.setTitle(getString(R.string.str_schedule_automation_off));
            scheduleItems_activity.add(item_automationschedule_off);

            section_automation.setSubItems(scheduleItems_activity);
            data.add(section_automation);
            //Sub item for Automation Tap Section > Condition: END
        }

        // The adapter receives the built list, this fragment, and the same wrapper the checks
        // above used.
        mAddToScheduleAdapter = new AddToScheduleAdapter(data, this);
        mAddToScheduleAdapter.setWrapper(mWrapper);
        recyclerView.setAdapter(mAddToScheduleAdapter);

        return rootView;
    }

    /**
     * A regular group or a bulb answers from its own isAstroTimer. A virtual group or the network
     * returns true as soon as one member device is an astronomical timer, and false when the list
     * is empty or none is.
     */
    private boolean isAstroSchedule() {
        if (mWrapper instanceof VelnovexGroup) {
            // check for all devices of the group.
            if (((VelnovexGroup) mWrapper).getIsVirtual()) {
                // check for all devices of the virtual group.
                List<Device> subGroupDevices = ((Group) mWrapper.getWrappedObject()).getSubGroupDevices();
                // Stops at the first match. Example: sub group devices [plain bulb, astro timer,
                // plain bulb] return true on the second device.
                for (Device device : subGroupDevices) {
                    if (device.isAstronomicalTimer()) {
                        return true;
                    }
                }
            } else {
                return ((VelnovexGroup) mWrapper).isAstroTimer();
            }
        } else if (mWrapper instanceof VelnovexBulb) {
            return ((VelnovexBulb) mWrapper).isAstroTimer();
        } else {
            // network schedule.
            for (Device device : ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices()) {
                if (device.isAstronomicalTimer()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isStreetLightSchedule() {
        // When a gateway is configured and reports a BSP version of 52 or lower, street light
        // schedules are not offered, whatever devices are present.
        if (SocketManager.sharedManager().isGatewayConfigured() &&
                SocketManager.sharedManager().getBspVersion() <= 52) {
            return false;
        }

        // Past the version gate, the same any-device rule as isAstroSchedule applies, using
        // isMeshtekStreetLight.
        if (mWrapper instanceof VelnovexGroup) {
            // check for all devices of the group.
            if (((VelnovexGroup) mWrapper).getIsVirtual()) {
                // check for all devices of the virtual group.
                List<Device> subGroupDevices = ((Group) mWrapper.getWrappedObject()).getSubGroupDevices();
                for (Device device : subGroupDevices) {
                    if (device.isMeshtekStreetLight()) {
                        return true;
                    }
                }
            } else {
                return ((VelnovexGroup) mWrapper).isMeshtekStreetLight();
            }
        } else if (mWrapper instanceof VelnovexBulb) {
            return ((VelnovexBulb) mWrapper).isMeshtekStreetLight();
        } else {
            // network schedule.
            for (Device device : ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices()) {
                if (device.isMeshtekStreetLight()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isAcPwmSchedule() {
        // Same gateway version gate as isStreetLightSchedule: a configured gateway at BSP version
        // 52 or lower returns false before any device is looked at.
        if (SocketManager.sharedManager().isGatewayConfigured() &&
                SocketManager.sharedManager().getBspVersion() <= 52) {
            return false;
        }

        // Past the gate, the any-device rule applies to isAcPwm.
        if (mWrapper instanceof VelnovexGroup) {
            // check for all devices of the group.
            if (((VelnovexGroup) mWrapper).getIsVirtual()) {
                // check for all devices of the virtual group.
                List<Device> subGroupDevices = ((Group) mWrapper.getWrappedObject()).getSubGroupDevices();
                for (Device device : subGroupDevices) {
                    if (device.isAcPwm()) {
                        return true;
                    }
                }
            } else {
                return ((VelnovexGroup) mWrapper).isAcPwm();
            }
        } else if (mWrapper instanceof VelnovexBulb) {
            return ((VelnovexBulb) mWrapper).isAcPwm();
        } else {
            // network schedule.
            for (Device device : ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices()) {
                if (device.isAcPwm()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when at least one smart plug or single-channel PWM controller is present. A regular
     * group or a bulb combines its own two flags with OR.
     */
    private boolean isSmartPlugLikeSchedule() {
        if (mWrapper instanceof VelnovexGroup) {
            if (((VelnovexGroup) mWrapper).getIsVirtual()) {
                // check for all devices of the virtual group.
                List<Device> subGroupDevices = ((Group) mWrapper.getWrappedObject()).getSubGroupDevices();
                for (Device device : subGroupDevices) {
                    if (device.isSmartPlug() || device.isPwmControllerWithSingleChannel()) {
                        return true;
                    }
                }
            } else {
                // check for all devices of the group.
                return ((VelnovexGroup) mWrapper).isSmartPlug() ||
                        ((VelnovexGroup) mWrapper).isPwmWithSingleChannel();
            }
        } else if (mWrapper instanceof VelnovexBulb) {
            // check for single device.
            return ((VelnovexBulb) mWrapper).isSmartPlug() ||
                    ((VelnovexBulb) mWrapper).isPwmControllerWithSingleChannel();
        } else {
            // network schedule.
            for (Device device : ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices()) {
                if (device.isSmartPlug() || device.isPwmControllerWithSingleChannel()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the target has at least one device that is none of the special kinds. The virtual
     * group and network loops also exclude gateways, while the regular group and bulb branches
     * check only their own five flags. Example: a network holding one smart plug and one gateway
     * yields false, and adding one ordinary bulb yields true.
     */
    private boolean isOtherDevice() {
        if (mWrapper instanceof VelnovexGroup) {
            if (((VelnovexGroup) mWrapper).getIsVirtual()) {
                // check for all devices of the virtual group.
                List<Device> subGroupDevices = ((Group) mWrapper.getWrappedObject()).getSubGroupDevices();
                for (Device device : subGroupDevices) {
                    if (!device.isSmartPlug()
                            && !device.isAstronomicalTimer()
                            && !device.isGateway()
                            && !device.isMeshtekStreetLight()
                            && !device.isPwmControllerWithSingleChannel()
                            && !device.isAcPwm()) {
                        return true;
                    }
                }
            } else {
                // check for all devices of the group.
                return (!((VelnovexGroup) mWrapper).isSmartPlug()
                        && !((VelnovexGroup) mWrapper).isAstroTimer()
                        && !((VelnovexGroup) mWrapper).isMeshtekStreetLight())
                        && !((VelnovexGroup) mWrapper).isPwmWithSingleChannel()
                        && !((VelnovexGroup) mWrapper).isAcPwm();
            }
        } else if (mWrapper instanceof VelnovexBulb) {
            // check for single device.
            return (!((VelnovexBulb) mWrapper).isSmartPlug()
                    && !((VelnovexBulb) mWrapper).isAstroTimer()
                    && !((VelnovexBulb) mWrapper).isMeshtekStreetLight())
                    && !((VelnovexBulb) mWrapper).isPwmControllerWithSingleChannel()
                    && !((VelnovexBulb) mWrapper).isAcPwm();
        } else {
            // network schedule.
            for (Device device : ConfigurationManager.sharedInstance().configuration.allNonDeletedDevices()) {
                // Same six-way exclusion as the virtual group loop, applied to every non-deleted
                // device. The first ordinary device ends the scan.
                if (!device.isSmartPlug()
                        && !device.isAstronomicalTimer()
                        && !device.isGateway()
                        && !device.isMeshtekStreetLight()
                        && !device.isPwmControllerWithSingleChannel()
                        && !device.isAcPwm()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The Activity overload casts to Context so both overloads go through attachListener.
        attachListener((Context) activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    /**
     * The host must implement OnSelectVelnovexInteractionListener. Otherwise attaching throws, with
     * the host's name in the message.
     */
    private void attachListener(Context context) {
        if (context instanceof OnSelectVelnovexInteractionListener) {
            mListener = (OnSelectVelnovexInteractionListener) context;
        } else {
            // The exception is raised while attaching, before any view is built, so a host without
            // the interface fails immediately.
            throw new RuntimeException(context.toString()
                    + " must implement OnSelectVelnovexInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference here is why onResume and onNext check mListener for null.
        mListener = null;
    }

    @Override
    public void onNext() {
        // The host receives an empty device list. The devices for the schedule come from mWrapper
        // inside showCreateScheduleScreen, not from this call.
        ArrayList<Device> selected = new ArrayList<>();
        if(mListener != null) {
            mListener.onIlumisSelected(selected);
        }
    }

    @Override
    public void onNoClick(int requestCode) {
        // The request code is not consulted. FirmwareUpdate is built with the arguments 0, 0 and
        // 2, then given the host activity and a MAC address.
        FirmwareUpdate firmwareUpdate = new FirmwareUpdate(0, 0, 2);

        // get the mac address of a bulb still on old firmware.
        byte[] macAddressForOldFirmwareBulb = getMacAddressForOldFirmwareBulb();

        // The address is null when no device is below the firmware threshold, and FirmwareUpdate
        // receives it as is.
        firmwareUpdate.onItemClick(getActivity(), macAddressForOldFirmwareBulb);
    }

    /**
     * Needs mWrapper to be set. For a group, it returns the MAC address of the first non-deleted
     * device whose firmware number is below 394 and stops there. Otherwise it casts the wrapped
     * object to Device and returns its address only if that device is below 394. It returns null
     * when nothing qualifies. Example: group firmware numbers 400, 390, 380 give the second
     * device's address.
     */
    private byte[] getMacAddressForOldFirmwareBulb() {
        // for all devices, get the mac address for old firmware bulb.
        // all devices on the network should be at least on new firmware.
        byte[] macAddress = null;
        if ((mWrapper.getWrappedObject() instanceof Group)) {
            for (Device d : ((Group) mWrapper.getWrappedObject()).nonDeletedDevices()) {
                if (d.getCurrentFirmwareNumber() < 394) {
                    macAddress = d.getMacAddress();
                    break;
                }
            }
        } else {
            if (((Device) mWrapper.getWrappedObject()).getCurrentFirmwareNumber() < 394) {
                macAddress = ((Device) mWrapper.getWrappedObject()).getMacAddress();
            }
        }
        return macAddress;
    }


    @Override
    public void onYesClick(int requestCode) {
        // do nothing.
    }

    /**
     * Contract the host activity must implement, on top of DataProviderInterface. onIlumisSelected
     * receives the list built in onNext, and setNextButtonText receives the string resource id set
     * in onResume.
     */
    public interface OnSelectVelnovexInteractionListener extends DataProviderInterface {
        void onIlumisSelected(List<Device> ilumis);
        void setNextButtonText(int nextButtonText);
    }

    /**
     * Entry point for a chosen child_type. Every launching branch selects all seven weekdays and
     * passes getVirtualGroupId, so a virtual group is identified by its id and any other target by
     * 0. A type that matches no case leaves the switch without launching anything.
     */
    public void showCreateScheduleScreen(Activity activity, int itemType, VelnovexWrapper bulb) {
        Calendar calendar = Calendar.getInstance();

        // The default start is the current time rounded to the nearest whole hour, with half past
        // rounding up. The default end is two hours after that. Example: 14:40 gives 15:00 to
        // 17:00, 14:10 gives 14:00 to 16:00, and 23:45 gives 00:00 to 02:00 on the next day.
        int minutes = calendar.get(Calendar.MINUTE);
        if (minutes >= 30) {
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }

        // Minute, second and millisecond are cleared after the hour step, so the rounded start is
        // exact to the millisecond.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long timeInMs = calendar.getTimeInMillis();
        // This moves the shared calendar forward, so any later branch that reads calendar starts
        // from start plus two hours, not from the start itself.
        calendar.add(Calendar.HOUR_OF_DAY, 2);
        long endTimeInMs = calendar.getTimeInMillis();

        switch (itemType) {
            case 0: { // rise and shine
                // Works on the calendar already moved two hours ahead, so the date can change.
                // Example: at 22:40 the start is 23:00, the calendar holds 01:00 next day, and
                // rise and shine defaults to 07:30 next day. At 09:10 it defaults to 07:30 the
                // same day.
                calendar.set(Calendar.HOUR_OF_DAY, 7);
                calendar.set(Calendar.MINUTE, 30);
                timeInMs = calendar.getTimeInMillis();

                ArrayList<Integer> days = new ArrayList<>();
                days.add(Calendar.SUNDAY);
                days.add(Calendar.MONDAY);
                days.add(Calendar.TUESDAY);
                days.add(Calendar.WEDNESDAY);
                days.add(Calendar.THURSDAY);
                days.add(Calendar.FRIDAY);
                days.add(Calendar.SATURDAY);

                // A target that is not white-only gets a theme picker title and the Barcelona
                // theme's pattern id. A white-only target gets 0 for the picker title and the
                // Sunrise theme's pattern id. The integers 5, 100 and 7 are passed through
                // unchanged.
                ConfigureScheduleActivity.launchRiseAndShineConfiguration(
                        activity,
                        isNetworkSchedule,
                        false,
                        R.string.title_rise_and_shine,
                        Uri.parse("android.resource://" + activity.getPackageName() + "/drawable/intro_background_rise_n_shine"),
                        R.drawable.background_rise_and_shine,
                        activity.getResources().getStringArray(R.array.messages_rise_and_shine),
                        R.string.msg_select_date,
                        R.string.applied_to,
                        getSelectedDeviceList(bulb),
                        (!isWhiteOnly()) ? R.string.select_rise_shine_theme : 0,
                        (!isWhiteOnly()) ? RiseAndShineThemesFactory.getBarcelonaTheme().getPatternId() :
                                RiseAndShineThemesFactory.getSunriseTheme().getPatternId(),
                        R.string.time_picker_rise_and_shine,
                        timeInMs,
                        R.string.minutes_title_rise_and_shine,
                        5,
                        R.string.days_rise_and_shine,
                        days,
                        R.string.summary_rise_n_shine,
                        100,
                        7,
                        "",
                        getVirtualGroupId());
                break;
            }
            // Plain on automation (2) and smart plug on automation (12) share this launch. The
            // isSmartPlugLikeSchedule field from the latest onCreateView is passed as the plug
            // flag.
            case 2:
            case 12: { // on automation
                ArrayList<Integer> days = new ArrayList<>();
                days.add(Calendar.SUNDAY);
                days.add(Calendar.MONDAY);
                days.add(Calendar.TUESDAY);
                days.add(Calendar.WEDNESDAY);
                days.add(Calendar.THURSDAY);
                days.add(Calendar.FRIDAY);
                days.add(Calendar.SATURDAY);

                ConfigureScheduleActivity.launchOnAutomationConfiguration(
                        activity,
                        isNetworkSchedule,
                        false,
                        R.string.on_automation,
                        Uri.parse("android.resource://" + activity.getPackageName() + "/drawable/intro_automations_on"),
                        0,
                        activity.getResources().getStringArray(R.array.messages_on),
                        R.string.msg_select_date,
                        R.string.applied_to,
                        getSelectedDeviceList(bulb),
                        R.string.begin_time_auto_on,
                        timeInMs,
                        R.string.days_on,
                        days,
                        R.string.summary_on,
                        100,
                        6,
                        "",
                        isSmartPlugLikeSchedule,
                        getVirtualGroupId());
                break;
            }
            // Calls the overload without the plug flag. Type 13 below calls the other overload
            // with true.
            case 3: { // off automation
                ArrayList<Integer> days = new ArrayList<>();
                days.add(Calendar.SUNDAY);
                days.add(Calendar.MONDAY);
                days.add(Calendar.TUESDAY);
                days.add(Calendar.WEDNESDAY);
                days.add(Calendar.THURSDAY);
                days.add(Calendar.FRIDAY);
                days.add(Calendar.SATURDAY);

                ConfigureScheduleActivity.launchOffAutomationConfiguration(
                        activity,
                        isNetworkSchedule,
                        false,
                        R.string.off_automation,
                        Uri.parse("android.resource://" + activity.getPackageName() + "/drawable/intro_automations_off"),
                        0,
                        activity.getResources().getStringArray(R.array.messages_off),
                        R.string.msg_select_date,
                        R.string.applied_to,
                        getSelectedDeviceList(bulb),
                        R.string.begin_time_auto_off,
                        timeInMs,
                        R.string.days_off,
                        days,
                        R.string.summary_on,
                        100,
                        5,
                        "",
                        getVirtualGroupId());
                break;
            }
            // Same arguments as type 3, plus a constant true in the place where types 2 and 12
            // pass the field value.
            case 13: { // smart plug off automation
                ArrayList<Integer> days = new ArrayList<>();
                days.add(Calendar.SUNDAY);
                days.add(Calendar.MONDAY);
                days.add(Calendar.TUESDAY);
                days.add(Calendar.WEDNESDAY);
                days.add(Calendar.THURSDAY);
                days.add(Calendar.FRIDAY);
                days.add(Calendar.SATURDAY);

                ConfigureScheduleActivity.launchOffAutomationConfiguration(
                        activity,
                        isNetworkSchedule,
                        false,
                        R.string.off_automation,
                        Uri.parse("android.resource://" + activity.getPackageName() + "/drawable/intro_automations_off"),
                        0,
                        activity.getResources().getStringArray(R.array.messages_off),
                        R.string.msg_select_date,
                        R.string.applied_to,
                        getSelectedDeviceList(bulb),
                        R.string.begin_time_auto_off,
                        timeInMs,
                        R.string.days_off,
                        days,
                        R.string.summary_on,
                        100,
                        5,
                        "",
                        true,
                        getVirtualGroupId());
                break;
            }
            case 1: { // circadian
                ArrayList<Integer> days = new ArrayList<>();
                days.add(Calendar.SUNDAY);
                days.add(Calendar.MONDAY);
                days.add(Calendar.TUESDAY);
                days.add(Calendar.WEDNESDAY);
                days.add(Calendar.THURSDAY);
                days.add(Calendar.FRIDAY);
                days.add(Calendar.SATURDAY);

                // Unlike the other branches, circadian uses fixed times of 07:00 and 22:00 on
                // today's date, taken from a fresh clock reading rather than the rounded start. It
                // also builds the device list from mWrapper instead of the bulb argument.
                long beginTimeInMs;
                // Both calendars start from the same instant, so begin and end always fall on the
                // same date.
                long now = System.currentTimeMillis();
                Calendar beginTime = Calendar.getInstance();
                beginTime.setTimeInMillis(now);
                beginTime.set(Calendar.HOUR_OF_DAY, 7);
                beginTime.set(Calendar.MINUTE, 0);
                beginTime.set(Calendar.SECOND, 0);
                beginTime.set(Calendar.MILLISECOND, 0);
                beginTimeInMs = beginTime.getTimeInMillis();

                long circadianEndTimeInMs;
                Calendar endTime = Calendar.getInstance();
                endTime.setTimeInMillis(now);
                endTime.set(Calendar.HOUR_OF_DAY, 22);
                endTime.set(Calendar.MINUTE, 0);
                endTime.set(Calendar.SECOND, 0);
                endTime.set(Calendar.MILLISECOND, 0);
                circadianEndTimeInMs = endTime.getTimeInMillis();

                ConfigureScheduleActivity.launchCircadianConfiguration(
                        activity,
                        isNetworkSchedule,
                        false,
                        R.string.title_circadian,
                        Uri.parse("android.resource://" + activity.getPackageName() + "/drawable/intro_background_circadian"),
                        0,
                        activity.getResources().getStringArray(R.array.messages_circadian),
                        R.string.msg_select_date,
                        R.string.applied_to,
                        getSelectedDeviceList(mWrapper),
                        R.string.begin_time_circadian,
                        beginTimeInMs,
                        R.string.end_time_circadian,
                        circadianEndTimeInMs,
                        R.string.days_circadian,
                        days,
                        R.string.summary_circadian,
                        100,
                        8,
                        "",
                        getVirtualGroupId());
                break;
            }
            // The six atmosphere branches (types 4, 9, 5, 6, 7 and 8) differ in title, in the
            // sixth argument (0, 20, 1, 3, 2 and 4 respectively), in the name arguments, the
            // initial color and the label resources. All of them use the rounded start and the
            // two-hour end.
            case 4: { // light setting
                ArrayList<Integer> days = new ArrayList<>();
                days.add(Calendar.SUNDAY);
                days.add(Calendar.MONDAY);
                days.add(Calendar.TUESDAY);
                days.add(Calendar.WEDNESDAY);
                days.add(Calendar.THURSDAY);
                days.add(Calendar.FRIDAY);
                days.add(Calendar.SATURDAY);

                ConfigureScheduleActivity.launchAtmosphereConfiguration(
                        activity,
                        isNetworkSchedule,
                        false,
                        R.string.title_schedule_light_setting,
                        0,
                        0,
                        R.string.msg_select_date,
                        R.string.applied_to,
                        getSelectedDeviceList(bulb),
                        0,
                        "",
                        new ILColor(107f / 255f, 0, 0, 1),
                        100,
                        -1,
                        R.string.begin_time_light_setting,
                        timeInMs,
                        R.string.end_time_light_setting,
                        endTimeInMs,
                        R.string.days_light_setting,
                        days,
                        R.string.summary_schedule_light_setting,
                        "",
                        false,
                        true,
                        false,
                        getVirtualGroupId());
                break;
            }
            // The color branch starts from an ILColor built from one packed int, while the other
            // atmosphere branches use the float-component constructor.
            case 9: { // color
                ArrayList<Integer> days = new ArrayList<>();
                days.add(Calendar.SUNDAY);
                days.add(Calendar.MONDAY);
                days.add(Calendar.TUESDAY);
                days.add(Calendar.WEDNESDAY);
                days.add(Calendar.THURSDAY);
                days.add(Calendar.FRIDAY);
                days.add(Calendar.SATURDAY);

                ConfigureScheduleActivity.launchAtmosphereConfiguration(
                        activity,
                        isNetworkSchedule,
                        false,
                        R.string.title_schedule_color,
                        0,
                        20,
                        R.string.msg_select_date,
                        R.string.applied_to,
                        getSelectedDeviceList(bulb),
                        0,
                        "",
                        new ILColor(0xFFFF0000),
                        100,
                        -1,
                        R.string.begin_time_color,
                        timeInMs,
                        R.string.end_time_color,
                        endTimeInMs,
                        R.string.days_color,
                        days,
                        R.string.summary_schedule_color,
                        "",
                        false,
                        true,
                        false,
                        getVirtualGroupId());
                break;
            }
            // The white branch passes a null initial color.
            case 5: { // white
                ArrayList<Integer> days;

                days = new ArrayList<>();
                days.add(Calendar.SUNDAY);
                days.add(Calendar.MONDAY);
                days.add(Calendar.TUESDAY);
                days.add(Calendar.WEDNESDAY);
                days.add(Calendar.THURSDAY);
                days.add(Calendar.FRIDAY);
                days.add(Calendar.SATURDAY);

                ConfigureScheduleActivity.launchAtmosphereConfiguration(
                        activity,
                        isNetworkSchedule,
                        false,
                        R.string.title_schedule_white,
                        0,
                        1,
                        R.string.msg_select_date,
                        R.string.applied_to,
                        getSelectedDeviceList(bulb),
                        0,
                        "",
                        null,
                        100,
                        -1,
                        R.string.begin_time_white,
                        timeInMs,
                        R.string.end_time_white,
                        endTimeInMs,
                        R.string.days_white,
                        days,
                        R.string.summary_schedule_color,
                        "",
                        false,
                        true,
                        false,
                        getVirtualGroupId());
                break;
            }
            case 6: { // preset
                // Presets come from ServerPresetManager. While its list is empty, a short toast is
                // shown and the method returns before launching.
                if (ServerPresetManager.sharedInstance().getPresets().isEmpty()) {
                    Toast.makeText(activity, R.string.presets_not_loaded_yet, Toast.LENGTH_SHORT).show();
                    return;
                }
                ArrayList<Integer> days = new ArrayList<>();
                days.add(Calendar.SUNDAY);
                days.add(Calendar.MONDAY);
                days.add(Calendar.TUESDAY);
                days.add(Calendar.WEDNESDAY);
                days.add(Calendar.THURSDAY);
                days.add(Calendar.FRIDAY);
                days.add(Calendar.SATURDAY);

                ConfigureScheduleActivity.launchAtmosphereConfiguration(
                        activity,
                        isNetworkSchedule,
                        false,
                        R.string.title_schedule_preset,
                        0,
                        3,
                        R.string.msg_select_date,
                        R.string.applied_to,
                        getSelectedDeviceList(bulb),
                        R.string.empty_string,
                        "",
                        new ILColor(107f / 255f, 0, 0, 1),
                        100,
                        -1,
                        R.string.begin_time_preset,
                        timeInMs,
                        R.string.end_time_preset,
                        endTimeInMs,
                        R.string.days_preset,
                        days,
                        R.string.summary_schedule_preset,
                        "",
                        false,
                        true,
                        false,
                        getVirtualGroupId());

                break;
            }
            case 7: { // effect
                // Same guard as presets, against ServerEffectManager's effect list. The name
                // Candlelight is passed as the initial effect.
                if (ServerEffectManager.sharedInstance().getEffects().isEmpty()) {
                    Toast.makeText(activity, R.string.effects_not_loaded_yet, Toast.LENGTH_SHORT).show();
                    return;
                }

                ArrayList<Integer> days;
                days = new ArrayList<>();
                days.add(Calendar.SUNDAY);
                days.add(Calendar.MONDAY);
                days.add(Calendar.TUESDAY);
                days.add(Calendar.WEDNESDAY);
                days.add(Calendar.THURSDAY);
                days.add(Calendar.FRIDAY);
                days.add(Calendar.SATURDAY);

                ConfigureScheduleActivity.launchAtmosphereConfiguration(
                        activity,
                        isNetworkSchedule,
                        false,
                        R.string.title_schedule_effect,
                        0,
                        2,
                        R.string.msg_select_date,
                        R.string.applied_to,
                        getSelectedDeviceList(bulb),
                        R.string.empty_string,
                        "Candlelight",
                        new ILColor(107f / 255f, 0, 0, 1),
                        100,
                        -1,
                        R.string.begin_time_effect,
                        timeInMs,
                        R.string.end_time_effect,
                        endTimeInMs,
                        R.string.days_effect,
                        days,
                        R.string.summary_schedule_effect,
                        "",
                        false,
                        true,
                        false,
                        getVirtualGroupId());
                break;
            }
            case 8: { // favorite
                List<ILFavorite> favList = ConfigurationManager.sharedInstance().configuration.nonDeletedFavorites();
                // A null list counts as empty. In that case a YesNoDialog targeting this fragment
                // with request code 1563 is shown, and break leaves the switch without launching.
                if (favList == null || favList.size() == 0) {
                    YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.msg_err_scene_schedule),
                            getString(R.string.title_not_added_yet),
                            getString(R.string.alert_button_ok),
                            null);
                    dialog.setTargetFragment(this, 1563);
                    dialog.show(getFragmentManager(), "YesNoDialog");
                    break;
                }

                ArrayList<Integer> days = new ArrayList<>();
                days.add(Calendar.SUNDAY);
                days.add(Calendar.MONDAY);
                days.add(Calendar.TUESDAY);
                days.add(Calendar.WEDNESDAY);
                days.add(Calendar.THURSDAY);
                days.add(Calendar.FRIDAY);
                days.add(Calendar.SATURDAY);

                ConfigureScheduleActivity.launchAtmosphereConfiguration(
                        activity,
                        isNetworkSchedule,
                        false,
                        R.string.title_schedule_fav,
                        0,
                        4,
                        R.string.msg_select_date,
                        R.string.applied_to,
                        getSelectedDeviceList(bulb),
                        0,
                        "",
                        new ILColor(107f / 255f, 0, 0, 1),
                        100,
                        -1,
                        R.string.begin_time_fav,
                        timeInMs,
                        R.string.end_time_fav,
                        endTimeInMs,
                        R.string.days_fav,
                        days,
                        R.string.summary_schedule_fav,
                        "",
                        false,
                        true,
                        false,
                        getVirtualGroupId());
                break;
            }
            case 10:
            case 14:
            case 17: { // astro, street light and ac pwm on automation
                // Maps the item type to astroType: 10 gives 0, 14 gives 1, 17 gives 2.
                int astroType = 0;
                if (itemType == 14) {
                    astroType = 1;
                } else if (itemType == 17) {
                    astroType = 2;
                }
                // A scratch ScheduleItem collects the target devices for the availability check
                // below. It gets the sub group devices for a virtual group, the devices field for
                // a regular group, every device of non-gateway groups for a network schedule, and
                // none for a single bulb.
                ScheduleItem astroOnSchedule = ScheduleItem.newScheduleItem();
                astroOnSchedule.setIsAstroSchedule();
                if (mWrapper instanceof VelnovexGroup) {
                    if (((VelnovexGroup) mWrapper).getIsVirtual()) {
                        // add the sub group devices to the schedule.
                        astroOnSchedule.addBulbsArray(((Group) mWrapper.getWrappedObject()).getSubGroupDevices());
                    } else {
                        astroOnSchedule.addBulbsArray(((Group) mWrapper.getWrappedObject()).devices);
                    }
                } else {
                    if (isNetworkSchedule) {
                        astroOnSchedule.addBulbsArray(getSelectedDevicesForNetwork());
                    }
                }
                // Only type 10 is checked, so street light and AC PWM on schedules launch
                // directly. If the collected devices cannot take an astro schedule, a
                // not-available dialog with device or network wording is shown on the child
                // fragment manager, and break skips the launch.
                if (itemType == 10) {
                    if (!astroOnSchedule.isAstroNetworkScheduleAvailable()) {
                        String deviceNotApplicable = getString(R.string.msg_astro_not_available);
                        if (isNetworkSchedule) {
                            deviceNotApplicable = getString(R.string.msg_astro_not_available_network);
                        }

                        YesNoDialog dialog = YesNoDialog.newInstance(deviceNotApplicable,
                                getString(R.string.not_available),
                                getString(R.string.alert_button_ok),
                                null);

                        dialog.show(getChildFragmentManager(), null);

                        break;
                    }
                }
                ArrayList<Integer> days;
                days = new ArrayList<>();
                days.add(Calendar.SUNDAY);
                days.add(Calendar.MONDAY);
                days.add(Calendar.TUESDAY);
                days.add(Calendar.WEDNESDAY);
                days.add(Calendar.THURSDAY);
                days.add(Calendar.FRIDAY);
                days.add(Calendar.SATURDAY);

                // The same string resource is passed for both begin-time labels. The start time is
                // the rounded hour computed at the top of the method.
                AstroScheduleActivity.launchAstroOnSchedule(
                        activity,
                        isNetworkSchedule,
                        false,
                        R.string.on_automation,
                        Uri.parse("android.resource://" + this.getContext().getPackageName() + "/drawable/intro_automations_on"),
                        0,
                        activity.getResources().getStringArray(R.array.messages_on_astro),
                        R.string.applied_to,
                        getSelectedDeviceList(bulb),
                        timeInMs,
                        R.string.msg_select_schedule_type_on,
                        R.string.msg_days_of_week,
                        R.string.msg_date_range,
                        R.string.msg_astro_schedule_type,
                        R.string.begin_time_auto_on,
                        R.string.begin_time_auto_on,
                        days,
                        R.string.summary_on,
                        6,
                        "",
                        astroType,
                        getVirtualGroupId());
                break;
            }
            case 11:
            case 15:
            case 18: { // astro, street light and ac pwm off automation
                // Mirrors the on case: 11 gives astroType 0, 15 gives 1, 18 gives 2, and only type
                // 11 goes through the availability check.
                int astroType = 0;
                if (itemType == 15) {
                    astroType = 1;
                } else if (itemType == 18) {
                    astroType = 2;
                }
                ScheduleItem astroOffSchedule = ScheduleItem.newScheduleItem();
                astroOffSchedule.setIsAstroSchedule();
                if (mWrapper instanceof VelnovexGroup) {
                    if (((VelnovexGroup) mWrapper).getIsVirtual()) {
                        // add the sub group devices to the schedule.
                        astroOffSchedule.addBulbsArray(((Group) mWrapper.getWrappedObject()).getSubGroupDevices());
                    } else {
                        astroOffSchedule.addBulbsArray(((Group) mWrapper.getWrappedObject()).devices);
                    }
                } else {
                    if (isNetworkSchedule) {
                        astroOffSchedule.addBulbsArray(getSelectedDevicesForNetwork());
                    }
                }

                if (itemType == 11) {
                    if (!astroOffSchedule.isAstroNetworkScheduleAvailable()) {
                        String deviceNotApplicable = getString(R.string.msg_astro_not_available);
                        if (isNetworkSchedule) {
                            deviceNotApplicable = getString(R.string.msg_astro_not_available_network);
                        }

                        YesNoDialog dialog = YesNoDialog.newInstance(deviceNotApplicable,
                                getString(R.string.not_available),
                                getString(R.string.alert_button_ok),
                                null);

                        dialog.show(getChildFragmentManager(), null);

                        break;
                    }
                }
                ArrayList<Integer> days;
                days = new ArrayList<>();
                days.add(Calendar.SUNDAY);
                days.add(Calendar.MONDAY);
                days.add(Calendar.TUESDAY);
                days.add(Calendar.WEDNESDAY);
                days.add(Calendar.THURSDAY);
                days.add(Calendar.FRIDAY);
                days.add(Calendar.SATURDAY);

                AstroScheduleActivity.launchAstroOffSchedule(
                        activity,
                        isNetworkSchedule,
                        false,
                        R.string.off_automation,
                        Uri.parse("android.resource://" + this.getContext().getPackageName() + "/drawable/intro_automations_off"),
                        0,
                        activity.getResources().getStringArray(R.array.messages_off_astro),
                        R.string.applied_to,
                        getSelectedDeviceList(bulb),
                        timeInMs,
                        R.string.msg_select_schedule_type_off,
                        R.string.msg_days_of_week,
                        R.string.msg_date_range,
                        R.string.msg_astro_schedule_type,
                        R.string.begin_time_auto_off,
                        R.string.begin_time_auto_off,
                        days,
                        R.string.summary_on,
                        5,
                        "",
                        astroType,
                        getVirtualGroupId());
                break;
            }
            case 16:
            case 19: { // street light and ac pwm brightness
                // Type 16 gives brightness schedule type 1 and type 19 gives type 2.
                int streetLightBrightnessSchedType = 1;
                if (itemType == 19) {
                    streetLightBrightnessSchedType = 2;
                }
                ArrayList<Integer> days;
                days = new ArrayList<>();
                days.add(Calendar.SUNDAY);
                days.add(Calendar.MONDAY);
                days.add(Calendar.TUESDAY);
                days.add(Calendar.WEDNESDAY);
                days.add(Calendar.THURSDAY);
                days.add(Calendar.FRIDAY);
                days.add(Calendar.SATURDAY);

                // The initial brightness is the value stored under dim_brightness in shared
                // preferences, or 100 when nothing is stored.
                int brightness = SharedPrefManager.sharedManager().getSharedDataInt("dim_brightness", 100);

                AstroScheduleActivity.launchStreetLightBrightnessSchedule(
                        activity,
                        isNetworkSchedule,
                        false,
                        R.string.brightness_automation,
                        R.string.applied_to,
                        getSelectedDeviceList(bulb),
                        timeInMs,
                        R.string.msg_select_brightness,
                        R.string.msg_select_schedule_type_off,
                        R.string.msg_days_of_week,
                        R.string.msg_date_range,
                        R.string.msg_astro_schedule_type,
                        R.string.begin_time_auto_off,
                        R.string.begin_time_auto_off,
                        days,
                        R.string.summary_on,
                        0,
                        "",
                        brightness,
                        streetLightBrightnessSchedType,
                        getVirtualGroupId());
                break;
            }

        }
    }

    /**
     * Returns the wrapper's id only for a virtual group, and 0 otherwise. Every launch in
     * showCreateScheduleScreen passes this value.
     */
    private int getVirtualGroupId() {
        if (mWrapper instanceof VelnovexGroup &&
                ((VelnovexGroup) mWrapper).getIsVirtual()) {
            return mWrapper.getId();
        }
        return 0;
    }

    private boolean isWhiteOnly() {
        // A network schedule asks WhitesFragment.isWhiteOnly. Any other schedule asks mWrapper, so
        // mWrapper must be set for non-network schedules.
        return isNetworkSchedule ? WhitesFragment.isWhiteOnly() : mWrapper.isWhiteOnly();
    }

    /**
     * Builds the device ids for the target. Network: every non-deleted device of each non-deleted,
     * non-gateway group, without removing duplicates. Virtual group: the ids of its sub group
     * devices. Regular group: the ids of its non-deleted devices. Anything else: the wrapper's own
     * id. Example: network groups A {1,2} and B {2,3}, listed in that order, give [1, 2, 2, 3].
     */
    private ArrayList<Integer> getSelectedDeviceList(VelnovexWrapper wrapper) {
        ArrayList<Integer> groupIndices = new ArrayList<>();
        if (isNetworkSchedule) {
            for (Group eachGroup : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
                if (eachGroup.isGateway()) {
                    // Gateway groups add no ids.
                    continue;
                }
                for (Device eachGroupItem : eachGroup.nonDeletedDevices()) {
                    groupIndices.add(eachGroupItem.getDeviceID());
                }
            }
        } else {
            Object base = wrapper.getWrappedObject();
            if (base instanceof Group) {
                Group g = (Group) base;
                if (g.getIsVirtual()) {
                    // add the sub group devices to the schedule.
                    groupIndices.addAll(g.getSubGroupDevices().stream().map(Device::getDeviceID).collect(Collectors.toList()));
                } else {
                    for (Device d : g.nonDeletedDevices()) {
                        groupIndices.add(d.getDeviceID());
                    }
                }
            } else {
                groupIndices.add(wrapper.getId());
            }
        }
        return groupIndices;
    }

    /**
     * Same traversal as the network branch of getSelectedDeviceList, but it collects Device
     * objects for ScheduleItem.addBulbsArray. A device in several groups is added once per group.
     */
    private ArrayList<Device> getSelectedDevicesForNetwork() {
        ArrayList<Device> devices = new ArrayList<>();
        for (Group g : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
            if (g.isGateway()) {
                continue;
            }
            devices.addAll(g.nonDeletedDevices());
        }
        return devices;
    }
}
