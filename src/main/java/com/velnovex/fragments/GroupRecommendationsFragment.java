/*
 * Shows one group, found by the id from the arguments bundle in the shared ConfigurationManager
 * configuration. The group's name becomes the title, its location string picks a background
 * picture, and its default color tints a gradient over that picture. Buttons hand off to the host
 * activity: color and whites open further fragments for the same group, create pops three back
 * stack entries and asks the host to go on to the next device, and customize toggles a panel of
 * choices. onCreateView caches the group in a field, and onUpdateForeGround relies on that cache
 * to redraw the tint later.
 */
package com.velnovex.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import co.velnovex.logger.Log;

import com.velnovex.activities.SearchNewVelnovexActivity;
import com.velnovex.blueroots.R;
import com.velnovex.data.managers.ConfigurationManager;
import com.velnovex.data.models.Group;
import com.velnovex.utils.AssociationUtils;
import com.velnovex.utils.FontUtil;

/**
 * Shows the group whose id was given to newInstance. No host interface is required, but the color
 * and whites buttons expect a SearchNewVelnovexActivity.
 */
public class GroupRecommendationsFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = "GroupRecommendationsFragment";

    private ViewGroup mButtonLayout;
    private Button mCustomize;
    /**
     * Starts true, meaning the next customize tap reveals the button panel. onClick flips it after
     * every tap.
     */
    private boolean mIsCustomize = true;
    private ImageView mRecommendationBackground;
    /**
     * Set in onCreateView and read again by onUpdateForeGround. That method must only be called
     * after onCreateView has found the group.
     */
    private Group group;
    private TextView mLocationTitle;

    public GroupRecommendationsFragment() {
        // Required empty public constructor
    }

    /**
     * getInt falls back to 0 when this key is absent from the arguments.
     */
    private static final String ARGS_ID = "ARGS_ID";

    private int mgroupId;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param groupId the group ID select in the previous steps.
     * @return A new instance of fragment GroupRecommendationsFragment.
     */
    public static GroupRecommendationsFragment newInstance(int groupId) {
        GroupRecommendationsFragment fragment = new GroupRecommendationsFragment();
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
     * Maps a location name, ignoring case, to its background drawable. Hallway and Outdoor have no
     * entry here, so they, like any unknown string, yield 0, which onCreateView treats as keeping
     * the layout's own image.
     */
    private int getLocationResourceId(String location) {
        if (location.equalsIgnoreCase("Bedroom")) {
            return R.drawable.bg_bedroom;
        }
        if (location.equalsIgnoreCase("Living Room")) {
            return R.drawable.bg_living_room;
        }
        if (location.equalsIgnoreCase("Kitchen")) {
            return R.drawable.bg_kitchen;
        }
        if (location.equalsIgnoreCase("Dining Room")) {
            return R.drawable.bg_dining_room;
        }
        if (location.equalsIgnoreCase("Bathroom")) {
            return R.drawable.bg_bathroom;
        }
        if (location.equalsIgnoreCase("Media Room")) {
            return R.drawable.bg_media_room;
        }
        if (location.equalsIgnoreCase("Study")) {
            return R.drawable.bg_study;
        }
        if (location.equalsIgnoreCase("Other")) {
            return R.drawable.bg_other;
        }

        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (ConfigurationManager.sharedInstance().configuration == null) {
            // something is wrong!!!
            Log.e(TAG, "ConfigurationManager.sharedInstance().configuration is null. This should not happen. Finishing activity");
            getActivity().finish();
            return null;
        }

        View viewFragment = inflater.inflate(R.layout.fragment_select_group_recommendations, container, false);
        FontUtil.overrideFonts(inflater.getContext(), viewFragment);

        // Text
        AppCompatTextView tvTextView = (AppCompatTextView) viewFragment.findViewById(R.id.title_textview);
        Button createGroupbutton = (Button) viewFragment.findViewById(R.id.create_group);
        mCustomize = (Button) viewFragment.findViewById(R.id.customize);

        mButtonLayout = (ViewGroup) viewFragment.findViewById(R.id.button_layout);

        mRecommendationBackground = (ImageView) viewFragment.findViewById(R.id.recommendationBackground);

        Button whitesButton = (Button) viewFragment.findViewById(R.id.whites_button);
        whitesButton.setText(R.string.button_whites);

        Button colorButton = (Button) viewFragment.findViewById(R.id.color_button);
        colorButton.setText(R.string.button_color);

        tvTextView.setText(R.string.velnovex_recommendations_title);
        // Shrinks the title by a fifth, for example 40px to 32px. The text is replaced below by
        // the group name, but the size stays.
        tvTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvTextView.getTextSize() * 0.80f);

        mLocationTitle = (TextView) viewFragment.findViewById(R.id.location_title);

        // The lookup happens here rather than in onCreate, so the configuration null check above
        // has already passed.
        group = ConfigurationManager.sharedInstance().configuration.groupByGroupID(mgroupId);
        if (group == null) {
            // something is wrong!!!
            // We should not get here.
            getActivity().finish();
            // The view is still returned while the activity finishes, but no click listeners are
            // attached in this path.
            return viewFragment;

        } else {
            // we found a group. We should be in control of it, so lets change the name and everything else
            tvTextView.setText(group.getName());
            int resID = getLocationResourceId(group.getLocation());
            if(resID != 0) {
                mRecommendationBackground.setImageResource(resID);
            }
            mLocationTitle.setText(AssociationUtils.getLocationDescription(group.getLocation()));
            // For Other the title is hidden and no tint is applied, leaving the plain background
            // picture.
            if ("Other".equalsIgnoreCase(group.getLocation())) {
                mLocationTitle.setVisibility(View.GONE);

            } else {
                // tint the background with the group's default color
                mRecommendationBackground.setForeground(getForground(group));
            }
        }

        createGroupbutton.setOnClickListener(this);
        whitesButton.setOnClickListener(this);
        colorButton.setOnClickListener(this);
        mCustomize.setOnClickListener(this);
        viewFragment.setOnClickListener(this);

        viewFragment.findViewById(R.id.up_button).setOnClickListener(this);

        return viewFragment;
    }

    /**
     * Builds a top-to-bottom gradient from the group's default color at 0.40 alpha down to fully
     * transparent, so the tint fades out toward the bottom of the picture. A new drawable is made
     * on each call.
     */
    private Drawable getForground(Group group) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.argb(0.40f, group.getDefaultColor().red, group.getDefaultColor().green, group.getDefaultColor().blue), Color.TRANSPARENT});
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Redraws the tint from the cached group, picking up any change to that object's default
     * color. It does not refresh the name or background picture, and for Other it only hides the
     * title.
     */
    public void onUpdateForeGround() {
        if ("Other".equalsIgnoreCase(group.getLocation())) {
            mLocationTitle.setVisibility(View.GONE);

        } else {
            // tint the background with the group's default color
            mRecommendationBackground.setForeground(getForground(group));
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.up_button:
                getActivity().onBackPressed();
                break;

            case R.id.create_group:

                // TODO do not hard code this.
                getActivity().getSupportFragmentManager().popBackStack();
                // Three back stack entries are popped, then the host, if it is a
                // SearchNewVelnovexActivity, disconnects and moves on.
                getActivity().getSupportFragmentManager().popBackStack();
                getActivity().getSupportFragmentManager().popBackStack();

                Activity activity = getActivity();
                if (activity instanceof SearchNewVelnovexActivity) {
                    SearchNewVelnovexActivity searchNewVelnovexActivity = (SearchNewVelnovexActivity) activity;
                    searchNewVelnovexActivity.disconnectAndChooseNextDevice();
                }

                break;

            case R.id.color_button:
                try {
                    // The cast throws ClassCastException for any other host. The catch prints it,
                    // and the tap then does nothing.
                    SearchNewVelnovexActivity activityback = (SearchNewVelnovexActivity) getActivity();
                    activityback.changeToColorsFragment(mgroupId);

                } catch (Throwable saveException) {
                    saveException.printStackTrace();
                }
                break;

            case R.id.whites_button:
                try {
                    SearchNewVelnovexActivity activityback = (SearchNewVelnovexActivity) getActivity();
                    activityback.changeToWhitesFragment(mgroupId);

                } catch (Throwable saveException) {
                    saveException.printStackTrace();
                }
                break;

            case R.id.customize:
                if (!mIsCustomize) {
                    // INVISIBLE keeps the panel's space in the layout, so the screen does not
                    // shift when it is toggled.
                    mButtonLayout.setVisibility(View.INVISIBLE);
                    mCustomize.setText(getString(R.string.customize));
                } else {
                    mButtonLayout.setVisibility(View.VISIBLE);
                    mCustomize.setText(getString(R.string.reset));
                }
                mIsCustomize = !mIsCustomize;
                break;

        }
    }
}
