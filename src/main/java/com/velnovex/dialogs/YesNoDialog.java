/*
 * A confirmation dialog with an optional title, message, yes and no buttons, and an optional
 * countdown. The factory methods store the texts in the arguments, either as resource IDs or as
 * strings, together with an optional request code and timer length. onCreateView reads them back,
 * hides each part left empty and starts the countdown. A button tap is reported to the first of
 * the direct listener, the target fragment or the host activity that can receive it, and then the
 * dialog closes. A dismiss requested while no activity is attached is remembered and carried out
 * in onStart.
 */
package com.velnovex.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnovex.blueroots.R;
import com.velnovex.utils.AppCountDownTimer;
import com.velnovex.utils.FontUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class YesNoDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Tells onStart which dismiss call to replay.
     */
    private boolean allowStateLoss = false;
    /**
     * Set when a dismiss is requested while no activity is attached.
     */
    private boolean shouldDismiss = false;
    /**
     * Sentinel reported when no request code is given; on every click, a "req_code" argument
     * replaces it if one is present.
     */
    private int reqCode = Integer.MIN_VALUE;
    private OnButtonClickistener mListener;
    /**
     * The two background resources take effect only when both are nonzero.
     */
    private int mMainBgResource = 0;
    private int mButtonBgResource = 0;
    /**
     * 0 means no countdown; it is filled from the "timer_time" argument.
     */
    private long mTimerTimeInMillis = 0;
    private AppCountDownTimer countDownTimer;
    private OnTimerFinishListener mTimerListener;

    public YesNoDialog() {
    }

    public void setListener(OnButtonClickistener listener) {
        mListener = listener;
    }

    /**
     * If the arguments also hold "req_code", that value replaces this one when a button is tapped.
     */
    public void setListener(OnButtonClickistener listener, int reqCode) {
        mListener = listener;
        this.reqCode = reqCode;
    }

    public void setTimerListener(OnTimerFinishListener timerListener) {
        this.mTimerListener = timerListener;
    }

    /**
     * Resource-ID form: "read_res_ids" set to true tells onCreateView to read these keys as ints.
     */
    public static YesNoDialog newInstance(int title, int message, int yesButton, int noButton) {
        YesNoDialog yesNoDialog = new YesNoDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("read_res_ids", true);
        bundle.putInt("title", title);
        bundle.putInt("message", message);
        bundle.putInt("yes_text", yesButton);
        bundle.putInt("no_text", noButton);
        yesNoDialog.setArguments(bundle);
        return yesNoDialog;
    }

    /**
     * The string forms take the message before the title, the reverse of the resource-ID form.
     */
    public static YesNoDialog newInstance(String message, String title, String yesButton, String noButton) {
        YesNoDialog yesNoDialog = new YesNoDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("read_res_ids", false);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("yes_text", yesButton);
        bundle.putString("no_text", noButton);
        yesNoDialog.setArguments(bundle);
        return yesNoDialog;
    }

    public static YesNoDialog newInstance(String message, String title, String yesButton, String noButton, int reqCode) {
        YesNoDialog yesNoDialog = new YesNoDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("read_res_ids", false);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("yes_text", yesButton);
        bundle.putString("no_text", noButton);
        bundle.putInt("req_code", reqCode);
        yesNoDialog.setArguments(bundle);
        return yesNoDialog;
    }

    /**
     * timerTimeInMillis is the countdown length in milliseconds; the countdown runs only when it
     * is above 0.
     */
    public static YesNoDialog newInstance(String message, String title, String yesButton, String noButton, int reqCode, long timerTimeInMillis) {
        YesNoDialog yesNoDialog = new YesNoDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("read_res_ids", false);
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("yes_text", yesButton);
        bundle.putString("no_text", noButton);
        bundle.putInt("req_code", reqCode);
        bundle.putLong("timer_time", timerTimeInMillis);
        yesNoDialog.setArguments(bundle);
        return yesNoDialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Committing with state loss lets the dialog be added even after the host has saved its
        // state; if the transaction still throws IllegalStateException, the error is only logged
        // and the dialog is not shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("-->> YesNoDialog", "Exception", e);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.EditVelnovexDialogStyle);
        // Not cancelable, so back and outside touches do nothing; only the buttons or an explicit
        // dismiss close it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title = null;
        int titleRes = 0;
        String yesText = null;
        int yesTextRes = 0;
        String noText = null;
        int noTextRes = 0;
        String message = null;
        int messageRes = 0;
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            // In this mode the strings stay null, so a resource ID of 0 hides its part.
            if (bundle.getBoolean("read_res_ids")) {
                titleRes = bundle.getInt("title");
                messageRes = bundle.getInt("message");
                yesTextRes = bundle.getInt("yes_text");
                noTextRes = bundle.getInt("no_text");
            } else {
                title = bundle.getString("title");
                message = bundle.getString("message");
                yesText = bundle.getString("yes_text");
                noText = bundle.getString("no_text");
            }
            // A missing key reads as 0, which means no timer.
            mTimerTimeInMillis = bundle.getLong("timer_time");
        }
        View view = inflater.inflate(R.layout.fragment_yes_no_dialog, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        AppCompatTextView textViewTitle = (AppCompatTextView) view.findViewById(R.id.title_textview);
        // A resource ID wins over a string, and an empty or null string hides the view; the same
        // rule applies to the message and both buttons.
        if (titleRes != 0) {
            textViewTitle.setText(titleRes);
        } else if (!TextUtils.isEmpty(title)) {
            textViewTitle.setText(title);
        } else {
            textViewTitle.setVisibility(View.GONE);
        }

        AppCompatTextView textViewMessage = (AppCompatTextView) view.findViewById(R.id.message_textview);
        if (messageRes != 0) {
            textViewMessage.setText(messageRes);
        } else if (!TextUtils.isEmpty(message)) {
            textViewMessage.setText(message);
        } else {
            textViewMessage.setVisibility(View.GONE);
        }

        AppCompatButton yesButton = view.findViewById(R.id.yes_button);
        if (yesTextRes != 0) {
            yesButton.setText(yesTextRes);
        } else if (!TextUtils.isEmpty(yesText)) {
            yesButton.setText(yesText);
        } else {
            // The whole container is hidden, though the hidden button still gets its listener.
            view.findViewById(R.id.yes_button_container).setVisibility(View.GONE);
        }
        yesButton.setOnClickListener(this);

        AppCompatButton noButton = view.findViewById(R.id.no_button);
        if (noTextRes != 0) {
            noButton.setText(noTextRes);
        } else if (!TextUtils.isEmpty(noText)) {
            noButton.setText(noText);
        } else {
            view.findViewById(R.id.no_button_container).setVisibility(View.GONE);
        }
        noButton.setOnClickListener(this);

        // Setting only one background resource has no effect.
        if (mMainBgResource != 0 && mButtonBgResource != 0) {
            view.findViewById(R.id.bg).setBackgroundResource(mMainBgResource);
            yesButton.setBackgroundResource(mButtonBgResource);
            noButton.setBackgroundResource(mButtonBgResource);
        }

        if (mTimerTimeInMillis > 0) {
            final AppCompatTextView timerTextview = (AppCompatTextView) view.findViewById(R.id.timer_textview);
            timerTextview.setVisibility(View.VISIBLE);
            // Ticks every 1000 ms. Each callback posts its view update through runOnUiThread, so
            // timerTextview changes on the main thread, and a tick that arrives with no activity
            // attached is skipped.
            countDownTimer = new AppCountDownTimer(mTimerTimeInMillis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // The remaining time is formatted as a UTC date in mm:ss, so 75000 ms
                            // shows as "01:15".
                            Date date = new Date(millisUntilFinished);
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                            timerTextview.setText(simpleDateFormat.format(date));
                        });
                    }
                }

                @Override
                public void onFinish() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // "00:00" is shown and the listener notified only when a timer
                            // listener is set; the dialog itself stays open.
                            if (mTimerListener != null) {
                                timerTextview.setText("00:00");
                                mTimerListener.onTimerFinish();
                            }
                        });
                    }
                }
            };

            countDownTimer.start();
        }

        return view;
    }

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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the countdown stops ticks after the fragment is gone; any exception from
        // cancel is ignored.
        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Replays a dismiss that was requested while detached, now that the activity is back.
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
        // With no activity, super.dismiss cannot run, so the request is stored for onStart.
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
    public void onClick(View v) {
        int id = v.getId();
        Fragment targetFragment = getTargetFragment();

        // getArguments must not be null here, so instances should come from newInstance.
        if (getArguments().containsKey("req_code")) {
            reqCode = getArguments().getInt("req_code");
        }
        switch (id) {
            case R.id.yes_button:
                // Only the first receiver that exists is called: the direct listener, then the
                // target fragment, which gets getTargetRequestCode instead of reqCode, then the
                // activity; if none exists, the dialog just closes.
                if (mListener != null) {
                    mListener.onYesClick(reqCode);
                    // Dismissing after the callback lets the callback run while the dialog is
                    // still attached.
                    dismissAllowingStateLoss();
                } else if (targetFragment instanceof OnButtonClickistener) {
                    ((OnButtonClickistener) targetFragment).onYesClick(getTargetRequestCode());
                    dismissAllowingStateLoss();
                } else if (getActivity() instanceof OnButtonClickistener) {
                    ((OnButtonClickistener) getActivity()).onYesClick(reqCode);
                    dismissAllowingStateLoss();
                } else {
                    dismissAllowingStateLoss();
                }
                break;
            case R.id.no_button:
                if (mListener != null) {
                    mListener.onNoClick(reqCode);
                    dismissAllowingStateLoss();
                } else if (targetFragment instanceof OnButtonClickistener) {
                    ((OnButtonClickistener) targetFragment).onNoClick(getTargetRequestCode());
                    dismissAllowingStateLoss();
                } else if (getActivity() instanceof OnButtonClickistener) {
                    ((OnButtonClickistener) getActivity()).onNoClick(reqCode);
                    dismissAllowingStateLoss();
                } else {
                    dismissAllowingStateLoss();
                }
                break;
            default:
                // Any other view skips the direct listener and only notifies the target or activity
                if (targetFragment instanceof OnButtonClickistener) {
                    ((OnButtonClickistener) targetFragment).onNoClick(getTargetRequestCode());
                } else if (getActivity() instanceof OnButtonClickistener) {
                    ((OnButtonClickistener) getActivity()).onNoClick(reqCode);
                }
                dismissAllowingStateLoss();
                break;
        }
    }

    /**
     * Must be called before onCreateView, the only place these values are read.
     */
    public void setBackgrounds(int mainBackgroundResource, int buttonBackgroundResource) {
        mMainBgResource = mainBackgroundResource;
        mButtonBgResource = buttonBackgroundResource;
    }

    private void attachListener(Context activity) {
    }

    public interface OnButtonClickistener {
        void onYesClick(int reqCode);

        void onNoClick(int reqCode);
    }

    public interface OnTimerFinishListener {
        void onTimerFinish();
    }
}
