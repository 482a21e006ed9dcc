/*
 * Shows a list of strip types for one device and saves the chosen one. onCreate resolves the
 * device and the editing flag, onCreateView binds views through ButterKnife and fills the list,
 * preselecting the device's current type when editing. The done button stores the type as a
 * "StripType_<mac>" setting and on the device, then either re-sends lengths and goes back
 * (editing) or hands the type to the host listener (setup).
 */
package com.velnovex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import co.velnovex.logger.Log;

import com.velnovex.adapters.SelectStripTypeAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SettingsManager;
import com.velnovex.data.models.Device;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.VerticalSpaceItemDecoration;

import java.util.ArrayList;

public class StripTypeFragment extends Fragment {

    public static final String TAG = StripTypeFragment.class.getSimpleName();
    @BindView(R.id.rv_type)
    RecyclerView rvType;
    @BindView(R.id.doneButton)
    Button mDoneButton;

    private OnStripTypeSetListener mListener;
    private SelectStripTypeAdapter mAdapter;
    private Device mDevice;
    private boolean mEditing;
    /**
     * Zero means no channel was given.
     */
    private int mChannelId = 0;
    Unbinder unbinder;

    public static StripTypeFragment newInstance(int deviceID, boolean editing) {
        StripTypeFragment fragment = new StripTypeFragment();
        Bundle args = new Bundle();
        args.putInt("device_id", deviceID);
        args.putBoolean("editing", editing);
        fragment.setArguments(args);
        return fragment;
    }

    public static StripTypeFragment newInstance(int deviceID, int channelId, boolean editing) {
        StripTypeFragment fragment = new StripTypeFragment();
        Bundle args = new Bundle();
        args.putInt("device_id", deviceID);
        args.putInt("channel_id", channelId);
        args.putBoolean("editing", editing);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int deviceID = getArguments().getInt("device_id");
            mDevice = ConfigurationManager.sharedInstance().configuration.deviceByDeviceID(deviceID);
            mChannelId = getArguments().getInt("channel_id");
            if (mChannelId != 0 && mDevice != null) {
                mDevice.getChannelDetails(mChannelId);
            }
            // An unknown device id finishes the host activity and leaves mEditing false.
            if (mDevice == null) {
                Log.w(TAG, "Strip " + deviceID + " is most likely deleted. Dismissing!");
                getActivity().finish();
                return;
            }

            mEditing = getArguments().getBoolean("editing");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_strip_type, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        // The binder must run before setRecyclerView and the button text, since both use the bound
        // views.
        unbinder = ButterKnife.bind(this, view);
        setRecyclerView();
        if (mEditing) {
            mDoneButton.setText(R.string.button_done);
        } else {
            mDoneButton.setText(R.string.button_next);
        }
        return view;
    }

    private void setRecyclerView() {
        mAdapter = new SelectStripTypeAdapter(getTypeList());
        mAdapter.setSelection(getSelection());
        rvType.addItemDecoration(new VerticalSpaceItemDecoration(rvType.getResources().getDimensionPixelSize(R.dimen.general_margin_extra_small)));
        rvType.setAdapter(mAdapter);
    }

    /**
     * Only in edit mode is the device's stored type looked up. The result is its index in
     * getTypeList, and 0 (the first entry) is returned when not editing or when no entry matches.
     */
    private int getSelection() {
        if (mEditing) {
            int type = mDevice.getStripType();
            // getTypeList builds a fresh list on each call, so this loop rebuilds it twice per
            // step.
            for (int i = 0; i < getTypeList().size(); i++) {
                if (type == getTypeList().get(i).getValue()) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * The order here defines adapter positions, so getSelection's indexes depend on it. Each entry
     * pairs a label with the numeric type value sent to the strip.
     */
    private ArrayList<SelectStripTypeAdapter.StripType> getTypeList() {
        ArrayList<SelectStripTypeAdapter.StripType> list = new ArrayList<>();
        list.add(new SelectStripTypeAdapter.StripType(getString(R.string.str_smart_strip), 69));
        list.add(new SelectStripTypeAdapter.StripType(getString(R.string.c9), 76));
        list.add(new SelectStripTypeAdapter.StripType(getString(R.string.bullets), 253));
        list.add(new SelectStripTypeAdapter.StripType(getString(R.string.rgb_Nuggets), 255));
        list.add(new SelectStripTypeAdapter.StripType(getString(R.string.str_rgbw_lights), 75));
        list.add(new SelectStripTypeAdapter.StripType(getString(R.string.str_meshtek_nugget), 77));
        list.add(new SelectStripTypeAdapter.StripType(getString(R.string.name_ws2811), 67));
        list.add(new SelectStripTypeAdapter.StripType(getString(R.string.name_ws2818), 252));
        list.add(new SelectStripTypeAdapter.StripType(getString(R.string.name_UCS8904), 78));
        return list;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnStripTypeSetListener) {
            // A host that does not implement OnStripTypeSetListener leaves mListener null, which
            // donePressed uses in setup mode.
            mListener = (OnStripTypeSetListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This handler is wired by the generated view binding for both ids.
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
        // A null selection blocks progress with a toast and changes nothing.
        SelectStripTypeAdapter.StripType type = mAdapter.getSelectedType();
        if (type == null) {
            Toast.makeText(getActivity(), "Please select strip type to proceed", Toast.LENGTH_LONG).show();
        } else {
            // This setting is what StripLengthFragment decodes when the device's own type is 0.
            String keyFixtureLength = "StripType_" + mDevice.macAddressString();
            SettingsManager.sharedInstance().setValue(keyFixtureLength, String.valueOf(type.getValue()));
            int length = mDevice.getStripLength();
            Log.i(TAG, "Length is: " + length + " Type" + type.getValue());
            mDevice.setStripType(type.getValue());
            // Both branches first store the type on the device. Editing then re-sends lengths,
            // using all channels for a multi-channel controller or the stored length and direction
            // otherwise, and returns.
            if (mEditing) {
                if (mDevice.isMultiChannelStripController()) {
                    BulbManager.sharedInstance().VelnovexMultiChannelStripSetLengths(mDevice);
                } else {
                    BulbManager.sharedInstance().VelnovexStripSetLengthWithType(mDevice, length, type.getValue(), mDevice.getStripDirection());
                }
                getActivity().onBackPressed();
            } else {
                if (mDevice.isMultiChannelStripController()) {
                    BulbManager.sharedInstance().VelnovexMultiChannelStripSetLengths(mDevice);
                }
                // Setup mode passes 0 as the length, leaving the length for a later step.
                mListener.onStripTypeSet(mDevice, type.getValue(), 0);
            }
        }
    }

    public interface OnStripTypeSetListener {
        void onStripTypeSet(Device device, int type, int length);
    }
}
