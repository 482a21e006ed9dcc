/*
 * Lists the groups that the device being set up can join, lets the user create a new group, and
 * pairs that device with the chosen group. The device comes from
 * SearchNewVelnovexGroupsAdapter.getCurrentBulb(), and getGroups filters the configuration's
 * non-deleted groups by that device's type to fill the adapter. A new group is saved through
 * ConfigurationManager, or kept only locally when reachability is not ready, and the list is then
 * rebuilt around it. The done button leads to pairBulb, where a shared "processed" flag lets only
 * the first of success, failure or a ten-second timeout run; the handler from onCreate drives the
 * delays and onDestroy clears it.
 */
package com.velnovex.experiences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.activities.BaseActivity;
import com.velnovex.adapters.SearchNewVelnovexGroupsAdapter;
import com.velnovex.adapters.SelectGroupsAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.CustomEffectColor;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILColor;
import com.velnovex.data.reachability.ReachabilityManager;
import com.velnovex.data.serviceagents.ServiceAgentCallback;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.AssociationUtils;
import com.velnovex.utils.FontUtil;
import com.velnovex.utils.VerticalSpaceItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectNewVelnovexGroupFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = SelectNewVelnovexGroupFragment.class.getSimpleName();
    /**
     * Created in onCreate and used for the pairing timeout, the delayed finish after pairing and
     * the stepped BLE color sends; onDestroy removes everything queued on it.
     */
    private Handler mHandler;
    /**
     * Set only when the host context implements OnSelectGroupListener; it is told the group ID and
     * the pairing outcome after popBackStack has been requested.
     */
    private OnSelectGroupListener mListener;
    private SelectGroupsAdapter mAdapter;
    private RecyclerView groupsRecyclerView;

    public static SelectNewVelnovexGroupFragment newInstance() {
        return new SelectNewVelnovexGroupFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof OnSelectGroupListener)
            mListener = (OnSelectGroupListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_select_group_dialog, container, false);
        FontUtil.overrideFonts(inflater.getContext(),view);
        ImageView addGroupImage = view.findViewById(R.id.img_add_group);
        Button btnDone = view.findViewById(R.id.done_button);
        btnDone.setText(R.string.add);
        btnDone.setOnClickListener(this);

        view.findViewById(R.id.titlebar).setVisibility(View.VISIBLE);

        TextView tvTitle = view.findViewById(R.id.title_textview);
        tvTitle.setText(R.string.select_group);

        View backNav = view.findViewById(R.id.up_button);
        backNav.setOnClickListener(this);


        addGroupImage.setVisibility(View.VISIBLE);
        addGroupImage.setOnClickListener(this);

        groupsRecyclerView = view.findViewById(R.id.groups_recyclerview);
        groupsRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        VerticalSpaceItemDecoration verticalSpaceItemDecoration = new VerticalSpaceItemDecoration(
                groupsRecyclerView.getResources().getDimensionPixelSize(R.dimen.general_margin_extra_small));
        groupsRecyclerView.addItemDecoration(verticalSpaceItemDecoration);
        groupsRecyclerView.setHasFixedSize(true);
        // Built from the filtered list; addGroup later calls prepareGroupList with a fresh
        // filtered list and the new group's index, and nextEvent reads the chosen group from it.
        mAdapter = new SelectGroupsAdapter(getGroups());
        groupsRecyclerView.setAdapter(mAdapter);

        return view;
    }

    /**
     * Gateway groups are never listed. An astronomical timer, smart plug, street light or AC PWM
     * device may join a group of its own kind, an empty group, or a BLE-remote-only group. A BLE
     * remote may join any non-gateway group, and every other device may join any group that is
     * none of those four kinds. The branches are tested in that order, so the first matching
     * device type decides. Example: for a smart plug, a smart plug group and an empty group are
     * listed, but an ordinary light group that already holds devices is not.
     */
    private List<Group> getGroups() {
        List<Group> groups = new ArrayList<>();
        for (Group group : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
            if(!group.isGateway()) {
                if (SearchNewVelnovexGroupsAdapter.getCurrentBulb().isAstronomicalTimer()) {
                    if (group.isAstroTimer() || group.devices.size() == 0 || group.isBleRemoteOnlyGroup()) {
                        groups.add(group);
                    }
                } else if (SearchNewVelnovexGroupsAdapter.getCurrentBulb().isSmartPlug()) {
                    if (group.isSmartPlug() || group.devices.size() == 0 || group.isBleRemoteOnlyGroup()) {
                        groups.add(group);
                    }
                } else if (SearchNewVelnovexGroupsAdapter.getCurrentBulb().isMeshtekStreetLight()) {
                    if (group.isMeshtekStreetLight() || group.devices.size() == 0 || group.isBleRemoteOnlyGroup()) {
                        groups.add(group);
                    }
                } else if (SearchNewVelnovexGroupsAdapter.getCurrentBulb().isAcPwm()) {
                    if (group.isAcPwm() || group.devices.size() == 0 || group.isBleRemoteOnlyGroup()) {
                        groups.add(group);
                    }
                } else if (SearchNewVelnovexGroupsAdapter.getCurrentBulb().isBleRemote()) {
                    groups.add(group);
                } else {
                    if (!group.isSmartPlug() && !group.isAstroTimer() && !group.isMeshtekStreetLight() && !group.isAcPwm())
                        groups.add(group);
                }
            }
        }
        return groups;
    }

    @Override
    public void onClick(View view) {
        // Back navigation, the plus icon and the done button all come here because onCreateView
        // registers this fragment as their listener.
        switch (view.getId()) {
            case R.id.up_button:
                getActivity().onBackPressed();
                break;

            case R.id.img_add_group:
                showAddGroupPopup();
                break;

            case R.id.done_button:
                nextEvent();
                break;
        }
    }

    /**
     * The positive button passes the name field to addGroup. As with any AlertDialog button, the
     * dialog closes after the click, so an empty name only shows a toast and the user has to open
     * the dialog again.
     */
    private void showAddGroupPopup(){
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.VelnovexLightDialog);
        final View dialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_add_new_group, null);
        dialogBuilder.setView(dialogLayout);
        final EditText etGroupName = dialogLayout.findViewById(R.id.et_group_name);
        dialogBuilder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addGroup(etGroupName,dialog);
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        dialogBuilder.show();
    }

    private void addGroup(EditText etGroupName, DialogInterface dialog){
        // Whitespace-only names count as empty.
        if(TextUtils.isEmpty(etGroupName.getText().toString().trim())){
            Toast.makeText(getContext(), R.string.error_group_name_cannot_be_empty,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The clash check uses the trimmed name, but suffixes are appended to the raw text, and
        // the first free " (n)" is written back into the field, which every later read uses.
        // Example: if "Kitchen" and "Kitchen (1)" both exist, entering "Kitchen" yields "Kitchen
        // (2)".
        if (groupNameAlreadyExist(etGroupName.getText().toString().trim())) {
            for (int number = 1; number < Integer.MAX_VALUE; number++) {
                String groupName = etGroupName.getText().toString() + " (" + number + ")";
                if (!groupNameAlreadyExist(groupName)) {
                    etGroupName.setText(groupName);
                    break;
                }
            }
        }
        // The progress dialog shown here is hidden again in the offline branch and in both
        // createGroup callbacks.
        dialog.dismiss();
        showProgress();

        // The new group gets the default location from AssociationUtils, that location's color,
        // full brightness of 1.0, and the current configuration's IDs and object manager, with its
        // name also used as its description.
        Group etGroup = Group.newGroup();
        etGroup.setName(etGroupName.getText().toString());
        etGroup.setLocation(AssociationUtils.getDefaultLocationAsOther());
        etGroup.setDescript(etGroupName.getText().toString());
        etGroup.setDefaultColor(AssociationUtils.getColorForLocation(etGroup.getLocation()));
        etGroup.setDefaultBrightness(1.0f);

        Configuration configuration = ConfigurationManager.sharedInstance().configuration;

        etGroup.setConfigurationObjectID(configuration.getObjectID());
        etGroup.setConfigurationUID(configuration.getUID());
        etGroup.setObjectManager(configuration.getObjectManager());
        etGroup.calculateDisplayOrder(false);
        // Added to configuration.groups before either branch runs; onFailure takes it back out,
        // and the offline branch swaps it for a configuration.addGroup call.
        configuration.groups.add(etGroup);
        final Group group  = etGroup;

        // Offline path: the group is kept locally and no server call is made. Its index in the
        // filtered list is found by group ID, falling back to 0 if no ID matches.
        if (!ReachabilityManager.sharedInstance().isReady()) {
            hideProgress();
            List<Group> groups = getGroups();
            int newGroupPosition = 0;
            for (int i = 0; i < groups.size(); i++) {
                if (group.getGroupID() == groups.get(i).getGroupID()) {
                    newGroupPosition = i;
                    break;
                }
            }
            // The group is taken out of the raw list and handed to configuration.addGroup instead;
            // the index was computed before this swap, from the same list that goes to the
            // adapter.
            configuration.groups.remove(group);
            configuration.addGroup(group);
            addNewlyCreatedGroup(group);
            mAdapter.prepareGroupList(groups, newGroupPosition);
            return;
        }
        // Online path: the group is created through ConfigurationManager, and the list is
        // refreshed only once that succeeds.
        group.isNew = false;
        ConfigurationManager.sharedInstance().createGroup(group, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                hideProgress();
                Toast.makeText(getContext(), R.string.msg_group_created,
                        Toast.LENGTH_SHORT).show();
                // The rebuild is posted to the RecyclerView so that it runs on the main thread,
                // whatever thread delivered the callback. It repeats the offline index search and
                // ID record but leaves the group in configuration.groups.
                groupsRecyclerView.post(() -> {
                                List<Group> groups = getGroups();
                                int newGroupPosition = 0;
                                for (int i = 0; i < groups.size(); i++) {
                                    if (group.getGroupID() == groups.get(i).getGroupID()) {
                                        newGroupPosition = i;
                                        break;
                                    }
                                }
                                addNewlyCreatedGroup(group);
                                mAdapter.prepareGroupList(groups, newGroupPosition);
                            }
                        );
            }

            @Override
            public void onFailure(Exception ex) {
                hideProgress();
                // Undoes the early add, so a failed creation leaves no local group behind.
                configuration.groups.remove(group);
                super.onFailure(ex);
                Toast.makeText(getContext(), "Unable to Create Group",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Static, so IDs accumulate across instances of this fragment for the life of the process; the
     * list is created on first use, and both the offline and online paths add to it.
     */
    private static ArrayList<Integer> newlyCreatedGroupIds;

    private void addNewlyCreatedGroup(Group group) {
        if (newlyCreatedGroupIds == null) {
            newlyCreatedGroupIds = new ArrayList<>();
        }
        newlyCreatedGroupIds.add(group.getGroupID());
    }

    /**
     * Exact, case-sensitive match against non-deleted group names, so a deleted group's name can
     * be reused.
     */
    private boolean groupNameAlreadyExist(String groupName) {
        for (Group group : ConfigurationManager.sharedInstance().configuration.nonDeletedGroups()) {
            if (groupName.equals(group.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null selection from the adapter means nothing is chosen; otherwise the current device from
     * SearchNewVelnovexGroupsAdapter is paired with the selected group.
     */
    public void nextEvent(){
        if(mAdapter.getSelectedGroups() != null) {
            pairBulb(SearchNewVelnovexGroupsAdapter.getCurrentBulb(), mAdapter.getSelectedGroups());
        }else{
            Toast.makeText(getActivity(), "Please Select Group", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any exception is swallowed, such as a null activity after detaching or a host that is not a
     * BaseActivity, so the call does nothing instead of crashing.
     */
    private void hideProgress(){
        try{
            ((BaseActivity)getActivity()).hideProgressDialog();
        }catch (Exception ignore){}
    }

    /**
     * Same guard as hideProgress.
     */
    private void showProgress(){
        try{
            ((BaseActivity)getActivity()).showProgressDialog();
        }catch (Exception ignore){}
    }

    /**
     * Pairs the device with the group through BulbManager and waits at most ten seconds for an
     * outcome. The single-entry map is a mutable flag shared by the anonymous callback and the
     * timeout runnable. Whichever of onSuccess, onFailure or the timeout arrives first sets it,
     * and later arrivals are logged and ignored.
     */
    public void pairBulb(final Device device, final Group group) {
        Log.i(TAG, "Pairing bulb: " + VelnovexSDK.bytesToString(device.getMacAddress()) + " to group " + group.getName());

        showProgress();

        final ServiceAgentCallback callback;
        final Map<String, Boolean> callbackReceivedAlready = new HashMap<>();
        callbackReceivedAlready.put("processed", false);
        callback = new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {

                Log.i(TAG, "Bulb " + VelnovexSDK.bytesToString(device.getMacAddress()) + " assigned to group " + group.getGroupID() + ", " + group.getName() + " successfully.");
                // A success that arrives after the fragment is detached returns before the flag is
                // set.
                if (isDetached()) return;

                if (callbackReceivedAlready.get("processed")) {
                    Log.w(TAG, "Callback was already processed for " + VelnovexSDK.bytesToString(device.getMacAddress()) + " ignoring this..");
                    return;
                }
                callbackReceivedAlready.put("processed", true);
                // The device and group updates are posted through the RecyclerView so they run on
                // the main thread.
                groupsRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        String name = device.getName();
                        device.setName(name);

                        // Before joining the group, a street light gets bootloader version 1 and a
                        // single-channel strip gets a length of 100.
                        if (device.isMeshtekStreetLight()) {
                            device.setBootloaderVersion(1);
                        }
                        if (device.isSingleChannelStrip()) {
                            device.setStripLength(100);
                        }
                        // Group default colors are overwritten by type only after the device is
                        // added; other group kinds keep their current default.
                        group.addDevice(device);
                        if (group.isSmartPlug()) {
                            group.setDefaultColor(ILColor.getSmartPlugOnColor());
                        } else if (group.isAstroTimer()) {
                            group.setDefaultColor(ILColor.getAstroOnColor());
                        } else if (group.isMeshtekStreetLight()) {
                            group.setDefaultColor(ILColor.getStreetLightOnColor());
                        } else if (group.isAcPwm()) {
                            group.setDefaultColor(ILColor.getAcPwmOnColor());
                        }

                        /* refreshing the in-memory list of devices from the info available from VelnovexSDK */
                        final int currentFirmwareNumber = VelnovexSDK.sharedManager().getFirmwareVersionIfAvailable(device.getMacAddress());
                        // A value of -1 from the SDK means no firmware version is known, so the
                        // device keeps its stored number.
                        if (-1 != currentFirmwareNumber) {
                            device.setCurrentFirmwareNumber(currentFirmwareNumber);
                        }

                        // 500 ms is the normal wait before leaving the screen; the custom color
                        // upload below raises it to 5000 ms.
                        long delay = 500L;
                        if (device.isStrip()) {
                            // A strip takes the group's default color unless that color is full
                            // off, and the group's brightness unless it is 0; a non-strip device
                            // goes through BulbManager.setGroupDefaultColor instead.
                            if (!group.getDefaultColor().isEqualToColor(ILColor.getFullOffColor())) {
                                device.setDefaultColor(group.getDefaultColor());
                            }
                            if (group.getDefaultBrightness() != 0) {
                                device.setDefaultBrightness(group.getDefaultBrightness());
                            }
                            if (BulbManager.sharedInstance().isNewStripEffectWithCustomColorFormatSupported(device)) {
                                List<CustomEffectColor> customEffectColors = ConfigurationManager.sharedInstance()
                                        .configuration
                                        .customEffectColors;
                                if (customEffectColors != null && customEffectColors.size() > 0) {
                                    List<VelnovexSDK.StripRGBColor> stripRGBColorList = new ArrayList<>();
                                    // Twelve slots are read, display orders 52 through 63. A
                                    // missing slot becomes black (0,0,0), so the list always holds
                                    // 12 entries and splits into six for stage1 and six for
                                    // stage2.
                                    for (int i = 52; i < 64; i++) {
                                        CustomEffectColor effectColor = ConfigurationManager.sharedInstance()
                                                .configuration.customEffectColorByDisplayOrder(i);
                                        if (effectColor != null) {
                                            stripRGBColorList.add(new VelnovexSDK.StripRGBColor(effectColor.getColor()));
                                        } else {
                                            stripRGBColorList.add(new VelnovexSDK.StripRGBColor(0, 0, 0));
                                        }
                                    }
                                    List<VelnovexSDK.StripRGBColor> stage1 = stripRGBColorList.subList(0, 6);
                                    List<VelnovexSDK.StripRGBColor> stage2 = stripRGBColorList.subList(6, stripRGBColorList.size());
                                    // The four sends go out at 0, 1, 2 and 3 seconds, with an
                                    // empty fifth step at 4 seconds, so the 5000 ms delay lets all
                                    // of them go before the screen closes.
                                    delay = 5000L;
                                    sendCustomColorCommandForBle(stage1, stage2, 1);
                                }
                            }
                        } else {
                            BulbManager.sharedInstance().setGroupDefaultColor(group, device);
                        }
                        // Whichever branch ran, the device ends at full brightness with the
                        // group's default color, which may just have been changed above.
                        device.setBrightness(1.0f);
                        device.setColor(group.getDefaultColor());
                        // After the delay, progress hides, this fragment pops itself, and the
                        // listener is told that pairing succeeded. If the fragment is destroyed
                        // first, onDestroy clears mHandler and this never runs.
                        mHandler.postDelayed(() -> {
                            hideProgress();
                            getActivity().getSupportFragmentManager().popBackStack();
                            mListener.onPaired(group.getGroupID(), true);
                        },delay);
                    }

                    // Sends the first color set twice, then the second set twice, one second apart
                    private void sendCustomColorCommandForBle(List<VelnovexSDK.StripRGBColor> stage1,
                                                              List<VelnovexSDK.StripRGBColor> stage2,
                                                              int step) {
                        // Trace: steps 1 and 2 send stage1 with 0, and steps 3 and 4 send stage2
                        // with 1. Step 5 sends nothing and schedules no further step, which ends
                        // the chain.
                        if (step < 3) {
                            BulbManager.sharedInstance().addCustomColorForEffectViaBle(65535,
                                    0, stage1);
                        } else if (step < 5) {
                            BulbManager.sharedInstance().addCustomColorForEffectViaBle(65535,
                                    1, stage2);
                        }
                        if (step != 5) {
                            mHandler.postDelayed(() -> sendCustomColorCommandForBle(stage1, stage2, step + 1), 1000L);
                        }
                    }

                });

            }

            @Override
            public void onFailure(Exception ex) {
                // The timeout also arrives here, through the exception built in the runnable
                // below. The isAdded check drops failures once the fragment is no longer added.
                Log.e("SearchNewVelnovexFragment", "pairing failed for this -->> ", ex);

                if (!isAdded()) return;

                Log.i(TAG, "Bulb " + VelnovexSDK.bytesToString(device.getMacAddress()) + " failed to assign to group " + group.getName());

                if (callbackReceivedAlready.get("processed")) {
                    Log.w(TAG, "Callback was already processed for " + VelnovexSDK.bytesToString(device.getMacAddress()) + " ignoring this..", ex);
                    return;
                }
                callbackReceivedAlready.put("processed", true);

                // On the first failure, progress hides, the fragment pops itself, and the listener
                // gets false with the group's ID.
                hideProgress();
                getActivity().getSupportFragmentManager().popBackStack();
                mListener.onPaired(group.getGroupID(), false);
            }
        };

        // Timeout: after 10000 ms, if no outcome has set the flag, a failure is forced through the
        // same callback, so the screen still closes if BulbManager never answers.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callbackReceivedAlready.get("processed")) return;
                callback.onFailure(new Exception("Pairing for bulb " + VelnovexSDK.bytesToString(device.getMacAddress()) + " timed out!"));
            }
        }, 10000);
        Log.d("SearchNewVelnovexFragment", "before pairing callback -->> "+ callback);
        Log.d("SearchNewVelnovexFragment", "before pairing bulb -->> "+ device);
        Log.d("SearchNewVelnovexFragment", "before pairing group -->> "+ group);
        // The timeout is scheduled before pairing starts, so it also covers a callback that never
        // arrives.
        BulbManager.sharedInstance().pairBulb(device, group, callback);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHandler != null) {
            // Passing null removes every runnable queued on this handler: the pairing timeout, the
            // delayed finish and any pending BLE color steps.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Host callback: paired is true only from the success path, and false from a failure or a
     * timeout.
     */
    public interface OnSelectGroupListener {
        void onPaired(int groupId, boolean paired);
    }

}
