/*
 * Shows the screen saying that no device needs a firmware update. Its single button closes the
 * host activity. The fragment takes no arguments and keeps no state.
 */
package com.velnovex.fragments.firmwareupdate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.velnovex.blueroots.R;
import com.velnovex.utils.FontUtil;

public class AllVelnovexUpToDateFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = AllVelnovexUpToDateFragment.class.getSimpleName();

    /**
     * A public no-argument constructor lets the framework recreate the fragment from its class
     * after it has been destroyed.
     */
    public AllVelnovexUpToDateFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AllVelnovexUpToDateFragment.
     */
    public static AllVelnovexUpToDateFragment newInstance() {
        AllVelnovexUpToDateFragment fragment = new AllVelnovexUpToDateFragment();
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
        View v = inflater.inflate(R.layout.fragment_all_velnovex_up_to_date, container, false);
        FontUtil.overrideFonts(inflater.getContext(), v);

        ImageView iv = ((ImageView)v.findViewById(R.id.checkmark_imageview));
        // Tints the checkmark opaque white, since setColorFilter takes an ARGB colour int.
        iv.setColorFilter(0xFFFFFFFF);

        // This is the only view given this click listener, so onClick does not need to check the
        // view id.
        v.findViewById(R.id.goback_button).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        // Finishing the activity closes the host rather than removing only this fragment.
        getActivity().finish();
    }

}
