/*
 * Shows a prompt that can't be cancelled, with a close button and an add button. Each button
 * notifies an optional listener and then dismisses the dialog. The listener is passed in through
 * setListener rather than looked up on attach, so it must be assigned before the user taps a
 * button for any callback to fire.
 */
package com.velnovex.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velnovex.blueroots.R;
import com.velnovex.utils.FontUtil;

public class AddGatewayDialog extends DialogFragment implements View.OnClickListener {

    private AddGatewayDialog.GatewayPairClickListener listener;

    public AddGatewayDialog() {
        // Required empty public constructor
    }

    public void setListener(AddGatewayDialog.GatewayPairClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setting the style
        // STYLE_NO_FRAME means no frame drawn around the content
        // second parameter is the global style
        setStyle(STYLE_NO_FRAME, R.style.EditVelnovexDialogStyle);
        // Back presses and taps outside the dialog don't close it, so the two buttons are the only
        // way out.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add_gateway_dialog, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        ImageView close = (ImageView) view.findViewById(R.id.close_button);
        TextView addButton = (TextView) view.findViewById(R.id.add_button);

        close.setOnClickListener(this);
        addButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_button:
                Log.d("AddGatewayDialog", "Close button clicked");
                // With no listener the dialog still closes; only the notification is skipped.
                if (listener != null) {
                    listener.onClose();
                }
                dismiss();
                break;
            case R.id.add_button:
                Log.d("AddGatewayDialog", "Add button clicked");

                if (listener != null) {
                    listener.onAddClick();
                }
                dismiss();
                break;
        }
    }

    /**
     * Both onAddClick and onClose are called before dismiss, while the dialog is still showing.
     */
    public interface GatewayPairClickListener {
        void onAddClick();

        void onClose();
    }
}
