/*
 * Supplies shared behaviour for onboarding screens. On attach it keeps the host as the pairing
 * listener, but only when the host implements that interface. Subclasses call setUpBackAndNext
 * with their inflated view to wire a back image that finishes the activity and a next button that
 * calls their nextEvent. showProgress and hideProgress forward to the host activity's progress
 * dialog. showNextButton and setButtonText only affect the next button once setUpBackAndNext has
 * found it.
 */
package com.velnovex.fragments.astro.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import co.velnovex.logger.Log;

import com.velnovex.activities.BaseActivity;
import com.velnovex.blueroots.R;

public abstract class BaseAstroOnBoardingFragment extends Fragment {

    /**
     * Stays null when the host does not implement the interface, so subclasses must check it
     * before use.
     */
    protected AstroPairingInteractListener mListener;
    private ImageView btnUp;
    private Button btnNext;

    public BaseAstroOnBoardingFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface is accepted silently rather than rejected.
        if (context instanceof AstroPairingInteractListener) {
            mListener = (AstroPairingInteractListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Call after inflation. Either view may be missing from the layout, in which case the matching
     * click wiring and the later button setters do nothing.
     */
    protected void setUpBackAndNext(View view) {
        btnUp = view.findViewById(R.id.img_back);
        if (btnUp != null) {
            btnUp.setOnClickListener(v -> getActivity().finish());
        }
        btnNext = view.findViewById(R.id.btn_next);
        if (btnNext != null) {
            btnNext.setOnClickListener(v -> nextEvent());
        }
    }

    public abstract void nextEvent();

    protected void hideProgress(){
        Log.d("Progress", "hide");
        // If the host is not a BaseActivity the cast throws, and if the fragment is detached the
        // call on null throws; both are caught and logged instead of crashing.
        try {
            ((BaseActivity)getActivity()).hideProgressDialog();
        } catch (Exception e) {
            Log.e("Progress", e.getMessage());
        }
    }

    protected void showProgress(){
        Log.d("Progress", "show");
        try {
            ((BaseActivity)getActivity()).showProgressDialog();
        } catch (Exception e) {
            Log.e("Progress", "s" + e.getMessage());
        }
    }

    /**
     * Works in three states: null hides the button and frees its layout space, false hides it but
     * keeps the space, and true shows it.
     */
    public void showNextButton(Boolean show){
        if (btnNext == null) return;
        if (show == null){
            btnNext.setVisibility(View.GONE);
            return;
        }
        if (show){
            btnNext.setVisibility(View.VISIBLE);
        }else {
            btnNext.setVisibility(View.INVISIBLE);
        }
    }

    public void setButtonText(String text){
        if (btnNext != null){
            btnNext.setText(text);
        }
    }
}
