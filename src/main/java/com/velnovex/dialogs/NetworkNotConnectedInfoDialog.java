/*
 * Shows a frameless, non-cancelable notice that the connection is down, with an animated progress
 * drawable above the title and a message chosen by whether SocketManager reports that BLE should
 * be used. The close button is the exit shown: its click first notifies the optional
 * OnInteractListener and then dismisses the dialog.
 */
package com.velnovex.dialogs;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.utils.FontUtil;

public class NetworkNotConnectedInfoDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Callback for the host; closeNetworkInfo runs just before the dialog dismisses itself.
     */
    public interface OnInteractListener {

        void closeNetworkInfo();
    }

    private OnInteractListener listener;

    public void setListener(OnInteractListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME,
                 R.style.NetworkDialogStyle);
        // Because the dialog is not cancelable, back presses and outside touches leave it open.
        setCancelable(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_info_network_not_connected,
                                         container,
                                         false);
        FontUtil.overrideFonts(inflater.getContext(), rootView);

        ImageView closeButton = (ImageView) rootView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);

        TextView message = (TextView) rootView.findViewById(R.id.tv_message);
        TextView title = (TextView) rootView.findViewById(R.id.tv_title);

        // Compound drawables are ordered left, top, right, bottom, so this resource sits above the
        // title and is read back below as drawables[1].
        title.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.web_progress_bar, 0, 0);

        Drawable[] drawables = title.getCompoundDrawables();
        // An AnimationDrawable does not play until start is called; any other drawable type is
        // left static.
        if (drawables.length > 0 && drawables[1] instanceof AnimationDrawable) {
            ((AnimationDrawable) drawables[1]).start();
        }

        if (SocketManager.sharedManager().shouldUseBle()) {
            message.setText("We are trying to connect to your device(s)");
        } else {
            message.setText("Looks like your Gateway is offline Please make sure it is " +
                                    "powered on and connect to the internet");
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.close_button) {
            // The listener is optional; with none set, the click still dismisses the dialog.
            if (listener != null) {
                listener.closeNetworkInfo();
            }
            dismiss();
        }
    }
}
