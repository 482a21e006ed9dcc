/*
 * Shows the summary of a schedule being created or edited as a list of titled values. It lets the
 * user open an item, change values, toggle a street-light schedule on or off, and open a preview.
 * All data lives in the host activity, reached through OnSummaryFragmentInteractionListener. The
 * fragment reads items and the schedule from the host and writes value changes back to it. The
 * static editing flag is set by newInstance and onEdit and is shared by every instance. It decides
 * the adapter's mode, title visibility and which buttons appear. The enable/disable toggle goes
 * through a YesNoDialog whose callback sends the change to BulbManager and refreshes the button
 * after a fixed delay.
 */
package com.velnovex.fragments.curatedschedules;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.activities.BaseActivity;
import com.velnovex.activities.ConfigureScheduleActivity;
import com.velnovex.adapters.ScheduleSummaryAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.dialogs.YesNoDialog;
import com.velnovex.models.DataProviderInterface;
import com.velnovex.models.NextActionProvider;
import com.velnovex.models.OnItemClickListener;
import com.velnovex.models.SummaryInteractListener;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

public class ScheduleSummaryFragment extends Fragment
        implements NextActionProvider, OnItemClickListener<ScheduleSummaryFragment.SummaryItem>, ScheduleSummaryAdapter.OnValueChangedListener, SummaryInteractListener, YesNoDialog.OnButtonClickistener {

    private static final String LOG_TAG = ScheduleSummaryAdapter.class.getSimpleName();

    private static final String ARG_TITLE = "title";
    private static final String ARG_SUMMARY_ITEMS = "summary_items";
    /**
     * Static, so the value set by the latest newInstance or onEdit call applies to every instance
     * of this fragment.
     */
    private static boolean editing;

    private String mTitle;
    private ArrayList<SummaryItem> mItems;

    private ScheduleSummaryAdapter mAdapter;

    private OnSummaryFragmentInteractionListener mListener;
    private AppCompatTextView titleTextView;

    private FrameLayout bottomControlsLayout;
    private Button btnEnable,btnShowPreview;

    public ScheduleSummaryFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ScheduleSummaryFragment.
     */
    public static ScheduleSummaryFragment newInstance(String title, ArrayList<SummaryItem> summaryItems, boolean isEditing) {
        ScheduleSummaryFragment fragment = new ScheduleSummaryFragment();
        editing = isEditing;
        Bundle args = new Bundle();
        writeToBundle(args, title, summaryItems);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null bundle is ignored, so callers need not check it first.
     */
    private static void writeToBundle(Bundle args, String title, ArrayList<SummaryItem> summaryItems) {
        if (args == null) {
            return;
        }
        args.putString(ARG_TITLE, title);
        args.putParcelableArrayList(ARG_SUMMARY_ITEMS, summaryItems);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            readFromBundle(bundle);
        }
    }

    private void readFromBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        mTitle = bundle.getString(ARG_TITLE);
        mItems = bundle.getParcelableArrayList(ARG_SUMMARY_ITEMS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When saved state exists, its title and items replace those read from the arguments in
        // onCreate.
        readFromBundle(savedInstanceState);
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.fragment_recycler_view_with_title_and_bottom_text, container, false);

        FontUtil.overrideFonts(inflater.getContext(), layout);
        titleTextView = layout.findViewById(R.id.title_textview);
        RecyclerView recyclerView = layout.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(layout.getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mAdapter = new ScheduleSummaryAdapter(mItems, editing));
        btnEnable = layout.findViewById(R.id.enable_disablee_shceule);
        bottomControlsLayout = layout.findViewById(R.id.bottom_controls_layout);
        btnShowPreview = layout.findViewById(R.id.btn_show_preview);
        btnEnable.setOnClickListener(v -> {
            enableSchedule();
        });

        // Item clicks and value changes are only wired in editing mode. The title shows only when
        // the host is not itself editing and the title is non-empty.
        if (editing) {
            mAdapter.setOnItemClickListener(this);
            mAdapter.setOnValueChangedListener(this);
            if (mListener.isEditing()) {
                titleTextView.setVisibility(View.GONE);
            } else if (TextUtils.isEmpty(mTitle)) {
                titleTextView.setVisibility(View.GONE);
            } else {
                titleTextView.setVisibility(View.VISIBLE);
                titleTextView.setText(mTitle);
            }
        } else {
            titleTextView.setVisibility(View.GONE);
        }

        showHideEnableButton();
        showHideShowSchedulePreview();
        updateBottomText();

        btnShowPreview.setOnClickListener(v -> mListener.showSchedulePreview());
        return layout;
    }

    /**
     * A past calendar schedule gets a warning dialog with id 1265 and no listener, so nothing is
     * toggled. Otherwise a confirmation with id 122 is shown, and its callback in onNoClick
     * performs the toggle.
     */
    private void enableSchedule() {
        ScheduleItem scheduleItem = mListener.getScheduleItem();
        if (scheduleItem == null) {
            return;
        }

        if (mListener.isPastTimeCalenderSchedule(scheduleItem)) {
            YesNoDialog yesNoDialog = YesNoDialog.newInstance(getString(R.string.schedule_passed), getString(R.string.warning),
                    getString(R.string.alert_button_no), getString(R.string.alert_button_yes), 1265);
            yesNoDialog.show(getFragmentManager(), null);
        } else {
            // True when the schedule is currently enabled, so the dialog asks to disable it; false
            // asks to enable it.
            boolean disabled = !scheduleItem.isDisabled();
            YesNoDialog dialog = YesNoDialog.newInstance(disabled ? getString(R.string.msg_disable_schedule) : getString(R.string.msg_enable_schedule),
                    disabled ? getString(R.string.disable_schedule) : getString(R.string.enable_schedule),
                    getString(R.string.alert_button_no), getString(R.string.alert_button_yes),
                    122);
            dialog.setListener(this);
            dialog.show(getChildFragmentManager(), null);
        }
    }

    /**
     * Only BaseActivity hosts show progress; for any other host these helpers do nothing.
     */
    private void showProgressDialog() {
        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showProgressDialog();
        }
    }

    private void hideProgressDialog() {
        Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).hideProgressDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the items from the host each time the fragment resumes, so edits made on other
        // screens appear.
        updateAdapter();
        if (mListener != null) {
            mListener.setNextButtonText(R.string.button_create);
            updateBottomText();
        }
    }

    /**
     * The button area appears only outside editing mode, for a street-light schedule, when the
     * gateway is not configured or reports a BSP version above 46. For example, a configured
     * gateway at 46 hides it and one at 47 shows it.
     */
    private void showHideEnableButton() {
        ScheduleItem scheduleItem = mListener.getScheduleItem();
        boolean isStreetLight = false;
        if (!editing && scheduleItem != null && scheduleItem.isStreetLightSchedule()) {
            Log.i(LOG_TAG, "showHideEnableButton:" + scheduleItem.isDisabled());
            isStreetLight = !SocketManager.sharedManager().isGatewayConfigured() || SocketManager.sharedManager().getBspVersion() > 46;
        }

        if (isStreetLight) {
            //show Button
            bottomControlsLayout.setVisibility(View.VISIBLE);
            if (scheduleItem.isDisabled()) {
                btnEnable.setText(R.string.enable_schedule);
            } else {
                btnEnable.setText(R.string.disable_schedule);
            }
        } else {
            //hide button
            bottomControlsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the fragment's view. During onCreateView getView() is still null, so the text is
     * actually applied from onResume.
     */
    private void updateBottomText() {
        if (mListener != null) {
            View view = getView();
            if (view != null) {
                AppCompatTextView textView = view.findViewById(R.id.bottom_textview);
                if (mListener.isEditing()) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(R.string.tab_create_or_edit_fields);
                }
            }
        }
    }

    private void updateAdapter() {
        if (mAdapter != null && mListener != null) {
            mAdapter.setItems(mListener.getSummaryItems());
        }
    }

    /**
     * Clears the adapter callbacks so the adapter no longer calls into this fragment once its view
     * is torn down.
     */
    @Override
    public void onDestroyView() {
        mAdapter.setOnItemClickListener(null);
        mAdapter.setOnValueChangedListener(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        writeToBundle(outState, mTitle, mItems);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    private void attachListener(Context context) {
        if (context instanceof OnSummaryFragmentInteractionListener) {
            mListener = (OnSummaryFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSummaryFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onNext() {
        if (mListener != null) {
            mListener.createSchedule();
        }
    }

    /**
     * The host is told the summary is being replaced before it receives the item id and the
     * current data for that id.
     */
    @Override
    public void onItemClick(SummaryItem item) {
        if (mListener == null) {
            return;
        }
        mListener.replacingSummaryFragment();
        mListener.takeActionOnSummaryItem(item.id, mListener.getDataFor(item.id));
    }

    @Override
    public void onValueChange(int id, Object value) {
        if (mListener != null)
            mListener.setDataFor(id, value);
    }

    /**
     * Updates the shared editing flag and re-wires the adapter callbacks. It applies the same
     * title rule as onCreateView, then refreshes the button visibility before switching the
     * adapter's mode.
     */
    @Override
    public void onEdit(ArrayList<SummaryItem> items, boolean edit) {
        editing = edit;
        if (edit) {
            mAdapter.setOnValueChangedListener(this);
            if (!mListener.isEditing()) {
                if (TextUtils.isEmpty(mTitle)) {
                    titleTextView.setVisibility(View.GONE);
                } else {
                    titleTextView.setVisibility(View.VISIBLE);
                    titleTextView.setText(mTitle);
                }
            } else {
                titleTextView.setVisibility(View.GONE);
            }
            mAdapter.setOnItemClickListener(this);
        } else {
            titleTextView.setVisibility(View.GONE);
            mAdapter.setOnItemClickListener(null);
        }
        showHideEnableButton();
        showHideShowSchedulePreview();
        mAdapter.changeEditMode(items, edit);
    }

    @Override
    public void onRefreshList() {
        Log.i(LOG_TAG, "onRefreshList");
        updateAdapter();
        showHideEnableButton();
        showHideShowSchedulePreview();
    }

    @Override
    public void onYesClick(int id) {

    }

    /**
     * Only id 122, the enable/disable confirmation, acts here. Other ids and onYesClick do
     * nothing.
     */
    @Override
    public void onNoClick(int id) {
        if (id == 122) {
            ScheduleItem scheduleItem = mListener.getScheduleItem();
            if (scheduleItem == null) {
                return;
            }
            // The request passes the schedule's current disabled state, and the local flag is then
            // inverted. For example, an enabled schedule produces enableDisableSchedule(item,
            // false) and then setDisabled(true).
            boolean disabled = !scheduleItem.isDisabled();
            showProgressDialog();
            BulbManager.sharedInstance().enableDisableSchedule(scheduleItem, !disabled);
            scheduleItem.setDisabled(disabled);
            // After 5000 ms the progress indicator is hidden. The button text is refreshed only if
            // the fragment is still attached.
            new Handler().postDelayed(() -> {
                hideProgressDialog();
                if (mListener != null) {
                    showHideEnableButton();
                }
            }, 5000);
        }
    }

    /**
     * Reads the atmosphere type from the hosting activity's intent, defaulting to 0. Preview shows
     * only in editing mode inside ConfigureScheduleActivity with a supported strip device, and
     * only for types 0, 20, 1, 2, 3 or 9.
     */
    private void showHideShowSchedulePreview() {
        int atmosphereType = getActivity().getIntent().getIntExtra("atmosphere_type", 0);

        if (editing && isFirmwareBspSupported() && getActivity() instanceof ConfigureScheduleActivity) {
            if (atmosphereType == 0 || atmosphereType == 20) {
                btnShowPreview.setVisibility(View.VISIBLE);
            } else if (atmosphereType == 1 || atmosphereType == 3 || atmosphereType == 2 || atmosphereType == 9) {
                btnShowPreview.setVisibility(View.VISIBLE);
            } else {
                btnShowPreview.setVisibility(View.GONE);
            }
        } else {
            btnShowPreview.setVisibility(View.GONE);
        }

    }

    /**
     * Returns true when the gateway is not configured or its BSP version is above 52, and the
     * selected device list holds at least one strip with firmware 473 or higher. An empty or
     * missing list gives false.
     */
    private boolean isFirmwareBspSupported() {
        boolean isGatewayConfigured = SocketManager.sharedManager().isGatewayConfigured();
        if (!isGatewayConfigured || SocketManager.sharedManager().getBspVersion() > 52) {
            // 234 is the data key for the selected device list
            List<Device> deviceList = (List<Device>) mListener.getDataFor(234);
            if (deviceList != null && deviceList.size() > 0) {
                for (Device device : deviceList) {
                    if (device.isStrip() && device.getCurrentFirmwareNumber() >= 473) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Parcelable row of the summary list: an id that the host uses as a data key, a title, a
     * display value and optional extras.
     */
    public static class SummaryItem implements Parcelable {

        public int id;
        public String title;
        public String value;
        public Bundle extras;

        public SummaryItem(int id, String title, String value, Bundle bundle) {
            this.id = id;
            this.title = title;
            this.value = value;
            extras = bundle;
        }

        public SummaryItem(int id, String title, String value) {
            this.id = id;
            this.title = title;
            this.value = value;
        }

        /**
         * Fields are read in the order writeToParcel writes them. The leading 0/1 marker makes
         * null extras come back as null rather than as an empty bundle.
         */
        protected SummaryItem(Parcel in) {
            id = in.readInt();
            title = in.readString();
            value = in.readString();
            if (in.readInt() == 1) {
                extras = in.readBundle(Bundle.class.getClassLoader());
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(title);
            dest.writeString(value);
            if (extras == null) {
                dest.writeInt(0);
            } else {
                dest.writeInt(1);
                dest.writeBundle(extras);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<SummaryItem> CREATOR = new Creator<SummaryItem>() {
            @Override
            public SummaryItem createFromParcel(Parcel in) {
                return new SummaryItem(in);
            }

            @Override
            public SummaryItem[] newArray(int size) {
                return new SummaryItem[size];
            }
        };
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnSummaryFragmentInteractionListener extends DataProviderInterface {
        void setNextButtonText(int defaultText);

        void takeActionOnSummaryItem(int id, Object object);

        void replacingSummaryFragment();

        ArrayList<SummaryItem> getSummaryItems();

        boolean isEditing();

        void createSchedule();

        ScheduleItem getScheduleItem();

        boolean isPastTimeCalenderSchedule(ScheduleItem scheduleItem);

        void showSchedulePreview();
    }
}
