/*
 * Shows a progress screen while firmware is shared with a neighbouring device, named from the MAC
 * passed to newInstance. onCreate resolves the MAC to a Device through ConfigurationManager or
 * builds a placeholder, and onCreateView puts its name in the bottom text, starts a dots
 * animation, and starts frame animations for a source and a destination image. The single finish
 * button closes the host activity; no listener is kept.
 */
package com.velnovex.fragments.firmwareupdate;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.utils.FontUtil;

public class UpdatingNeighbourFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = UpdatingNeighbourFragment.class.getSimpleName();

    private Device mDevice;

    public UpdatingNeighbourFragment() {
    }

    /**
     * Puts the MAC under "mac_address", the key onCreate reads.
     */
    public static UpdatingNeighbourFragment newInstance(byte[] macAddress) {
        UpdatingNeighbourFragment fragment = new UpdatingNeighbourFragment();
        Bundle args = new Bundle();
        args.putByteArray("mac_address", macAddress);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mDevice stays null while onCreateView calls mDevice.getName(), so the
        // fragment relies on newInstance.
        if (getArguments() != null) {
            byte[] macAddress = getArguments().getByteArray("mac_address");
            mDevice = ConfigurationManager.sharedInstance().deviceByMacAddress(macAddress);
            // Unknown MAC: a local placeholder named Bulb(<MAC string>) is used only for the
            // displayed text.
            if (mDevice == null) {
                mDevice = new Device();
                mDevice.setMacAddress(macAddress);
                mDevice.setName("Bulb(" + mDevice.macAddressString() + ")");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_updating_neighbour, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        ((TextView) view.findViewById(R.id.bottom_textview)).setText(getString(R.string.velnovex_will_share_firmware, mDevice.getName()));
        ImageView threeDotsImageview = view.findViewById(R.id.three_dots_imageview);
        // View animation loaded from R.anim.show_progress and started on the dots image as soon as
        // the view is built.
        Animation shows = AnimationUtils.loadAnimation(inflater.getContext(), R.anim.show_progress);
        threeDotsImageview.startAnimation(shows);
        if (true) {
            ImageView imageView = view.findViewById(R.id.source_velnovex_imageview);
            // The drawable is only started when it inflates as an AnimationDrawable; any other
            // drawable type is shown without playback.
            Drawable drawable = ContextCompat.getDrawable(inflater.getContext(), R.drawable.source_velnovex_animated);
            imageView.setImageDrawable(drawable);
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).start();
            }
        }
        if (true) {
            ImageView imageView = view.findViewById(R.id.destination_velnovex_imageview);
            // Same steps for the destination image, with its own drawable resource.
            Drawable drawable = ContextCompat.getDrawable(inflater.getContext(), R.drawable.destination_velnovex_animated);
            imageView.setImageDrawable(drawable);
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).start();
            }
        }
        view.findViewById(R.id.finish_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The finish button is the only view given this listener, so every click here ends the
        // host activity.
        getActivity().finish();
    }

}
