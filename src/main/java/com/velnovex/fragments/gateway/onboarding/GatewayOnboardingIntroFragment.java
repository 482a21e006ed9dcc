/*
 * Shows the first onboarding screen and decides where Next leads. When a gateway address is stored
 * in shared preferences under "GatewayAdd", Next opens the naming screen with that address as an
 * argument. Otherwise it opens the search screen. Both moves replace fragment_container, push a
 * back stack entry and run at once, while the back arrow hands control to the host activity's Back
 * handling.
 */
package com.velnovex.fragments.gateway.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.utils.FontUtil;
import com.velnovex.widgets.CenteredLeftDrawableButton;

/**
 * Class for the fragment for Start of Gateway
 * on boarding process.
 *
 */
public class GatewayOnboardingIntroFragment extends Fragment implements View.OnClickListener {

    /**
     * Mandatory empty constructor.
     */
    public GatewayOnboardingIntroFragment() {
    }

    /**
     * Gives the fragment an empty argument Bundle, so getArguments() returns a Bundle rather than
     * null when it is created this way.
     */
    public static GatewayOnboardingIntroFragment newInstance() {
        GatewayOnboardingIntroFragment fragment = new GatewayOnboardingIntroFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment manager adds the returned view to
        // container itself; fonts are then overridden across the whole inflated tree.
        View view = inflater.inflate(R.layout.fragment_gateway_onboarding_intro, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);

        CenteredLeftDrawableButton button = (CenteredLeftDrawableButton) view.findViewById(
                R.id.gateway_intro_next);
        // Both buttons share this fragment as their listener, and onClick tells them apart by view
        // ID.
        button.setOnClickListener(this);
        ImageView back = (ImageView) view.findViewById(R.id.gateway_intro_back);
        back.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.gateway_intro_next:
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                String gWdefaultAddress = SharedPrefManager.sharedManager().getSharedDataString(
                        "GatewayAdd");
                // A missing value (null) takes the search branch, as an empty one does.
                if (!android.text.TextUtils.isEmpty(gWdefaultAddress)) {
                    // The stored address travels under "CONNECTED_GATEWAY_ADDRESS", the key the
                    // pairing screen later reads, by way of the naming screen's arguments.
                    Fragment fragment = new GatewayOnboardingNameFragment();
                    Bundle args = new Bundle();
                    args.putString("CONNECTED_GATEWAY_ADDRESS",
                            gWdefaultAddress);
                    fragment.setArguments(args);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(
                            R.id.fragment_container,
                            fragment,
                            GatewayOnboardingNameFragment.TAG);
                    // The same tag names both the fragment and the back stack entry, so Back from
                    // the naming screen returns to this intro screen.
                    fragmentTransaction.addToBackStack(GatewayOnboardingNameFragment.TAG);
                    fragmentTransaction.commit();
                    // Runs the committed replace at once instead of on a later main-thread pass,
                    // so the new screen is in place when onClick returns.
                    fragmentManager.executePendingTransactions();
                } else {
                    // The search screen is given no arguments here, unlike the naming screen.
                    Fragment fragment = new GatewayOnboardingSearchFragment();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(
                            R.id.fragment_container,
                            fragment,
                            "GatewayOnboardingSearchFragment");
                    fragmentTransaction.addToBackStack("GatewayOnboardingSearchFragment");
                    fragmentTransaction.commit();
                    fragmentManager.executePendingTransactions();
                }
                break;
            case R.id.gateway_intro_back:
                // Back goes through the activity, so the activity's own Back handling decides what
                // follows.
                getActivity().onBackPressed();
                break;
        }
    }
}
