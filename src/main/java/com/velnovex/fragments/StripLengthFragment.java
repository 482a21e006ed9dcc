/*
 * Lets the user pick how many LEDs a strip, or one channel of a multi-channel controller, has, and
 * which direction it runs. onCreate loads the device, works out the type, the starting length and
 * the upper limit, and pushes a provisional length to the strip after 1.5 seconds. Holding the
 * plus or minus button steps the length through a repeating runnable. Typing a number in a dialog
 * sets it directly. A YesNoDialog then calls back onNoClick, which either commits the length, type
 * and direction and notifies the host, or restores the starting values.
 */
package com.velnovex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import co.velnovex.logger.Log;

import com.velnovex.activities.SearchNewVelnovexActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SettingsManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.StripControllerChannel;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.utils.FontUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The host activity must implement OnStripLengthSetListener, and this fragment must be the target
 * of the YesNoDialog instances it shows, so that their answers reach onNoClick.
 */
public class StripLengthFragment extends Fragment implements View.OnClickListener, YesNoDialog.OnButtonClickistener {

    public static final String TAG = StripLengthFragment.class.getSimpleName();
    private static final String LOG_TAG = StripLengthFragment.class.getSimpleName();
    private OnStripLengthSetListener mListener;
    private Device mDevice;
    /**
     * This is the upper bound for mLength, both while holding plus and in the typed dialog. For a
     * channel, onCreate recomputes it from what the device's other channels already use.
     */
    private int maxSupportedLEDs = 600;
    /**
     * This is the length restored by cancelLengthChange when the user abandons the change.
     */
    private int initialLength = 1000;
    /**
     * This is the strip type sent with every length command. It comes from the device, from a
     * saved setting, or falls back to 69.
     */
    private int mType = 0;
    private int mLength = 0;
    private TextView mSegmentTextView;
    private TextView mCmTextView;
    /**
     * This is true while a plus or minus button is held, which keeps loopRunnable re-posting
     * itself.
     */
    private boolean runLoop = false;
    /**
     * This is the id of the last touched button, which tells loopRunnable whether to step up or
     * down.
     */
    private int mId;
    private Runnable loopRunnable;
    private boolean mEditing;
    /**
     * Zero means the whole strip is edited. Otherwise it is a 1-based channel number, which is
     * passed to BulbManager minus one, so channel 1 is sent as index 0.
     */
    private int mChannelId = 0;
    private int mInitialDirection;
    /**
     * This is the request code that onNoClick uses to tell the cancel dialog apart from the
     * confirm dialog, which uses 235.
     */
    private int REQ_STRIP_LENGTH_CANCEL = 1322;
    private StripControllerChannel mChannel;
    private RadioGroup rgDirection;

    public static StripLengthFragment newInstance(int deviceID, boolean editing) {
        StripLengthFragment fragment = new StripLengthFragment();
        Bundle args = new Bundle();
        args.putInt("device_id", deviceID);
        args.putBoolean("editing", editing);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This overload adds a channel id and a type to the arguments. onCreate only reads the channel
     * id back; the type is recomputed.
     */
    public static StripLengthFragment newInstance(int deviceID, int mChannelId, int mType, boolean editing) {
        StripLengthFragment fragment = new StripLengthFragment();
        Bundle args = new Bundle();
        args.putInt("device_id", deviceID);
        args.putInt("channel_id", mChannelId);
        args.putInt("strip_type", mType);
        args.putBoolean("editing", editing);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            int deviceID = getArguments().getInt("device_id");
            // If the device id no longer resolves, the host activity is finished and no state or
            // loop runnable is set up.
            mDevice = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(deviceID);
            if (mDevice == null) {
                Log.w(LOG_TAG, "Strip " + deviceID + " is most likely deleted. Dismissing!");
                getActivity().finish();
                return;
            }

            mEditing = getArguments().getBoolean("editing");
            mChannelId = getArguments().getInt("channel_id");
            // With a channel, lengths and direction come from that channel's stored details. If
            // getChannelDetails returns null, mLength stays 0 and is then raised to 6.
            if (mChannelId != 0) {
                mChannel = mDevice.getChannelDetails(mChannelId);
                if (mChannel != null) {
                    String typeKey = "StripType_" + mDevice.macAddressString();
                    // The type source order is the device's own type if non-zero, then the decoded
                    // "StripType_<mac>" setting that StripTypeFragment writes, then 69, which is
                    // the value of the first entry in StripTypeFragment's type list.
                    if (mDevice.getStripType() != 0) {
                        mType = mDevice.getStripType();
                    } else if (SettingsManager.sharedInstance().valueExists(typeKey)) {
                        mType = Integer.decode(SettingsManager.sharedInstance().getValue(typeKey));
                    } else {
                        mType = 69;
                    }
                    initialLength = mChannel.getStripLength();
                    mInitialDirection = mChannel.getStripDirection();
                    mLength = initialLength;
                    // A 1000 limit is sent before editing starts, using the current type and
                    // direction.
                    BulbManager.sharedInstance().VelnovexStripChannelSetMaxLengthWithType(mDevice, mChannelId - 1, 1000, mType, mInitialDirection);
                }
                if (mLength == 0) {
                    mLength = 6;
                }
                // The channel's share of the 600 limit is its own length plus whatever the
                // device's other channels leave free. For example, mLength 100 with a device total
                // of 350 gives 600 + 100 - 350 = 350.
                maxSupportedLEDs = 600 + mLength - mDevice.getChannelTotalLength();
            } else {
                String typeKey = "StripType_" + mDevice.macAddressString();
                if (mDevice.getStripType() != 0) {
                    mType = mDevice.getStripType();
                } else if (SettingsManager.sharedInstance().valueExists(typeKey)) {
                    mType = Integer.decode(SettingsManager.sharedInstance().getValue(typeKey));
                } else {
                    mType = 69;
                }

                // A fresh setup from SearchNewVelnovexActivity starts at the 6 minimum instead of the
                // stored length.
                if (getActivity() instanceof SearchNewVelnovexActivity) {
                    initialLength = 6;
                } else {
                    initialLength = mDevice.getStripLength();
                }
                mLength = initialLength;
                mInitialDirection = mDevice.getStripDirection();
                BulbManager.sharedInstance().VelnovexStripSetMaxLengthWithType(mDevice, 1000, mType, mInitialDirection);
                // A whole strip with no channel gets the flat 600 limit.
                maxSupportedLEDs = 600;
            }

            // This enforces the 6 LED minimum used by the minus button and the typed dialog, for
            // example when the stored length is 0.
            if (mLength == 0) {
                mLength = 6;
            }
            // The length is pushed from a background timer thread 1500 ms after creation, on the
            // channel path only if mChannel was resolved.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mChannel != null) {
                        BulbManager.sharedInstance().VelnovexStripChannelSetColorLength(mDevice, mChannelId - 1, mLength);
                    } else {
                        BulbManager.sharedInstance().VelnovexStripSetColorLength(mDevice, mLength);
                    }
                }
            }, 1500);
        }

        // The runnable is posted on mSegmentTextView by the touch listener. It steps mLength once
        // per run, clamped to the range 6 to maxSupportedLEDs, and while a button is held it
        // repeats every 32 ms.
        loopRunnable = new Runnable() {
            @Override
            public void run() {
                switch (mId) {
                    case R.id.minus_button:
                        if (mLength > 6) {
                            mLength--;
                            updateLabels();
                        }
                        break;

                    case R.id.plus_button:
                        if (mLength < maxSupportedLEDs) {
                            mLength++;
                            updateLabels();
                        }
                        break;
                }

                // Pending copies are removed before re-posting, so at most one run stays queued
                // even if a new press posts another.
                mSegmentTextView.removeCallbacks(this);
                if (runLoop) {
                    mSegmentTextView.postDelayed(this, 32);
                }

                // While held, only push the length to the strip every 6 LEDs
                if (!runLoop || (mLength % 6 == 0)) {
                    // A release lets the already-queued run execute once more: it steps, does not
                    // re-post, and always pushes the final length. For example, a quick tap
                    // shorter than 250 ms changes the length by exactly one and sends it.
                    if (mChannel != null) {
                        BulbManager.sharedInstance().VelnovexStripChannelSetColorLength(mDevice, mChannelId - 1, mLength);
                    } else {
                        BulbManager.sharedInstance().VelnovexStripSetColorLength(mDevice, mLength);
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the runnable dropped, any later touch would post a null runnable.
        loopRunnable = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_strip_length, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);

        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every touch event records the button id, so the running loop follows whichever
                // button was touched last.
                mId = view.getId();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        runLoop = false;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        runLoop = true;
                        // The first step waits 250 ms, and later steps follow at 32 ms intervals.
                        mSegmentTextView.postDelayed(loopRunnable, 250);
                }

                // Returning true consumes the whole touch sequence, so these buttons never receive
                // ordinary click events.
                return true;
            }
        };

        view.findViewById(R.id.minus_button).setOnTouchListener(onTouchListener);
        view.findViewById(R.id.plus_button).setOnTouchListener(onTouchListener);
        View nextButton = view.findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);
        view.findViewById(R.id.img_edit).setOnClickListener(this);
        rgDirection = view.findViewById(R.id.rg_direction);
        // Direction 1 selects end-to-controller. Any other stored value shows controller-to-end.
        rgDirection.check(mInitialDirection == 1 ? R.id.rb_end_to_controller : R.id.rb_controller_to_end);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        view.findViewById(R.id.save_button).setOnClickListener(this);
        view.findViewById(R.id.iv_back).setOnClickListener(this);

        // In edit mode the next button is hidden and the cancel and save layout is shown. In setup
        // mode the next button is shown and that layout is hidden.
        if (mEditing) {
            nextButton.setVisibility(View.GONE);
            view.findViewById(R.id.editing_layout).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.top_textview)).setText(R.string.edit_strip_length);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            view.findViewById(R.id.editing_layout).setVisibility(View.GONE);
        }
        mSegmentTextView = (TextView) view.findViewById(R.id.segment_textview);
        mCmTextView = (TextView) view.findViewById(R.id.cm_textview);
        updateLabels();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws immediately.
        if (context instanceof OnStripLengthSetListener) {
            mListener = (OnStripLengthSetListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnStripLengthSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onYesClick(int request) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_button:
            case R.id.iv_back:
                onBackPressed();
                break;

            case R.id.next_button:
            case R.id.save_button:
                // mLength is at least 6 after onCreate, so this normally shows the confirm dialog.
                // Its target request code 235 sends it down the commit branch of onNoClick.
                if (mLength > 0) {
                    YesNoDialog dialog = YesNoDialog.newInstance(
                            getString(R.string.alert_title_confirm_strip_length),
                            getString(R.string.strip_setting),
                            getString(R.string.button_cancel),
                            getString(R.string.alert_button_confirm));
                    dialog.setTargetFragment(this, 235);
                    dialog.show(getFragmentManager(), "YesNoDialog");
                }
                break;
            case R.id.img_edit:
                showSetLengthAlert();
                break;
        }
    }

    /**
     * The prompt carries REQ_STRIP_LENGTH_CANCEL both as the dialog argument and as the target
     * request code, so that onNoClick routes it to cancelLengthChange.
     */
    public void onBackPressed() {
        YesNoDialog dialog = YesNoDialog.newInstance("Are you sure you want to cancel the configuration?", getString(R.string.warning),
                getString(R.string.alert_button_no),
                getString(R.string.alert_button_yes),
                REQ_STRIP_LENGTH_CANCEL);
        dialog.setTargetFragment(this, REQ_STRIP_LENGTH_CANCEL);

        dialog.show(getFragmentManager(), "YesNoDialog");
    }

    private void updateLabels() {
        mSegmentTextView.setText(getString(R.string.segment_length, mLength));
        // Each LED counts as 3.15 cm, so 6 LEDs show 18.9.
        mCmTextView.setText(getString(R.string.cm_length, 3.15f * mLength));
    }

    @Override
    public void onNoClick(int request) {
        // Any request other than REQ_STRIP_LENGTH_CANCEL commits the current length, type and
        // direction.
        if (request == REQ_STRIP_LENGTH_CANCEL) {
            cancelLengthChange();
        } else {
            // The direction is read from the radio group at commit time: 1 for end-to-controller,
            // 0 otherwise.
            int direction = rgDirection.getCheckedRadioButtonId() == R.id.rb_end_to_controller ? 1 : 0;
            if (mChannel != null) {
                mChannel.setStripType(mType);
                mChannel.setStripDirection(direction);
                mChannel.setStripLength(mLength);
                // The channel model is updated first, so the command is sent with its values, and
                // then it is saved on the device.
                BulbManager.sharedInstance().VelnovexStripChannelSetLengthWithType(mDevice, mChannelId - 1, mChannel.getStripLength(), mType, mChannel.getStripDirection());
                mDevice.saveChannelDetails(mChannel);
                // The listener is told 700 ms later. Because mListener is re-read then, a fragment
                // detached in the meantime sends nothing.
                new Handler().postDelayed(() -> {
                    if (mListener != null) {
                        mListener.onStripLengthSet(mDevice, mLength);
                    }
                }, 700);
            } else {
                // On the whole-strip path, only the direction is stored on the Device here. After
                // the delay, the device's group, if any, has its default color applied before the
                // listener is told.
                BulbManager.sharedInstance().VelnovexStripSetLengthWithType(mDevice, mLength, mType, direction);
                mDevice.setStripDirection(direction);
                new Handler().postDelayed(() -> {
                    Group group = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(mDevice.getDeviceID());
                    if (group != null) {
                        BulbManager.sharedInstance().setGroupDefaultColor(group, mDevice);
                    }
                    if (mListener != null) {
                        mListener.onStripLengthSet(mDevice, mLength);
                    }
                }, 700);
            }
        }
    }

    /**
     * This re-sends the starting length and direction with the current type. It requires an
     * attached listener, because mListener is used without a null check.
     */
    public void cancelLengthChange() {
        if (mChannel != null) {
            BulbManager.sharedInstance().VelnovexStripChannelSetLengthWithType(mDevice, mChannelId - 1, initialLength, mType, mInitialDirection);
        } else {
            BulbManager.sharedInstance().VelnovexStripSetLengthWithType(mDevice, initialLength, mType, mInitialDirection);
        }
        mListener.onCancelStripLength();
    }

    private void showSetLengthAlert() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.VelnovexLightDialog);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.layout_dialog_input, null);
        builder.setView(view);
        ((TextView) view.findViewById(R.id.tv_enter_password)).setText(getString(R.string.set_length));
        EditText et_password = view.findViewById(R.id.et_password);
        // The number-only keyboard still allows empty input, which makes parseInt throw and shows
        // msg_valid_length.
        et_password.setInputType(InputType.TYPE_CLASS_NUMBER);
        et_password.setHint(R.string.no_of_leds);
        builder.setPositiveButton(R.string.set, null);
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> dialog.dismiss());
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Replace the positive button handler so the dialog stays open on invalid input
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(view -> {
                    String value = et_password.getText().toString();
                    try {
                        int intValue = Integer.parseInt(value);
                        // Accepted values run from 6 to maxSupportedLEDs inclusive, and are pushed
                        // to the strip at once. Out-of-range values leave the dialog open with a
                        // toast naming the violated bound.
                        if (intValue >= 6 && intValue <= maxSupportedLEDs) {
                            mLength = intValue;
                            updateLabels();

                            if (mChannel != null) {
                                BulbManager.sharedInstance().VelnovexStripChannelSetColorLength(mDevice, mChannelId - 1, mLength);
                            } else {
                                BulbManager.sharedInstance().VelnovexStripSetColorLength(mDevice, mLength);
                            }

                            dialog.dismiss();
                        } else if (intValue > maxSupportedLEDs) {
                            Toast.makeText(getContext(), "You can have maximum " + maxSupportedLEDs + " length", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), "You can have minimum 6 length", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getContext(), R.string.msg_valid_length, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * onStripLengthSet receives the committed length. onCancelStripLength is called after the
     * original length has been re-sent.
     */
    public interface OnStripLengthSetListener {
        void onStripLengthSet(Device device, int length);

        void onCancelStripLength();
    }

}
