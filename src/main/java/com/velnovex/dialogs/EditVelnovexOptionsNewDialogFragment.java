/*
 * Builds the action list for one device's options dialog and runs whichever action the user picks.
 * newInstance stores the device id in the arguments, onCreate resolves it into mWrapper, and
 * getAdapter turns the device's kind and the isUserApp flag into an ordered list of labelled
 * CodeBlocks. Each block does one of three things: calls BulbManager directly, starts an editing
 * activity with a "device_id" extra, or hands the device to mListener, which attachListener takes
 * from the host activity or the target fragment. Group changes show a ProgressDialogFragment and
 * close it and this dialog from ServiceAgentCallback results. The dismiss overrides hold a close
 * request made while detached until onStart.
 */
package com.velnovex.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import co.velnovex.logger.Log;

import com.velnovex.VelnovexApp;
import com.velnovex.activities.BaseActivity;
import com.velnovex.activities.ConfigureStripChannelsActivity;
import com.velnovex.activities.Mr16TypeActivity;
import com.velnovex.activities.PwmControllerTypeActivity;
import com.velnovex.activities.SensorDetailActivity;
import com.velnovex.activities.StripDirectionActivity;
import com.velnovex.activities.StripLengthActivity;
import com.velnovex.activities.StripTypeActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.utils.VelnovexUtils;

import java.util.ArrayList;
import java.util.List;

public class EditVelnovexOptionsNewDialogFragment extends OptionsDialogFragment implements SelectGroupFragment.OnSelectGroupInteractionListener, YesNoDialog.OnButtonClickistener {
    /**
     * Bundle key written by newInstance and read back in onCreate; both sides must use the same
     * key or onCreate reads the default 0.
     */
    private static final String ARG_BULB_ID = "ARG_BULB_ID";
    /**
     * Compared in onYesClick: a yes click carrying this id leaves the dialog open, and a yes click
     * with any other id dismisses it.
     */
    private static final int COMMAND_ID_DISABLE_DEVICE = 2625;

    /**
     * Holds the Device found in onCreate. It stays null when there are no arguments or the device
     * is missing, and getAdapter then returns an adapter with no options, so no option block can
     * run against a null wrapper.
     */
    private VelnovexWrapper mWrapper;
    /**
     * Assigned in attachListener and cleared in onDetach, so it is only non-null while the
     * fragment is attached.
     */
    private OnEditVelnovexOptionsInteractionListener mListener;
    /**
     * Records which dismiss variant was requested while no activity was attached; onStart reads it
     * to replay the request.
     */
    private boolean allowStateLoss = false;
    /**
     * Set when dismiss or dismissAllowingStateLoss is called with no activity, and cleared as soon
     * as a real dismiss goes through.
     */
    private boolean shouldDismiss = false;

    public EditVelnovexOptionsNewDialogFragment() {
        new ProgressDialogFragment();
    }

    /**
     * Preferred over the constructor because the arguments Bundle is restored when the framework
     * recreates the fragment, so the device id survives recreation.
     */
    public static EditVelnovexOptionsNewDialogFragment newInstance(int bulbId) {
        EditVelnovexOptionsNewDialogFragment fragment = new EditVelnovexOptionsNewDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_BULB_ID, bulbId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mWrapper stays null and the dialog shows nothing.
        if (getArguments() != null) {
            int wrapperId = getArguments().getInt(ARG_BULB_ID);
            // Looks up the id in the shared configuration. A device removed after the dialog was
            // requested comes back null here.
            Device device = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(wrapperId);
            if (device == null) {
                Log.w("EditVelnovexOptionsNewDialogFragment", "Bulb " + wrapperId + " is most likely deleted. Dismissing!");
                // Dismisses and returns before mWrapper is set, so getAdapter takes its empty path
                // if it still runs.
                dismissAllowingStateLoss();
                return;
            }
            mWrapper = new VelnovexBulb(device);
        }
    }

    /**
     * Option order follows the add calls. Non-remote devices get Blink and Verify schedule, plus
     * Set group and Change group outside the user app. Then come the strip-controller, strip, PWM
     * and MR16 editors outside the user app, then Get time for every device, then the street-light
     * sensor and disable entries.
     */
    @Override
    protected OptionsDialogFragment.OptionsAdapter getAdapter(final Context context) {
        OptionsAdapter adapter = new OptionsAdapter(this);
        final List<OptionsAdapter.Option> options = new ArrayList<>();
        // Returns without a title or options, so a missing device shows an empty list.
        if (mWrapper == null) {
            adapter.setOptions(options);
            return adapter;
        }

        // The BLE-remote check chooses between the two titles and decides whether the blink,
        // schedule and group entries appear at all.
        if (!((Device) mWrapper.getWrappedObject()).isBleRemote()) {
            // The title's CodeBlock is empty, so tapping the title does nothing.
            adapter.setTitle(new OptionsAdapter.Title(R.string.textview_title_edit_bulb, ContextCompat.getColor(context, R.color.colorPrimary),
                    R.string.textview_sub_title_select_your_choice, ContextCompat.getColor(context, R.color.colorPrimary),
                    new OptionsAdapter.CodeBlock() {
                        @Override
                        public void run(OptionsDialogFragment fragment) {}

                    }));

            options.add(new OptionsAdapter.Option(R.string.button_blink, ContextCompat.getColor(context, R.color.btnTextColotBlue), new OptionsAdapter.CodeBlock() {
                @Override
                public void run(OptionsDialogFragment fragment) {
                    Device velnovex = (Device) mWrapper.getWrappedObject();
                    if (velnovex != null) {
                        // Starts from the astro-on color and switches to the smart-plug color only
                        // for smart plugs. The color and the constant 5 are passed to blinkBulb
                        // unchanged.
                        ILColor c = ILColor.getAstroOnColor();
                        if (velnovex.isSmartPlug()) {
                            c = ILColor.getSmartPlugOnColor();
                        }

                        BulbManager.sharedInstance().blinkBulb(velnovex, c, 5);
                    }

                    EditVelnovexOptionsNewDialogFragment.this.dismissAllowingStateLoss();
                }
            }));

            options.add(new OptionsAdapter.Option(R.string.verify_schedule, ContextCompat.getColor(context, R.color.btnTextColotBlue), new OptionsAdapter.CodeBlock() {

                @Override
                public void run(OptionsDialogFragment fragment) {
                    // Closes the dialog first and then passes the wrapped device to the host
                    // through getAlarmData.
                    EditVelnovexOptionsNewDialogFragment.this.dismissAllowingStateLoss();
                    mListener.getAlarmData((Device) mWrapper.getWrappedObject());
                }
            }));

            // Group editing is offered only when isUserApp is false.
            if (!VelnovexApp.sharedInstance().isUserApp()) {
                options.add(new OptionsAdapter.Option(R.string.button_set_group, ContextCompat.getColor(context, R.color.btnTextColotBlue), new OptionsAdapter.CodeBlock() {

                    @Override
                    public void run(OptionsDialogFragment fragment) {
                        final Device velnovex = (Device) mWrapper.getWrappedObject();
                        // Shows a progress dialog under a fixed tag. Both of setGroup's callback
                        // paths dismiss it along with this dialog.
                        final ProgressDialogFragment pd = new ProgressDialogFragment();
                        pd.show(getFragmentManager(), "ProgressDialogFragment");
                        setGroup(velnovex, pd);
                    }
                }));

                options.add(new OptionsAdapter.Option(R.string.button_change_group, ContextCompat.getColor(context, R.color.btnTextColotBlue), new OptionsAdapter.CodeBlock() {

                    @Override
                    public void run(OptionsDialogFragment fragment) {
                        Device velnovex = (Device) mWrapper.getWrappedObject();

                        // find current group
                        Group currentGroup = ConfigurationManager.sharedInstance().configuration.groupByObjectID(velnovex.getGroupObjectID());

                        // Only a found group is handed to the host's changeGroup, after which the
                        // dialog closes. Otherwise the error is logged and the dialog stays open.
                        if (currentGroup != null) {
                            EditVelnovexOptionsNewDialogFragment.this.mListener.changeGroup(velnovex, currentGroup);
                            fragment.dismiss();
                        } else {
                            Log.e(EditVelnovexOptionsNewDialogFragment.class.getSimpleName(), "Error: Current Group not found!");
                        }
                    }
                }));
            }
        } else {
            adapter.setTitle(new OptionsAdapter.Title(R.string.str_edit_remote, ContextCompat.getColor(context, R.color.colorPrimary),
                    R.string.textview_sub_title_select_your_choice, ContextCompat.getColor(context, R.color.colorPrimary),
                    new OptionsAdapter.CodeBlock() {
                        @Override
                        public void run(OptionsDialogFragment fragment) {}
                    }));
        }

        // Multi-channel strip controllers get a strip-type editor and a channel editor, again only
        // outside the user app.
        if (!VelnovexApp.sharedInstance().isUserApp() && ((Device) mWrapper.getWrappedObject()).isMultiChannelStripController()) {
            options.add(new OptionsAdapter.Option(R.string.button_edit_strip_type, ContextCompat.getColor(context, R.color.btnTextColotBlue), new OptionsAdapter.CodeBlock() {
                @Override
                public void run(OptionsDialogFragment fragment) {
                    // The cast requires the host activity to be a BaseActivity. The editor starts
                    // only when the Bluetooth and Internet check passes, but the dialog is
                    // dismissed either way.
                    if (((BaseActivity) fragment.getActivity()).checkBluetoothAndInternetConditions(EditVelnovexOptionsNewDialogFragment.this.getString(R.string.button_edit_strip_type))) {
                        Intent intent = new Intent(fragment.getActivity(), StripTypeActivity.class);
                        // The "editing" extra is set to true, which separates this launch from
                        // other uses of StripTypeActivity.
                        intent.putExtra("editing", true);
                        intent.putExtra("device_id", mWrapper.getId());
                        EditVelnovexOptionsNewDialogFragment.this.startActivity(intent);
                    }
                    EditVelnovexOptionsNewDialogFragment.this.dismissAllowingStateLoss();
                }
            }));

            // Uses a literal label instead of a string resource. Its condition check is passed the
            // strip-type button text.
            options.add(new OptionsAdapter.Option("Configure Channels", ContextCompat.getColor(context, R.color.btnTextColotBlue), new OptionsAdapter.CodeBlock() {
                @Override
                public void run(OptionsDialogFragment fragment) {
                    if (((BaseActivity) fragment.getActivity()).checkBluetoothAndInternetConditions(EditVelnovexOptionsNewDialogFragment.this.getString(R.string.button_edit_strip_type))) {
                        Intent intent = new Intent(fragment.getActivity(), ConfigureStripChannelsActivity.class);
                        intent.putExtra("device_id", mWrapper.getId());
                        EditVelnovexOptionsNewDialogFragment.this.startActivity(intent);
                    }
                    EditVelnovexOptionsNewDialogFragment.this.dismissAllowingStateLoss();
                }
            }));
        }

        if (!VelnovexApp.sharedInstance().isUserApp()) {
            // isStrip narrows these editors to strips whose device type is one of three specific
            // codes.
            if (isStrip()) {
                options.add(new OptionsAdapter.Option(R.string.button_edit_strip_type, ContextCompat.getColor(context, R.color.btnTextColotBlue), new OptionsAdapter.CodeBlock() {
                    @Override
                    public void run(OptionsDialogFragment fragment) {
                        if (((BaseActivity) fragment.getActivity()).checkBluetoothAndInternetConditions(EditVelnovexOptionsNewDialogFragment.this.getString(R.string.button_edit_strip_type))) {
                            Intent intent = new Intent(fragment.getActivity(), StripTypeActivity.class);
                            intent.putExtra("editing", true);
                            intent.putExtra("device_id", mWrapper.getId());
                            EditVelnovexOptionsNewDialogFragment.this.startActivity(intent);
                        }
                        EditVelnovexOptionsNewDialogFragment.this.dismissAllowingStateLoss();
                    }
                }));
            }

            if (isStrip()) {
                options.add(new OptionsAdapter.Option(R.string.button_edit_strip_direction, ContextCompat.getColor(context, R.color.btnTextColotBlue), new OptionsAdapter.CodeBlock() {
                    @Override
                    public void run(OptionsDialogFragment fragment) {
                        if (((BaseActivity) fragment.getActivity()).checkBluetoothAndInternetConditions(EditVelnovexOptionsNewDialogFragment.this.getString(R.string.button_edit_strip_direction))) {
                            Intent intent = new Intent(fragment.getActivity(), StripDirectionActivity.class);
                            intent.putExtra("device_id", mWrapper.getId());
                            EditVelnovexOptionsNewDialogFragment.this.startActivity(intent);
                        }
                        EditVelnovexOptionsNewDialogFragment.this.dismissAllowingStateLoss();
                    }
                }));
            }

            if (isStrip()) {
                options.add(new OptionsAdapter.Option(R.string.button_edit_strip_length, ContextCompat.getColor(context, R.color.btnTextColotBlue), new OptionsAdapter.CodeBlock() {
                    @Override
                    public void run(OptionsDialogFragment fragment) {
                        if (((BaseActivity) fragment.getActivity()).checkBluetoothAndInternetConditions(EditVelnovexOptionsNewDialogFragment.this.getString(R.string.button_edit_strip_length))) {
                            Intent intent = new Intent(fragment.getActivity(), StripLengthActivity.class);
                            intent.putExtra("device_id", mWrapper.getId());
                            EditVelnovexOptionsNewDialogFragment.this.startActivity(intent);
                        }
                        EditVelnovexOptionsNewDialogFragment.this.dismissAllowingStateLoss();
                    }
                }));
            }

            // Unlike the strip editors, the PWM and MR16 editors start without the Bluetooth and
            // Internet check.
            if (((Device) mWrapper.getWrappedObject()).isPwmController()) {
                options.add(new OptionsAdapter.Option(R.string.button_edit_pwm_type, ContextCompat.getColor(context, R.color.btnTextColotBlue), new OptionsAdapter.CodeBlock() {

                    @Override
                    public void run(OptionsDialogFragment fragment) {
                        Intent intent = new Intent(fragment.getActivity(), PwmControllerTypeActivity.class);
                        intent.putExtra("device_id", mWrapper.getId());
                        EditVelnovexOptionsNewDialogFragment.this.startActivity(intent);
                        EditVelnovexOptionsNewDialogFragment.this.dismissAllowingStateLoss();
                    }
                }));
            }

            if (((Device) mWrapper.getWrappedObject()).isMr16()) {
                options.add(new OptionsAdapter.Option(R.string.button_edit_mr16_type, ContextCompat.getColor(context, R.color.btnTextColotBlue), new OptionsAdapter.CodeBlock() {

                    @Override
                    public void run(OptionsDialogFragment fragment) {
                        Intent intent = new Intent(fragment.getActivity(), Mr16TypeActivity.class);
                        intent.putExtra("device_id", mWrapper.getId());
                        EditVelnovexOptionsNewDialogFragment.this.startActivity(intent);
                        EditVelnovexOptionsNewDialogFragment.this.dismissAllowingStateLoss();
                    }
                }));
            }
        }

        // Added for every device that reached this point, BLE remotes included. The dialog closes
        // before the host's getTime is called.
        options.add(new OptionsAdapter.Option(R.string.get_time, ContextCompat.getColor(context, R.color.btnTextColotBlue), new OptionsAdapter.CodeBlock() {

            @Override
            public void run(OptionsDialogFragment fragment) {
                EditVelnovexOptionsNewDialogFragment.this.dismissAllowingStateLoss();
                mListener.getTime((Device) mWrapper.getWrappedObject());
            }
        }));

        // Street-light sensor entries appear only outside the user app.
        if (((Device) mWrapper.getWrappedObject()).isMeshtekStreetLight() && !VelnovexApp.sharedInstance().isUserApp()) {
            // The threshold viewer is offered only when VelnovexUtils reports sensor-threshold
            // support for this device.
            boolean isSensorSupported = VelnovexUtils.isStreetLightSensorThresholdSupported((Device) mWrapper.getWrappedObject());
            if (isSensorSupported) {
                options.add(new OptionsAdapter.Option(R.string.show_sensor_threshold, ContextCompat.getColor(context, R.color.btnTextColotBlue), new OptionsAdapter.CodeBlock() {
                    @Override
                    public void run(OptionsDialogFragment fragment) {
                        Device device = (Device) mWrapper.getWrappedObject();
                        if (device != null) {
                            // Starts the activity from the context given to getAdapter, passing
                            // the device id under "bulb_id".
                            Intent intent = new Intent(context, SensorDetailActivity.class);
                            intent.putExtra("bulb_id", device.getDeviceID());
                            context.startActivity(intent);
                        }
                        EditVelnovexOptionsNewDialogFragment.this.dismissAllowingStateLoss();
                    }
                }));
            }

            // The sensor state is read once, when the list is built. Both the label and the toggle
            // direction use that captured value, not a fresh read at tap time.
            final boolean isEnable = ((Device) mWrapper.getWrappedObject()).isStreetLightSensorEnabled();
            int enableSensorText = isEnable ? R.string.disable_sensor : R.string.enable_sensor;
            options.add(new OptionsAdapter.Option(enableSensorText, ContextCompat.getColor(context, R.color.btnTextColotBlue), new OptionsAdapter.CodeBlock() {
                @Override
                public void run(OptionsDialogFragment fragment) {
                    Device device = (Device) mWrapper.getWrappedObject();
                    if (device != null) {
                        enableDisableStreetLightSensor(device, isEnable);
                    }
                    EditVelnovexOptionsNewDialogFragment.this.dismissAllowingStateLoss();
                }
            }));
        }

        // The enable/disable entry needs a street light, device-disable support and a non-user
        // app.
        if (((Device) mWrapper.getWrappedObject()).isMeshtekStreetLight() && VelnovexUtils.isDeviceDisableSupported((Device) mWrapper.getWrappedObject())
                && !VelnovexApp.sharedInstance().isUserApp()) {
            final boolean disabled = ((Device) mWrapper.getWrappedObject()).isDisabled();
            // A disabled device gets the blue enable label. An enabled device gets the disable
            // label in the error color.
            int color = disabled ? ContextCompat.getColor(context, R.color.btnTextColotBlue) : ContextCompat.getColor(context, R.color.editTextErrorColor);
            int title = disabled ? R.string.enable_device : R.string.disable_device;
            options.add(new OptionsAdapter.Option(title, color, new OptionsAdapter.CodeBlock() {
                @Override
                public void run(OptionsDialogFragment fragment) {
                    Device device = (Device) mWrapper.getWrappedObject();
                    if (device != null) {
                        // Passes the negation of the disabled flag captured at build time to the
                        // host's enableDisableDevice.
                        EditVelnovexOptionsNewDialogFragment.this.mListener.enableDisableDevice((Device) mWrapper.getWrappedObject(), !disabled);
                    }
                    EditVelnovexOptionsNewDialogFragment.this.dismissAllowingStateLoss();
                }
            }));
        }

        if (((Device) mWrapper.getWrappedObject()).isMultiChannelStripController()) {
            VelnovexApp.sharedInstance().isUserApp();
        }

        // The adapter receives the options in the order they were added above.
        adapter.setOptions(options);
        return adapter;
    }

    /**
     * The sensor state flips optimistically. The message is 0 when the sensor is currently enabled
     * and 1 when it is disabled; for example, isStreetLightEnabled true sends 0 and then sets the
     * local flag to false. The local flag changes without waiting for any reply.
     */
    private void enableDisableStreetLightSensor(Device device, final boolean isStreetLightEnabled) {
        final ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.show(getFragmentManager(), "ProgressDialogFragment");
        int message = isStreetLightEnabled ? 0 : 1;
        BulbManager.sharedInstance().sendStreetLightSensorDetails(device, message);
        device.setIsSensorEnabled(!isStreetLightEnabled);

        // The Handler binds to the calling thread's looper. The progress dialog closes after a
        // fixed 3000 ms whatever the device did.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fragment.dismissAllowingStateLoss();
            }
        }, 3000);
    }

    /**
     * Both onAttach variants route to attachListener, so the listener is set whichever variant the
     * framework calls. Running it twice only reassigns the same lookup result.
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

    /**
     * The host activity is preferred over the target fragment. When neither implements the
     * interface this throws, so the dialog must be shown from an implementing activity or with
     * such a target fragment set.
     */
    private void attachListener(Context context) {
        if (context instanceof OnEditVelnovexOptionsInteractionListener) {
            mListener = (OnEditVelnovexOptionsInteractionListener) context;
        } else if (getTargetFragment() instanceof OnEditVelnovexOptionsInteractionListener) {
            mListener = (OnEditVelnovexOptionsInteractionListener) getTargetFragment();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEditVelnovexOptionsInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Replays a dismiss requested while detached, using the variant recorded last, once the
     * fragment is started again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (shouldDismiss) {
            if (allowStateLoss) {
                dismissAllowingStateLoss();
            } else dismiss();
        }
    }

    /**
     * With no activity the request is only recorded, and allowStateLoss is cleared. A later
     * dismiss therefore overrides an earlier state-loss request, and the reverse holds in
     * dismissAllowingStateLoss.
     */
    @Override
    public void dismiss() {
        if (getActivity() == null) {
            shouldDismiss = true;
            allowStateLoss = false;
        } else {
            shouldDismiss = false;
            super.dismiss();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        if (getActivity() == null) {
            shouldDismiss = true;
            allowStateLoss = true;
        } else {
            shouldDismiss = false;
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onSelectGroups(final Group[] selectedGroups) {
        // Only a single selected group is acted on. Any other count is logged and the dialog stays
        // open.
        if (selectedGroups.length == 1) {
            final Group targetGroup = selectedGroups[0];
            final Device velnovex = (Device) mWrapper.getWrappedObject();

            // find current group
            Group currentGroup = ConfigurationManager.sharedInstance().configuration.groupByObjectID(velnovex.getGroupObjectID());

            // Without a current group there is no source group id to send, so the dialog just
            // closes.
            if (currentGroup == null) {
                dismissAllowingStateLoss();
            } else {
                // The move needs the numeric id of the current group, not its object id, for
                // BulbManager.changeGroup.
                int groupID = currentGroup.getGroupID();

                final ProgressDialogFragment pd = new ProgressDialogFragment();
                pd.show(getFragmentManager(), "ProgressDialogFragment");
                changeGroupOfVelnovex(targetGroup, velnovex, groupID, pd);
            }
        } else {
            Log.e(EditVelnovexOptionsNewDialogFragment.class.getSimpleName(), "selectedGroups array has unexpected length of " + selectedGroups.length + ". Expected length is: 1");
        }
    }

    /**
     * Asks BulbManager to move the device from currentGroupID to the target group's id. Success
     * turns socket skipping back off when BLE mode is off, moves the device in the local
     * configuration, and closes both dialogs. Failure returns early if the fragment is detached;
     * otherwise it posts a toast and both dismissals to the main looper.
     */
    private void changeGroupOfVelnovex(final Group targetGroup, final Device velnovex, final int currentGroupID, final ProgressDialogFragment pd) {
        ServiceAgentCallback callback = new ServiceAgentCallback() {

            @Override
            public void onSuccess(Object result) {
                if (!VelnovexApp.sharedInstance().isBleModeOn()) {
                    SocketManager.sharedManager().setSkippingSocketOn(false);
                }
                Log.i("Change Group", "Device:" + velnovex.getName() + " grp:" + targetGroup.getName());
                // The local configuration is updated only after the device confirms, so a failed
                // move leaves it unchanged.
                ConfigurationManager.sharedInstance().configuration.moveDevice(velnovex, targetGroup);
                pd.dismissAllowingStateLoss();
                EditVelnovexOptionsNewDialogFragment.this.dismissAllowingStateLoss();
            }

            @Override
            public void onFailure(Exception exception) {
                if (EditVelnovexOptionsNewDialogFragment.this.getActivity() == null) {
                    return;
                }
                // The failure callback may arrive off the main thread, so the toast and dismissals
                // are posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditVelnovexOptionsNewDialogFragment.this.getActivity(), R.string.error_cannot_move_device, Toast.LENGTH_SHORT).show();
                        pd.dismissAllowingStateLoss();
                        EditVelnovexOptionsNewDialogFragment.this.dismissAllowingStateLoss();
                    }
                });
            }
        };

        BulbManager.sharedInstance().changeGroup(velnovex, currentGroupID, targetGroup.getGroupID(), callback);
    }

    /**
     * Re-sends the device's current group through applyCurrentGroupToDevice. Both outcomes return
     * early when the fragment has no activity. Otherwise they post their dialog dismissals to the
     * main looper, and failure also shows the reapply error toast.
     */
    private void setGroup(final Device velnovex, final ProgressDialogFragment pd) {
        ServiceAgentCallback callback = new ServiceAgentCallback() {

            @Override
            public void onSuccess(Object result) {
                if (EditVelnovexOptionsNewDialogFragment.this.getActivity() == null) {
                    return;
                }
                // Socket skipping is turned back off only when BLE mode is off, matching
                // changeGroupOfVelnovex.
                if (!VelnovexApp.sharedInstance().isBleModeOn()) {
                    SocketManager.sharedManager().setSkippingSocketOn(false);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pd.dismissAllowingStateLoss();
                        EditVelnovexOptionsNewDialogFragment.this.dismissAllowingStateLoss();
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                if (EditVelnovexOptionsNewDialogFragment.this.getActivity() == null) {
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditVelnovexOptionsNewDialogFragment.this.getActivity(), R.string.error_reapply_move, Toast.LENGTH_SHORT).show();
                        pd.dismissAllowingStateLoss();
                        EditVelnovexOptionsNewDialogFragment.this.dismissAllowingStateLoss();
                    }
                });
            }
        };

        BulbManager.sharedInstance().applyCurrentGroupToDevice(velnovex, callback);
    }

    @Override
    public void onYesClick(int commandId) {
        // Any yes click except COMMAND_ID_DISABLE_DEVICE closes the dialog.
        if (COMMAND_ID_DISABLE_DEVICE != commandId) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * No-clicks are ignored, leaving the dialog open.
     */
    @Override
    public void onNoClick(int commandId) {

    }

    /**
     * Requires both the device's own isStrip flag and a device type of 6, 11 or 28. For example,
     * isStrip true with type 11 gives true, and isStrip true with type 7 gives false.
     */
    private boolean isStrip() {
        Device device = (Device) mWrapper.getWrappedObject();
        return device.isStrip() && (device.getDeviceType() == 6 ||
                device.getDeviceType() == 11 ||
                device.getDeviceType() == 28);
    }


    /**
     * Implemented by the host activity or target fragment. The dialog calls these for actions the
     * host carries out itself, always passing the wrapped Device.
     */
    public interface OnEditVelnovexOptionsInteractionListener {

        void getTime(Device device);
        void getAlarmData(Device device);
        void enableDisableDevice(Device device, boolean enabled);

        /**
         * Receives the current group the dialog already resolved, so the host does not need to
         * look it up again.
         */
        void changeGroup(Device velnovex, Group currentGroup);
    }
}
