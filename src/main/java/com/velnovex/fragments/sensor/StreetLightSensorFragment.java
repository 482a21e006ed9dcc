/*
 * Shows and edits a single street-light sensor threshold for a device, a percentage from 1 to 100,
 * as one step of the astro onboarding flow. getInstance stores the detail-mode flag, the edit flag
 * and the device id. mSensorValueList holds the threshold value itself, and getDetails turns it
 * into a list index. Saving maps the picked index back to a value, sends it through BulbManager
 * and stores it on the device. After a delay it either returns detail mode to read-only or moves
 * on to the astro location screen through the inherited listener.
 */
package com.velnovex.fragments.sensor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velnovex.adapters.SensorDetailAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.fragments.astro.onboarding.AstroLocationAndAstroEventFragment;
import com.velnovex.fragments.astro.onboarding.AstroPairingInteractListener;
import com.velnovex.fragments.astro.onboarding.BaseAstroOnBoardingFragment;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;

public class StreetLightSensorFragment extends BaseAstroOnBoardingFragment {

    public static final String TAG = StreetLightSensorFragment.class.getSimpleName();

    private static String DATA_IS_EDIT = "is_edit";
    private static String DATA_DEVICE_ID = "device_id";
    private static String DATA_DETAIL_MODE = "detail_mode";

    @BindView(R.id.rv_sensor_details)
    RecyclerView rvSensorDetails;

    @BindView(R.id.btn_next)
    Button btnNext;
    @BindView(R.id.editing_layout)
    LinearLayout llEdit;
    @BindView(R.id.cancel_button)
    Button btnCancel;
    @BindView(R.id.save_button)
    Button btnSave;
    @BindView(R.id.tv_title)
    AppCompatTextView titleTextview;

    private SensorDetailAdapter adapter;
    private int deviceId;

    private Device device;

    private boolean isEdit;
    private boolean isDetailMode;

    private ArrayList<Integer> mSensorValueList = new ArrayList<>();

    public static StreetLightSensorFragment getInstance(boolean isDetailMode, boolean isEdit, int deviceId) {

        Bundle bundle = new Bundle();
        bundle.putBoolean(DATA_DETAIL_MODE, isDetailMode);
        bundle.putBoolean(DATA_IS_EDIT, isEdit);
        bundle.putInt(DATA_DEVICE_ID, deviceId);
        StreetLightSensorFragment fragment = new StreetLightSensorFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Adds nothing to the base class; the listener used by nextEvent and the save callback is
     * inherited.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sensor_detail, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        ButterKnife.bind(this, view);

        readFromArgument(getArguments());

        if (isDetailMode) {
            if (device != null) {
                titleTextview.setText(device.getName());
            } else {
                titleTextview.setText(R.string.sensor);
            }
        } else {
            if (isEdit) {
                titleTextview.setText(R.string.setup_ambient_sensor);
            } else {
                titleTextview.setText(R.string.summary);
            }
        }

        setInitialValue();
        adapter = new SensorDetailAdapter(isEdit, getDetails());
        rvSensorDetails.setAdapter(adapter);
        setUpBackAndNext(view);
        setButton();
        return view;
    }

    /**
     * Unlike the detail fragment, the single entry is a percentage value rather than an index: 1
     * in setup, or the device's stored threshold in detail mode, with 1 when there is no device.
     */
    private void setInitialValue() {
        mSensorValueList.clear();
        if (!isDetailMode) {
            mSensorValueList.add(1);
        } else {
            mSensorValueList.add(device != null ? device.getSensorThreshold() : 1);
        }
    }

    private void readFromArgument(Bundle bundle) {
        isDetailMode = bundle.getBoolean(DATA_DETAIL_MODE);
        isEdit = bundle.getBoolean(DATA_IS_EDIT);
        deviceId = bundle.getInt(DATA_DEVICE_ID);
        device = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(deviceId);
    }

    @Override
    public void nextEvent() {
        if (isDetailMode) {
            isEdit = true;
            btnNext.setVisibility(View.GONE);
            llEdit.setVisibility(View.VISIBLE);
            adapter.changeEditMode(isEdit);
        } else {
            if (isEdit) {
                saveSensorDetails();
            } else {
                if (mListener != null) {
                    mListener.onNext(new AstroLocationAndAstroEventFragment(), AstroLocationAndAstroEventFragment.TAG, null, false);
                }
            }
        }
    }

    private void setButton() {

        if (isDetailMode) {
            btnNext.setText(R.string.edit);
        } else {
            if (isEdit) {
                btnNext.setText(R.string.button_next);
            } else {
                btnNext.setText(R.string.button_done);
            }
        }

        // Cancel acts only in detail mode: it reloads the device's stored threshold and rebuilds
        // the list read-only.
        btnCancel.setOnClickListener(view -> {
            if (isDetailMode) {
                setInitialValue();
                isEdit = false;
                btnNext.setVisibility(View.VISIBLE);
                llEdit.setVisibility(View.GONE);
                adapter.changeEditMode(isEdit, getDetails());
            }
        });

        btnSave.setOnClickListener(view -> saveSensorDetails());
    }

    private ArrayList<SensorDetailAdapter.Item> getDetails() {
        ArrayList<SensorDetailAdapter.Item> items = new ArrayList<>();
        // indexOf turns the value into its position, so 37 becomes index 36 and is shown as "37
        // %"; a value outside 1 to 100 gives -1.
        int threshold = mSensorValueList.get(0);
        items.add(new SensorDetailAdapter.Item(getThresholdValueArr().indexOf(threshold), getString(R.string.thresold), threshold + " %", getThresholdArr()));
        return items;
    }

    /**
     * Labels line up with getThresholdValueArr: index i reads "(i+1) %", filling all 100 slots
     * exactly.
     */
    public String[] getThresholdArr() {
        int j = 0;
        String[] thresholdArr = new String[100];
        for (Integer i : getThresholdValueArr()) {
            thresholdArr[j++] = i + " %";
        }
        return thresholdArr;
    }

    public ArrayList<Integer> getThresholdValueArr() {
        ArrayList<Integer> thresholdValueArr = new ArrayList<>();
        for (int i = 1; i <= 100; i++) {
            thresholdValueArr.add(i);
        }
        return thresholdValueArr;
    }

    private void saveSensorDetails() {
        showProgress();

        ArrayList<Integer> positionList = adapter.getPositionList();
        // Maps the picked index back to a value, so position 36 gives 37. The value is sent to the
        // bulb and stored on the device, and setInitialValue reloads it in detail mode.
        int threshold = getThresholdValueArr().get(positionList.get(0));
        BulbManager.sharedInstance().setStreetLightSensorThreshold(threshold, device);
        device.setSensorThreshold(threshold);

        // After 1500 ms, detail mode returns to read-only. Setup moves to the astro location
        // screen when a listener exists, and shows the summary otherwise. A screen left meanwhile
        // is not touched.
        new Handler().postDelayed(() -> {
            // If the fragment is no longer attached the callback returns before touching views or
            // the listener, and hideProgress is not reached.
            if (!isAdded()) return;
            setInitialValue();
            if (isDetailMode) {
                isEdit = false;
                btnNext.setVisibility(View.VISIBLE);
                llEdit.setVisibility(View.GONE);
                adapter.changeEditMode(isEdit, getDetails());
            } else {
                if (mListener != null) {
                    mListener.onNext(new AstroLocationAndAstroEventFragment(), AstroLocationAndAstroEventFragment.TAG, null, false);
                } else {
                    isEdit = false;
                    titleTextview.setText(R.string.summary);
                    adapter.changeEditMode(isEdit);
                    btnNext.setText(R.string.button_done);
                }
            }
            hideProgress();
        }, 1500);

    }

}
