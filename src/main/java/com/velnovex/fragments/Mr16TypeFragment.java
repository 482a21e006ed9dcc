/*
 * Lets the user pick one of three lamp types for a single device and saves the choice as that list
 * position. The device comes from the shared configuration by the id in the arguments, and the
 * adapter preselects the device's current strip type. Done writes the chosen index to the device
 * and passes it to BulbManager. In edit mode the screen then goes back; otherwise the updated
 * device goes to the host's listener. Views and clicks are wired through
 * Mr16TypeFragment_ViewBinding, and the returned Unbinder is kept in unbinder.
 */
package com.velnovex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import co.velnovex.logger.Log;

import com.velnovex.activities.BaseActivity;
import com.velnovex.adapters.SingleCheckAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.VerticalSpaceItemDecoration;

import java.util.ArrayList;

public class Mr16TypeFragment extends Fragment {

    public static final String LOG_TAG = Mr16TypeFragment.class.getSimpleName();
    /**
     * Argument keys written by newInstance and read in onCreate.
     */
    private static final String ARGS_ID = "device_id";
    private static final String ARGS_EDIT = "editing";
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.rv_type)
    RecyclerView rvType;
    @BindView(R.id.doneButton)
    Button mDoneButton;
    /**
     * Holds the binding returned by ButterKnife.bind in onCreateView; calling unbind on it clears
     * the bound views and click listeners.
     */
    Unbinder unbinder;
    private Device mDevice;
    /**
     * Stays null unless the host context implements OnMr16TypeSetListener.
     */
    private OnMr16TypeSetListener mListener;
    private SingleCheckAdapter mAdapter;
    /**
     * True when changing an existing device, which adds the connectivity check and ends with a
     * back press instead of the listener call.
     */
    private boolean mEditing;

    public Mr16TypeFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the device id and mode in the arguments bundle, so they are available again when the
     * fragment is recreated.
     */
    public static Mr16TypeFragment newInstance(int id, boolean editing) {
        Mr16TypeFragment fragment = new Mr16TypeFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_ID, id);
        args.putBoolean(ARGS_EDIT, editing);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int deviceId = getArguments().getInt(ARGS_ID);
            // If the id no longer resolves, the host activity is finished and mDevice stays null,
            // which onCreateView uses to skip building the UI.
            mDevice = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(deviceId);
            if (mDevice == null) {
                Log.w(LOG_TAG, "Strip " + deviceId + " is most likely deleted. Dismissing!");
                getActivity().finish();
                return;
            }
            mEditing = getArguments().getBoolean(ARGS_EDIT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns no view when onCreate found no device, or when there were no arguments and
        // mDevice was never set.
        if (mDevice == null) {
            return null;
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_select_strip_type, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        unbinder = ButterKnife.bind(this, view);
        tvTitle.setText(R.string.choose_pwm_type);
        setRecyclerView();
        mDoneButton.setText(R.string.button_done);
        return view;
    }

    private void setRecyclerView() {
        mAdapter = new SingleCheckAdapter();
        rvType.addItemDecoration(new VerticalSpaceItemDecoration(rvType.getResources().getDimensionPixelSize(R.dimen.general_margin_extra_small)));
        // The device's strip type is used as a position in this list, so 0 preselects MR16, 1
        // PAR36 and 2 G4 Bi-Pin.
        mAdapter.setData(getTypeList(), mDevice.getStripType());
        rvType.setAdapter(mAdapter);
    }

    /**
     * The order is the stored value: reordering these entries changes which lamp type each saved
     * index means.
     */
    private ArrayList<String> getTypeList() {
        ArrayList<String> mrLamps = new ArrayList<>();
        mrLamps.add("MR16");
        mrLamps.add("PAR36");
        mrLamps.add("G4 Bi-Pin");
        return mrLamps;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnMr16TypeSetListener) {
            mListener = (OnMr16TypeSetListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * One handler serves both bound views; ButterKnife passes the clicked view, and its id picks
     * the action.
     */
    @OnClick({R.id.doneButton, R.id.iv_back})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.doneButton:
                donePressed();
                break;
            case R.id.iv_back:
                getActivity().onBackPressed();
                break;
        }
    }

    public void donePressed() {
        // A value of -1 means nothing is checked, so the user gets a toast and nothing is saved.
        int selected = mAdapter.getSelectedPosition();
        if (selected == -1) {
            Toast.makeText(getActivity(), "Please select type to proceed", Toast.LENGTH_LONG).show();
        } else {
            // In edit mode with a BaseActivity host, a failed Bluetooth/internet check returns
            // before anything is saved or sent; other hosts skip the check.
            if (mEditing && getActivity() instanceof BaseActivity) {
                if (!((BaseActivity) getActivity()).checkBluetoothAndInternetConditions(getString(R.string.warning)))
                    return;
            }
            // Choosing PAR36 gives position 1, so the device's strip type becomes 1 and the same 1
            // is sent to the controller.
            mDevice.setStripType(selected);
            BulbManager.sharedInstance().setPwmLightingControllerType(mDevice, selected);

            // Edit mode returns to the previous screen; otherwise the host listener receives the
            // updated device.
            if (mEditing) {
                getActivity().onBackPressed();
            } else {
                mListener.onMr16TypeSet(mDevice);
            }
        }
    }

    public interface OnMr16TypeSetListener {
        void onMr16TypeSet(Device device);
    }
}
