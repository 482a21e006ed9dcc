/*
 * Lets the user pick a PWM controller type for one device from a fixed single-choice list and
 * stores the chosen index through BulbManager. The device ID and an editing flag come from the
 * arguments. If the device cannot be found, the activity is finished and no view is created. On
 * done, editing mode first requires the Bluetooth and internet check on a BaseActivity host and
 * then goes back, while setup mode hands the device to the host's OnControllerTypeSetListener.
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

@SuppressWarnings("unused")
public class PwmControllerTypeFragment extends Fragment {

    @SuppressWarnings("WeakerAccess")
    public static final String LOG_TAG = PwmControllerTypeFragment.class.getSimpleName();
    @BindView(R.id.rv_type)
    RecyclerView rvType;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    Unbinder unbinder;
    @BindView(R.id.doneButton)
    Button mDoneButton;

    /**
     * Resolved in onCreate from the device ID argument. It stays null when the device no longer
     * exists, and later steps check for that.
     */
    private Device mDevice;
    private OnControllerTypeSetListener mListener;

    private SingleCheckAdapter mAdapter;
    private boolean mEditing;

    public static PwmControllerTypeFragment newInstance(int deviceId, boolean edit) {
        PwmControllerTypeFragment fragment = new PwmControllerTypeFragment();
        Bundle args = new Bundle();
        args.putInt("device_id", deviceId);
        args.putBoolean("editing", edit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            int deviceId = getArguments().getInt("device_id");
            mDevice = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(deviceId);

            if (mDevice == null) {
                Log.w(LOG_TAG, "Strip " + deviceId + " is most likely deleted. Dismissing!");
                // Finishing the activity is how a deleted device is handled; onCreateView then
                // sees the null device and builds nothing.
                getActivity().finish();
                return;
            }

            mEditing = getArguments().getBoolean("editing");
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returning null skips inflation and binding because the activity is already finishing.
        if (mDevice == null) {
            return null;
        }
        View rootView = inflater.inflate(R.layout.fragment_select_strip_type, container, false);

        FontUtil.overrideFonts(inflater.getContext(), rootView);

        unbinder = ButterKnife.bind(this, rootView);

        tvTitle.setText(R.string.choose_pwm_type);

        setRecyclerView();
        mDoneButton.setText(R.string.button_done);
        return rootView;
    }

    private void setRecyclerView() {
        mAdapter = new SingleCheckAdapter();
        rvType.addItemDecoration(new VerticalSpaceItemDecoration(
                rvType.getResources().getDimensionPixelSize(R.dimen.general_margin_extra_small)));
        // Preselects the row that matches the device's stored strip type.
        mAdapter.setData(getTypeList(), mDevice.getStripType());
        rvType.setAdapter(mAdapter);
    }

    /**
     * The selected row's position is saved as the controller type, so index 0 is RGBW, 1 is RGB, 2
     * is two channels and 3 is one channel. Reordering this list changes what gets stored.
     */
    private ArrayList<String> getTypeList() {
        ArrayList<String> list = new ArrayList<>();
        list.add("RGBW");
        list.add("RGB");
        list.add("2 Channels");
        list.add("1 Channel");

        return list;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface is accepted without error. mListener is
        // called only in setup mode.
        if (context instanceof OnControllerTypeSetListener) {
            mListener = (OnControllerTypeSetListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @OnClick({R.id.doneButton, R.id.iv_back})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                getActivity().onBackPressed();
                break;
            case R.id.doneButton:
                donePressed();
                break;
        }
    }

    public void donePressed() {
        int position = mAdapter.getSelectedPosition();
        // The adapter reports -1 when no row is selected, and the user is asked to choose first.
        if (position == -1) {
            Toast.makeText(getActivity(), "Please select type to proceed", Toast.LENGTH_LONG).show();
            return;
        }

        // Only edits made from a BaseActivity host must pass the Bluetooth and internet check. A
        // failed check keeps the user on this screen.
        if (mEditing && getActivity() instanceof BaseActivity) {
            if (!((BaseActivity) getActivity())
                    .checkBluetoothAndInternetConditions(getString(R.string.warning))) {
                return;
            }
        }

        // The adapter position is passed as the type, relying on the order set in getTypeList.
        BulbManager.sharedInstance().setPwmLightingControllerType(mDevice, position);

        if (mEditing) {
            getActivity().onBackPressed();
        } else {
            mListener.onTypeSet(mDevice);
        }
    }

    public interface OnControllerTypeSetListener {
        void onTypeSet(Device device);
    }
}
