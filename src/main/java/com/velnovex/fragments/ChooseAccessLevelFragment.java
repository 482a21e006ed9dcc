/*
 * Lets the user pick admin or user access for one shared configuration and sends that choice to
 * the account backend. newInstance stores the config statically and puts the name and the config's
 * email into the arguments. The two radio buttons keep mPerm at 1 for admin or 2 for user. Next
 * calls AccountManager.changePermission with the email and mPerm, showing the host's progress
 * dialog while it waits. On success it reports the config and level to the listener and goes back.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;

import com.velnovex.activities.BaseActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.sharedconfigs.SharedConfig;
import com.velnovex.utils.FontUtil;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ChooseAccessLevelFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ChooseAccessLevelFragment extends Fragment implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        YesNoDialog.OnButtonClickistener {

    /**
     * Static, so the last newInstance call sets the config for every instance. It is not put in
     * the arguments or the saved state; its email is, for the permission change.
     */
    private static SharedConfig mConfig;
    /**
     * Holds the name argument, replaced by the saved value when the view is recreated from saved
     * state. The permission request does not use it.
     */
    private String mUid;
    /**
     * 1 for admin, 2 for user, 0 until a radio button is checked.
     */
    private int mPerm;

    private AccessLevelChangeListener mListener;
    private AppCompatRadioButton mAdminRadioButton;
    private AppCompatRadioButton mUserRadioButton;

    public ChooseAccessLevelFragment() {
        // Required empty public constructor
    }

    public static ChooseAccessLevelFragment newInstance(String name, SharedConfig sharedConfig) {
        mConfig = sharedConfig;
        ChooseAccessLevelFragment fragment = new ChooseAccessLevelFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("email", sharedConfig.getEmail());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUid(getArguments());
    }

    private void initUid(Bundle bundle) {
        if (bundle != null) {
            mUid = bundle.getString("name");
        }
    }

    /**
     * initUid runs again here with the saved state, so a saved name overrides the argument; a null
     * bundle leaves mUid unchanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        initUid(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_choose_access_level, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        // Initialize the radio buttons
        mAdminRadioButton = view.findViewById(R.id.admin_access_level_radiobutton);
        mAdminRadioButton.setOnCheckedChangeListener(this);

        mUserRadioButton = view.findViewById(R.id.user_access_level_radiobutton);
        mUserRadioButton.setOnCheckedChangeListener(this);
        // Checking admin fires onCheckedChanged, so mPerm starts at 1 and the user button is
        // unchecked.
        mAdminRadioButton.setChecked(true);
        // Setup Onclick listener for the next button
        view.findViewById(R.id.next_button).setOnClickListener(this);

        // Hide the cancel button
        Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        // The cancel listener is wired but the button is hidden, so the cancel case in onClick
        // runs only if the button is made visible.
        cancelButton.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Guards against a null bundle so the name and level can still be written before the
        // superclass call.
        if (outState == null) {
            outState = new Bundle();
        }
        outState.putString("name", mUid);
        outState.putInt("privilegeType", mPerm);
        super.onSaveInstanceState(outState);
    }

    /*
     * Called when the fragment attaches to the activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    /*
     * Called when the fragment attaches to the context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    /**
     * The host activity is preferred over the target fragment. If neither implements the
     * interface, mListener stays null and success skips the callback.
     */
    private void attachListener(Context context) {
        if (context instanceof AccessLevelChangeListener) {
            mListener = (AccessLevelChangeListener) context;
        } else if (getTargetFragment() instanceof AccessLevelChangeListener) {
            mListener = (AccessLevelChangeListener) getTargetFragment();
        }
    }

    /*
     * Called when the Fragment is detached from its parent Activity.
     */
    @Override
    public void onDetach() {
        // Call the superclass method first
        super.onDetach();
        // Clearing the listener lets a reply that arrives after detach skip the callback, since
        // onSuccess checks for null.
        this.mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                getActivity().onBackPressed();
                break;
            case R.id.next_button:
                if (validateAllFields()) {
                    showProgress();
                    // The email comes from the arguments, not from the static config, so it
                    // survives recreation.
                    AccountManager.sharedInstance().changePermission(
                            getArguments().getString("email"),
                            mPerm,
                            new ServiceAgentCallback() {
                                @Override
                                public void onSuccess(Object context) {
                                    super.onSuccess(context);
                                    hideProgress();
                                    if (mListener != null) {
                                        // Reports the static config, which is whichever one the
                                        // last newInstance call stored.
                                        mListener.onAccessLevelChange(mConfig, mPerm);
                                    }

                                    // The activity may be gone if the fragment detached before the
                                    // reply arrived.
                                    if (getActivity() != null) {
                                        getActivity().onBackPressed();
                                    }
                                }

                                @Override
                                public void onFailure(Exception exception) {
                                    hideProgress();
                                    // On failure the progress dialog is hidden and the screen
                                    // stays open for another try.
                                    super.onFailure(exception);
                                }
                            }
                    );

                    break;
                } else {
                    Toast.makeText(v.getContext(), R.string.error_select_access_level, Toast.LENGTH_SHORT).show();
                    break;
                }
        }
    }

    private boolean validateAllFields() {
        // Succeeds when either access level is selected; otherwise onClick shows the
        // select-access-level toast.
        return (mAdminRadioButton.isChecked()
                || mUserRadioButton.isChecked());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking the other button keeps exactly one selected. That call re-enters here with
        // isChecked false and is ignored.
        if (isChecked) {
            if (buttonView == mAdminRadioButton) {
                mUserRadioButton.setChecked(false);
                mPerm = 1;
            } else if (buttonView == mUserRadioButton) {
                mAdminRadioButton.setChecked(false);
                mPerm = 2;
            }
        }
    }

    private void showProgress() {
        // Assumes the host is a BaseActivity, whose progress dialog is used.
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).showProgressDialog();
        }
    }

    private void hideProgress() {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).hideProgressDialog();
        }
    }

    /**
     * Yes/no dialog callbacks are accepted but do nothing here.
     */
    @Override
    public void onNoClick(int requestCode) {

    }

    @Override
    public void onYesClick(int requestCode) {

    }


    /**
     * Implemented by the host activity or the target fragment to learn the new level: 1 for admin,
     * 2 for user.
     */
    public interface AccessLevelChangeListener {
        void onAccessLevelChange(SharedConfig config, int privilegeType);
    }
}
