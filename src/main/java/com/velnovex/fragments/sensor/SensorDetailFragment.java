/*
 * Shows and edits five sensor settings for one device as a list of pickers: mode, hold time,
 * threshold, refresh rate and duration. getInstance stores the detail-mode flag, the edit flag and
 * the device id as arguments. onCreateView reads them, looks the device up in the shared
 * configuration, fills mSensorValueList with selected indices and builds the adapter from
 * getDetails. Saving reads the adapter's positions and turns them into raw values from
 * string-array resources. It sends those values through BulbManager and stores the positions as
 * the device's sensor behavior. After a delay it reloads the values and leaves edit mode.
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
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;

public class SensorDetailFragment extends Fragment {

    public static final String TAG = SensorDetailFragment.class.getSimpleName();

    /**
     * Argument keys written by getInstance and read by readFromArgument, so both sides must use
     * the same constants.
     */
    private static String DATA_IS_EDIT = "is_edit";
    private static String DATA_DEVICE_ID = "device_id";
    private static String DATA_DETAIL_MODE = "detail_mode";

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
    private int deviceId;

    private Device device;

    private boolean isEdit;
    private boolean isDetailMode;

    /**
     * Selected option indices in the order mode, hold time, threshold, refresh rate, duration;
     * getDetails reads positions 0 to 4 by that order.
     */
    private ArrayList<Integer> mSensorValueList = new ArrayList<>();

    /**
     * Use this factory rather than the bare constructor, because readFromArgument reads from the
     * argument bundle and a fragment without one fails in onCreateView.
     */
    public static SensorDetailFragment getInstance(boolean isDetailMode, boolean isEdit,int deviceId ) {

        Bundle bundle = new Bundle();
        bundle.putBoolean(DATA_DETAIL_MODE, isDetailMode);
        bundle.putBoolean(DATA_IS_EDIT, isEdit);
        bundle.putInt(DATA_DEVICE_ID, deviceId);
        SensorDetailFragment fragment = new SensorDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public interface SensorDetailInteractListener {
        void onFinishSensorSetup(Device device);
    }

    public SensorDetailInteractListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host implements the interface; without it, Done on the
        // setup summary does nothing.
        if (context instanceof SensorDetailInteractListener) {
            mListener = (SensorDetailInteractListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sensor_detail, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        ButterKnife.bind(this, view);

        // Must run before the title and list setup below, which depend on the mode flags and the
        // device looked up here.
        readFromArgument(getArguments());

        // Detail mode shows the device name, or a generic sensor title when no device matched the
        // id; setup shows the setup title while editing and the summary title otherwise.
        if (isDetailMode) {
            if (device != null) {
                titleTextview.setText(device.getName());
            } else {
                titleTextview.setText(R.string.sensor);
            }
        } else {
            if (isEdit) {
                titleTextview.setText(R.string.setup_sensor);
            } else {
                titleTextview.setText(R.string.summary);
            }
        }

        // The values must be filled before getDetails, which indexes positions 0 to 4 of the list.
        setInitialValue();
        adapter = new SensorDetailAdapter(isEdit, getDetails());
        rvSensorDetails.setAdapter(adapter);
        setButton();
        return view;
    }

    private void setInitialValue() {
        mSensorValueList.clear();
        // Setup always starts from the defaults: mode 1, hold time 0, threshold 4, refresh rate 0
        // and duration 0.
        if (!isDetailMode) {
            // default item positions
            mSensorValueList.add(1);
            mSensorValueList.add(0);
            mSensorValueList.add(4);
            mSensorValueList.add(0);
            mSensorValueList.add(0);
        } else {
            if (device != null && device.deviceBehaviors != null) {
                // Collects the action indices of every sensor behavior on the device, in the order
                // the behaviors are stored.
                for (DeviceBehavior behavior : device.deviceBehaviors) {
                    if (behavior.isSensorBehavior()) {
                        mSensorValueList.addAll(behavior.actionIdxs);
                    }
                }
            }
            // When the collected indices don't number exactly five, the five defaults are
            // appended, so a device with no sensor behavior ends up with just the defaults.
            if (mSensorValueList.size() != 5) {
                mSensorValueList.add(1);
                mSensorValueList.add(0);
                mSensorValueList.add(4);
                mSensorValueList.add(0);
                mSensorValueList.add(0);
            }
        }
    }

    private void readFromArgument(Bundle bundle) {
        isDetailMode = bundle.getBoolean(DATA_DETAIL_MODE);
        isEdit = bundle.getBoolean(DATA_IS_EDIT);
        deviceId = bundle.getInt(DATA_DEVICE_ID);
        // Null when the configuration has no device with this id; the title and setInitialValue
        // fall back in that case.
        device = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(deviceId);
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

        btnNext.setOnClickListener(view -> {
            if (isDetailMode) {
                // Editing starts only when BulbManager reports a socket in use or this device
                // connected; otherwise an alert is shown and the screen stays read-only.
                if (!BulbManager.sharedInstance().isUsingSocket() && !BulbManager.sharedInstance().isDeviceConnected(device)) {
                    showAlert();
                } else {
                    isEdit = true;
                    btnNext.setVisibility(View.GONE);
                    llEdit.setVisibility(View.VISIBLE);
                    adapter.changeEditMode(isEdit);
                }
            } else {
                // In setup the button first saves; once the save has switched the screen to the
                // summary, the same button hands the device to the listener.
                if (isEdit) {
                    saveSensorDetails();
                } else {
                    if (mListener != null) {
                        mListener.onFinishSensorSetup(device);
                    }
                }
            }
        });

        // Cancel acts only in detail mode: it reloads the indices from the device's stored
        // behaviors, dropping the adapter's picks, and rebuilds the list read-only.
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

    private void showAlert() {
        YesNoDialog yesNoDialog = YesNoDialog.newInstance(getString(R.string.msg_sensor_connected),
                getString(R.string.title_sensor_connected),
                getString(R.string.alert_button_ok),
                null);

        yesNoDialog.show(getFragmentManager(), null);
    }

    @OnClick(R.id.up_button)
    void onUpButton() {
        // Finishes the whole host activity, not only this fragment.
        getActivity().finish();
    }

    /**
     * Each Item gets the selected index, a label, the option text at that index and the full
     * option array; an index outside an array's range throws here.
     */
    private ArrayList<SensorDetailAdapter.Item> getDetails() {
        ArrayList<SensorDetailAdapter.Item> items = new ArrayList<>();
        items.add(new SensorDetailAdapter.Item(mSensorValueList.get(0), getString(R.string.mode), getMode()[mSensorValueList.get(0)], getMode()));
        String[] holdTimeArr = getHoldTimeArr();
        items.add(new SensorDetailAdapter.Item(mSensorValueList.get(1), getString(R.string.hold_time), holdTimeArr[mSensorValueList.get(1)], holdTimeArr));
        String[] thresoldArr = getThresoldArr();
        items.add(new SensorDetailAdapter.Item(mSensorValueList.get(2), getString(R.string.thresold), thresoldArr[mSensorValueList.get(2)], thresoldArr));
        String[] refreshArr = getRefreshArr();
        items.add(new SensorDetailAdapter.Item(mSensorValueList.get(3), getString(R.string.refresh_rate), refreshArr[mSensorValueList.get(3)], refreshArr));
        String[] durationArr = getDurationArr();
        items.add(new SensorDetailAdapter.Item(mSensorValueList.get(4), getString(R.string.title_duration), durationArr[mSensorValueList.get(4)], durationArr));
        return items;
    }

    public String[] getMode() {
        return getResources().getStringArray(R.array.sensor_operation_mode);
    }

    /**
     * Each raw resource entry is formatted into a display template at the same position, so an
     * index picked in the list still maps back to the raw entry through getValueFromArr.
     */
    public String[] getHoldTimeArr() {
        String[] arrHoldTime = getResources().getStringArray(R.array.sensor_hold_time);
        String[] str = new String[arrHoldTime.length];
        for (int i = 0; i < arrHoldTime.length; i++) {
            str[i] = String.format(getString(R.string.sensor_hold_time_text), arrHoldTime[i]);
        }
        return str;
    }

    public String[] getThresoldArr() {
        String[] arrThresold = getResources().getStringArray(R.array.sensor_thresold_value);
        String[] str = new String[arrThresold.length];
        for (int i = 0; i < arrThresold.length; i++) {
            str[i] = String.format(getString(R.string.sensor_thresold_text), arrThresold[i]);
        }
        return str;
    }

    public String[] getRefreshArr() {
        String[] arrRefreshRateChange = getResources().getStringArray(R.array.sensor_refresh_rate_change);
        String[] str = new String[arrRefreshRateChange.length];
        for (int i = 0; i < arrRefreshRateChange.length; i++) {
            str[i] = String.format(getString(R.string.sensor_refresh_text), arrRefreshRateChange[i]);
        }
        return str;
    }

    public String[] getDurationArr() {
        String[] arrDurationChange = getResources().getStringArray(R.array.sensor_duration_change);
        String[] str = new String[arrDurationChange.length];
        for (int i = 0; i < arrDurationChange.length; i++) {
            str[i] = String.format(getString(R.string.sensor_duration_text), arrDurationChange[i]);
        }
        return str;
    }

    private void saveSensorDetails() {
        showProgress();

        ArrayList<Integer> positionList = adapter.getPositionList();

        // Positions follow getDetails order: 0 mode, 1 hold time, 2 threshold, 3 refresh rate, 4
        // duration; mode stays an index while the others are parsed from their raw resource
        // arrays.
        int mode = positionList.get(0);
        int thresold = getValueFromArr(R.array.sensor_thresold_value, positionList.get(2)); // THRESOLD
        int holdTime = getValueFromArr(R.array.sensor_hold_time, positionList.get(1)); // HOLD_TIME
        int duration = getValueFromArr(R.array.sensor_duration_change, positionList.get(4));
        int refreshRate = getValueFromArr(R.array.sensor_refresh_rate_change, positionList.get(3));

        // The third argument is 0 only for mode index 0 and 1 for any other mode; the hold time is
        // multiplied by 60, so a hold-time entry of 5 is sent as 300.
        BulbManager.sharedInstance().setDayLightHarvestingSensorDetails(1,
                device,
                mode == 0 ? 0 : 1,
                mode,
                thresold,
                holdTime * 60,
                duration,
                refreshRate);


        boolean isSensorBehaviorExist = false;

        // Setup always creates a sensor behavior from the positions. Detail mode updates every
        // existing sensor behavior with them and creates one only when none was found.
        if (!isDetailMode) {
            ConfigurationManager.sharedInstance().createBehaviorForSensor(device, positionList);
        } else {

            if (device != null) {
                if (device.deviceBehaviors != null && device.deviceBehaviors.size() > 0) {
                    for (DeviceBehavior b : device.deviceBehaviors) {
                        if (b.isSensorBehavior()) {
                            if (device.getObjectManager() != null) {
                                b.setObjectManager(device.getObjectManager());
                            }
                            b.setDeviceUIDWithoutNotify(device.getUID());

                            isSensorBehaviorExist = true;
                            b.setActionIdxs(positionList);
                        }
                    }
                }

                if (!isSensorBehaviorExist) {
                    ConfigurationManager.sharedInstance().createBehaviorForSensor(device, positionList);
                }
            }
        }
        // The progress dialog from showProgress stays up for 1500 ms. Then the values are reloaded
        // from the saved state and edit mode ends. In setup the screen turns into the summary,
        // whose Done calls the listener. A screen left meanwhile is not touched.
        new Handler().postDelayed(() -> {
            // If the fragment is no longer attached the callback returns before touching views or
            // resources, and hideProgress is not reached.
            if (!isAdded()) return;
            setInitialValue();
            // Detail mode rebuilds the list from the reloaded values; setup only switches the
            // adapter out of edit mode and relabels the screen as the summary.
            if (isDetailMode) {
                isEdit = false;
                btnNext.setVisibility(View.VISIBLE);
                llEdit.setVisibility(View.GONE);
                adapter.changeEditMode(isEdit, getDetails());
            } else {
                isEdit = false;
                titleTextview.setText(R.string.summary);
                adapter.changeEditMode(isEdit);
                btnNext.setText(R.string.button_done);
            }
            hideProgress();
        }, 1500);

    }


    /**
     * Parses the raw resource entry at pos as an int, so an entry "10" gives 10; a non-numeric
     * entry throws NumberFormatException and an out-of-range pos throws
     * ArrayIndexOutOfBoundsException.
     */
    private int getValueFromArr(int res, int pos) {
        String[] arrData = getResources().getStringArray(res);
        return Integer.parseInt(arrData[pos]);
    }


    /**
     * Casts the host activity to BaseActivity, so this fragment must be hosted by one.
     */
    private void showProgress() {
        ((BaseActivity) getActivity()).showProgressDialog();
    }


    private void hideProgress() {
        ((BaseActivity) getActivity()).hideProgressDialog();
    }

}
