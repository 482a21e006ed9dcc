/*
 * Walks the steps of a schedule as fragments in the order of mFlow. Each step's fragment calls
 * back through one of the listener interfaces, stores its value in mData and calls next, which
 * skips steps the subclass marks unnecessary and either shows the following step or, during a
 * summary row edit, pops back to the summary. The back stack decides the position: onStepChanged
 * reads mIndex back from the shown fragment's tag after every push or pop. readExtras runs after
 * the base values are put into mData and must set mFlow; the last entry of mFlow is never skipped,
 * so the flow always reaches it.
 */
package com.velnovex.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import co.velnovex.logger.Log;

import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.managers.SocketManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.DeviceBehavior;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.models.ScheduleItem;
import com.velnovex.fragments.LightingControllerFragment;
import com.velnovex.fragments.curatedschedules.IntroductionFragment;
import com.velnovex.fragments.curatedschedules.ScheduleSummaryFragment;
import com.velnovex.fragments.curatedschedules.ScheduleSummaryFragment.SummaryItem;
import com.velnovex.fragments.curatedschedules.ScheduleTimePickerFragment;
import com.velnovex.fragments.curatedschedules.SelectDaysFragment;
import com.velnovex.fragments.curatedschedules.SelectIlumisFragment;
import com.velnovex.models.DataProviderInterface;
import com.velnovex.models.NextActionProvider;
import com.velnovex.models.SummaryInteractListener;
import com.velnovex.models.VelnovexWrapper;
import com.velnovex.utils.VelnovexUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Base of the schedule configuration screens (ConfigureScheduleActivity, AstroScheduleActivity).
 * It walks the steps of mFlow one fragment at a time (each fragment tagged with its index in
 * mFlow), keeps the values the steps share under the integer keys the fragments read and write
 * (234 devices, 453 start time, 345 end time, 894 brightness 0-100, 9856 colour, 654 days 1-7)
 * and, from the summary, writes the schedule: a new one is added to the configuration (pending
 * insert for the cloud) with a behaviour per device, an edited one is updated in place, and both
 * are sent to the devices through BulbManager.applySchedule on a background thread.
 * Launched to edit (extra "is_editing") it opens on the summary in view mode; the title bar's edit
 * button makes the rows editable, and a tapped row opens its step, after which (and after any step
 * that depends on it) the summary comes back.
 */
public abstract class ConfigureAtmosphereActivity extends BaseActivity implements DataProviderInterface,
        LightingControllerFragment.OnLightingControllerInteractionListener,
        IntroductionFragment.OnIntroductionInteractionListener,
        SelectIlumisFragment.OnSelectVelnovexInteractionListener,
        ScheduleTimePickerFragment.OnScheduleTimePickerInteractionListener,
        SelectDaysFragment.OnSelectDaysInteractionListener,
        ScheduleSummaryFragment.OnSummaryFragmentInteractionListener {

    static final String TAG = ConfigureAtmosphereActivity.class.getSimpleName();

    /**
     * Also used as the IDs of the summary rows, which is how stepForRow maps a tapped row back to
     * its step.
     */
    static final int KEY_DEVICES = 234, KEY_START = 453, KEY_END = 345, KEY_BRIGHTNESS = 894,
            KEY_COLOR = 9856, KEY_DAYS = 654;
    /**
     * Step kinds held in mFlow; createStep builds the fragment for each, and subclasses may add
     * further kinds.
     */
    static final int STEP_INTRO = 1, STEP_LIGHTS = 2, STEP_START = 3, STEP_END = 4, STEP_DAYS = 5, STEP_SUMMARY = 6;
    /** Request codes of the time picker; 435 (and 102) make it read KEY_END, the others KEY_START. */
    static final int REQ_START = 453, REQ_END = 435;

    static final String EXTRA_NETWORK = "is_network_schedule", EXTRA_OVERLAP = "is_overlap",
            EXTRA_EDITING = "is_editing", EXTRA_TITLE = "title", EXTRA_BACKGROUND = "background",
            EXTRA_TYPE = "atmosphere_type", EXTRA_IMAGE = "image_uri", EXTRA_MESSAGES = "messages",
            EXTRA_APPLIED_TO = "applied_to_title", EXTRA_DEVICES = "device_ids", EXTRA_START_TITLE = "start_title",
            EXTRA_START = "start_time", EXTRA_END_TITLE = "end_title", EXTRA_END = "end_time",
            EXTRA_DAYS_TITLE = "days_title", EXTRA_DAYS = "days", EXTRA_SUMMARY_TITLE = "summary_title",
            EXTRA_BRIGHTNESS = "brightness", EXTRA_UID = "schedule_uid", EXTRA_VIRTUAL_GROUP = "virtual_group_id";

    /** Written from the colour picker's dispatcher thread too, hence synchronized. */
    protected final Map<Integer, Object> mData = Collections.synchronizedMap(new HashMap<>());
    /**
     * Step kinds in order, set by readExtras; mIndex is the position in it of the step on screen.
     */
    protected int[] mFlow;
    protected int mIndex;
    /** Back-stack depth of the summary while one of its rows is being edited, else -1. */
    private int mDetourDepth = -1;
    protected boolean mEditing;
    /**
     * While false the summary is read-only and shows the edit button instead of next; it starts
     * false only when an existing schedule is edited.
     */
    private boolean mSummaryEditable;
    /** The schedule being edited, null when creating one. */
    protected ScheduleItem mSchedule;
    protected boolean mNetwork;
    protected int mVirtualGroupId;
    /**
     * String resource IDs for the step titles; 0 means none, for which title() gives an empty
     * string.
     */
    protected int mAppliedToTitle, mStartTitle, mEndTitle, mDaysTitle, mSummaryTitle;
    protected Uri mImage;
    protected String[] mMessages;

    private View mRoot, mTitleBar;
    private Button mNextButton, mEditButton;
    private Drawable mBackground;

    /** Fills mData, mFlow and the titles from the launch intent. */
    abstract void readExtras(Intent intent);

    /** Step kinds that readExtras' data makes unnecessary. */
    abstract boolean skip(int step);

    /** Writes the type-specific values (type, flags, times, colour...) into the schedule. */
    abstract void fillSchedule(ScheduleItem item);

    /** A step that must follow the given row's step before the summary comes back. */
    boolean continuesEdit(int step) {
        // By default nothing follows a row edit; a subclass returns true for a step that must be
        // redone after the tapped one.
        return false;
    }

    int stepForRow(int rowId) {
        // Rows without a step of their own, such as the devices row, give -1, which
        // takeActionOnSummaryItem treats as nothing to open.
        return rowId == KEY_START ? STEP_START : rowId == KEY_END ? STEP_END : rowId == KEY_DAYS ? STEP_DAYS : -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The step data lives only in this instance, so a re-created activity restarts the flow
        // from the intent instead of restoring steps that would miss it.
        super.onCreate(null);
        setContentView(R.layout.activity_schedule_steps);
        mRoot = findViewById(R.id.root_layout);
        mTitleBar = findViewById(R.id.title_layout);
        mNextButton = findViewById(R.id.next_button);
        mEditButton = findViewById(R.id.edit_button);
        findViewById(R.id.up_button).setOnClickListener(v -> onBackPressed());
        mNextButton.setOnClickListener(v -> {
            Fragment f = currentStep();
            if (f instanceof NextActionProvider) ((NextActionProvider) f).onNext();
        });
        mEditButton.setOnClickListener(v -> {
            mSummaryEditable = true;
            Fragment f = currentStep();
            if (f instanceof SummaryInteractListener) ((SummaryInteractListener) f).onEdit(getSummaryItems(), true);
            updateButtons();
        });

        Intent intent = getIntent();
        Configuration configuration = ConfigurationManager.sharedInstance().configuration;
        if (configuration == null) {
            Log.e(TAG, "No configuration, finishing");
            finish();
            return;
        }
        mEditing = intent.getBooleanExtra(EXTRA_EDITING, false);
        // A new schedule's summary is editable at once; an existing one opens read-only until the
        // edit button is tapped.
        mSummaryEditable = !mEditing;
        String uid = intent.getStringExtra(EXTRA_UID);
        if (mEditing && !TextUtils.isEmpty(uid)) {
            // The UID is tried as a random ID first, then as a schedule UID; if neither matches,
            // mSchedule stays null and saving creates a new schedule.
            mSchedule = configuration.scheduleItemByRandomId(uid);
            if (mSchedule == null) mSchedule = configuration.scheduleItemByUID(uid);
        }
        mNetwork = intent.getBooleanExtra(EXTRA_NETWORK, false);
        mVirtualGroupId = intent.getIntExtra(EXTRA_VIRTUAL_GROUP, 0);
        ((TextView) findViewById(R.id.title_textview)).setText(intent.getIntExtra(EXTRA_TITLE, R.string.empty_string));
        mAppliedToTitle = intent.getIntExtra(EXTRA_APPLIED_TO, 0);
        mStartTitle = intent.getIntExtra(EXTRA_START_TITLE, 0);
        mEndTitle = intent.getIntExtra(EXTRA_END_TITLE, 0);
        mDaysTitle = intent.getIntExtra(EXTRA_DAYS_TITLE, 0);
        mSummaryTitle = intent.getIntExtra(EXTRA_SUMMARY_TITLE, 0);
        mImage = intent.getParcelableExtra(EXTRA_IMAGE);
        mMessages = intent.getStringArrayExtra(EXTRA_MESSAGES);
        int background = intent.getIntExtra(EXTRA_BACKGROUND, 0);
        // 0 keeps the layout's background; mBackground records whichever one is in effect so
        // restoreBackgroundResource can bring it back.
        if (background != 0) mRoot.setBackgroundResource(background);
        mBackground = mRoot.getBackground();

        ArrayList<Device> devices = new ArrayList<>();
        ArrayList<Integer> ids = intent.getIntegerArrayListExtra(EXTRA_DEVICES);
        if (ids != null) {
            // IDs with no device in the configuration are dropped, so the list may be shorter than
            // the extra.
            for (int id : ids) {
                Device device = configuration.deviceByDeviceID(id);
                if (device != null) devices.add(device);
            }
        }
        mData.put(KEY_DEVICES, devices);
        // Missing times default to now, brightness to 100 and days to an empty list, so the casts
        // of these mData values never meet null.
        mData.put(KEY_START, intent.getLongExtra(EXTRA_START, System.currentTimeMillis()));
        mData.put(KEY_END, intent.getLongExtra(EXTRA_END, System.currentTimeMillis()));
        mData.put(KEY_BRIGHTNESS, intent.getIntExtra(EXTRA_BRIGHTNESS, 100));
        ArrayList<Integer> days = intent.getIntegerArrayListExtra(EXTRA_DAYS);
        mData.put(KEY_DAYS, days != null ? days : new ArrayList<Integer>());
        // Runs after the defaults so a subclass can override them, and before showStep below,
        // which needs mFlow.
        readExtras(intent);

        // Fires on every push and pop, keeping mIndex in line with the back stack.
        getSupportFragmentManager().addOnBackStackChangedListener(this::onStepChanged);
        // Editing jumps straight to the summary; otherwise nextIndex(-1) gives the first step not
        // skipped, e.g. index 1 in a flow of intro, lights, start and summary when the intro is
        // skipped.
        showStep(mEditing ? indexOf(STEP_SUMMARY) : nextIndex(-1));
    }

    // ----- steps

    /** Base steps; subclasses add theirs and fall back to these. */
    Fragment createStep(int step) {
        switch (step) {
            case STEP_INTRO:
                return IntroductionFragment.newInstance(mImage, mMessages, false);
            case STEP_LIGHTS: {
                SelectIlumisFragment fragment = new SelectIlumisFragment();
                Bundle args = new Bundle();
                ArrayList<Integer> ids = new ArrayList<>();
                // The lights step opens with the devices already chosen marked as selected.
                for (Device device : devices()) ids.add(device.getDeviceID());
                args.putIntegerArrayList("selected_device_id", ids);
                args.putString("title", title(mAppliedToTitle));
                fragment.setArguments(args);
                return fragment;
            }
            case STEP_START:
                // The cast needs a Long under KEY_START, which onCreate and onTimeSelected always
                // store.
                return ScheduleTimePickerFragment.newInstance(REQ_START, title(mStartTitle), (long) mData.get(KEY_START), false, false);
            case STEP_END:
                return ScheduleTimePickerFragment.newInstance(REQ_END, title(mEndTitle), (long) mData.get(KEY_END), false, false);
            case STEP_DAYS:
                return SelectDaysFragment.newInstance(title(mDaysTitle), true, days());
            default:
                // Any other kind, STEP_SUMMARY included, gets the summary, built from the current
                // mData so it shows the latest values.
                return ScheduleSummaryFragment.newInstance(title(mSummaryTitle), getSummaryItems(), mSummaryEditable);
        }
    }

    int indexOf(int step) {
        for (int i = 0; i < mFlow.length; i++) {
            if (mFlow[i] == step) return i;
        }
        // -1 when the kind is not in mFlow; callers check for it before showing a step.
        return -1;
    }

    private int nextIndex(int from) {
        int i = from + 1;
        while (i < mFlow.length - 1 && skip(mFlow[i])) i++;
        return i;
    }

    void showStep(int index) {
        mIndex = index;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction()
                .replace(R.id.fragment_container, createStep(mFlow[index]), String.valueOf(index));
        // The first step is kept off the back stack, so back from it leaves the activity.
        if (fm.findFragmentById(R.id.fragment_container) != null) transaction.addToBackStack(null);
        // Allowing state loss lets next() run from callbacks after the state was saved; a
        // re-created activity rebuilds the flow from the intent anyway.
        transaction.commitAllowingStateLoss();
        updateButtons();
    }

    /**
     * Moves past the current step. While a summary row is edited, only a step that depends on it
     * follows; otherwise the steps of the edit are popped and the summary shows again.
     */
    void next() {
        int index = nextIndex(mIndex);
        // mDetourDepth is the back-stack count when the summary was replaced, so the entry at that
        // position is the first one pushed for the edit. Popping it inclusively removes every edit
        // step and uncovers the summary: e.g. summary at depth 3, the start step becomes entry 3,
        // and after a time is chosen entry 3 and all above it go.
        if (mDetourDepth >= 0 && !continuesEdit(mFlow[index])) {
            FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack(fm.getBackStackEntryAt(mDetourDepth).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            showStep(index);
        }
    }

    private Fragment currentStep() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void onStepChanged() {
        Fragment f = currentStep();
        // After a pop the fragment on top may be any earlier step, so mIndex comes from its tag
        // instead of being counted.
        if (f != null && f.getTag() != null) mIndex = Integer.parseInt(f.getTag());
        // Reaching the summary ends any row edit.
        if (mFlow[mIndex] == STEP_SUMMARY) mDetourDepth = -1;
        updateButtons();
    }

    private void updateButtons() {
        boolean summary = mFlow[mIndex] == STEP_SUMMARY;
        // The edit and next buttons never show together; a read-only summary shows only edit.
        mEditButton.setVisibility(summary && !mSummaryEditable ? View.VISIBLE : View.GONE);
        mNextButton.setVisibility(summary && !mSummaryEditable ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back walks back through the steps and leaves the activity only from the first one.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    // ----- shared data

    @Override
    public Object getDataFor(int key) {
        return mData.get(key);
    }

    @Override
    public void setDataFor(int key, Object value) {
        mData.put(key, value);
    }

    /** Used by the lighting controller's colour rows (ColorDelegate). */
    public void setColorForLightingControl(int key, ILColor color) {
        mData.put(key, color);
    }

    /** The lighting controller gives brightness as 0..1; it is kept as a percentage. */
    public void setBrightnessForLightingControl(int key, float brightness) {
        // e.g. 0.456 from the controller is stored as 46.
        mData.put(key, Math.round(brightness * 100));
    }

    @SuppressWarnings("unchecked")
    List<Device> devices() {
        return (List<Device>) mData.get(KEY_DEVICES);
    }

    @SuppressWarnings("unchecked")
    ArrayList<Integer> days() {
        return (ArrayList<Integer>) mData.get(KEY_DAYS);
    }

    int brightness() {
        return (Integer) mData.get(KEY_BRIGHTNESS);
    }

    String title(int res) {
        return res == 0 ? "" : getString(res);
    }

    // ----- listeners of the step fragments

    @Override
    public VelnovexWrapper getCurrentWrapper() {
        // The lighting controller only edits this screen's values, no light of its own.
        return null;
    }

    @Override
    public void onIntroductionScreenNextButton() {
        next();
    }

    @Override
    public void setNextButtonText(int resId) {
        // While editing, the create label reads save instead; other labels pass through.
        mNextButton.setText(mEditing && resId == R.string.button_create ? R.string.button_save : resId);
    }

    public void hideTitlebar() {
        mTitleBar.setVisibility(View.GONE);
    }

    public void showTitlebar() {
        mTitleBar.setVisibility(View.VISIBLE);
    }

    public void setBackgroundResource(int resId) {
        mRoot.setBackgroundResource(resId);
    }

    public void restoreBackgroundResource() {
        mRoot.setBackground(mBackground);
    }

    @Override
    public void onIlumisSelected(List<Device> devices, List<Group> groups) {
        // Copied into a new list, so later changes to the fragment's list do not reach mData.
        mData.put(KEY_DEVICES, new ArrayList<>(devices));
        next();
    }

    @Override
    public void onTimeSelected(int reqCode, long timeInMillis, boolean bypassReScheduleConfirmation, boolean recurAllDays) {
        // Any request code other than REQ_START is stored as the end time.
        mData.put(reqCode == REQ_START ? KEY_START : KEY_END, timeInMillis);
        next();
    }

    @Override
    public boolean isEditing() {
        return mEditing;
    }

    @Override
    public byte[] getMacAddressForOldFirmwareBulb() {
        // Checks the chosen devices in list order and returns the MAC of the first whose firmware
        // number is below 394, or null.
        for (Device device : devices()) {
            if (device.getCurrentFirmwareNumber() < 394) return device.getMacAddress();
        }
        return null;
    }

    @Override
    public void onDaysSelected(ArrayList<Integer> days) {
        // Sorted in place, so the summary lists the days in week order.
        Collections.sort(days);
        mData.put(KEY_DAYS, days);
        next();
    }

    // ----- summary

    SummaryItem row(int id, int title, String value) {
        // A null value shows as an empty row value.
        return new SummaryItem(id, title(title), value == null ? "" : value);
    }

    String time(long millis) {
        return DateFormat.getTimeFormat(this).format(new Date(millis));
    }

    /** The rows every schedule shows first: the devices, then the given rows, then the days. */
    ArrayList<SummaryItem> summaryRows(SummaryItem... rows) {
        ArrayList<SummaryItem> items = new ArrayList<>();
        int count = devices().size();
        items.add(row(KEY_DEVICES, mAppliedToTitle, getResources().getQuantityString(R.plurals.device_str, count, count)));
        Collections.addAll(items, rows);
        // The array is indexed by Calendar's day numbers, Sunday 1 to Saturday 7, matching the
        // stored days; e.g. days 2 and 4 read "Mon, Wed" in an English locale.
        String[] names = new DateFormatSymbols().getShortWeekdays();
        StringBuilder days = new StringBuilder();
        for (int day : days()) days.append(days.length() > 0 ? ", " : "").append(names[day]);
        items.add(row(KEY_DAYS, mDaysTitle, days.toString()));
        return items;
    }

    @Override
    public void replacingSummaryFragment() {
        // Records the back-stack depth before the row's step is pushed, which next() later pops
        // back to.
        mDetourDepth = getSupportFragmentManager().getBackStackEntryCount();
    }

    @Override
    public void takeActionOnSummaryItem(int id, Object object) {
        // e.g. the end row maps to STEP_END; if mFlow has no such step, indexOf gives -1 and the
        // edit is cancelled.
        int index = indexOf(stepForRow(id));
        if (index >= 0) {
            showStep(index);
        } else {
            mDetourDepth = -1;
        }
    }

    @Override
    public ScheduleItem getScheduleItem() {
        return mSchedule;
    }

    @Override
    public boolean isPastTimeCalenderSchedule(ScheduleItem scheduleItem) {
        // A calendar schedule counts as past only with an end date set above 0 that lies before
        // now; a daily schedule never does.
        return !scheduleItem.isDailySchedule() && scheduleItem.getEndDateInMillis() > 0
                && scheduleItem.getEndDateInMillis() < System.currentTimeMillis();
    }

    @Override
    public void createSchedule() {
        boolean isNew = mSchedule == null;
        final ScheduleItem item = isNew ? ScheduleItem.newScheduleItem() : mSchedule;
        int daysOfWeek = 0;
        // Days 1 to 7 become bits 0 to 6; e.g. days 2 and 4 give 0b1010, which is 10.
        for (int day : days()) daysOfWeek |= 1 << (day - 1);
        item.setDaysOfWeek(daysOfWeek);
        fillSchedule(item);
        // Offsets are read with the current index mapping only when the platform is set.
        item.setPlatform("android");
        // Only a new schedule gets the devices, flags, a fresh upper-case random UID and IDs; an
        // edited one keeps its own.
        if (isNew) {
            item.addBulbsArray(devices());
            if (mNetwork) item.setIsNetworkSchedule();
            if (mVirtualGroupId != 0) item.setIsVirtualGroupSchedule(mVirtualGroupId);
            item.setRandomUid(UUID.randomUUID().toString().toUpperCase());
            item.assignIds();
        }
        // Year range as the reapply path sets it: 255 (every year) where the devices support it.
        int rangeType = item.isAstroSchedule() ? 1 : item.isStreetLightSchedule() ? 5 : item.isSmartPlugSchedule() ? 2
                : item.isAcPwmSchedule() ? 6 : item.type == 5 ? 4 : 3;
        item.setCalenderRange(VelnovexUtils.isYearRangeSupported(rangeType, item.bulbs()) ? 255 : 0);
        // Marked as a gateway schedule whenever the transport in use is not BLE.
        item.setIsGatewaySchedule(!SocketManager.sharedManager().shouldUseBle());
        if (isNew) {
            // A new schedule is added to the configuration and each device gets a behaviour tying
            // it to the schedule's action, schedule and pattern IDs; an edited one is already
            // there, so it is only saved.
            ConfigurationManager.sharedInstance().configuration.addScheduleItem(item, false);
            for (Device device : item.bulbs()) {
                DeviceBehavior behavior = new DeviceBehavior(item);
                behavior.scheduleItemUID = item.getRandomUid();
                // A device without a UID is linked by its numeric ID as text.
                behavior.deviceUID = device.getUID() != null ? device.getUID() : String.valueOf(device.getDeviceID());
                behavior.actionIdxs.addAll(item.actionIds);
                behavior.scheduleIdxs.addAll(item.scheduleIds);
                behavior.patternIdxs.add(item.patternId);
                device.addDeviceBehavior(behavior);
            }
        } else {
            ConfigurationManager.sharedInstance().saveLocalConfiguration();
        }
        // The BLE path waits between its retries, so it must not run on the main thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                BulbManager.sharedInstance().applySchedule(item);
            } catch (Exception e) {
                Log.e(TAG, "Writing schedule " + item.getRandomUid() + " failed: " + e);
            }
        });
        setResult(Activity.RESULT_OK);
        finish();
    }

    // ----- BaseActivity

    @Override
    void onBluetoothEnabled() {
    }

    @Override
    void onConfigurationUpdated() {
    }

    @Override
    void onStatesUpdated() {
    }

    // ----- launching

    /**
     * Starts cls for a result from a fragment or an activity; extras are name/value pairs
     * (Boolean, Integer, Long, String, String[], Uri, ArrayList of Integer, ILColor as its four channels).
     */
    @SuppressWarnings("unchecked")
    static void launch(Object from, Class<?> cls, int requestCode, Object... extras) {
        // from must be a Fragment or an Activity; anything else fails the cast below.
        Fragment fragment = from instanceof Fragment ? (Fragment) from : null;
        Intent intent = new Intent(fragment != null ? fragment.getContext() : (Activity) from, cls);
        // Extras alternate name and value, so an odd count throws on extras[i + 1]; a value of any
        // type not listed is left out of the intent.
        for (int i = 0; i < extras.length; i += 2) {
            String name = (String) extras[i];
            Object value = extras[i + 1];
            // Boxed values are unboxed so the primitive overloads of putExtra are chosen.
            if (value instanceof Boolean) intent.putExtra(name, (boolean) value);
            else if (value instanceof Integer) intent.putExtra(name, (int) value);
            else if (value instanceof Long) intent.putExtra(name, (long) value);
            else if (value instanceof String) intent.putExtra(name, (String) value);
            else if (value instanceof String[]) intent.putExtra(name, (String[]) value);
            else if (value instanceof Uri) intent.putExtra(name, (Uri) value);
            else if (value instanceof ArrayList) intent.putIntegerArrayListExtra(name, (ArrayList<Integer>) value);
            else if (value instanceof ILColor) {
                ILColor color = (ILColor) value;
                // The colour travels as a float array of red, green, blue and white under the
                // given name.
                intent.putExtra(name, new float[]{color.red, color.green, color.blue, color.white});
            }
        }
        // Starting from the fragment sends the result to the fragment's onActivityResult rather
        // than only to its activity's.
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            ((Activity) from).startActivityForResult(intent, requestCode);
        }
    }
}
