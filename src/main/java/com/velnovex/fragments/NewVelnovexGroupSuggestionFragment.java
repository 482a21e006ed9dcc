/*
 * Shows a suggestion step with a title, a skip link, a next button and an up button, keeping the
 * group id passed in its arguments. Up performs a back press. Skip pops the fragment back stack
 * and, when the host is SearchNewVelnovexActivity, asks it to disconnect and move to the next
 * device. Next acts only when the fragment was opened from search. It then hands the group id to
 * the host's location step. Any Throwable raised by skip or next is printed and swallowed, so a
 * failure there leaves the screen unchanged without crashing.
 */
package com.velnovex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.velnovex.activities.SearchNewVelnovexActivity;
import com.velnovex.blueroots.R;
import com.velnovex.utils.FontUtil;

public class NewVelnovexGroupSuggestionFragment extends Fragment implements View.OnClickListener {
    /**
     * Read from "ARGS_ID" in onCreate and used only when next opens the location step; it stays 0
     * when there are no arguments.
     */
    private int mgroupId;
    private Button mNextButton;

    public NewVelnovexGroupSuggestionFragment() {
    }

    /**
     * isFromSearch is not read in onCreate; next_button reads it straight from the arguments at
     * click time.
     */
    public static NewVelnovexGroupSuggestionFragment newInstance(int groupId, boolean isFromSearch) {
        NewVelnovexGroupSuggestionFragment fragment = new NewVelnovexGroupSuggestionFragment();
        Bundle args = new Bundle();
        args.putInt("ARGS_ID", groupId);
        args.putBoolean("IS_FROM_SEARCH", isFromSearch);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mgroupId = arguments.getInt("ARGS_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_group_suggestions, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);

        final AppCompatTextView titleTextView = (AppCompatTextView) view.findViewById(R.id.title_textview);
        titleTextView.setText(R.string.velnovex_suggestion_title);

        final TextView skipTextView = (TextView) view.findViewById(R.id.skip_textview);
        // The skip link is made visible here, so this screen always offers it.
        skipTextView.setVisibility(View.VISIBLE);
        skipTextView.setOnClickListener(this);

        mNextButton = (Button) view.findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);

        view.findViewById(R.id.up_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.up_button:
                getActivity().onBackPressed();
                break;
            case R.id.skip_textview:
                try {
                    // The pop happens before the host call, so this fragment is removed from the
                    // back stack before the next device is chosen.
                    getActivity().getSupportFragmentManager().popBackStack();
                    if (getActivity() instanceof SearchNewVelnovexActivity) {
                        ((SearchNewVelnovexActivity) getActivity()).disconnectAndChooseNextDevice();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
            case R.id.next_button:
                try {
                    Bundle arguments = getArguments();
                    // When the flag is false, tapping next does nothing.
                    boolean isFromSearch = arguments.getBoolean("IS_FROM_SEARCH");
                    // From search, the host is assumed to be SearchNewVelnovexActivity. A different
                    // host throws ClassCastException, and missing arguments throw
                    // NullPointerException; both are caught below. The resume flag is set before
                    // the location step is shown.
                    if (isFromSearch) {
                        ((SearchNewVelnovexActivity) getActivity()).shouldResumeFirstFragment = true;
                        ((SearchNewVelnovexActivity) getActivity()).changeToLocationFragment(mgroupId);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
