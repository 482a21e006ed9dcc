/*
 * Lets the user pick one or more shared networks and invites a person, identified by the name,
 * email and photo passed to newInstance, to each selected network. The network list comes from a
 * cached JSON string in shared preferences or, when that string is empty, from the account's
 * shared configurations, filtered the same way in both cases. Pressing done fires one invite
 * request per selected network and counts callbacks until all have answered. It then refreshes the
 * account's accepted and unaccepted shares, hides the progress dialog and shows a summary dialog.
 * Pressing OK on that summary reports success or failure to the host activity through
 * OnInviteUserInteractionListener.
 */
package com.velnovex.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnovex.adapters.SelectNetworkAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.AccountManager;
import com.velnovex.data.managers.SharedPrefManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.dialogs.ProgressDialogFragment;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.sharedconfigs.SharedConfig;
import com.velnovex.models.sharedconfigs.SharedConfigImpl;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.InterfaceSerializer;
import com.velnovex.utils.VerticalSpaceItemDecoration;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectNetworkFragment extends Fragment implements View.OnClickListener, YesNoDialog.OnButtonClickistener {
    private static final String ARG_NAME = "name";
    private static final String ARG_EMAIL = "email";
    private static final String ARG_PHOTO_URI = "photo";
    private static final String ARG_ALLOW_MULTI_SELECT = "ARG_ALLOW_MULTI_SELECT";
    /**
     * Request code for the empty-selection warning, so that onYesClick can tell that dialog apart
     * from the result dialog.
     */
    private static final int MESSAGE_DIALOG_ID=1234;
    private String mName;
    private String mEmail;
    private Uri mPhotoUri;
    private OnInviteUserInteractionListener mListener;
    private SelectNetworkAdapter mAdapter;
    /**
     * Holds the most recent invite failure only; a later failure overwrites an earlier one, and it
     * is reset at the start of each invite round.
     */
    private Exception mError;
    private Gson mGson;
    private boolean allowMultipleSelection = true;
    private ProgressDialogFragment mProgressDialogFragment = new ProgressDialogFragment();
    /**
     * Ensures onDoneInvitingCalls runs at most once per invite round, even if more callbacks
     * arrive after the count has reached the total.
     */
    private boolean isDoneCalled = false;
    private ArrayList<String> mSuccessInvitedList=new ArrayList<>();
    private ArrayList<String> mFailedInvitedList=new ArrayList<>();
    /**
     * Number of invite callbacks, success or failure, received in the current round; compared
     * against totalInvitationCount to detect completion.
     */
    private int invitingDoneCount;
    private int totalInvitationCount;

    public SelectNetworkFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SelectNetworkFragment.
     */
    public static SelectNetworkFragment newInstance(String name, String email, Uri photoURI, boolean allowMultipleSelection) {
        // Values go into the arguments bundle rather than fields, so onCreate can read them again
        // when the framework recreates the fragment.
        SelectNetworkFragment fragment = new SelectNetworkFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_EMAIL, email);
        args.putParcelable(ARG_PHOTO_URI, photoURI);
        args.putBoolean(ARG_ALLOW_MULTI_SELECT, allowMultipleSelection);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, name, email and photo stay null and multi-selection keeps its default
        // of true.
        if (getArguments() != null) {
            mName = getArguments().getString(ARG_NAME);
            mEmail = getArguments().getString(ARG_EMAIL);
            mPhotoUri = getArguments().getParcelable(ARG_PHOTO_URI);
            allowMultipleSelection = getArguments().getBoolean(ARG_ALLOW_MULTI_SELECT);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host context does not implement the listener
        // interface.
        attachListener(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_network, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        view.findViewById(R.id.done_button).setOnClickListener(this);

        // The adapter is built here and stored in mAdapter, whose selection list is later read by
        // onClick and startInviteUsers.
        RecyclerView rvNetwork = (RecyclerView) view.findViewById(R.id.rv_networks);
        rvNetwork.setLayoutManager(new LinearLayoutManager(view.getContext()));
        rvNetwork.setHasFixedSize(true);
        rvNetwork.addItemDecoration(new VerticalSpaceItemDecoration(rvNetwork
                .getResources().getDimensionPixelSize(R.dimen.general_margin_extra_small)));
        //Get the Shared Pref.
        rvNetwork.setAdapter(mAdapter = new SelectNetworkAdapter(getTextItems(), allowMultipleSelection));
        return view;
    }

    private void attachListener(Context context) {
        if (context instanceof OnInviteUserInteractionListener) {
            mListener = (OnInviteUserInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnInviteUserInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.done_button) {
            // With nothing selected, only a warning dialog is shown and no request is sent.
            if (mAdapter.mSelectedNetworkUids.size() == 0) {
                //show alert
                YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.msg_select_network), getString(R.string.warning), getString(R.string.alert_button_ok), "");
                dialog.setListener(this, MESSAGE_DIALOG_ID);
                dialog.show(getChildFragmentManager(), null);
            } else {
                startInviteUsers();
            }

        }
    }


    /**
     * Returns only entries with access level 1 and an invitation status other than 3. The cached
     * "NetworkList" JSON is used when it is non-empty; otherwise the account's configurations are
     * used, and if those are absent the list comes back empty.
     */
    protected List<SharedConfig> getTextItems() {
        mGson = InterfaceSerializer.getGsonForSharedConfig();
        List<SharedConfig> filterlist = new ArrayList<>();
        String json = SharedPrefManager.sharedManager().getSharedDataString("NetworkList");
        if (!TextUtils.isEmpty(json)) {
            Type collectionType = new TypeToken<ArrayList<SharedConfig>>() {
            }.getType();
            List<SharedConfig> items = mGson.fromJson(json, collectionType);
            for (SharedConfig sharedConfig : items) {
                if ((sharedConfig.getAccessLevel() == 1) && (sharedConfig.getInvitationStatus() != 3)) {
                    filterlist.add(sharedConfig);
                }

            }

        } else {
            //fetch fresh Networklist from Account Manager.
            if (null != AccountManager.sharedInstance().account && null != AccountManager.sharedInstance().account.sharedConfigurations) {
                // Fills filterlist in place, so the same list object is returned to the caller.
                getFreshNetworkList(filterlist);
            }

        }

        return filterlist;
    }

    /**
     * Converts each account JSON entry into a SharedConfigImpl. It adds nothing when the fragment
     * has no context.
     */
    private void getFreshNetworkList(List<SharedConfig> filterlist) {
        if (getContext() != null) {
            if (filterlist == null) {
                filterlist = new ArrayList<>();
            }
            for (JSONObject shared : AccountManager.sharedInstance().account.sharedConfigurations) {
                Log.i("SelectNetworkFragment", "networks: " + shared);
                // Applies the same filter as the cached path, but reads privilegeType and
                // ownershipType as the access level and status; optInt yields 0 for a missing key,
                // so such entries are skipped.
                if (shared.optInt("privilegeType") == 1 && shared.optInt("ownershipType") != 3) {
                    filterlist.add(new SharedConfigImpl(shared.optInt("privilegeType"), shared.optString("uidEx"), shared.optString("uid"), shared.optString("name"), shared.optInt("ownershipType"), null));
                }
            }
        }
    }

    private void startInviteUsers() {
        // Resets all per-round state so a second press of done starts counting and collecting
        // names from scratch.
        mError = null;
        invitingDoneCount=0;
        isDoneCalled = false;
        mSuccessInvitedList.clear();
        mFailedInvitedList.clear();
        final List<SharedConfig> sharedConfigs = mAdapter.mSelectedNetworkUids;
        if (sharedConfigs.size() > 0) {
            showProgressDialog();
            // Set before any request is sent, so every callback compares against the full count.
            totalInvitationCount = sharedConfigs.size();
            Log.i("SelectNetworkFragment","total count"+totalInvitationCount);
            for (int index = 0; index < totalInvitationCount; index++) {
                inviteUser(sharedConfigs.get(index));
            }
        }
    }

    private void inviteUser(final SharedConfig config) {
        // Each call passes the network's name, and its callback records the network's display name
        // in the success or failure list.
        AccountManager.sharedInstance().inviteUser(mEmail, mName, config.getName(), mPhotoUri, 2, 2, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object data) {
                mSuccessInvitedList.add(config.getDisplayName());
                invitingDoneCount = invitingDoneCount + 1;
                // For example, with three networks selected, the third callback raises the count
                // to 3, which meets the total of 3 and triggers completion.
                if (invitingDoneCount >= totalInvitationCount) {
                    if(!isDoneCalled) {
                        onDoneInvitingCalls();
                    }
                }
            }

            @Override
            public void onFailure(Exception error) {
                // Keeping the error makes the OK button on the summary report failure whenever any
                // invite failed, even if others succeeded.
                mError = error;
                mFailedInvitedList.add(config.getDisplayName());
                invitingDoneCount = invitingDoneCount + 1;
                if (invitingDoneCount >= totalInvitationCount) {
                    if(!isDoneCalled) {
                        onDoneInvitingCalls();
                    }
                }
            }
        });
    }

    private void onDoneInvitingCalls() {
        Log.i("SelectNetworkFragment","onDone");

        // Set before the asynchronous refresh begins, so a late callback cannot start a second
        // refresh.
        isDoneCalled = true;
        AccountManager.sharedInstance().getSharedConfigurations(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object data) {
                AccountManager.sharedInstance().setShares((JSONArray) data);
                AccountManager.sharedInstance().getUnAcceptedSharedConfigurations(new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object data) {

                        AccountManager.sharedInstance().setUnAcceptedShares((JSONArray) data);
                        onCompleteInviteProcess();
                    }

                    @Override
                    public void onFailure(Exception error) {
                        // A failed fetch stores null for the unaccepted shares, and completion
                        // still proceeds.
                        AccountManager.sharedInstance().setUnAcceptedShares(null);
                        onCompleteInviteProcess();
                    }
                });
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
                // If the accepted shares fail to load, null is stored and the unaccepted fetch
                // still runs, so each path ends in exactly one onCompleteInviteProcess call.
                AccountManager.sharedInstance().setShares(null);
                AccountManager.sharedInstance().getUnAcceptedSharedConfigurations(new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object data) {

                        AccountManager.sharedInstance().setUnAcceptedShares((JSONArray) data);
                        onCompleteInviteProcess();
                    }

                    @Override
                    public void onFailure(Exception error) {
                        AccountManager.sharedInstance().setUnAcceptedShares(null);
                        onCompleteInviteProcess();
                    }
                });
            }
        });
    }

    @Override
    public void onYesClick(int requestCode) {
        // Only dialogs other than the empty-selection warning lead to dispatch, so pressing OK on
        // that warning just closes it.
        if(requestCode!=MESSAGE_DIALOG_ID)
        {
            if (mError == null) {
                dispatchOnUserInvited();
            } else {
                dispatchOnUserInviteFailed();
            }
        }

    }

    @Override
    public void onNoClick(int requestCode) {

    }

    void onCompleteInviteProcess() {
        Log.i("SelectNetworkFragment","onComplete");

        // The progress dialog is hidden before the isAdded check, so it is dismissed even when the
        // fragment has left the screen.
        hideProgressDialog();
        // A screen left meanwhile gets no result dialog, as its listener is already cleared.
        if (!isAdded()) return;
        showInfoDialog();
    }

    private void showInfoDialog() {
        // There are three message variants: mixed results list both groups, only successes lists
        // those, and any other case uses the failure message with the failed names.
        if(mSuccessInvitedList.size()>0&&mFailedInvitedList.size()>0){
            YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.err_invite_msg1,getListAsCsv(mSuccessInvitedList),getListAsCsv(mFailedInvitedList)), getString(R.string.button_invite_users), getString(R.string.alert_button_ok), "");
            dialog.setListener(this);
            dialog.show(getChildFragmentManager(), null);
        }else if(mSuccessInvitedList.size()>0){
            YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.err_invite_msg2,getListAsCsv(mSuccessInvitedList)), getString(R.string.button_invite_users), getString(R.string.alert_button_ok), "");
            dialog.setListener(this);
            dialog.show(getChildFragmentManager(), null);
        }else{
            YesNoDialog dialog = YesNoDialog.newInstance(getString(R.string.err_invite_msg3,getListAsCsv(mFailedInvitedList)), getString(R.string.button_invite_users), getString(R.string.alert_button_ok), "");
            dialog.setListener(this);
            dialog.show(getChildFragmentManager(), null);
        }

    }

    /**
     * Joins names with a bare comma and no space, so ["A","B","C"] gives "A,B,C" and an empty list
     * gives "".
     */
    private String getListAsCsv(List<String> dataSet){
        StringBuilder finalCsv=new StringBuilder();
        for(int index=0;index<dataSet.size();index++){
            if(index==0){
                finalCsv=new StringBuilder(dataSet.get(index));
            }else{
                finalCsv.append(",");
                finalCsv.append(dataSet.get(index));
            }
        }
        return finalCsv.toString();
    }

    /**
     * Uses the name and email given to newInstance, not the networks that were chosen.
     */
    private void dispatchOnUserInvited() {
        if (mListener != null) {
            // Notify the parent activity of the invite result
            mListener.onUserInvited(mName, mEmail);
        }
    }

    private void dispatchOnUserInviteFailed() {
        // Relies on mError being non-null, which onYesClick checks before calling this.
        if (mListener != null) {
            // Notify the parent activity of the invite failure
            mListener.onUserInviteFailed(mError.getLocalizedMessage());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener here is why both dispatch methods check it for null before calling
        // it.
        mListener = null;
    }

    public void showProgressDialog() {
        // All failures, including a missing fragment manager, are caught and printed so the invite
        // flow continues without a progress dialog.
        try {
            co.velnovex.logger.Log.v("SelectNetworkFragment", getClass().getName() + ".showProgressDialog");
            // Shows the dialog only when it is not already visible and no fragment with the same
            // tag exists, so repeated calls do not stack copies.
            if (mProgressDialogFragment.getDialog() == null || !mProgressDialogFragment.getDialog().isShowing()) {
                FragmentManager fragmentManager = getFragmentManager();
                Fragment fragmentByTag = fragmentManager.findFragmentByTag("ProgressDialogFragment");
                if (fragmentByTag == null) {
                    mProgressDialogFragment.show(fragmentManager, "ProgressDialogFragment");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void hideProgressDialog() {
        try {
            co.velnovex.logger.Log.v("SelectNetworkFragment", getClass().getName() + ".hideProgressDialog");
            // A visible dialog is dismissed normally; otherwise dismissAllowingStateLoss is used,
            // which also works after the host state has been saved.
            if (mProgressDialogFragment.getDialog() != null && mProgressDialogFragment.getDialog().isShowing()) {
                mProgressDialogFragment.dismiss();
            } else {
                mProgressDialogFragment.dismissAllowingStateLoss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }


    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnInviteUserInteractionListener {
        /**
         * Receives the invitee's name and email after the user confirms a result dialog with no
         * recorded error.
         */
        void onUserInvited(String name, String email);

        /**
         * Receives the localized message of the last invite error.
         */
        void onUserInviteFailed(String error);
    }
}
