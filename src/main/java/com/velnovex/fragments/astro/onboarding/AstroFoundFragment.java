/*
 * Shows a static device-found screen. When the onboarding next action fires, it hands a new group
 * selection fragment to the listener with no arguments.
 */
package com.velnovex.fragments.astro.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnovex.blueroots.R;

public class AstroFoundFragment extends BaseAstroOnBoardingFragment {

    public static final String TAG = AstroFoundFragment.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_astro_found, container, false);
    }

    @Override
    public void nextEvent() {
        mListener.onNext(new AstroSelectGroupFragment(), AstroSelectGroupFragment.TAG, null, false);
    }

}
