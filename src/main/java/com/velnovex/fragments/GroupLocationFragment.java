/*
 * Presents a fixed list of room locations in a RecyclerView so the user can tag a group, then
 * writes the chosen location's name and color onto the group held in the shared
 * ConfigurationManager configuration. The group id arrives through the arguments bundle and is
 * read in onCreate before the view is built. The host activity must implement
 * GroupLocationInteractionListener. The host decides which buttons appear, whether the location
 * color also goes through BulbManager, and where to go after saving. The pick is not tracked
 * through item clicks but read back from the adapter when the next button is pressed.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import co.velnovex.logger.Log;

import com.velnovex.activities.SearchNewVelnovexActivity;
import com.velnovex.adapters.GroupLocationAdapter;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.BulbManager;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.Group;
import com.velnovex.models.VelnovexLocation;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.utils.AssociationUtils;
import com.velnovex.utils.FontUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Fragment} subclass in charge of displaying all possible locations
 */
public class GroupLocationFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "GroupLocationFragment";

    /**
     * Created anew in each onCreateView. It holds the list and the user's current pick, which
     * saveLocation reads back.
     */
    private GroupLocationAdapter mGroupLocationAdapter;
    /**
     * Host activity cast in attachListener and cleared in onDetach, so it is null before attach
     * and after detach. When it is null, onCreateView leaves both buttons visible with their
     * layout labels.
     */
    private GroupLocationInteractionListener mListener;
    private RecyclerView mRvGroups;
    private Button mSkipButton;
    private Button mNextButton;
    /**
     * Id of the group being edited. It stays 0 if no arguments were set, and is used both to look
     * the group up and to tell the host which group to move on from.
     */
    private int mgroupId;

    public GroupLocationFragment() {
        // Required empty public constructor
    }
    /**
     * Bundle key shared by newInstance and onCreate. Both must use the same key, or getInt quietly
     * falls back to 0.
     */
    private static final String ARGS_ID = "ARGS_ID";
    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @param groupId The GroupID which we want the GroupLocation to show
     * @return A new instance of fragment GroupLocationFragment.
     */
    public static GroupLocationFragment newInstance(int groupId) {
        // Passing the id through arguments rather than a field lets the platform restore it when
        // it recreates the fragment from saved state.
        GroupLocationFragment fragment = new GroupLocationFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_ID, groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mgroupId = args.getInt(ARGS_ID);
        }
    }

    /**
     * Build the list of hardcoded locations but using actual data to be used on the Adapter
     */
    private List<VelnovexLocation> buildGroupLocationList() {

        // Ids run 0 to 6, then 8, 9 and 7: Hallway and Outdoor come before Other in the list even
        // though Other has the lower id, so list position and location id must not be treated as
        // the same.
        List<VelnovexLocation> locationList = new ArrayList<>();
        VelnovexLocation velnovexLocation;

        velnovexLocation = new VelnovexLocation();
        velnovexLocation.setVelnovexLocationid(0);
        velnovexLocation.setVelnovexLocationDesc("Bedroom");
        velnovexLocation.setResBackgroundId(R.drawable.bg_bedroom);
        velnovexLocation.setResIconId(R.drawable.ic_location_bedroom);
        // The same literal is passed as the description and as the color lookup key, so renaming
        // an entry means changing both strings.
        velnovexLocation.setColor(AssociationUtils.getColorForLocation("Bedroom"));
        locationList.add(velnovexLocation);

        velnovexLocation = new VelnovexLocation();
        velnovexLocation.setVelnovexLocationid(1);
        velnovexLocation.setVelnovexLocationDesc("Living Room");
        velnovexLocation.setResBackgroundId(R.drawable.bg_living_room);
        velnovexLocation.setResIconId(R.drawable.ic_location_living_room);
        velnovexLocation.setColor(AssociationUtils.getColorForLocation("Living Room"));
        locationList.add(velnovexLocation);

        velnovexLocation = new VelnovexLocation();
        velnovexLocation.setVelnovexLocationid(2);
        velnovexLocation.setVelnovexLocationDesc("Kitchen");
        velnovexLocation.setResBackgroundId(R.drawable.bg_kitchen);
        velnovexLocation.setResIconId(R.drawable.ic_location_kitchen);
        velnovexLocation.setColor(AssociationUtils.getColorForLocation("Kitchen"));
        locationList.add(velnovexLocation);

        velnovexLocation = new VelnovexLocation();
        velnovexLocation.setVelnovexLocationid(3);
        velnovexLocation.setVelnovexLocationDesc("Dining Room");
        velnovexLocation.setResBackgroundId(R.drawable.bg_dining_room);
        velnovexLocation.setResIconId(R.drawable.ic_location_dining_room);
        velnovexLocation.setColor(AssociationUtils.getColorForLocation("Dining Room"));
        locationList.add(velnovexLocation);

        velnovexLocation = new VelnovexLocation();
        velnovexLocation.setVelnovexLocationid(4);
        velnovexLocation.setVelnovexLocationDesc("Bathroom");
        velnovexLocation.setResBackgroundId(R.drawable.bg_bathroom);
        velnovexLocation.setResIconId(R.drawable.ic_location_bathroom);
        velnovexLocation.setColor(AssociationUtils.getColorForLocation("Bathroom"));
        locationList.add(velnovexLocation);

        velnovexLocation = new VelnovexLocation();
        velnovexLocation.setVelnovexLocationid(5);
        velnovexLocation.setVelnovexLocationDesc("Media Room");
        velnovexLocation.setResBackgroundId(R.drawable.bg_media_room);
        velnovexLocation.setResIconId(R.drawable.ic_location_media_room);
        velnovexLocation.setColor(AssociationUtils.getColorForLocation("Media Room"));
        locationList.add(velnovexLocation);

        velnovexLocation = new VelnovexLocation();
        velnovexLocation.setVelnovexLocationid(6);
        velnovexLocation.setVelnovexLocationDesc("Study");
        velnovexLocation.setResBackgroundId(R.drawable.bg_study);
        velnovexLocation.setResIconId(R.drawable.ic_location_study);
        velnovexLocation.setColor(AssociationUtils.getColorForLocation("Study"));
        locationList.add(velnovexLocation);

        velnovexLocation = new VelnovexLocation();
        velnovexLocation.setVelnovexLocationid(8);
        velnovexLocation.setVelnovexLocationDesc("Hallway");
        velnovexLocation.setResBackgroundId(R.drawable.bg_hallway);
        velnovexLocation.setResIconId(R.drawable.ic_location_hallway);
        velnovexLocation.setColor(AssociationUtils.getColorForLocation("Hallway"));
        locationList.add(velnovexLocation);

        velnovexLocation = new VelnovexLocation();
        velnovexLocation.setVelnovexLocationid(9);
        velnovexLocation.setVelnovexLocationDesc("Outdoor");
        velnovexLocation.setResBackgroundId(R.drawable.bg_outdoor);
        velnovexLocation.setResIconId(R.drawable.ic_location_outdoor);
        velnovexLocation.setColor(AssociationUtils.getColorForLocation("Outdoor"));
        locationList.add(velnovexLocation);

        velnovexLocation = new VelnovexLocation();
        velnovexLocation.setVelnovexLocationid(7);
        velnovexLocation.setVelnovexLocationDesc("Other");
        velnovexLocation.setResBackgroundId(R.drawable.bg_other);
        velnovexLocation.setResIconId(R.drawable.ic_location_other);
        velnovexLocation.setColor(AssociationUtils.getColorForLocation("Other"));
        locationList.add(velnovexLocation);

        return locationList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returning null leaves the fragment without a view, so none of the view fields below are
        // set in this path.
        if (ConfigurationManager.sharedInstance().configuration == null) {
            // something is wrong!!!
            Log.e(TAG, "ConfigurationManager.sharedInstance().configuration is null. This should not happen. Finishing activity");
            getActivity().finish();
            return null;
        }

        View viewFragment = inflater.inflate(R.layout.fragment_select_group_location, container, false);
        FontUtil.overrideFonts(inflater.getContext(), viewFragment);

        mRvGroups = (RecyclerView) viewFragment.findViewById(R.id.location_listview);

        // Text
        AppCompatTextView tvTextView = (AppCompatTextView) viewFragment.findViewById(R.id.title_textview);
        mNextButton = (Button) viewFragment.findViewById(R.id.next_button);
        mSkipButton = (Button) viewFragment.findViewById(R.id.skip_button);
        tvTextView.setText(R.string.velnovex_location_title);
        // Shrinks the inflated title to three quarters, for example 40px becomes 30px. Because the
        // view is freshly inflated each time, the scaling does not compound across recreations.
        tvTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvTextView.getTextSize() * 0.75f);

        // set up the RecyclerView
        mGroupLocationAdapter = new GroupLocationAdapter(getContext(),
                0, 0, buildGroupLocationList());
        mRvGroups.setAdapter(mGroupLocationAdapter);

        mNextButton.setOnClickListener(this);
        mSkipButton.setOnClickListener(this);
        // The root view is also a click target whose id matches no case in onClick. Taps on the
        // background are therefore consumed rather than reaching views behind the fragment.
        viewFragment.setOnClickListener(this);

        // Both buttons are forced visible first, so the listener branch below only has to hide or
        // relabel.
        mNextButton.setVisibility(View.VISIBLE);
        mSkipButton.setVisibility(View.VISIBLE);

        if (mListener != null) {
            // True swaps the skip button for the skip text view, whose click pops two back stack
            // entries instead of finishing the activity. False keeps both buttons and relabels
            // them save and cancel.
            if (mListener.showSkinAndNextButton()) {
                mSkipButton.setVisibility(View.GONE);

                TextView tvSkip = (TextView)viewFragment.findViewById(R.id.skip_textview);
                tvSkip.setVisibility(View.VISIBLE);
                tvSkip.setOnClickListener(this);
            } else {
                mNextButton.setText(R.string.button_save);
                mSkipButton.setText(R.string.button_cancel);
            }
        }

        // Must run after the adapter is created above, since it dereferences
        // mGroupLocationAdapter.
        registerClickCallBack();

        viewFragment.findViewById(R.id.up_button).setOnClickListener(this);

        return viewFragment;
    }

    /**
     * Registers the callback that will get the location selected by the user so we can use it
     * later.
     */
    private void registerClickCallBack() {
        mGroupLocationAdapter.setmOnItemClickListener(new GroupLocationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(VelnovexLocation location) {
                // NO-OP. we will get the location when the user presses the save button.
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        // androidx Fragment.onAttach(Context) also calls this deprecated overload when the host is
        // an activity, so attachListener can run twice. The second run just assigns the same
        // reference again.
        super.onAttach(activity);

        attachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        attachListener(context);
    }

    /**
     * Throws a RuntimeException when the host does not implement the interface, so later code can
     * assume the host provides the three callbacks.
     */
    private void attachListener(Context context) {
        if (context instanceof GroupLocationInteractionListener) {
            mListener = (GroupLocationInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement GroupLocationInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps a detached fragment from holding on to the old activity.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.up_button:
                // Acts like the system back key, leaving it to the activity whether to pop this
                // fragment or leave.
                getActivity().onBackPressed();
                break;

            case R.id.next_button:

                // Any exception from saving is printed and swallowed. If it happens before the
                // host callback, the user stays on this screen and the host is not told to move
                // on.
                try {
                    saveLocation();

                } catch (Throwable saveException) {
                    saveException.printStackTrace();
                }
                break;

            case R.id.skip_button:
                // Ends the whole activity, not just this fragment.
                getActivity().finish();
                break;

            case R.id.skip_textview:
                // Two entries are popped before the host, if it is a SearchNewVelnovexActivity,
                // moves on to the next device.
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();

                Activity activity = getActivity();
                if (activity instanceof SearchNewVelnovexActivity) {
                    SearchNewVelnovexActivity searchNewVelnovexActivity = (SearchNewVelnovexActivity) activity;
                    searchNewVelnovexActivity.disconnectAndChooseNextDevice();
                }

                break;
        }
    }

    /**
     * Reads the pick from the adapter. With no pick, the host is simply told to move on. With a
     * pick but no matching group, the method returns without telling the host, leaving the user
     * here. Otherwise the group gets the location name and color and is marked not new before the
     * host moves on.
     */
    private void saveLocation() {
        VelnovexLocation location = mGroupLocationAdapter.getLocation();
        if (location != null) {

            Group group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(mgroupId);
            if (group == null) {
                // we should not reach here, as it means adding group failed to add the group on the previous set.
                Log.w(TAG, "We should't reach here. Adding group must have failed as could not find group wih id " + mgroupId);
                return;
            } else {

                // Cleared only when a location is actually chosen; the no-pick path leaves the
                // flag as it was.
                group.isNew = false;
                group.setLocation(location.getVelnovexLocationDesc());
                group.setColor(location.getColor());

                // Only when the host asks does the location color also go through BulbManager as
                // the group's default color. Otherwise only the group record changes.
                if (mListener.overrideDefaultColor()) {
                    BulbManager.sharedInstance().setDefaultColor(location.getColor(), 1.0f, group);
                    // A null list is logged separately. An empty list logs a count of 0 and the
                    // loop makes no calls.
                    ArrayList<Device> deviceList = group.nonDeletedDevices();
                    if (deviceList != null) {
                        Log.w(TAG, deviceList.size() + " devices in group " + group.getName());

                        for (Device device : deviceList) {
                            Log.i(TAG, "Set color for device: " + VelnovexSDK.bytesToString(device.getMacAddress()));
                            BulbManager.sharedInstance().setColor(location.getColor(), 1.0f, group);
                        }
                    } else {
                        Log.w(TAG, "No devices in group " + group.getName());
                    }
                }

            }
            mListener.moveToNextFragmentFromLocationFragment(mgroupId);
        } else {
            mListener.moveToNextFragmentFromLocationFragment(mgroupId);
        }
    }

    /**
     * Callbacks the host activity must provide. moveToNextFragmentFromLocationFragment receives
     * the id this fragment was created with. showSkinAndNextButton picks the button layout in
     * onCreateView, and overrideDefaultColor gates the BulbManager calls in saveLocation.
     */
    public interface GroupLocationInteractionListener {
        void moveToNextFragmentFromLocationFragment(int groupId);

        boolean showSkinAndNextButton();

        boolean overrideDefaultColor();
    }
}
