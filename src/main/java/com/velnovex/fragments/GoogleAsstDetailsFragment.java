/*
 * Builds the Google Assistant variant of the shared integration details page through
 * IftttDetailsFragment.inflateDetails, supplying its message, setup button text and a setup action
 * that opens a web page; the cloud-control button and its behaviour come from the shared code.
 */
package com.velnovex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velnovex.blueroots.R;
import com.velnovex.data.utils.AppHelper;

/**
 * Shown by GoogleAsstDetailsActivity while cloud polling is off: Google Assistant commands reach
 * the lights only through the cloud, so it offers to turn cloud control on, and links to the
 * Google Assistant set-up page.
 */
public class GoogleAsstDetailsFragment extends Fragment {

    public static final String TAG = GoogleAsstDetailsFragment.class.getSimpleName();

    /**
     * Sets an empty argument Bundle; nothing is read from it.
     */
    public static GoogleAsstDetailsFragment newInstance() {
        GoogleAsstDetailsFragment fragment = new GoogleAsstDetailsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public GoogleAsstDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The setup listener calls getActivity when tapped, not when the view is built, so it uses
        // whichever activity hosts the fragment at that moment.
        return IftttDetailsFragment.inflateDetails(inflater, container,
                "Google Assistant controls your lights through the cloud. Turn on cloud control so this phone carries out what you ask; the commands then show up here.",
                getString(R.string.setup_google_asst_now),
                v -> AppHelper.openWeb(getActivity(), "https://www.lightmaker.example/google"));
    }
}
