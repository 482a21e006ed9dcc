/*
 * Offers three actions for one channel of a strip device: edit direction, edit length and remove.
 * newInstance stores the bulb and channel ids as arguments. onCreate looks the bulb up in the
 * shared configuration and wraps it, or asks for dismissal if the bulb is gone or the channel id
 * is 0. The direction and length options open their activities with the channel and device ids,
 * and removal goes to a listener set through setListener. Dismiss requests made while no activity
 * is attached are recorded and carried out in onStart.
 */
package com.velnovex.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import co.velnovex.logger.Log;

import com.velnovex.activities.BaseActivity;
import com.velnovex.activities.StripDirectionActivity;
import com.velnovex.activities.StripLengthActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.models.VelnovexBulb;
import com.velnovex.models.VelnovexWrapper;

import java.util.ArrayList;
import java.util.List;

public class EditStripChannelOptionsDialogFragment extends OptionsDialogFragment {

    public interface OnChannelConfigListener {
        void onDeleteChannel(int channelId);
    }


    private static final String LOG_TAG = "EditStripChannelOptionsDialogFragment";

    private static final String ARG_BULB_ID = "ARG_BULB_ID";
    private static final String ARG_CHANNEL_ID = "ARG_CHANNEL_ID";

    private int channelId;


    public static EditStripChannelOptionsDialogFragment newInstance(int bulbId, int channelId) {
        EditStripChannelOptionsDialogFragment fragment = new EditStripChannelOptionsDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_BULB_ID, bulbId);
        args.putInt(ARG_CHANNEL_ID, channelId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Pending-dismissal state: shouldDismiss marks a request made without an activity, and
     * allowStateLoss records which dismiss variant onStart should run for it.
     */
    private boolean allowStateLoss         = false;
    private boolean shouldDismiss          = false;

    /**
     * Created only in onCreate, once the bulb is found; the edit options read its id.
     */
    private VelnovexWrapper mWrapper;
    private OnChannelConfigListener mListener;

    /**
     * Optional; with no listener the remove option just closes the dialog.
     */
    public void setListener(OnChannelConfigListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            final int bulbId = getArguments().getInt(ARG_BULB_ID);
            // The bulb id comes from newInstance and is resolved against the current shared
            // configuration each time the fragment is created.
            final Device device = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(bulbId);
            if (device == null) {
                Log.w(LOG_TAG, "Bulb " + bulbId + " is most likely deleted. Dismissing!");
                // Goes through the override below, so if no activity is attached yet, the
                // dismissal waits for onStart.
                dismissAllowingStateLoss();
                return;
            }
            this.channelId = getArguments().getInt(ARG_CHANNEL_ID);

            // A channel id of 0 is handled like a missing bulb: the dialog is dismissed and the
            // wrapper is left unset.
            if (channelId == 0) {
                Log.w(LOG_TAG, "channel  is most likely configured. Dismissing!");
                dismissAllowingStateLoss();
                return;
            }

            mWrapper = new VelnovexBulb(device);
        }
    }

    @Override
    protected OptionsAdapter getAdapter(final Context c) {
        OptionsAdapter mAdapter = new OptionsAdapter(this);
        // The title is built from the channel id, so channel 3 reads "Edit Channel 3".
        final List<OptionsAdapter.Option> options = new ArrayList<>();

        // Add a title to the dialog
        mAdapter.setTitle(new OptionsAdapter.Title("Edit Channel " + channelId,
                ContextCompat.getColor(c, R.color.colorPrimary),
                getString(R.string.textview_sub_title_select_your_choice),
                ContextCompat.getColor(c, R.color.colorPrimary),
                new OptionsAdapter.CodeBlock() {
                    @Override
                    public void run(final OptionsDialogFragment f) {
                    }
                }));

        // Build a list of options
        options.add(new OptionsAdapter.Option(R.string.button_edit_strip_direction,
                ContextCompat.getColor(c, R.color.btnTextColotBlue),
                new OptionsAdapter.CodeBlock() {
                    @Override
                    public void run(final OptionsDialogFragment f) {
                        // The host activity must be a BaseActivity. The activity starts only if
                        // its Bluetooth and internet check, labeled with this option's text,
                        // passes, but the dialog closes either way.
                        if (((BaseActivity) f.getActivity()).checkBluetoothAndInternetConditions(getString(R.string.button_edit_strip_direction))) {
                            Intent intent = new Intent(f.getActivity(), StripDirectionActivity.class);
                            intent.putExtra("channel_id", channelId);
                            intent.putExtra("device_id", mWrapper.getId());
                            startActivity(intent);
                        }
                        dismissAllowingStateLoss();
                    }
                }));

        options.add(new OptionsAdapter.Option(R.string.button_edit_strip_length,
                ContextCompat.getColor(c, R.color.btnTextColotBlue),
                new OptionsAdapter.CodeBlock() {
                    @Override
                    public void run(final OptionsDialogFragment f) {
                        // Same check-then-launch flow as the direction option, targeting the
                        // length screen.
                        if (((BaseActivity) f.getActivity()).checkBluetoothAndInternetConditions(getString(R.string.button_edit_strip_length))) {
                            Intent intent = new Intent(f.getActivity(), StripLengthActivity.class);
                            intent.putExtra("channel_id", channelId);
                            intent.putExtra("device_id", mWrapper.getId());
                            startActivity(intent);
                        }
                        dismissAllowingStateLoss();
                    }
                }));

        options.add(new OptionsAdapter.Option(R.string.remove_channel,
                ContextCompat.getColor(c, R.color.editTextErrorColor),
                new OptionsAdapter.CodeBlock() {
                    @Override
                    public void run(final OptionsDialogFragment f) {
                        if (mListener != null) {
                            mListener.onDeleteChannel(channelId);
                        }
                        dismissAllowingStateLoss();
                    }
                }));

        mAdapter.setOptions(options);

        return mAdapter;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Completes a dismissal that was requested while detached, using the variant that was
        // asked for.
        if (shouldDismiss) {
            if (allowStateLoss) {
                dismissAllowingStateLoss();
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void dismiss() {
        // With no activity the request is only recorded. Any later dismiss or
        // dismissAllowingStateLoss before onStart overwrites the variant, so the last request
        // wins.
        if (getActivity() == null) {
            shouldDismiss = true;
            allowStateLoss = false;

        } else {
            // Clears any pending request so onStart does not dismiss a second time.
            shouldDismiss = false;
            super.dismiss();
        }
    }

    @Override
    public void dismissAllowingStateLoss() {
        // Mirrors dismiss, but records that state loss is allowed for the deferred call.
        if (getActivity() == null) {
            shouldDismiss = true;
            allowStateLoss = true;
        } else {
            shouldDismiss = false;
            super.dismissAllowingStateLoss();
        }
    }
}
