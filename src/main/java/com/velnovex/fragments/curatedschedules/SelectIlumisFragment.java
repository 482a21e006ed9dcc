/*
 * Lets the user pick devices from the non-deleted groups as one step of a multi-step flow, then
 * hands the chosen devices and groups to the host activity on Next. Initial state comes from the
 * arguments, or from the saved state when the fragment is recreated, both read under the three
 * keys that saveToBundle writes. The adapter holds the live selection. onPause and
 * onSaveInstanceState copy its selected device ids back into mSelectedDeviceIds, so a rebuilt view
 * starts from the same choice.
 */
package com.velnovex.fragments.curatedschedules;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.adapters.SelectIlumisAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.models.DataProviderInterface;
import com.velnovex.models.NextActionProvider;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p>
 * Activities containing this fragment MUST implement the {@link OnSelectVelnovexInteractionListener}.
 */
public class SelectIlumisFragment extends Fragment implements NextActionProvider {
    public static final String TAG = SelectIlumisFragment.class.getSimpleName();
    private SelectIlumisAdapter mSelectIlumisAdapter;
    private OnSelectVelnovexInteractionListener mListener;
    private String mTitle;
    /**
     * Group and device ids given to the adapter as the starting selection; replaced by lists read
     * from a bundle when those are present.
     */
    private ArrayList<Integer> mSelectedGroupIds = new ArrayList<>();
    private ArrayList<Integer> mSelectedDeviceIds = new ArrayList<>();
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SelectIlumisFragment() {
    }

    /**
     * Writes the title and both id lists under the keys readFromBundle reads; a null bundle is
     * ignored.
     */
    private void saveToBundle(Bundle args, String title, ArrayList<Integer> groupIds, ArrayList<Integer> deviceIds) {
        if (args == null) {
            return;
        }
        args.putIntegerArrayList("selected_group_id", groupIds);
        args.putIntegerArrayList("selected_device_id", deviceIds);
        args.putString("title", title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a recreated fragment restores what was selected
        // when it stopped rather than its starting values.
        readFromBundle(savedInstanceState == null ? getArguments() : savedInstanceState);
    }

    private void readFromBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        ArrayList<Integer> groupIds = bundle.getIntegerArrayList("selected_group_id");
        // A missing list keeps the empty default, but the title is always overwritten and becomes
        // null when absent.
        if (groupIds != null) {
            mSelectedGroupIds = groupIds;
        }
        ArrayList<Integer> deviceIds = bundle.getIntegerArrayList("selected_device_id");
        if (deviceIds != null) {
            mSelectedDeviceIds = deviceIds;
        }
        mTitle = bundle.getString("title");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Without an adapter the view was never built, so there is no newer selection to copy and
        // only the base state is saved.
        if (mSelectIlumisAdapter == null) {
            super.onSaveInstanceState(outState);
            return;
        }
        // Only device ids are refreshed from the adapter; group ids are saved as they were
        // received.
        List<Device> devices = mSelectIlumisAdapter.getSelectedDevices();
        mSelectedDeviceIds.clear();
        for (Device device: devices) {
            mSelectedDeviceIds.add(device.getDeviceID());
        }
        if (outState == null) {
            outState = new Bundle();
        }
        saveToBundle(outState, mTitle, mSelectedGroupIds, mSelectedDeviceIds);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mListener != null) {
            mListener.setNextButtonText(R.string.button_next);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the device ids in step with the adapter, so that when the fragment returns from
        // the back stack onCreateView builds the new adapter with the same selection. This needs
        // onCreateView to have created the adapter first.
        List<Device> devices = mSelectIlumisAdapter.getSelectedDevices();
        mSelectedDeviceIds.clear();
        for (Device device: devices) {
            mSelectedDeviceIds.add(device.getDeviceID());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a loaded configuration there are no groups to list, so the host activity is
        // finished and no view is returned.
        if (ConfigurationManager.sharedInstance().configuration == null) {
            Log.e(TAG, "ConfigurationManager.sharedInstance().configuration is null. This should not happen. Finishing activity");
            getActivity().finish();
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_recycler_view_with_title, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        TextView titleTextView = (AppCompatTextView) view.findViewById(R.id.title_textview);
        // An empty or null title hides the title view rather than leaving a blank line.
        if (TextUtils.isEmpty(mTitle)) {
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setText(mTitle);
        }
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        mSelectIlumisAdapter = new SelectIlumisAdapter(ConfigurationManager.sharedInstance().configuration.nonDeletedGroups(), mSelectedGroupIds, mSelectedDeviceIds);
        recyclerView.setAdapter(mSelectIlumisAdapter);
        return view;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        attachListener(context);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    private void attachListener(Context context) {
        // Fails fast when the host does not implement the listener interface. androidx calls both
        // onAttach overloads on attach, so this can run twice, which only repeats the same
        // assignment.
        if (context instanceof OnSelectVelnovexInteractionListener) {
            mListener = (OnSelectVelnovexInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnSelectVelnovexInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onNext() {
        List<Device> selectedDevices = mSelectIlumisAdapter.getSelectedDevices();
        List<Group> selectedGroups = mSelectIlumisAdapter.getSelectedGroups();
        // At least one device must be selected. Groups may be empty and are passed on exactly as
        // the adapter reports them.
        if (selectedDevices.isEmpty()) {
            Toast.makeText(getContext(), R.string.please_select_at_least_one_velnovex, Toast.LENGTH_LONG).show();
            return;
        }
        if (mListener != null) {
            mListener.onIlumisSelected(selectedDevices, selectedGroups);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnSelectVelnovexInteractionListener extends DataProviderInterface {
        /**
         * Receives the adapter's selected devices and groups once Next is accepted.
         */
        void onIlumisSelected(List<Device> devices, List<Group> groups);
        void setNextButtonText(int resId);
    }
}
