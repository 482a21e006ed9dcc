/*
 * Edits a list of circadian time slots, each carrying a white colour and brightness, shown in a
 * RecyclerView backed by CircadianTimeslotAdapter. The list comes from the host's stored data when
 * present, or otherwise starts from the argument start time. The adapter calls back into this
 * fragment to pick colours, show limit warnings and toggle the add button. ChooseWhiteFragment
 * returns its choice through onWhiteSelect. onNext hands the finished list to the host only once
 * every slot has a colour.
 */
package com.velnovex.fragments.curatedschedules;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovex.adapters.CircadianTimeslotAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.models.CircadianSlot;
import com.velnovex.dialogs.ChooseWhiteFragment;
import com.velnovex.dialogs.TimePickerFragment;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.DataProviderInterface;
import com.velnovex.models.NextActionProvider;
import com.velnovex.utils.FontUtil;
import com.velnovex.widgets.CenteredLeftDrawableButton;

import java.util.ArrayList;

public class SelectCircadianTimeslotFragment extends Fragment implements NextActionProvider, CircadianTimeslotAdapter.CircadianTimeSlotInteractionListener, ChooseWhiteFragment.ChooseWhiteListener, YesNoDialog.OnButtonClickistener {

    public static final String TAG = SelectCircadianTimeslotFragment.class.getSimpleName();
    private OnCircadianTimeSlotInteractionListener mListener;
    private long mTimeInMillis;
    private String mTitle;
    private RecyclerView rvSlot;
    private CircadianTimeslotAdapter circadianTimeslotAdapter;
    /**
     * Target request code for the limit-warning dialogs.
     */
    private int REQ_CIRCADIAN = 101;
    private ImageView imgAdd;
    /**
     * Guards against stacking warning dialogs; only onNoClick clears it, so until that runs, later
     * warnings from either limit method are skipped.
     */
    private boolean isPopupVisible;
    private boolean mIsEdit = false;

    /**
     * A start time of 0 is replaced with the current moment; the request code and automation flags
     * are stored but readFromBundle never reads them back.
     */
    public static SelectCircadianTimeslotFragment newInstance(int reqCode, boolean isEditing, String title, long time, boolean endTimeAutomation,
                                                              boolean enableOnAutomationOption) {
        time = 0L == time ? System.currentTimeMillis() : time;
        final SelectCircadianTimeslotFragment fragment = new SelectCircadianTimeslotFragment();
        final Bundle bundle = new Bundle();
        fragment.saveToBundle(bundle, isEditing, reqCode, title, time, endTimeAutomation, enableOnAutomationOption);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void saveToBundle(Bundle bundle, boolean isEditing, int reqCode, String title, long timeInMillis,
                              boolean endTimeAutomation, boolean enableOnAutomationOption) {
        if (null == bundle) {
            return;
        }
        bundle.putString("title", title);
        bundle.putBoolean("is_edit", isEditing);
        bundle.putLong("time_in_millis", timeInMillis);
        bundle.putInt("req_code", reqCode);
        bundle.putBoolean("end_automation", endTimeAutomation);
        bundle.putBoolean("enable_on_automation_option", enableOnAutomationOption);
    }

    /**
     * mListener stays null if the host lacks the interface; onResume checks for that, but
     * onCreateView and onNext call it directly, so the host must implement it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCircadianTimeSlotInteractionListener) {
            mListener = (OnCircadianTimeSlotInteractionListener) context;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readFromBundle(getArguments());
        View view = inflater.inflate(R.layout.fragment_schedule_circadian_timeslots, container, false);
        FontUtil.overrideFonts(inflater.getContext(), view);
        AppCompatTextView titleTextView = (AppCompatTextView) view.findViewById(R.id.title_textview);
        Button btn_change = (CenteredLeftDrawableButton) view.findViewById(R.id.btn_change_start_time);
        // The start-time button only appears when editing an existing schedule.
        if (mIsEdit)
            btn_change.setVisibility(View.VISIBLE);
        else
            btn_change.setVisibility(View.GONE);
        btn_change.setOnClickListener(view1 -> openTimePicker());

        if (TextUtils.isEmpty(mTitle)) {
            titleTextView.setVisibility(View.GONE);
        }
        rvSlot = (RecyclerView) view.findViewById(R.id.rv_circadian_timeslots);
        imgAdd = view.findViewById(R.id.img_add);
        // getLastTime returns -1 when no slot can be added after the last one, and in that case
        // the click does nothing.
        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long lastTime = circadianTimeslotAdapter.getLastTime();
                Log.i(TAG, "onAdd click" + lastTime);
                if (lastTime > -1) {
                    circadianTimeslotAdapter.addNewCircadian(lastTime);
                }
            }
        });
        rvSlot.setLayoutManager(new LinearLayoutManager(getContext()));
        ArrayList<CircadianSlot> circadianSlots = null;
        // 9865 is the data key for the temporary circadian slot list
        circadianSlots = (ArrayList<CircadianSlot>) mListener.getDataFor(9865);
        // Restored lists already at 10 slots, or already marked as covering 24 hours, start with
        // the add button hidden; a new list is seeded from mTimeInMillis.
        if (circadianSlots != null) {
            circadianTimeslotAdapter = new CircadianTimeslotAdapter(circadianSlots);
            if (circadianTimeslotAdapter.getCircadianSlotList().size() == 10
                    || circadianTimeslotAdapter.is24HourSelected())
                onHideAddButton();
        } else {
            circadianTimeslotAdapter = new CircadianTimeslotAdapter(mTimeInMillis);
        }
        // The listener must be set before the adapter is attached, so adapter callbacks during
        // binding reach this fragment.
        circadianTimeslotAdapter.setCircadianTimeSlotInteractionListener(this);
        rvSlot.setNestedScrollingEnabled(false);
        rvSlot.setAdapter(circadianTimeslotAdapter);

        return view;
    }

    private void readFromBundle(Bundle bundle) {
        if (null == bundle) {
            return;
        }
        mTitle = bundle.getString("title");
        mTimeInMillis = bundle.getLong("time_in_millis");
        mIsEdit = bundle.getBoolean("is_edit");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mListener) {
            mListener.setNextButtonText(R.string.button_next);
        }
    }

    @Override
    public void onNext() {
        // Blocks moving on with a toast until every slot has a white selected.
        if (!circadianTimeslotAdapter.isAllSlotHasColor()) {
            Toast.makeText(getContext(), getString(R.string.err_select_white), Toast.LENGTH_SHORT).show();
        } else {
            mListener.onTimeSlotSelect(circadianTimeslotAdapter.getCircadianSlotList());
        }
    }

    @Override
    public void onSelectColorBrightness(int pos, String color, int brightness) {
        // The slot position travels in the dialog arguments, so onWhiteSelect can update the right
        // row when the choice comes back.
        Bundle args = new Bundle();
        args.putInt("position", pos);
        args.putString("selected_white", color);
        args.putInt("brightness", brightness);
        ChooseWhiteFragment sWhiteFragment = ChooseWhiteFragment.getWhiteFragment(args);
        sWhiteFragment.setTargetFragment(SelectCircadianTimeslotFragment.this, 1069);
        sWhiteFragment.show(getActivity().getSupportFragmentManager(), null);

    }

    private void openTimePicker() {

        // Seeds the picker with the argument start time; a new choice rebuilds the adapter's slots
        // from that time through resetItems.
        TimePickerFragment timePickerFragment = TimePickerFragment.getInstance(mTimeInMillis);
        timePickerFragment.setTimeSelectListener(timeInMillis -> {
            circadianTimeslotAdapter.resetItems(timeInMillis);
        });
        timePickerFragment.show(getFragmentManager(), "");
    }

    /**
     * pos is ignored: the last slot is always removed, and since the list is now shorter the add
     * button is shown again.
     */
    @Override
    public void onItemRemove(int pos) {
        imgAdd.setVisibility(View.VISIBLE);
        circadianTimeslotAdapter.removeLastItem();
    }

    @Override
    public void onWhiteSelect(int position, String color, int brightness) {
        Log.i(TAG, "onWhiteSelect" + position + " " + color + " " + brightness);
        circadianTimeslotAdapter.updateColorBrightness(position, color, brightness);
    }

    @Override
    public void onHideAddButton() {
        // INVISIBLE rather than GONE keeps the button's space in the layout, and onShowAddButton
        // only restores it from that state.
        imgAdd.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onShowAddButton() {
        if (imgAdd.getVisibility() == View.INVISIBLE)
            imgAdd.setVisibility(View.VISIBLE);
    }

    @Override
    public void onShowMaxTimeInSlot() {
        if (!isPopupVisible) {
            isPopupVisible = true;
            // Both limit warnings share the title, request code and popup guard and differ only in
            // their message.
            YesNoDialog yesNoDialog = YesNoDialog.newInstance(getString(R.string.msg_circadian_timeslot_max_hours), getString(R.string.title_circadian_timeslot_max_limit), "", getString(R.string.alert_button_ok));
            yesNoDialog.show(getFragmentManager(), "YesNoDialog");
            yesNoDialog.setTargetFragment(SelectCircadianTimeslotFragment.this, REQ_CIRCADIAN);
            yesNoDialog.setListener(this);
        }
    }

    @Override
    public void onShowMaxHours() {
        if (!isPopupVisible) {
            isPopupVisible = true;
            YesNoDialog yesNoDialog = YesNoDialog.newInstance(getString(R.string.msg_circadian_hour_max_limit), getString(R.string.title_circadian_timeslot_max_limit), "", getString(R.string.alert_button_ok));
            yesNoDialog.show(getFragmentManager(), "YesNoDialog");
            yesNoDialog.setTargetFragment(SelectCircadianTimeslotFragment.this, REQ_CIRCADIAN);
            yesNoDialog.setListener(this);
        }
    }

    @Override
    public void onNoClick(int requestCode) {
        // Dismissing a warning re-arms the guard, so the next limit breach can show a dialog
        // again.
        isPopupVisible = false;
    }

    @Override
    public void onYesClick(int requestCode) {
    }

    /**
     * Host contract: getDataFor supplies any stored slot list, and onTimeSlotSelect receives the
     * finished one.
     */
    public interface OnCircadianTimeSlotInteractionListener extends DataProviderInterface {
        void onTimeSlotSelect(ArrayList<CircadianSlot> circadianSlotList);

        void setNextButtonText(int resId);
    }
}
