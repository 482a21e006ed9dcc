/*
 * The message can be set before the dialog exists, in which case it is stored for onCreateDialog,
 * or afterwards, in which case the live ProgressDialog is updated too. Dismiss requests made
 * without an activity are recorded and replayed from onStart.
 */
package com.velnovex.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.velnovex.blueroots.R;

/**
 * Retained, non-cancelable progress dialog with an optional back-press listener.
 */
public class ProgressDialogFragment extends DialogFragment {

    public interface OnProgressBackPressListener {

        /**
         * Called when progress dialog's back is called.
         */
        void onProgressBack();
    }

    private boolean allowStateLoss = false;
    private boolean shouldDismiss = false;

    private OnProgressBackPressListener mListener;

    private boolean mIndeterminate;
    private CharSequence mMessage;

    public ProgressDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mMessage, mIndeterminate and mListener across activity
        // recreation.
        setRetainInstance(true);
    }

    public void setProgressBackPressListener(OnProgressBackPressListener listener) {
        mListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null) {
            // Installed on each resume, and only when a listener is set; because the dialog is
            // non-cancelable, back would otherwise not close it.
            getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Every non-down event, including the back key's up, is consumed. Only the
                    // first down of back reaches the listener, and other keys fall through with
                    // false.
                    if (event.getAction() != KeyEvent.ACTION_DOWN)
                        return true;
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        mListener.onProgressBack();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.ProgressBarTheme2);
        // An empty or unset message falls back to the default please-wait string.
        dialog.setMessage(TextUtils.isEmpty(mMessage) ? getString(R.string.progressdialog_please_wait) : mMessage);
        dialog.setIndeterminate(mIndeterminate);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dialog;

    }

    @Override
    public void onStart() {
        super.onStart();

        if (shouldDismiss) {
            if (allowStateLoss)
                dismissAllowingStateLoss();
            else
                dismiss();
        }
    }

    @Override
    public void dismiss() {

        if (getActivity() != null) {
            shouldDismiss = false;
            try {
                // Both dismiss variants end in dismissAllowingStateLoss; here any exception is
                // logged instead of propagated.
                super.dismissAllowingStateLoss();
            } catch (Exception e) {
                Log.e("ProgressDialogFragment", "" + e.getMessage());
            }
        } else {
            shouldDismiss = true;
            allowStateLoss = false;
        }
    }

    @Override
    public void dismissAllowingStateLoss() {

        if (getActivity() != null) {
            shouldDismiss = false;
            super.dismissAllowingStateLoss();
        } else {
            shouldDismiss = true;
            allowStateLoss = true;
        }
    }


    public void setMessage(CharSequence charSequence) {
        mMessage = charSequence;
        Dialog dialog = getDialog();
        // Before onCreateDialog runs, getDialog is null and the instanceof test fails, so only the
        // stored message changes.
        if (dialog instanceof ProgressDialog) {
            ((ProgressDialog) dialog).setMessage(mMessage);
        }
    }
}
