/*
 * Shows the loading-firmware-info layout with a cancel button that closes the host activity. It
 * takes no arguments and holds no state.
 */
package com.velnovex.fragments.firmwareupdate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velnovex.blueroots.R;
import com.velnovex.utils.FontUtil;

public class LoadingFirmwareInfoFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = LoadingFirmwareInfoFragment.class.getSimpleName();

    /**
     * A public no-argument constructor lets the framework recreate the fragment from its class
     * after it has been destroyed.
     */
    public LoadingFirmwareInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LoadingFirmwareInfoFragment.
     */
    public static LoadingFirmwareInfoFragment newInstance() {
        LoadingFirmwareInfoFragment fragment = new LoadingFirmwareInfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_loading_firmware_info, container, false);
        FontUtil.overrideFonts(inflater.getContext(), v);

        // Cancel is the only view given this listener, so onClick finishes the activity without
        // checking the id.
        v.findViewById(R.id.cancel_button).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // Finishing the activity closes the host rather than removing only this fragment.
        getActivity().finish();
    }
}
