/*
 * Shows and edits four light-sensor calibration settings for one device: two PPFD values, a
 * dimming mode and a sample rate, each kept as an index into a string-array resource and listed by
 * SensorDetailAdapter. The arguments give three states: detail mode (stored values, with an Edit
 * button that switches to editing), setup editing, and summary. mSensorValueList holds the four
 * indexes; setInitialValue fills it and getDetails turns it into adapter rows, so setInitialValue
 * must run first. Saving reads the adapter's positions, sends converted numbers through
 * BulbManager, and stores the positions in the device's calibration behavior. After a fixed delay,
 * saving reloads the values and leaves edit mode.
 */
package com.velnovex.fragments.sensor;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velnovex.activities.BaseActivity;
import com.velnovex.adapters.SensorDetailAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.DeviceBehavior;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;

public class LightworksGreenhouseLightSensorFragment extends Fragment {

    public static final String TAG = LightworksGreenhouseLightSensorFragment.class.getSimpleName();
    private static String DATA_IS_EDIT = "is_edit";
    private static String DATA_DEVICE_ID = "device_id";
    private static String DATA_DETAIL_MODE = "detail_mode";

    /**
     * Public and assigned by the caller; it is only notified from the summary state's Done tap,
     * and a null listener makes that tap do nothing.
     */
    public SensorDetailFragment.SensorDetailInteractListener mListener;

    /**
     * Always four indexes in this order: supplied PPFD, threshold PPFD, dimming mode, sample rate;
     * defaults are 5, 5, 0, 0.
     */
    private ArrayList<Integer> mSensorValueList = new ArrayList<>();
    private boolean isEdit;
    private boolean isDetailMode;
    private int deviceId;
    private Device device;

    @BindView(R.id.rv_sensor_details)
    RecyclerView rvSensorDetails;
    @BindView(R.id.next_button)
    Button btnNext;
    @BindView(R.id.editing_layout)
    LinearLayout llEdit;
    @BindView(R.id.cancel_button)
    Button btnCancel;
    @BindView(R.id.save_button)
    Button btnSave;
    @BindView(R.id.title_textview)
    AppCompatTextView titleTextview;

    private SensorDetailAdapter adapter;

    /**
     * Packs the three flags into arguments, which onCreateView reads back, so the fragment expects
     * to be created through this method.
     */
    public static LightworksGreenhouseLightSensorFragment getInstance(boolean isDetailMode, boolean isEdit, int deviceId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(DATA_DETAIL_MODE, isDetailMode);
        bundle.putBoolean(DATA_IS_EDIT, isEdit);
        bundle.putInt(DATA_DEVICE_ID, deviceId);
        LightworksGreenhouseLightSensorFragment fragment = new LightworksGreenhouseLightSensorFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sensor_detail, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        ButterKnife.bind(this, view);
        // Must come before the title and value setup, because both read isDetailMode, isEdit and
        // device.
        readFromArgument(getArguments());

        if (isDetailMode) {
            titleTextview.setText(R.string.sensor);
        } else if (isEdit) {
            titleTextview.setText(R.string.setup_sensor);
        } else {
            titleTextview.setText(R.string.summary);
        }

        setInitialValue();
        // The adapter is built with the initial edit flag; setButton's handlers later switch it
        // with changeEditMode.
        adapter = new SensorDetailAdapter(isEdit, getDetails());
        rvSensorDetails.setAdapter(adapter);
        setButton();
        return view;
    }

    /**
     * Refills the index list from scratch, so calling it again discards edits that were not saved.
     */
    private void setInitialValue() {
        mSensorValueList.clear();
        if (!isDetailMode) {
            mSensorValueList.add(5);
            mSensorValueList.add(5);
            mSensorValueList.add(0);
            mSensorValueList.add(0);
        } else {
            // Gathers actionIdxs from every calibration-sensor behavior of the device, so two such
            // behaviors would give eight entries.
            for (DeviceBehavior behavior : device.deviceBehaviors) {
                if (behavior.isCaliSensorBehavior()) {
                    mSensorValueList.addAll(behavior.actionIdxs);
                }
            }

            // Any count other than four (no behavior, or several) falls back to the defaults, so
            // getDetails can always read indexes 0 to 3.
            if (mSensorValueList.size() != 4) {
                mSensorValueList.clear();
                mSensorValueList.add(5);
                mSensorValueList.add(5);
                mSensorValueList.add(0);
                mSensorValueList.add(0);
            }
        }
    }

    private void readFromArgument(Bundle bundle) {
        isDetailMode = bundle.getBoolean(DATA_DETAIL_MODE);
        isEdit = bundle.getBoolean(DATA_IS_EDIT);
        deviceId = bundle.getInt(DATA_DEVICE_ID);
        // The lookup result may be null; saveSensorDetails checks for that in detail mode before
        // touching behaviors.
        device = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(deviceId);
    }

    private void setButton() {
        if (isDetailMode) {
            btnNext.setText(R.string.edit);
        } else if (isEdit) {
            btnNext.setText(R.string.button_next);
        } else {
            btnNext.setText(R.string.button_done);
        }

        // One button whose action depends on state: detail mode enters editing, setup editing
        // saves, and summary reports completion to the listener.
        btnNext.setOnClickListener(view -> {
            if (isDetailMode) {
                isEdit = true;
                btnNext.setVisibility(View.GONE);
                llEdit.setVisibility(View.VISIBLE);
                adapter.changeEditMode(isEdit);
            } else if (isEdit) {
                saveSensorDetails();
            } else {
                if (mListener != null) {
                    mListener.onFinishSensorSetup(device);
                }
            }
        });

        // Cancel only acts in detail mode; it reloads the stored indexes and rebuilds the rows,
        // dropping the changes the user made.
        btnCancel.setOnClickListener(view -> {
            if (isDetailMode) {
                setInitialValue();
                isEdit = false;
                btnNext.setVisibility(View.VISIBLE);
                llEdit.setVisibility(View.GONE);
                adapter.changeEditMode(isEdit, getDetails());
            }
        });

        btnSave.setOnClickListener(view -> {
            saveSensorDetails();
        });
    }

    @OnClick(R.id.up_button)
    void onUpButton() {
        getActivity().finish();
    }

    /**
     * Each row gets its current index, a label, the option text at that index, and the full option
     * list. An index past the end of its array throws here.
     */
    private ArrayList<SensorDetailAdapter.Item> getDetails() {
        ArrayList<SensorDetailAdapter.Item> mSensorDetails = new ArrayList<>();

        String[] ppfdArr = getPpfdArr();
        mSensorDetails.add(new SensorDetailAdapter.Item(
                mSensorValueList.get(0),
                getString(R.string.supplied_ppfd), ppfdArr[mSensorValueList.get(0)], ppfdArr));

        ppfdArr = getPpfdArr();
        mSensorDetails.add(new SensorDetailAdapter.Item(
                mSensorValueList.get(1),
                getString(R.string.threshold_ppfd), ppfdArr[mSensorValueList.get(1)], ppfdArr));

        String[] dimming = getDimmingModeArr();
        mSensorDetails.add(new SensorDetailAdapter.Item(
                mSensorValueList.get(2),
                getString(R.string.dimming_mode), dimming[mSensorValueList.get(2)], dimming));

        String[] sampleArr = getSampleRateArr();
        mSensorDetails.add(new SensorDetailAdapter.Item(
                mSensorValueList.get(3),
                getString(R.string.sample_rate), sampleArr[mSensorValueList.get(3)], sampleArr));

        return mSensorDetails;
    }

    public String[] getPpfdArr() {
        return getResources().getStringArray(R.array.sensor_cali_ppfd_value);
    }

    public String[] getDimmingModeArr() {
        return getResources().getStringArray(R.array.sensor_cali_dimming_mode);
    }

    /**
     * Only the displayed text is wrapped in the duration format. getValueFromArr parses the raw
     * array, so the value sent differs from what the user sees.
     */
    public String[] getSampleRateArr() {
        String[] sampleArr = getResources().getStringArray(R.array.sensor_cali_sample_rate);
        String[] samples = new String[sampleArr.length];
        for (int i = 0; i < sampleArr.length; i++) {
            samples[i] = String.format(getString(R.string.sensor_duration_text), sampleArr[i]);
        }
        return samples;
    }

    /**
     * The adapter positions are converted to numbers. For example, position 5 for supplied PPFD
     * sends Integer.parseInt of entry 5 of sensor_cali_ppfd_value, while the dimming mode is sent
     * as its bare index.
     */
    private void saveSensorDetails() {
        ArrayList<Integer> positionList = adapter.getPositionList();
        int ppfd1 = getValueFromArr(R.array.sensor_cali_ppfd_value, positionList.get(0));
        int ppfd2 = getValueFromArr(R.array.sensor_cali_ppfd_value, positionList.get(1));
        int mode = positionList.get(2);
        int sampleRate = getValueFromArr(R.array.sensor_cali_sample_rate, positionList.get(3));

        // mode 1 is refused while a schedule exists for the device's group; revert to balanced and warn
        if (isScheduleExistForCurrentGroup()
                && mode == 1) {
            setBalancedDimmingMode();
            showWarningForSequentialMode();
            return;
        }

        showProgress();
        BulbManager.sharedInstance().sendCaliSensorDetails(device, 1, ppfd1, ppfd2, mode, sampleRate);
        boolean isBehaviourExist = false;

        // The stored behavior keeps positions, not the parsed values. Outside detail mode a new
        // behavior is always created. In detail mode every existing calibration behavior is
        // updated, and one is created only if none exists. With a null device, nothing is stored.
        if (!isDetailMode) {
            ConfigurationManager.sharedInstance().createBehaviorForCaliSensor(device, positionList);
        } else {
            if (device != null) {
                if (device.deviceBehaviors != null && device.deviceBehaviors.size() > 0) {
                    for (DeviceBehavior behavior : device.deviceBehaviors) {
                        if (behavior.isCaliSensorBehavior()) {
                            if (device.getObjectManager() != null)
                                behavior.setObjectManager(device.getObjectManager());
                            behavior.setDeviceUIDWithoutNotify(device.getUID());
                            behavior.setActionIdxs(positionList);
                            isBehaviourExist = true;
                        }
                    }
                }

                if (isBehaviourExist == false) {
                    ConfigurationManager.sharedInstance().createBehaviorForCaliSensor(device, positionList);
                }
            }
        }

        // The progress dialog stays up for a fixed 5000 ms before values are reloaded and the UI
        // is reset, unless the screen was left meanwhile.
        new Handler().postDelayed(() -> {
            // The fragment may have been detached during the delay; without this check
            // getResources and getActivity would fail.
            if (!isAdded()) return;
            setInitialValue();
            if (isDetailMode) {
                isEdit = false;
                btnNext.setVisibility(View.VISIBLE);
                llEdit.setVisibility(View.GONE);
                adapter.changeEditMode(isEdit, getDetails());
            } else {
                // The setup flow ends on Done, so the next tap goes to the listener branch.
                isEdit = false;
                adapter.changeEditMode(false);
                btnNext.setText(R.string.button_done);
            }

            hideProgress();
        }, 5000);
    }

    /**
     * Puts index 0 of the dimming array back into the adapter's dimming row; mSensorValueList is
     * left unchanged.
     */
    private void setBalancedDimmingMode() {
        String[] dimming = getDimmingModeArr();
        SensorDetailAdapter.Item item = new SensorDetailAdapter.Item(0,
                getString(R.string.dimming_mode), dimming[0], dimming);
        adapter.changeDimmingModeToBalanced(item);
    }

    private void showWarningForSequentialMode() {
        YesNoDialog.newInstance(R.string.warning,
                R.string.msg_warning_sequential_mode,
                R.string.alert_button_ok,
                0)
                .show(getFragmentManager(), null);
    }

    /**
     * Throws NumberFormatException if the array entry is not a plain integer.
     */
    private int getValueFromArr(int resId, int position) {
        String[] arr = getResources().getStringArray(resId);
        return Integer.parseInt(arr[position]);
    }

    /**
     * Assumes the host activity is a BaseActivity; any other host makes the cast fail.
     */
    private void showProgress() {
        ((BaseActivity) getActivity()).showProgressDialog();
    }

    private void hideProgress() {
        ((BaseActivity) getActivity()).hideProgressDialog();
    }

    /**
     * Compares group IDs from every non-deleted schedule item with the device's group. A device
     * with no group never matches, so the method returns false.
     */
    public boolean isScheduleExistForCurrentGroup() {
        Group group = ConfigurationManager.sharedInstance().configuration.groupByDeviceID(deviceId);
        for (ScheduleItem item : ConfigurationManager.sharedInstance().configuration.nonDeletedScheduleItems()) {
            if (group != null) {
                for (Group g : item.groups()) {
                    if (g.getGroupID() == group.getGroupID())
                        return true;
                }
            }
        }
        return false;
    }
}
