/*
 * A callback contract for a dialog that reports entered text or its dismissal.
 */
package com.velnovex.customlistener;

import android.content.DialogInterface;

public interface InputAlertDialogListener {
    void onPositiveClick(DialogInterface dialog, String input);
    void onDismiss();
}
