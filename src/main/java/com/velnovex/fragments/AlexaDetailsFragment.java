/*
 * Builds the Alexa variant of the shared integration details page through
 * IftttDetailsFragment.inflateDetails, supplying its own message, setup button text and a setup
 * action that opens a web page; the cloud-control button comes from the shared code.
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
 * Shown by AlexaDetailsActivity while cloud polling is off: Alexa commands reach the lights only
 * through the cloud, so it offers to turn cloud control on, and links to the Alexa set-up page.
 */
public class AlexaDetailsFragment extends Fragment {

    public static final String TAG = AlexaDetailsFragment.class.getSimpleName();

    /**
     * The argument Bundle is empty; the fragment reads nothing from it.
     */
    public static AlexaDetailsFragment newInstance() {
        AlexaDetailsFragment fragment = new AlexaDetailsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public AlexaDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The click handler calls getActivity when tapped, not when the view is built, so it uses
        // whichever activity hosts the fragment at that moment.
        return IftttDetailsFragment.inflateDetails(inflater, container,
                "Alexa controls your lights through the cloud. Turn on cloud control so this phone carries out what you ask Alexa; the commands then show up here.",
                getString(R.string.setup_alexa_now),
                v -> AppHelper.openWeb(getActivity(), "https://www.lightmaker.example/alexa"));
    }
}
